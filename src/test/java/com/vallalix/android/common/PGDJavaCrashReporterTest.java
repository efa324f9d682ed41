/*
 * Checks that the reporter installed by setupUncaughtExceptionHandler sends one crash report for
 * an uncaught throwable to the engine and then passes the same throwable to the handler that was
 * the default before it. A 200-frame stack trace shows that the report is cut short: frames are
 * added until its length first passes 1792 characters, so it overruns by at most one frame line.
 */
package com.vallalix.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class PGDJavaCrashReporterTest {
    @Test
    public void anUncaughtErrorIsReportedCappedToTheEngineThenToThePreviousHandler() throws Exception {
        Engine.calls.clear();
        // The default handler is process-wide, so it is saved here and restored in the finally
        // block to keep other tests unaffected.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> previous = new ArrayList<>();
        IllegalStateException boom = new IllegalStateException("boom");
        StackTraceElement[] deep = new StackTraceElement[200];
        for (int i = 0; i < deep.length; i++) deep[i] = new StackTraceElement("game.Deep", "frame" + i, "Deep.java", i);
        boom.setStackTrace(deep);
        try {
            // This handler is installed before setup so that the reporter finds it as the previous
            // handler to chain to.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previous.add(e));
            PGDJavaCrashReporter.setupUncaughtExceptionHandler();
            Thread crashing = new Thread(() -> { throw boom; });
            crashing.start();
            // join returns only after the thread has died, which happens after the uncaught
            // handler finishes, so the assertions below see everything it did.
            crashing.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        assertEquals(1, previous.size());
        assertSame(boom, previous.get(0));
        assertEquals(1, Engine.calls.size());
        String prefix = "PGDJavaCrashReporter.handleUncaughtException(";
        // A recorded call reads as the method name, an open parenthesis, the argument and a close
        // parenthesis, so cutting off both ends leaves only the report text.
        String report = Engine.calls.get(0).substring(prefix.length(), Engine.calls.get(0).length() - 1);
        assertTrue(report, report.startsWith("\nMain Crash:\njava.lang.IllegalStateException\nboom\ngame.Deep.frame0(Deep.java:0)\n"));
        // Frames are added until the report passes 1792 characters.
        assertTrue(report.length() + "", report.length() > 1792 && report.length() <= 1792 + "game.Deep.frame99(Deep.java:99)\n".length());
    }
}
