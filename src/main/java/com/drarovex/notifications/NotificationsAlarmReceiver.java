/*
 * Passes each alarm broadcast, with its intent, to LocalNotificationHandler, which posts what is
 * due and arms the next alarm; the receiver keeps no state.
 */
package com.drarovex.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the alarm LocalNotificationHandler arms for the earliest scheduled notification.
 */
public class NotificationsAlarmReceiver extends BroadcastReceiver {

    static final String TAG = "NotificationsAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Alarm received");
        LocalNotificationHandler.handleIntent(context, intent);
    }
}
