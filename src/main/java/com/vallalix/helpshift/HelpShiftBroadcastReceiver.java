package com.vallalix.helpshift;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.helpshift.Helpshift;

/**
 * Handle Top level broadcast intent for Helpshift
 */
public class HelpShiftBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Handle the helpshift pushes.
        String origin = intent.getStringExtra("origin");
        // Intents whose origin extra is absent or anything other than "helpshift" are ignored.
        if (origin != null && origin.equals("helpshift")) {
            Helpshift.handlePush(context, intent);
        }
    }
}
