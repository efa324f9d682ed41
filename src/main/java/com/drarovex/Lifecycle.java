package com.drarovex;

import android.app.Activity;
import android.app.Application;

import com.drarovex.utils.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Process-wide lifecycle state of the game. The application registers its listeners when it is
 * created; every state change is handed to all of them in registration order.
 */
public class Lifecycle {
    public interface Listener {
        void OnLifecycleStateChanged(int state, Application application, Activity activity);
    }

    public static final int STATE_CREATE = 0;
    public static final int STATE_RESUME = 4;
    public static final int STATE_PAUSE = 5;

    private static List<Listener> listeners = new ArrayList<>();
    private static boolean nativeApplicationStarted;
    private static boolean inBackground = true;

    /**
     * Called once per process by the application; replaces any earlier listeners.
     */
    public static synchronized void setListeners(Listener... newListeners) {
        listeners = new ArrayList<>(Arrays.asList(newListeners));
        nativeApplicationStarted = false;
        inBackground = true;
    }

    public static void onStateChanged(int state, Application application, Activity activity) {
        List<Listener> current;
        synchronized (Lifecycle.class) {
            if (state == STATE_RESUME) {
                inBackground = false;
            } else if (state == STATE_PAUSE) {
                inBackground = true;
            }
            current = new ArrayList<>(listeners);
        }
        for (Listener listener : current) {
            listener.OnLifecycleStateChanged(state, application, activity);
        }
    }

    public static synchronized void onNativeApplicationStarted() {
        nativeApplicationStarted = true;
    }

    public static synchronized boolean isNativeApplicationStarted() {
        return nativeApplicationStarted;
    }

    /**
     * True until the first resume, and again between a pause and the next resume.
     */
    public static synchronized boolean isInBackground() {
        return inBackground;
    }

    /**
     * Gaining focus puts the activity back into immersive full-screen mode.
     */
    public static void onActivityWindowFocusChanged(Activity activity, boolean hasFocus) {
        if (hasFocus && activity != null) {
            activity.getWindow().getDecorView().setSystemUiVisibility(Constants.HIDE_SYSTEM_UI_COMBINATION);
        }
    }
}
