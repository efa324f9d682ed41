/*
 * Creates Android notification channels in the application context and records a fallback channel
 * identifier in a static field.
 */
package com.drarovex.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.drarovex.app.VerdeApplication;

public class NotificationsManager {
    /**
     * Only setFallbackNotificationChannelID writes this field, and nothing here reads it.
     */
    public static String fallbackNotificationChannelID;

    public static void createNotificationChannel(String identifier, String name, String description) {
        NotificationManager notificationManager = (NotificationManager) VerdeApplication.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(identifier, name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setShowBadge(true);
        channel.setDescription(description);
        // Registering an existing identifier again does not add a second channel.
        notificationManager.createNotificationChannel(channel);
    }

    public static void setFallbackNotificationChannelID(String identifier) {
        fallbackNotificationChannelID = identifier;
    }
}
