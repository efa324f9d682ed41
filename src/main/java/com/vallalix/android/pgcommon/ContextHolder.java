package com.vallalix.android.pgcommon;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * Process-wide static holder; values stay until replaced and are never cleared.
 */
public class ContextHolder {
    private static Context     context;
    private static Activity    activity;
    private static Application application;

    public static Context getContext() {
        return context;
    }

    public static Activity getActivity() {
        return activity;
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
                activity = (Activity)newContext;
            }
        }
    }
}
