// Stand-in for the Helpshift support SDK (com.helpshift.Helpshift): keeps the push intents handed to it.
package com.helpshift;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Helpshift {
    private static final List<Intent> pushes = Collections.synchronizedList(new ArrayList<>());

    private Helpshift() {}

    public static void handlePush(Context context, Intent intent) { pushes.add(intent); }

    /** The push intents handled so far, oldest first. */
    public static List<Intent> getHandledPushes() { return new ArrayList<>(pushes); }
}
