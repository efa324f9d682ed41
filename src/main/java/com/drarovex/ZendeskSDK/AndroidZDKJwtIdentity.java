package com.drarovex.ZendeskSDK;

import zendesk.core.JwtIdentity;
import zendesk.core.Zendesk;

public class AndroidZDKJwtIdentity {
    /**
     * Replaces the current Zendesk identity with a JWT identity keyed by this user
     * identifier.
     */
    static void setJwtIdentityWithUserId(String userIdentifier) {
        final JwtIdentity identity = new JwtIdentity(userIdentifier);
        Zendesk.INSTANCE.setIdentity(identity);
    }
}
