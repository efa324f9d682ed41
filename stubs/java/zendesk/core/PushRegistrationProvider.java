// Stand-in for the Zendesk SDK's push registration (zendesk.core.PushRegistrationProvider): keeps
// the device identifier it registers. Registering needs an identity, as the SDK requires.
package zendesk.core;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

public class PushRegistrationProvider {
    private final Zendesk zendesk;
    private String deviceIdentifier;

    PushRegistrationProvider(Zendesk zendesk) { this.zendesk = zendesk; }

    public void registerWithDeviceIdentifier(final String identifier, ZendeskCallback<String> callback) {
        if (zendesk.getIdentity() == null) {
            if (callback != null) {
                callback.onError(new ErrorResponse() {
                    public String getReason() { return "No identity is set"; }
                });
            }
            return;
        }
        synchronized (this) { deviceIdentifier = identifier; }
        if (callback != null) callback.onSuccess(identifier);
    }

}
