// Stand-in for Play services' com.google.android.gms.auth.api.Auth: the sign-in API. The host has no
// Google account, so it answers "not signed in": silent sign-in is done at once with SIGN_IN_REQUIRED
// and no account; the sign-in intent (action com.google.android.gms.auth.GOOGLE_SIGN_IN) is answered
// by whatever result comes back: an account only if the data carries one (extra "googleSignInAccount",
// a GoogleSignInAccount; a failing Status may come as "googleSignInStatus"); sign-out succeeds.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");
    public static final GoogleSignInApi GoogleSignInApi = new SignInApi();

    private Auth() {}

    private static final class SignInApi implements GoogleSignInApi {
        static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
        static final String EXTRA_ACCOUNT = "googleSignInAccount";
        static final String EXTRA_STATUS = "googleSignInStatus";

        private static GoogleSignInResult notSignedIn() {
            return new GoogleSignInResult(null, new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
        }

        @Override public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(ACTION_SIGN_IN).setPackage(client.getContext().getPackageName());
        }

        @Override public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
            return new OptionalPendingResult<>(notSignedIn());
        }

        @Override public PendingResult<Status> signOut(GoogleApiClient client) {
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }

        @Override public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null) return notSignedIn();
            GoogleSignInAccount account = data.getParcelableExtra(EXTRA_ACCOUNT, GoogleSignInAccount.class);
            if (account != null) return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
            Status status = data.getParcelableExtra(EXTRA_STATUS, Status.class);
            return status != null && !status.isSuccess() ? new GoogleSignInResult(null, status) : notSignedIn();
        }
    }
}
