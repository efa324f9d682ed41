/*
 * Tests DisplayLinkSource, a thread named VSyncPump that tells the engine it started and then
 * reports a time delta for each frame, tagged with the id passed to its constructor. The tests
 * move the main looper's clock in 16 ms steps and read the frame calls back from Engine.calls,
 * which is locked while it is scanned because the source's thread adds to it. invalidate stops the
 * thread, whether it is called while the thread runs or before start.
 */
package com.drarovex.displaylinksource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class DisplayLinkSourceTest {
    @Before
    public void setUp() {
        Engine.calls.clear();
    }

    /** The dt of each nativeDoFrame(42, dt) the engine has heard. */
    private List<Double> frames() {
        List<Double> dts = new ArrayList<>();
        synchronized (Engine.calls) {
            for (String call : Engine.calls) {
                if (call.startsWith("DisplayLinkSource.nativeDoFrame(42, ")) {
                    // 36 is the length of the prefix matched above and the last character is the
                    // closing parenthesis, so a call ending in "(42, 0.016)" yields 0.016.
                    dts.add(Double.valueOf(call.substring(36, call.length() - 1)));
                }
            }
        }
        return dts;
    }

    /** Moves the clock a frame at a time, waiting for the pump to take each frame. */
    private void runFrames(int count) throws InterruptedException {
        // At most 500 steps of 16 ms; after each step the loop waits up to about 200 ms of real
        // time for the thread to report that frame.
        for (int i = 0; i < 500 && frames().size() < count; i++) {
            int seen = frames().size();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            for (int j = 0; j < 100 && frames().size() == seen; j++) Thread.sleep(2);
        }
    }

    @Test
    public void startsOnTheVSyncPumpThreadThenReportsEachFrameInSecondsUntilInvalidated() throws Exception {
        DisplayLinkSource source = new DisplayLinkSource(42);
        source.start();
        runFrames(6);
        // The start notice comes before any frame report.
        assertEquals("DisplayLinkSource.nativeDoStart(42)", Engine.calls.get(0));
        assertEquals("VSyncPump", source.getName());
        List<Double> dts = frames();
        assertTrue(dts.size() >= 6);
        // The first frame's dt is measured from start; the host's frame clock differs from its System.nanoTime.
        for (double dt : dts.subList(1, dts.size())) assertTrue("dt " + dt, dt > 0.001 && dt < 0.5);

        source.invalidate();
        // Waits up to ten seconds for the thread to end after invalidate.
        source.join(10000);
        int heard = Engine.calls.size();
        // Advancing the clock after invalidation must add no engine calls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(50);
        assertEquals(heard, Engine.calls.size());
        assertTrue(!source.isAlive());
    }

    @Test
    public void invalidatedBeforeStartNeverReachesTheEngine() throws Exception {
        DisplayLinkSource source = new DisplayLinkSource(42);
        // Invalidating before start makes the thread exit without even sending the start notice.
        source.invalidate();
        source.start();
        source.join(10000);
        assertTrue(!source.isAlive());
        assertEquals("[]", Engine.calls.toString());
    }
}
