// Stand-in for the Adjust SDK entry point (com.adjust.sdk.Adjust): keeps the config it was started
// with, whether the app is resumed and the events tracked; it sends nothing anywhere.
package com.adjust.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Adjust {
    private static final String TAG = "Adjust";
    private static AdjustConfig config;
    private static boolean resumed;
    private static final List<AdjustEvent> events = Collections.synchronizedList(new ArrayList<>());

    private Adjust() {}

    /** A config without an app token is refused, as the SDK does, and Adjust stays unstarted. */
    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        if (adjustConfig == null || adjustConfig.getAppToken() == null || adjustConfig.getAppToken().isEmpty()) {
            Log.e(TAG, "AdjustConfig not initialized correctly: missing app token");
            return;
        }
        config = adjustConfig;
    }

    /** Before onCreate, resume, pause and events are ignored, as the SDK does. */
    public static synchronized void onResume() {
        if (config == null) { Log.e(TAG, "Adjust not initialized"); return; }
        resumed = true;
    }

    public static synchronized void onPause() {
        if (config == null) { Log.e(TAG, "Adjust not initialized"); return; }
        resumed = false;
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        if (config == null) { Log.e(TAG, "Adjust not initialized"); return; }
        events.add(event);
    }

    public static synchronized boolean isEnabled() { return config != null; }

    public static synchronized AdjustConfig getConfig() { return config; }

    public static synchronized boolean isResumed() { return resumed; }

    public static List<AdjustEvent> getTrackedEvents() { return new ArrayList<>(events); }
}
