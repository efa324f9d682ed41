package com.drarovex.firebase;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FCMBroadcastReceiver extends BroadcastReceiver {

    static final String TAG = "FCMBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        FCMHandler.handleIntent(context, intent);
        // The ordered-broadcast result is set only after FCMHandler has handled the message.
        setResultCode(Activity.RESULT_OK);

        // At the end of onReceive(), BroadcastReceiver is no longer alive.
    }

}
