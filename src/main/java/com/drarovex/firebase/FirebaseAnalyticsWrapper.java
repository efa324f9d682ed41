/*
 * Creates a single FirebaseAnalytics instance, bound to the current activity, on first use. Both
 * collection toggling and event logging go through that instance.
 */
package com.drarovex.firebase;

import android.os.Bundle;

import com.drarovex.activity.VerdeActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsWrapper {
    
    private static FirebaseAnalytics mFirebaseAnalytics;

    private static FirebaseAnalytics firebaseAnalyticsInstance() {
        // Created on the first call, so the activity must already exist by then.
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(VerdeActivity.getActivity());
        }
        return mFirebaseAnalytics;
    }

    public static void setAnalyticsCollectionEnabled(boolean enabled) {
        firebaseAnalyticsInstance().setAnalyticsCollectionEnabled(enabled);
    }

    public static void logEvent(String name, Bundle params) {
        firebaseAnalyticsInstance().logEvent(name, params);
    }
}
