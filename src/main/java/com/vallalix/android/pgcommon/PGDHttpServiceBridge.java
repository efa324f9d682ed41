/*
 * Links native code to the HTTP service: triggerHttpService starts the service,
 * getCurrentServiceTime reads the clock, and notifyResponsesAvailable calls the native
 * onResponsesAvailable on the instance stored by setSingleton. triggerHttpService and
 * notifyResponsesAvailable log any Throwable instead of throwing it.
 */
package com.vallalix.android.pgcommon;

import android.content.Context;

import com.vallalix.android.common.JsonHttpService;

public class PGDHttpServiceBridge {
    private static final String TAG = "PGDHttpServiceBridge";

    private static PGDHttpServiceBridge singleton = null;

    public static void setContext(Context context) {
        ContextHolder.setContext(context);
    }

    public static void setSingleton(PGDHttpServiceBridge bridge) {
        singleton = bridge;
    }

    public static void triggerHttpService() {
        try {
            JsonHttpService.trigger();
        } catch (Throwable t) {
            PGLog.logx(TAG, "Error in method: triggerHttpService", t);
        }
    }
    
    /**
     * Whole seconds since the Unix epoch, cut to int; for example 5,999 ms gives 5.
     */
    public static int getCurrentServiceTime() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    public static void notifyResponsesAvailable() {
        try {
            // Reading the field once keeps the null check and the call on the same instance even
            // if setSingleton runs meanwhile.
            PGDHttpServiceBridge bridge = singleton;
            if (bridge == null) {
                PGLog.log(TAG, "Can't call onResponsesAvailable - singleton is null");
                return;
            }
            bridge.onResponsesAvailable();
        } catch(Throwable t) {
            PGLog.logx(TAG,  "Can't call onResponsesAvailable", t);
        }
    }

    public native void onResponsesAvailable();
}
