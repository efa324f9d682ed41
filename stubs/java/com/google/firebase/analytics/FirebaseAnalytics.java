// Stand-in for Firebase's com.google.firebase.analytics.FirebaseAnalytics: the one instance of the
// process keeps every event it would send, in order, in `events` (tests read it). Like the real one it
// drops events while collection is disabled and events whose names are invalid (1-40 letters, digits or
// '_', starting with a letter, not "firebase_", "google_" or "ga_").
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {
    private static final String TAG = "FA";
    private static FirebaseAnalytics instance;

    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        @Override public String toString() { return name + (params == null ? "" : " " + params); }
    }

    public final List<LoggedEvent> events = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean collectionEnabled = true;

    private FirebaseAnalytics() {}

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (context == null) throw new NullPointerException("context");
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) { collectionEnabled = enabled; }

    public void logEvent(String name, Bundle params) {
        if (!collectionEnabled) return;
        if (name == null || !name.matches("[A-Za-z][A-Za-z0-9_]{0,39}")
                || name.startsWith("firebase_") || name.startsWith("google_") || name.startsWith("ga_")) {
            Log.e(TAG, "Invalid event name, event dropped: " + name);
            return;
        }
        events.add(new LoggedEvent(name, params == null ? null : new Bundle(params)));
    }
}
