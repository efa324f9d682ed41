/*
 * Checks that FirebaseAnalyticsWrapper's static logEvent and collection switch reach the
 * FirebaseAnalytics instance of the running activity. Only the event logged while collection is on
 * is recorded; the one logged while it is off is dropped.
 */
package com.drarovex.firebase;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.drarovex.activity.VerdeActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAnalyticsWrapperTest {
    @Test
    public void eventsAndTheCollectionSwitchReachFirebase() {
        VerdeActivity activity = Robolectric.buildActivity(VerdeActivity.class).setup().get();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        // Clears events from activity start-up so only this test's calls are counted.
        analytics.events.clear();
        Bundle params = new Bundle();
        params.putString("level", "12");
        FirebaseAnalyticsWrapper.logEvent("level_up", params);
        FirebaseAnalyticsWrapper.setAnalyticsCollectionEnabled(false);
        FirebaseAnalyticsWrapper.logEvent("dropped", null);
        FirebaseAnalyticsWrapper.setAnalyticsCollectionEnabled(true);
        assertEquals("[level_up Bundle[{level=12}]]", analytics.events.toString());
    }
}
