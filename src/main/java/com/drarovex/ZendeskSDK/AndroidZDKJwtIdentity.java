package com.drarovex.ZendeskSDK;

import com.zendesk.sdk.model.access.JwtIdentity;
import com.zendesk.sdk.network.impl.ZendeskConfig;

public class AndroidZDKJwtIdentity {
    /**
     * Replaces the current ZendeskConfig identity with a JWT identity keyed by this user
     * identifier.
     */
    static void setJwtIdentityWithUserId(String userIdentifier) {
        final JwtIdentity identity = new JwtIdentity(userIdentifier);
        ZendeskConfig.INSTANCE.setIdentity(identity);
    }
}
