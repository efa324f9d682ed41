/*
 * Installs a process-wide handler for uncaught exceptions that turns the throwable into a short
 * text report, passes it to a native reporting method, and then hands the same exception on to the
 * previous default handler. setupUncaughtExceptionHandler must run first, because it saves that
 * previous handler into the static field the crash handler calls at the end.
 */
package com.vallalix.android.common;

public class PGDJavaCrashReporter {

    private static Thread.UncaughtExceptionHandler sDefaultExceptionHandler;
    private static Thread.UncaughtExceptionHandler sVerdeExceptionHandler =
        new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable t) {
                try {
                    // Get the elements of the stack trace
                    StackTraceElement[] stackTrace = t.getStackTrace();

                    // Create a generic report
                    StringBuffer report = new StringBuffer();
                    report.append("\n");
                    report.append("Main Crash");
                    report.append(":\n");
                    report.append(t.getClass().getName());
                    report.append("\n");
                    report.append(t.getMessage());
                    report.append("\n");

                    // Add each element of the stack trace to the report
                    for ( int i=0; i < stackTrace.length; i++ ) {
                        report.append( stackTrace[i].toString() );
                        report.append("\n");
                        // Stops adding frames once the report passes 1792 characters; the check
                        // runs after each append, so the report can exceed that limit by one frame
                        // line.
                        if (report.length() > 1792) {
                            break;
                        }
                    }

                    String crashReport = report.toString();
                    handleUncaughtException(crashReport);
                } catch (Throwable ex) {
                    // Just go to the default exception handler
                }

                // Runs even when building or sending the report threw, so the previous handler
                // still receives the crash.
                sDefaultExceptionHandler.uncaughtException(thread, t);
            }
        };

    public static void setupUncaughtExceptionHandler() {
        sDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(sVerdeExceptionHandler);
    }

    // Native method used to report the crash
    public static native void handleUncaughtException(String msg);
}
