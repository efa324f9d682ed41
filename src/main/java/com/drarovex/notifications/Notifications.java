package com.drarovex.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.drarovex.activity.R;
import com.drarovex.app.VerdeApplication;
import com.drarovex.ui.LocalNotification;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Posts notifications and keeps the scheduled ones in the application's SharedPreferences. The
 * static methods lock on this class, as LocalNotificationHandler does.
 */
public class Notifications {
    private static final String TAG = "Notifications";

    private static final String PREFS_NAME = "local_notifications";
    private static final String PREFS_KEY_SCHEDULED = "scheduled";

    /**
     * The launch intent extra that carries a notification's payload to the game.
     */
    public static final String EXTRA_PAYLOAD = "payload";

    /**
     * Seeded from the clock so ids from an earlier process run do not replace shown notifications.
     */
    private static final AtomicInteger sNextId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    /**
     * The engine's entry point: stores the notification, then lets LocalNotificationHandler post
     * what is due and arm the alarm for the earliest one left.
     */
    public static synchronized void scheduleLocalNotification(long fireDateMillis, String alertBody,
            String payload, String soundName, String channelId) {
        Context context = VerdeApplication.getApplication();
        if (context == null) {
            Log.e(TAG, "scheduleLocalNotification: no application");
            return;
        }
        LocalNotification notification = new LocalNotification(context);
        notification.setFireDateInMilli(fireDateMillis);
        notification.setAlertBody(alertBody);
        notification.setPayload(payload);
        notification.setSoundName(soundName);
        notification.setChannelID(channelId);

        List<LocalNotification> list = getScheduledLocalNotifications();
        list.add(notification);
        persistNotifications(list);
        LocalNotificationHandler.handleIntent(context, null);
    }

    /**
     * A new, modifiable list; empty when nothing is stored. Entries that fail to parse are
     * skipped.
     */
    public static synchronized List<LocalNotification> getScheduledLocalNotifications() {
        List<LocalNotification> list = new ArrayList<>();
        Context context = VerdeApplication.getApplication();
        if (context == null) {
            Log.e(TAG, "getScheduledLocalNotifications: no application");
            return list;
        }
        String stored = preferences(context).getString(PREFS_KEY_SCHEDULED, null);
        if (stored == null) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                try {
                    list.add(LocalNotification.fromJSON(context, array.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.e(TAG, "Skipping stored notification " + i, e);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Stored notifications are not a JSON array", e);
        }
        return list;
    }

    /**
     * Replaces the stored list; written synchronously because an alarm receiver may end right
     * after.
     */
    public static synchronized void persistNotifications(List<LocalNotification> notifications) {
        Context context = VerdeApplication.getApplication();
        if (context == null) {
            Log.e(TAG, "persistNotifications: no application");
            return;
        }
        JSONArray array = new JSONArray();
        for (LocalNotification notification : notifications) {
            try {
                array.put(notification.toJSON());
            } catch (JSONException e) {
                Log.e(TAG, "Not storing notification", e);
            }
        }
        preferences(context).edit().putString(PREFS_KEY_SCHEDULED, array.toString()).commit();
    }

    /**
     * Posts with the notification's own (application) context. With removeFromScheduled the
     * notification is also dropped from the stored list; LocalNotificationHandler passes false
     * because it stores the remaining list itself.
     */
    public static synchronized void postLocalNotification(LocalNotification notification,
            boolean removeFromScheduled) {
        postLocalNotification(notification.getContext(), notification);
        if (removeFromScheduled) {
            try {
                String posted = notification.toJSON().toString();
                List<LocalNotification> list = getScheduledLocalNotifications();
                Iterator<LocalNotification> it = list.iterator();
                while (it.hasNext()) {
                    if (it.next().toJSON().toString().equals(posted)) {
                        it.remove();
                    }
                }
                persistNotifications(list);
            } catch (JSONException e) {
                Log.e(TAG, "Could not remove posted notification", e);
            }
        }
    }

    /**
     * Posts now, under a new id. Tapping it opens the game with the payload as the "payload"
     * launch intent extra.
     */
    public static void postLocalNotification(Context context, LocalNotification notification) {
        PackageManager pm = context.getPackageManager();
        String channelId = notification.getChannelID();
        if (channelId == null) {
            channelId = NotificationsManager.fallbackNotificationChannelID;
        }
        if (channelId == null) {
            Log.w(TAG, "No notification channel; the system will not show the notification");
        }
        int id = sNextId.incrementAndGet();

        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(pm))
                .setContentText(notification.getAlertBody())
                .setAutoCancel(true);

        Uri sound = soundUri(context, notification.getSoundName());
        if (sound != null) {
            // From API 26 the channel's sound is played; this is kept for the notification record.
            builder.setSound(sound);
        }
        Bitmap icon = decode(notification.getIconPath());
        if (icon != null) {
            builder.setLargeIcon(icon);
        }
        Bitmap picture = decode(notification.getPicturePath());
        if (picture != null) {
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(picture));
        }

        Intent launch = pm.getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            if (notification.getPayload() != null) {
                launch.putExtra(EXTRA_PAYLOAD, notification.getPayload());
            }
            // The id as request code keeps each notification's extras apart.
            builder.setContentIntent(PendingIntent.getActivity(context, id, launch,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            Log.w(TAG, "No launch intent for " + context.getPackageName());
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
        Log.i(TAG, "Posted notification " + id);
    }

    /**
     * A raw resource of that name (extension dropped) if the app has one, otherwise the default
     * notification sound; null when no sound is named.
     */
    private static Uri soundUri(Context context, String soundName) {
        if (soundName == null || soundName.isEmpty()) {
            return null;
        }
        int dot = soundName.lastIndexOf('.');
        String name = dot > 0 ? soundName.substring(0, dot) : soundName;
        int resId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (resId != 0) {
            return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
        }
        return Settings.System.DEFAULT_NOTIFICATION_URI;
    }

    private static Bitmap decode(String path) {
        return path != null ? BitmapFactory.decodeFile(path) : null;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
