/*
 * Exercises Notifications and NotificationsManager with Robolectric's notification and alarm
 * shadows. Setup creates two channels and makes "events" the fallback. A notification due at or
 * before now is posted at once; a later one is stored, and the alarm is armed for the earliest
 * stored time. When the alarm fires, every due notification is posted, the rest stay stored in
 * fire-date order, and the alarm is armed again.
 */
package com.drarovex.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.ui.LocalNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600_000L;

    private NotificationManager notificationManager;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        notificationManager = app.getSystemService(NotificationManager.class);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        NotificationsManager.createNotificationChannel("events", "Events", "Raids and rewards");
        NotificationsManager.createNotificationChannel("news", "News", "Game news");
        // Notifications that give a null channel are expected to post here, as "events:Now" and
        // "events:Due" show.
        NotificationsManager.setFallbackNotificationChannelID("events");
    }

    /** What was posted, as "channel:text". */
    private List<String> posted() {
        List<String> posted = new ArrayList<>();
        for (Notification n : shadowOf(notificationManager).getAllNotifications()) {
            // The body is read from EXTRA_TEXT; putting the channel first means sorting groups
            // entries by channel.
            posted.add(n.getChannelId() + ":" + n.extras.getString(Notification.EXTRA_TEXT));
        }
        // A natural-order sort makes the comparison independent of posting order.
        posted.sort(null);
        return posted;
    }

    private static List<String> scheduled() {
        List<String> bodies = new ArrayList<>();
        for (LocalNotification n : Notifications.getScheduledLocalNotifications()) {
            bodies.add(n.getAlertBody());
        }
        return bodies;
    }

    private long nextAlarm() {
        // Only the earliest alarm is read.
        return alarms.peekNextScheduledAlarm().getTriggerAtMs();
    }

    @Test
    public void engineSchedulesNotificationThatIsPostedWhenDueAndOpensGameWithPayload() {
        assertEquals("Raids and rewards", notificationManager.getNotificationChannel("events").getDescription());
        long later = System.currentTimeMillis() + HOUR;
        // A notification an hour ahead is stored, not posted, and arms the alarm for its time.
        Notifications.scheduleLocalNotification(later, "Later", "{\"id\":2}", null, "news");
        assertEquals(List.of(), posted());
        assertEquals(later, nextAlarm());

        // A fire date one second in the past posts immediately, on the fallback channel because
        // the channel is null. The stored "Later" notification and its alarm stay untouched.
        Notifications.scheduleLocalNotification(System.currentTimeMillis() - 1000, "Now", "{\"id\":1}", "horn.caf", null);
        assertEquals(List.of("events:Now"), posted());
        Notification n = shadowOf(notificationManager).getAllNotifications().get(0);
        // The saved intent is the one the PendingIntent was built from: it opens VerdeActivity and
        // carries the payload under EXTRA_PAYLOAD.
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(VerdeActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("{\"id\":1}", opens.getStringExtra(Notifications.EXTRA_PAYLOAD));
        assertEquals(List.of("Later"), scheduled());
        assertEquals(later, nextAlarm());
    }

    @Test
    public void alarmPostsEveryDueNotificationKeepsTheRestAndRearmsForEarliest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        Notifications.scheduleLocalNotification(now + 2 * HOUR, "In two hours", null, null, null);
        Notifications.scheduleLocalNotification(now + HOUR, "In an hour", null, null, null);
        // Two overdue notifications are added to the stored list and persisted directly, without
        // scheduling, so nothing posts until the alarm fires.
        List<LocalNotification> stored = Notifications.getScheduledLocalNotifications();
        for (String channel : new String[] {"news", null}) {
            LocalNotification due = new LocalNotification(app);
            due.setFireDateInMilli(now - 1000);
            due.setAlertBody("Due");
            due.setChannelID(channel);
            stored.add(due);
        }
        Notifications.persistNotifications(stored);
        assertEquals(List.of(), posted());

        // Sends the alarm's PendingIntent as if it had fired; idling the main looper then runs the
        // handling.
        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The "news" notification keeps its channel, and the null one falls back to "events".
        assertEquals(List.of("events:Due", "news:Due"), posted());
        // The remaining notifications come back earliest first, although they were scheduled in
        // the opposite order.
        assertEquals(List.of("In an hour", "In two hours"), scheduled());
        assertEquals(now + HOUR, nextAlarm());
        // Re-arming replaces the alarm rather than adding a second one.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
