// Stand-in for Play services' com.google.android.gms.auth.api.Auth: the sign-in API. The host has no
// Google account, so it answers "not signed in" until a sign-in returns one: silent sign-in is done at
// once with the account kept by GoogleSignIn, else it is not done and its callback gets SIGN_IN_REQUIRED;
// the sign-in intent (action com.google.android.gms.auth.GOOGLE_SIGN_IN, extra "serverClientId": the
// client an ID token is asked for) is answered by whatever result comes back: an account only if the
// data carries one (extra "googleSignInAccount", a GoogleSignInAccount, then kept as signed in; a failing
// Status may come as "googleSignInStatus"); sign-out succeeds and forgets the account.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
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
        static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";

        private static GoogleSignInResult notSignedIn() {
            return new GoogleSignInResult(null, new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
        }

        @Override public Intent getSignInIntent(GoogleApiClient client) {
            GoogleSignInOptions options = client.getApiOptions(GOOGLE_SIGN_IN_API);
            return new Intent(ACTION_SIGN_IN).setPackage(client.getContext().getPackageName())
                    .putExtra(EXTRA_SERVER_CLIENT_ID, options != null ? options.getServerClientId() : null);
        }

        @Override public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(client.getContext());
            if (account == null) return new OptionalPendingResult<>(notSignedIn(), false);
            return new OptionalPendingResult<>(new GoogleSignInResult(account, Status.RESULT_SUCCESS), true);
        }

        @Override public PendingResult<Status> signOut(GoogleApiClient client) {
            GoogleSignIn.setLastSignedInAccount(null);
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }

        @Override public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null) return notSignedIn();
            GoogleSignInAccount account = data.getParcelableExtra(EXTRA_ACCOUNT, GoogleSignInAccount.class);
            if (account != null) {
                GoogleSignIn.setLastSignedInAccount(account);
                return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
            }
            Status status = data.getParcelableExtra(EXTRA_STATUS, Status.class);
            return status != null && !status.isSuccess() ? new GoogleSignInResult(null, status) : notSignedIn();
        }
    }
}
