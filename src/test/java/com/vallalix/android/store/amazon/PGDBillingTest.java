/*
 * Checks that the Amazon-store PGDBilling answers requestPromoEligible through the main looper.
 * Nothing is logged until the looper runs, and then one not-eligible callback arrives.
 */
package com.vallalix.android.store.amazon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class PGDBillingTest {
    @Test
    public void promoEligibilityIsReportedNotEligibleOnTheMainLooper() {
        Engine.calls.clear();
        // requestPromoEligible is static and works on this singleton, so a fresh instance is
        // installed first.
        PGDBilling.setSingleton(new PGDBilling());
        PGDBilling.requestPromoEligible();
        assertEquals(List.of(), Engine.calls);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("PGDBilling.onPromoEligibleKnown(false, 0, null)"), Engine.calls);
    }
}
