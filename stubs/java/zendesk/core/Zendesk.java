// Stand-in for the Zendesk core SDK (zendesk.core.Zendesk.INSTANCE): keeps the values it was
// initialized with and the identity set. Like the SDK, provider() is null until init.
package zendesk.core;

import android.content.Context;
import android.util.Log;

public enum Zendesk {
    INSTANCE;

    private Context context;
    private String zendeskUrl;
    private String applicationId;
    private String oauthClientId;
    private Identity identity;
    private ProviderStore providerStore;

    public synchronized void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
        this.context = context.getApplicationContext();
        this.zendeskUrl = zendeskUrl;
        this.applicationId = applicationId;
        this.oauthClientId = oauthClientId;
        providerStore = new ProviderStore(this);
    }

    public synchronized boolean isInitialized() { return providerStore != null; }

    public synchronized void setIdentity(Identity identity) { this.identity = identity; }

    public synchronized Identity getIdentity() { return identity; }

    public synchronized ProviderStore provider() {
        if (providerStore == null) Log.e("Zendesk", "Zendesk is not initialized");
        return providerStore;
    }

    public synchronized Context getContext() { return context; }
    public synchronized String getZendeskUrl() { return zendeskUrl; }
    public synchronized String getApplicationId() { return applicationId; }
    public synchronized String getOauthClientId() { return oauthClientId; }
}
