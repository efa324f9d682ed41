// Stand-in for the Adjust SDK entry point (com.adjust.sdk.Adjust): keeps the config it was started
// with, and whether the app is resumed; it sends nothing anywhere.
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    private static final String TAG = "Adjust";
    private static AdjustConfig config;
    private static boolean resumed;

    private Adjust() {}

    /** A config without an app token is refused, as the SDK does, and Adjust stays unstarted. */
    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        if (adjustConfig == null || adjustConfig.getAppToken() == null || adjustConfig.getAppToken().isEmpty()) {
            Log.e(TAG, "AdjustConfig not initialized correctly: missing app token");
            return;
        }
        config = adjustConfig;
    }

    /** Before onCreate, resume and pause are ignored, as the SDK does. */
    public static synchronized void onResume() {
        if (config == null) { Log.e(TAG, "Adjust not initialized"); return; }
        resumed = true;
    }

    public static synchronized void onPause() {
        if (config == null) { Log.e(TAG, "Adjust not initialized"); return; }
        resumed = false;
    }

    public static synchronized AdjustConfig getConfig() { return config; }

    public static synchronized boolean isResumed() { return resumed; }
}
