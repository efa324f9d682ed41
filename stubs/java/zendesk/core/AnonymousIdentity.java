// Stand-in for the Zendesk SDK's anonymous user identity (zendesk.core.AnonymousIdentity + Builder).
package zendesk.core;

public class AnonymousIdentity implements Identity {
    private final String name;
    private final String email;
    private final String externalId;

    private AnonymousIdentity(Builder builder) {
        name = builder.name;
        email = builder.email;
        externalId = builder.externalId;
    }

    public String getName() { return name; }
    public String getEmail() { return email; }

    public static class Builder {
        private String name;
        private String email;
        private String externalId;

        public Builder withNameIdentifier(String name) { this.name = name; return this; }
        public Builder withEmailIdentifier(String email) { this.email = email; return this; }
        public Builder withExternalIdentifier(String externalId) { this.externalId = externalId; return this; }

        public Identity build() { return new AnonymousIdentity(this); }
    }
}
