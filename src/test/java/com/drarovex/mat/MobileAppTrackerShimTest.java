/*
 * Checks MobileAppTrackerShim against the Tune singleton. Calls made from another thread take
 * effect only when the main looper runs. A deferred deeplink comes from the install referrer's
 * mat_deeplink parameter, which is URL-decoded before it is reported.
 */
package com.drarovex.mat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drarovex.activity.VerdeActivity;
import com.tune.Tune;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class MobileAppTrackerShimTest {
    private Tune tune;

    @Before
    public void setUp() throws Exception {
        VerdeActivity activity = Robolectric.buildActivity(VerdeActivity.class).setup().get();
        MobileAppTrackerShim.initializeWithTuneAdvertiserId("adv1", "key1", activity);
        tune = Tune.getInstance();
        // Polls up to 500 times at 10 ms each (5 s) for the advertising ID, which is set off the
        // test thread; the loop stops as soon as the ID is present.
        for (int i = 0; i < 500 && tune.getGoogleAdvertisingId() == null; i++) {
            Thread.sleep(10);
        }
        Engine.calls.clear();
    }

    @Test
    public void callsFromAnyThreadRunOnTheUiThread() throws Exception {
        assertEquals("adv1", tune.getAdvertiserId());
        assertNotNull(tune.getGoogleAdvertisingId());
        Thread engineThread = new Thread(() -> {
            MobileAppTrackerShim.measureEvent("purchase");
            MobileAppTrackerShim.tuneId();
        });
        engineThread.start();
        engineThread.join();
        // The engine thread has finished, yet nothing is recorded, so its calls were posted to the
        // UI thread rather than run in place.
        assertEquals(List.of(), Engine.calls);
        shadowOf(Looper.getMainLooper()).idle();
        // The event is checked as the last one measured, so earlier events on the instance do not
        // matter.
        assertEquals("purchase", tune.getMeasuredEvents().get(tune.getMeasuredEvents().size() - 1));
        assertEquals(List.of("MobileAppTrackerShim.didGetTuneId(" + tune.getMatId() + ")"), Engine.calls);
    }

    @Test
    public void deferredDeeplinkFallsBackToTheInstallReferrer() {
        // Only the first referrer has mat_deeplink. It is decoded (%3A to ':', %C3%A9 to é) and
        // reported once; the referrer without the parameter and the null referrer report nothing.
        for (String referrer : new String[] {"utm_source=ads&mat_deeplink=dragons%3A%2F%2Fraid%3Fid%3D3%26x%3D%C3%A9",
                "utm_source=ads", null}) {
            tune.setInstallReferrer(referrer);
            MobileAppTrackerShim.checkForDeferredDeeplink();
        }
        assertEquals(List.of("MobileAppTrackerShim.didReceiveDeferredDeeplink(dragons://raid?id=3&x=\u00e9)"), Engine.calls);
    }
}
