/*
 * Checks that PGDJavaCrashTests' null pointer and stack overflow probes, called off the UI thread,
 * throw only when the main looper runs the work they posted.
 */
package com.vallalix.enginestarterapp;

import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drarovex.activity.VerdeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PGDJavaCrashTestsTest {
    /** Calls a probe from another thread, as the engine does; its error comes up when the UI thread runs it. */
    private static void probeFromEngine(Runnable probe) throws InterruptedException {
        Thread engine = new Thread(probe);
        // join makes the probe return first, so a failure seen later comes from the posted work
        // that idle runs.
        engine.start();
        engine.join();
    }

    @Test
    public void nullPointerAndStackOverflowProbesFailOnTheUiThread() throws Exception {
        PGDJavaCrashTests probes = new PGDJavaCrashTests(Robolectric.buildActivity(VerdeActivity.class).setup().get());
        probeFromEngine(probes::performNullPointerException);
        assertThrows(NullPointerException.class, () -> shadowOf(Looper.getMainLooper()).idle());
        probeFromEngine(probes::attemptStackOverflowError);
        assertThrows(StackOverflowError.class, () -> shadowOf(Looper.getMainLooper()).idle());
    }
}
