// Stand-in for Google Play's Install Referrer ReferrerDetails: the referrer the install came with.
package com.android.installreferrer.api;

public class ReferrerDetails {
    private final String installReferrer;

    ReferrerDetails(String installReferrer) {
        this.installReferrer = installReferrer;
    }

    /** The referrer URL of the install, or null when it has none. */
    public String getInstallReferrer() {
        return installReferrer;
    }
}
