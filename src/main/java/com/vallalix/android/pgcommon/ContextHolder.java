package com.vallalix.android.pgcommon;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Process-wide static holder; values stay until replaced and are never cleared, except that the
 * activity is held weakly so a destroyed one can be freed.
 */
public class ContextHolder {
    private static Context     context;
    private static WeakReference<Activity> activity = new WeakReference<Activity>(null);
    private static Application application;

    public static Context getContext() {
        return context;
    }

    public static Activity getActivity() {
        return activity.get();
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * Null is ignored so earlier values survive. The application context is stored, not the
     * argument; the activity field changes only when an Activity is passed.
     */
    public static void setContext(Context newContext){
        if (newContext != null) {
            context = newContext.getApplicationContext();

            if (context instanceof Application) {
                application = (Application)context;
            }

            if (newContext instanceof Activity) {
                activity = new WeakReference<Activity>((Activity)newContext);
            }
        }
    }
}
