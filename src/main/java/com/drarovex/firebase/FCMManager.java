/*
 * Receives Firebase instance-ID token refreshes and passes non-empty tokens to native code. It
 * also exposes the most recently constructed instance so FCMHandler can forward messages. Until
 * register() sets the configured flag, refreshes are ignored. register() initializes FirebaseApp
 * and reads the token; on failure it reports through the native error callback, and later calls
 * after a success only read the token again.
 */
package com.drarovex.firebase;

import android.util.Log;

import com.drarovex.activity.VerdeActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMManager extends FirebaseInstanceIdService {

    private static final String TAG = "Drarovex FCMManager";

    private static boolean isRegistered = false;
    private static boolean isConfigured = false;
    private static FCMManager sInstance = null;

    public FCMManager() {
        // getInstance() returns null until an instance has been constructed.
        sInstance = this;
    }

    static public FCMManager getInstance() {
        return sInstance;
    }

    @Override
    public void onTokenRefresh() {
        if (!isConfigured) {
            Log.i(TAG, " onTokenRefresh() was ignored because FCMManager was not configured.");
            return;
        }

        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        if (refreshedToken != null && !refreshedToken.isEmpty()) {
            Log.i(TAG, " onTokenRefresh() " + refreshedToken);
            nativeTokenRefresh(refreshedToken);
        }
    }

    public boolean register() {
        isConfigured = true;
        if (isRegistered) {
            onTokenRefresh();
            return true;
        }

        try {
            FirebaseApp.initializeApp(VerdeActivity.getActivity());
            onTokenRefresh();
            // Set only after both initialization and the token read succeed, so a failed attempt
            // is tried again on the next register().
            isRegistered = true;
            return true;
        } catch(Exception exception) {
            Log.e(TAG, "FireBaseApp initializeApp failed");
            nativeRegistrationError("FirebaseApp initializeApp failed");
            return false;
        }
    }

    public native void nativeTokenRefresh(String token);
    public native void nativeRegistrationError(String returnMessage);
    public native void nativeMessageReceived(String payload);
}
