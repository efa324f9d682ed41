/*
 * Fires every due local notification and re-arms one wake-up alarm for the earliest of those still
 * pending. A broadcast intent enters handleIntent, which holds the Notifications class lock while
 * it reads the scheduled list and splits it into due and future entries. Each due entry goes to
 * Notifications.postLocalNotification, the earliest future entry sets an alarm aimed back at
 * NotificationsAlarmReceiver, and the future entries are written back as the new schedule.
 */
package com.drarovex.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.drarovex.ui.LocalNotification;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class LocalNotificationHandler {
    private static String TAG = LocalNotificationHandler.class.getSimpleName();

    protected static void handleIntent(Context context, Intent intent) {
        // Locking the Notifications class makes the read, post and persist steps one unit against
        // other code that locks the same class, so no schedule change is lost in between.
        synchronized (Notifications.class) {
            List<LocalNotification> old_list = Notifications.getScheduledLocalNotifications();
            List<LocalNotification> new_list = new ArrayList<>();
            // getTimeInMillis is epoch milliseconds whatever the zone, so GMT only fixes the
            // calendar's fields, not the value compared.
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            Iterator<LocalNotification> it = old_list.iterator();
            while (it.hasNext()) {
                LocalNotification local_notification = it.next();
                // The test is strict, so an entry whose fire time equals now is treated as due:
                // with now at 5000 and a fire date of 5000, it is posted, not kept.
                if (now.getTimeInMillis() < local_notification.getFireDateInMilli()) {
                    new_list.add(local_notification);
                } else {
                    Notifications.postLocalNotification(local_notification, false);
                }
            }
            if (new_list.size() > 0) {
                // Element 0 under LocalNotification's natural ordering becomes the single alarm
                // target; other pending entries are reached when that alarm runs this handler
                // again.
                Collections.sort(new_list);
                LocalNotification next_notif = new_list.get(0);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent new_intent = new Intent(context, NotificationsAlarmReceiver.class);
                // Earlier SDKs get no flags; from SDK 31 the intent is marked mutable.
                int flags = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags = PendingIntent.FLAG_MUTABLE;
                }
                // Request code 0 with an equal intent yields the same PendingIntent each time, so
                // AlarmManager.set replaces the earlier alarm rather than adding another.
                PendingIntent pending_intent = PendingIntent.getBroadcast(context, 0, new_intent, flags);
                // RTC_WAKEUP reads the fire date as wall-clock milliseconds and wakes the device
                // when it passes.
                am.set(AlarmManager.RTC_WAKEUP, next_notif.getFireDateInMilli(), pending_intent);
            }
            // This also runs when nothing remains, which stores an empty schedule and sets no
            // alarm.
            Notifications.persistNotifications(new_list);
        }
    }
}
