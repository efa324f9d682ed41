/*
 * Obtains a Google Cloud Messaging registration ID for the current VerdeActivity and delivers it
 * to native code. register first checks Play Services. It then reuses an ID cached in private
 * SharedPreferences, or registers again on a background thread when no ID is cached or the app
 * version differs from the one stored with it. Background results reach native code through
 * nativeRegistrationId or nativeRegistrationError from onPostExecute. The constructor stores each
 * new instance as the static singleton, so getInstance returns null until one has been
 * constructed.
 */
package com.drarovex.gms.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.utils.MetaData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GCMManager {
    static final String TAG = "GCMManager";

    private static final String METADATA_SENDER = "drarovex.gcm.sender";
    private static final String PROPERTY_REGISTRATION_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "app_version";
    /**
     * Request code given to the Play Services error dialog so its resolution result can be told
     * apart from other activity results.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Overwritten by every constructor call, so the most recently built instance wins.
     */
    private static GCMManager sInstance;

    public GCMManager()
    {
        sInstance = this;
    }

    public static GCMManager getInstance() {
        return sInstance;
    }

    /**
     * Returning true means only that Play Services is available. Registration may still be running
     * in the background, or fail later, and the outcome arrives through the native callbacks. A
     * cached ID is delivered at once on the calling thread.
     */
    public boolean register() {
        VerdeActivity activity = VerdeActivity.getActivity();
        if (checkPlayServices(activity)) {
            String id = getRegistrationId(activity);
            if (id.isEmpty()) {
                registerInBackground(activity);
            } else {
                nativeRegistrationId(id);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any status other than SUCCESS yields false. For user-recoverable problems the method also
     * shows Google's resolution dialog over the activity.
     */
    private boolean checkPlayServices(Activity activity) {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
                GooglePlayServicesUtil.getErrorDialog(result, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.e(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * versionCode is the key that decides whether a cached registration is still valid. Failing to
     * find the app's own package is rethrown as an unchecked exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * The ID is saved together with the current versionCode so that getRegistrationId can discard
     * it after an app update. commit writes synchronously, and this method is called from
     * doInBackground.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving registration_id on app version: " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REGISTRATION_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * An empty string means there is no usable ID, and register treats it as the signal to
     * register again.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REGISTRATION_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        // Check if app was updated:  if so, it must clear the registration ID
        // since the existing registration ID is not guaranteed to work with
        // the new version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // A missing stored version defaults to Integer.MIN_VALUE, so it never matches and the ID
        // is discarded. Likewise, stored 12 with current 13 returns "" and forces re-registration.
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * The preferences file is named after this class and opened in private mode.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(GCMManager.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    private void registerInBackground(Context context) {
        new AsyncTask<Context, Void, String>() {
            // Carries the outcome from doInBackground to onPostExecute. It starts false, so a
            // missing sender ID ends in nativeRegistrationError with an empty message.
            boolean success;
            @Override
            protected String doInBackground(Context... args) {
                String msg = "";
                try {
                    Context context = args[0];
                    // The SenderId is passed by app configuration and not hardcoded in the
                    // source code.
                    String senderID = MetaData.getMetaData().getString(METADATA_SENDER);
                    // A null sender ID skips registration, leaving msg empty and success false.
                    if (senderID == null) {
                        Log.d(TAG, "GCM sender ID is NULL, this is likely a mis-configuration");
                    } else {
                        // The first character of the metadata value is a prefix, not part of the ID.
                        senderID = senderID.substring(1);
                        Log.i(TAG, "Registering with sender_id: " + senderID);
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                        msg = gcm.register(senderID);
                        success = true;
                        // The new ID is cached before it is returned, so the next register call
                        // can skip the network round trip.
                        storeRegistrationId(context, msg);
                    }
                } catch (IOException ex) {
                    Log.e(TAG, "Registration error: " + ex.getMessage());
                    msg = ex.getMessage();
                    success = false;
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                if (success) {
                    nativeRegistrationId(msg);
                } else {
                    nativeRegistrationError(msg);
                }
            }
        }.execute(context);
    }

    public native void nativeMessageReceived(String message);

    private native void nativeRegistrationError(String msg);

    private native void nativeRegistrationId(String regId);
}
