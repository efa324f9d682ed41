/*
 * Deliberately drives the hosting Activity into failure states to probe crash handling. Each
 * public method logs, then posts a Runnable to the UI thread that throws, exhausts memory,
 * recurses without end or spins forever. The volatile fields are shared between those runnables
 * and worker threads.
 */
package com.vallalix.enginestarterapp;

import android.app.Activity;
import android.util.Log;

// Class to host and run java-API related probe tests...
public class PGDJavaCrashTests {
    private Activity mActivity;
    public static final String TAG = "PGDJavaCrashTests";

    public PGDJavaCrashTests(Activity act) {
        mActivity = act;
    }

    public void performNullPointerException() {
        Log.d(TAG, "Java about to trigger a NullPointerException ...");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // mStrBuffer stays null unless attemptOutOfMemoryError has assigned it, so this
                // throws NullPointerException on the UI thread.
                mStrBuffer.append("Java go Boom!");
            }
        });
    }

    public void attemptOutOfMemoryError() {
        Log.d(TAG, "Java attemping to gobble up all memory ...");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final StringBuffer strbuf = new StringBuffer();
                // Allocation runs on 32 background threads at once, not on the UI thread.
                for (int t = 0; t < 32; ++t) {
                    new Thread() {
                        @Override
                        public void run() {
                            do {
                                Log.d(TAG, "Java Gobbling up moar memory ...");
                                // Each pass allocates a fresh 1024*1024-element long array, about
                                // 8 MiB, and fills it.
                                long[] ls = new long[1024 * 1024];
                                for (int i = 0; i < ls.length; i++) ls[i] = System.currentTimeMillis() + i;
                                strbuf.append(ls);
                            } while (null == mStrBuffer);
                            mStrBuffer = strbuf;
                        }
                    }.start();
                }
            }
        });
    }

    public void attemptStackOverflowError() {
        Log.d(TAG, "Java attemping stack overflow ...");

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Set before the call, since _stuffAndThings recurses only while this flag is
                // true.
                mDoStuffAndThings = true;
                _stuffAndThings(); // Enter _stuffAndThings recursion, which has no exit while mDoStuffAndThings stays set
            }
        });
    }

    // Method used to trigger an ANR from the java-side
    public void attemptUIThreadANR() {
        Log.d(TAG, "Java attempting to trigger ANR ...");

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long timeWaster = System.currentTimeMillis();
                // Spinning here keeps the main thread from handling input.
                while (true) {}
            }
        });
    }

    private volatile boolean mDoStuffAndThings;
    private volatile StringBuffer mStrBuffer;

    private void _stuffAndThings() {
        // Each call recurses before clearing the flag, so no call returns and the stack overflows.
        if (mDoStuffAndThings) {
            _stuffAndThings(); // return point after this one was issued is never encountered ...
            mDoStuffAndThings = false;
        }

        Log.d(TAG, "_stuffAndThings unwind ...");
    }
}
