// Stand-in for the OUYA console controller API (tv.ouya.console.api.OuyaController): keeps the
// context it was initialized with; controllers themselves are found through Android's InputDevice.
package tv.ouya.console.api;

import android.content.Context;

public class OuyaController {
    private static Context context;

    private OuyaController() {}

    public static synchronized void init(Context ctx) { context = ctx.getApplicationContext(); }

    public static synchronized boolean isInitialized() { return context != null; }
}
