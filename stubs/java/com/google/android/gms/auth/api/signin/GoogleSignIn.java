// Stand-in for Play services' GoogleSignIn: the account last signed in on this device (null while nobody
// is). Auth keeps it when a sign-in intent returns an account and clears it on sign-out; Games reads it.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public final class GoogleSignIn {
    private static GoogleSignInAccount lastSignedIn;

    private GoogleSignIn() {}

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) { return lastSignedIn; }

    /** The stand-in's own, for Auth: the account a sign-in returned, or null on sign-out. */
    public static synchronized void setLastSignedInAccount(GoogleSignInAccount account) { lastSignedIn = account; }
}
