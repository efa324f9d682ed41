// Stand-in for Play services' GoogleSignInOptions (+ Builder): keeps what a sign-in asks for (scopes,
// and the server client id an ID token is requested for).
package com.google.android.gms.auth.api.signin;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN =
            new GoogleSignInOptions(Collections.singleton("https://www.googleapis.com/auth/games_lite"), null);

    private final Set<String> scopes;
    private final String serverClientId;

    private GoogleSignInOptions(Set<String> scopes, String serverClientId) {
        this.scopes = Collections.unmodifiableSet(new LinkedHashSet<>(scopes));
        this.serverClientId = serverClientId;
    }

    public String getServerClientId() { return serverClientId; }

    @Override public String toString() {
        return "GoogleSignInOptions{scopes=" + scopes + ", serverClientId=" + serverClientId + "}";
    }

    public static final class Builder {
        private final Set<String> scopes = new LinkedHashSet<>();
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            scopes.addAll(options.scopes);
            serverClientId = options.serverClientId;
        }

        public Builder requestEmail() { scopes.add("email"); return this; }

        public Builder requestId() { scopes.add("openid"); return this; }

        public Builder requestProfile() { scopes.add("profile"); return this; }

        public Builder requestIdToken(String serverClientId) {
            // Unlike Play services, which requires a non-empty id and rejects a second id that
            // differs from the first, this stub keeps whatever id comes last, null included.
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() { return new GoogleSignInOptions(scopes, serverClientId); }
    }
}
