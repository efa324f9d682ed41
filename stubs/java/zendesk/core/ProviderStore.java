// Stand-in for the Zendesk SDK's provider store (zendesk.core.ProviderStore).
package zendesk.core;

public class ProviderStore {
    private final PushRegistrationProvider pushRegistrationProvider;

    ProviderStore(Zendesk zendesk) { pushRegistrationProvider = new PushRegistrationProvider(zendesk); }

    public PushRegistrationProvider pushRegistrationProvider() { return pushRegistrationProvider; }
}
