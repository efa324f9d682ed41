package com.drarovex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.drarovex.Lifecycle;
import com.github.anrwatchdog.ANRWatchDog;
import com.vallalix.android.pgcommon.ContextHolder;

/**
 * The launcher activity. Its content is one full-screen container that the engine draws into and
 * that the Java overlays measure themselves against.
 */
public class VerdeActivity extends Activity {
    private static VerdeActivity sActivity;

    private FrameLayout primaryContainer;
    private ANRWatchDog.ANRListener anrListener;
    private ANRWatchDog anrWatchDog;

    public static VerdeActivity getActivity() {
        return sActivity;
    }

    public FrameLayout primaryContainer() {
        return primaryContainer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        ContextHolder.setContext(this);
        primaryContainer = new FrameLayout(this);
        setContentView(primaryContainer);
        Lifecycle.onNativeApplicationStarted();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sActivity = this;
        Lifecycle.onStateChanged(Lifecycle.STATE_RESUME, getApplication(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Lifecycle.onStateChanged(Lifecycle.STATE_PAUSE, getApplication(), this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sActivity == this) {
            sActivity = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Lifecycle.onActivityWindowFocusChanged(this, hasFocus);
    }

    /**
     * Replaces any running watchdog with one that reports to the given listener.
     */
    public synchronized void setupANRWatchDog(ANRWatchDog.ANRListener listener) {
        pauseANRWatchDog();
        anrListener = listener;
        resumeANRWatchDog();
    }

    /**
     * A stopped watchdog thread cannot be restarted, so resuming starts a new one.
     */
    public synchronized void resumeANRWatchDog() {
        if (anrListener != null && anrWatchDog == null) {
            anrWatchDog = new ANRWatchDog().setANRListener(anrListener);
            anrWatchDog.start();
        }
    }

    public synchronized void pauseANRWatchDog() {
        if (anrWatchDog != null) {
            anrWatchDog.interrupt();
            anrWatchDog = null;
        }
    }
}
