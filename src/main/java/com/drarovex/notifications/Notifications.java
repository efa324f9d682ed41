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
import android.provider.Settings;

import com.drarovex.activity.R;
import com.drarovex.app.VerdeApplication;
import com.drarovex.ui.LocalNotification;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Posts notifications and keeps the scheduled ones in the application's SharedPreferences. The
 * static methods lock on this class, as LocalNotificationHandler does.
 */
public class Notifications {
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
     * A new, modifiable list; empty when nothing is stored.
     */
    public static synchronized List<LocalNotification> getScheduledLocalNotifications() {
        Context context = VerdeApplication.getApplication();
        List<LocalNotification> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences(context).getString(PREFS_KEY_SCHEDULED, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(LocalNotification.fromJSON(context, array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Stored notifications are not readable", e);
        }
        return list;
    }

    /**
     * Replaces the stored list; written synchronously because an alarm receiver may end right
     * after.
     */
    public static synchronized void persistNotifications(List<LocalNotification> notifications) {
        JSONArray array = new JSONArray();
        try {
            for (LocalNotification notification : notifications) {
                array.put(notification.toJSON());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        preferences(VerdeApplication.getApplication()).edit()
                .putString(PREFS_KEY_SCHEDULED, array.toString()).commit();
    }

    /**
     * Posts with the notification's own (application) context. The flag is not read:
     * LocalNotificationHandler, the only caller, stores the remaining list itself.
     */
    public static void postLocalNotification(LocalNotification notification, boolean removeFromScheduled) {
        postLocalNotification(notification.getContext(), notification);
    }

    /**
     * Posts now, under a new id, on the notification's channel or else the fallback channel.
     * Tapping it opens the game with the payload as the "payload" launch intent extra.
     */
    public static void postLocalNotification(Context context, LocalNotification notification) {
        PackageManager pm = context.getPackageManager();
        String channelId = notification.getChannelID();
        if (channelId == null) {
            channelId = NotificationsManager.fallbackNotificationChannelID;
        }
        int id = sNextId.incrementAndGet();

        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(pm))
                .setContentText(notification.getAlertBody())
                .setAutoCancel(true);

        String soundName = notification.getSoundName();
        if (soundName != null && !soundName.isEmpty()) {
            // The app ships no sounds of its own; from API 26 the channel's sound is played anyway.
            builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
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
        if (notification.getPayload() != null) {
            launch.putExtra(EXTRA_PAYLOAD, notification.getPayload());
        }
        // The id as request code keeps each notification's extras apart.
        builder.setContentIntent(PendingIntent.getActivity(context, id, launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
    }

    private static Bitmap decode(String path) {
        return path != null ? BitmapFactory.decodeFile(path) : null;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
