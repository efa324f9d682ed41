/*
 * Sets up and drives the Adjust attribution SDK in two phases. When the lifecycle reports
 * creation, onCreate picks sandbox or production from a bundled build-data asset, reads the app
 * token from manifest metadata, and builds a shared static config. That config carries a deeplink
 * listener that hands links to native code. Delay and app-secret values stored by the setters are
 * applied only when appDidLaunch starts the SDK, and later resume and pause states are forwarded
 * to it.
 */
package com.drarovex.Adjust;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.drarovex.Lifecycle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class AdjustApplication implements Lifecycle.Listener {
    /**
     * Starts as sandbox and is switched to production only when the build-data asset marks a
     * submission build.
     */
    public static String enviroment = "sandbox";
    public static String TAG = "AdjustSDK";
    public static String appToken;
    public static AdjustConfig config;
    /**
     * Stays 0 unless setDelayStart runs; appDidLaunch copies it into the config each time it runs
     * with a config.
     */
    public static double delayStart;
    /**
     * Set by setAppSecret; while false, appDidLaunch leaves the config's app secret unset and the
     * secret fields are ignored.
     */
    public static boolean shouldSetAppSecret;
    public static long secretId;
    public static long secretInfo1;
    public static long secretInfo2;
    public static long secretInfo3;
    public static long secretInfo4;

    public static native boolean adjustDeeplinkResponseCallback(String url);

    public static void onCreate(Application application) {
        if (shouldUseProductionEnviroment(application)) {
            enviroment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        }

        // May be null when the manifest has no metadata or no adjust_key entry; the config is
        // still built with that value.
        appToken = getMetadata(application);
        Log.i(TAG, "app token " + appToken);

        config = new AdjustConfig(application, appToken, enviroment);

        if (enviroment == AdjustConfig.ENVIRONMENT_SANDBOX) {
            config.setLogLevel(LogLevel.DEBUG);
        }

        config.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri uri) {
                if (uri != null) {
                    // The native result goes back to the SDK, which launches the link itself when
                    // it gets true; a null link just returns true.
                    return adjustDeeplinkResponseCallback(uri.toString());
                }
                else {
                    return true;
                }
            }
        });
    }

    public static void setDelayStart(Double delay) {
        // Only takes effect if called before appDidLaunch, which copies the value into the config.
        delayStart = delay;
        Log.i(TAG, "Setting delayStart to " + delayStart);
    }

    public static void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
        // Stores the values only; they reach the config in appDidLaunch, so this must run before
        // it.
        shouldSetAppSecret = true;
        AdjustApplication.secretId = secretId;
        AdjustApplication.secretInfo1 = info1;
        AdjustApplication.secretInfo2 = info2;
        AdjustApplication.secretInfo3 = info3;
        AdjustApplication.secretInfo4 = info4;
    }

    public static void appDidLaunch() {
        // Null until a create lifecycle state has run onCreate; calling earlier only logs an error
        // and starts nothing.
        if (config != null) {
            Log.i(TAG, "appDidLaunch");
            config.setDelayStart(delayStart);
            if (shouldSetAppSecret) {
                config.setAppSecret(secretId, secretInfo1, secretInfo2, secretInfo3, secretInfo4);
            }
            Adjust.onCreate(config);
            // Resume is called directly after starting, so the SDK sees a resume without waiting
            // for the next resume lifecycle state.
            Adjust.onResume();
        } else {
            Log.e(TAG, "config is not ready when trying to initialize Adjust");
        }
    }

    public static String getMetadata(Application application) {
        try {
            ApplicationInfo ai = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                return ai.metaData.getString("adjust_key");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // package info not available
        }
        return null;
    }

    public static boolean shouldUseProductionEnviroment(Application application) {
        boolean submissionBuild = false;
        try (InputStream is = application.getAssets().open("android_build_data.json")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token; an empty asset yields no token and the empty string.
            Scanner s = new Scanner(is).useDelimiter("\\A");
            String json = s.hasNext() ? s.next() : "";

            JSONObject buildData = new JSONObject(json);
            // An empty string, malformed JSON or a missing key throws JSONException, which leaves
            // the result false, as in the missing-file case.
            submissionBuild = buildData.getBoolean("submission_build");
        } catch (IOException error) {
            Log.i(TAG, "android_build_data.json not found, ignore it if you build locally");
        } catch (JSONException error) {
            Log.i(TAG, "Cannot find the information for the build type");
        }

        return submissionBuild;
    }

    @Override
    public void OnLifecycleStateChanged(int state, Application application, Activity activity) {
        // Only create, resume and pause are handled; all other states are ignored.
        switch(state) {
            // Creation only prepares the config; the SDK itself starts later in appDidLaunch.
            case Lifecycle.STATE_CREATE:
                onCreate(application);
                Log.i(TAG, "AdjustApplication onCreate");
                break;
            case Lifecycle.STATE_RESUME:
                Adjust.onResume();
                Log.i(TAG, "AdjustApplication onResume");
                break;
            case Lifecycle.STATE_PAUSE:
                Adjust.onPause();
                Log.i(TAG, "AdjustApplication onPause");
                break;
        }
    }
}
