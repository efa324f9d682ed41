/*
 * Runs a transparent activity that performs Google sign-in or sign-out and reports the sign-in
 * outcome to native code. The static startActivity launcher records whether to sign out. onCreate
 * builds an auto-managed GoogleApiClient with games sign-in options, and onStart tries a silent
 * sign-in, falling back to the interactive sign-in intent, whose result arrives in
 * onActivityResult. Every sign-in path ends in handleSignInResult, which calls
 * nativeDidSignInForUser. In sign-out mode, onConnected signs out and the activity finishes once
 * that completes. Two static flags, shared by all instances, decide whether onStart acts.
 */
package com.drarovex.GooglePlayServices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.app.VerdeApplication;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class GIDSignInShim extends AppCompatActivity
    implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

  static final String TAG = "GIDSignInShim";

  /**
   * Request code that lets onActivityResult tell the sign-in intent's result apart from other
   * results.
   */
  private static final int RC_SIGN_IN = 9001;

  private GoogleApiClient mGoogleApiClient;

  /**
   * Read by onStart, where it suppresses sign-in, and by onConnected, where it triggers sign-out;
   * being static, it keeps its value until the next startActivity call.
   */
  private static boolean shouldSignedOut_ = false;

  public static void startActivity(boolean shouldSignedOut) {
    Activity activity = VerdeActivity.getActivity();
    Intent intent = new Intent(activity, GIDSignInShim.class);
    activity.startActivity(intent);
    shouldSignedOut_ = shouldSignedOut;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Log.d(TAG, "onCreate");

    // A translucent, full-screen theme and a transparent background leave only the sign-in UI
    // visible, not this activity.
    setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

    // getIdentifier returns 0 when the string resource is absent, and getString then throws
    // Resources.NotFoundException, so onCreate fails.
    Context context = VerdeApplication.getApplication();
    Resources resources = context.getResources();

    // The "server_client_id" string must be present in your strings.xml
    String serverClientId = resources.getString(resources.getIdentifier("server_client_id", "string", context.getPackageName()));

    // Configure sign-in to request the user's ID, email address, basic
    // profile and an ID token for the server client.
    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
        .requestEmail()
        .requestId()
        .requestProfile()
        .requestIdToken(serverClientId)
        .build();

    // Build a GoogleApiClient with access to the Google Sign-In API and the
    // options specified by gso.
    mGoogleApiClient = new GoogleApiClient.Builder(this)
        .enableAutoManage(this /* FragmentActivity */,
            this /* OnConnectionFailedListener */)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
        .build();

  }

  @Override
  protected void onStart() {
    super.onStart();

    Log.d(TAG, "onStart");

    // isRestart is set once the activity comes back to the foreground, e.g. from the sign-in
    // screen, where onActivityResult handles the result; skipping here avoids starting a second
    // sign-in. In sign-out mode nothing happens here, because onConnected does the work.
    if (!isRestart && !shouldSignedOut_) {
      // Redirect to sign-in methods
      OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
      // A finished pending result means a cached sign-in is available, so it is handled at once
      // and the activity closes; otherwise the interactive sign-in screen is launched.
      if (pendingResult.isDone()) {
        Log.d(TAG, "Got cached sign-in");

        GoogleSignInResult result = pendingResult.get();
        handleSignInResult(result);

        finish();
      } else {
        signIn();
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.d(TAG, "onResume");
  }

  @Override
  protected void onPause() {
    super.onPause();
    Log.d(TAG, "onPause");
  }

  @Override
  protected void onStop() {
    super.onStop();
    Log.d(TAG, "onStop");
  }

  // To distinguish onRestart called on returning from signin intent
  private static boolean isRestart = false;

  @Override
  protected void onRestart() {
    super.onRestart();
    Log.d(TAG, "onRestart");
    // onRestart runs before onStart, so the flag is already true when onStart checks it.
    isRestart = true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Log.d(TAG, "onDestroy");
    // Reset so the next instance's onStart performs sign-in again.
    isRestart = false;
  }

  /**
   * Native code gets the account and, only on failure, the status, so a null status means success;
   * on failure the account may also be null.
   */
  private void handleSignInResult(GoogleSignInResult result) {
    Log.d(TAG, "handleSignInResult:" + result.isSuccess());

    // Get error message if available
    String statusMessage = result.getStatus().getStatusMessage();
    if (!result.isSuccess() && statusMessage != null) {
      Log.d(TAG, statusMessage);
    }

    GoogleSignInAccount signInAccount = result.getSignInAccount();

    if (result.isSuccess()) {
      nativeDidSignInForUser(signInAccount, null);
    } else {
      nativeDidSignInForUser(signInAccount, result.getStatus());
    }
  }

  public void signIn() {
    Log.d(TAG, "Sign in");
    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
    startActivityForResult(signInIntent, RC_SIGN_IN);
  }

  /**
   * Same silent attempt as in onStart, but with no fallback to the interactive screen and no
   * finish; a result that is not ready yet is delivered later through the callback.
   */
  public void signInSilently() {
    OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
    if (pendingResult.isDone()) {
        Log.d(TAG, "Got cached sign-in");

        // There's immediate result available.
        GoogleSignInResult result = pendingResult.get();
        handleSignInResult(result);
    } else {
        // There's no immediate result ready, wait for the async callback.
        pendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {
          @Override
          public void onResult(GoogleSignInResult googleSignInResult) {
            handleSignInResult(googleSignInResult);
          }
        });
    }
  }  

  public void signOut() {
    Log.d(TAG, "Sign out");
    // Finishes the activity when the request completes, whatever status comes back.
    Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
        new ResultCallback<Status>() {
          @Override
          public void onResult(Status status) {
            Log.d(TAG, "Sign out Successfully");
            finish();
          }
        });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only RC_SIGN_IN results are handled and finish the activity; other request codes leave it
    // open.
    if (requestCode == RC_SIGN_IN) {
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        handleSignInResult(result);

        finish();
    }
  }

  // Native callback

  private native void nativeDidSignInForUser(GoogleSignInAccount opt_account, Status opt_status);

  // GoogleApiClient.ConnectionCallbacks

  @Override
  public void onConnected(Bundle bundle) {
    Log.d(TAG, "onConnected");

    // Sign-out needs a connected client, so it starts here rather than in onStart.
    if (shouldSignedOut_) {
      signOut();
    }
  }

  @Override
  public void onConnectionSuspended(int cause) {
    Log.d(TAG, "onConnectionSuspended");
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    Log.d(TAG, "onConnectionFailed:" + connectionResult);

    // The activity closes without calling nativeDidSignInForUser, so native code hears nothing
    // about this failure.
    finish();
  }
}
