// Stand-in for the Zendesk SDK's JWT user identity (zendesk.core.JwtIdentity).
package zendesk.core;

public class JwtIdentity implements Identity {
    private final String jwtUserIdentifier;

    public JwtIdentity(String jwtUserIdentifier) { this.jwtUserIdentifier = jwtUserIdentifier; }

    public String getJwtUserIdentifier() { return jwtUserIdentifier; }
}
