// Stand-in for the Zendesk SDK's logger (com.zendesk.logger.Logger): writes to android.util.Log
// only once logging is turned on.
package com.zendesk.logger;

import android.util.Log;

public class Logger {
    private static volatile boolean loggable;

    private Logger() {}

    public static void setLoggable(boolean enabled) { loggable = enabled; }

    public static boolean isLoggable() { return loggable; }

    public static void d(String tag, String message, Object... args) {
        if (loggable) Log.d(tag, String.format(message, args));
    }

    public static void e(String tag, String message, Object... args) {
        if (loggable) Log.e(tag, String.format(message, args));
    }
}
