/*
 * Runs a dedicated looper thread that takes each display frame from the Choreographer and passes
 * native code, identified by a handle, the seconds elapsed since the previous frame. run()
 * prepares the looper, registers for frames, signals start to native code and then loops until
 * invalidate() quits the looper. invalidate() also zeroes the handle. The handle is volatile, so
 * frame callbacks stop calling native code once it is cleared.
 */
package com.drarovex.displaylinksource;

import android.os.Looper;
import android.view.Choreographer;

public class DisplayLinkSource extends Thread implements Choreographer.FrameCallback {
    private Choreographer mChoreographer = null;
    private double mLastFrameTime = 0;
    private volatile long mObject;
    private Looper mLooper = null;
    private boolean mInvalidated = false;

    public DisplayLinkSource(long object) {
        super();
        this.mObject = object;
    }

    public void run() {
        if (mInvalidated) {
            return;
        }
        Thread.currentThread().setName("VSyncPump");

        Looper.prepare();

        mChoreographer = Choreographer.getInstance();
        mChoreographer.postFrameCallback(this);
        // Seconds on the same monotonic clock as frameTimeNanos, so the first doFrame measures its
        // dt from the moment of registration.
        mLastFrameTime = System.nanoTime() * 1e-9;
        synchronized (this) {
            mLooper = Looper.myLooper();
            // An invalidate() since the check above found no looper to quit, so it is quit here.
            if (mInvalidated) {
                mLooper.quit();
            }
        }
        // Read once so a concurrent invalidate() cannot clear it between the check and the call
        long object = mObject;
        if (object != 0) {
            nativeDoStart(object);
        }
        Looper.loop();

        mLooper = null;
    }

    public synchronized void invalidate() {
        Looper looper = mLooper;
        if (looper != null) {
            looper.quit();
        }
        mInvalidated = true;
        mObject = 0;
    }

    public void doFrame(long frameTimeNanos) {
        double t = frameTimeNanos * 1e-9;
        // Example: frames at 1.0000 s and 1.0167 s give dt of about 0.0167.
        double dt = t - mLastFrameTime;
        mLastFrameTime = t;
        long object = mObject;
        if (object != 0) {
            nativeDoFrame(object, dt);
        }
        // A posted frame callback fires only once, so it is posted again on every frame to keep
        // frames coming until the looper quits.
        mChoreographer.postFrameCallback(this);
    }

    private native void nativeDoStart(long object);
    private native void nativeDoFrame(long object, double dt);

    static public boolean isAvailable() {
        return true;
    }
}
