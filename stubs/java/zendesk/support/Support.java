// Stand-in for the Zendesk support SDK (zendesk.support.Support.INSTANCE): keeps the Zendesk it
// was initialized with and the help center locale override.
package zendesk.support;

import java.util.Locale;

import zendesk.core.Zendesk;

public enum Support {
    INSTANCE;

    private Zendesk zendesk;
    private Locale helpCenterLocaleOverride;

    public synchronized void init(Zendesk zendesk) { this.zendesk = zendesk; }

    public synchronized boolean isInitialized() { return zendesk != null; }

    public synchronized void setHelpCenterLocaleOverride(Locale locale) { helpCenterLocaleOverride = locale; }

    public synchronized Locale getHelpCenterLocaleOverride() { return helpCenterLocaleOverride; }
}
