package com.drarovex.ZendeskSDK;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Identity;
import zendesk.core.Zendesk;

/**
 * Each setter builds a new anonymous identity and replaces whatever identity Zendesk held
 * before, so the last call wins.
 */
public class AndroidZDKAnonymousIdentity {
    static void setAnonymousIdentity() {
        final Identity identity = new AnonymousIdentity.Builder().build();
        Zendesk.INSTANCE.setIdentity(identity);
    }

    static void setAnonymousIdentityWithExternalId(String externalId) {
        final Identity identity = new AnonymousIdentity.Builder().withExternalIdentifier(externalId).build();
        Zendesk.INSTANCE.setIdentity(identity);
    }

    /**
     * Name and email go onto the same builder, so one identity carries both.
     */
    static void setAnonymousIdentityWithNameAndEmail(String nameIdentifier, String emailIdentifier) {
        final Identity identity = new AnonymousIdentity.Builder().withNameIdentifier(nameIdentifier).withEmailIdentifier(emailIdentifier).build();
        Zendesk.INSTANCE.setIdentity(identity);
    }
}
