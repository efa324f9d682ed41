/*
 * Covers the push path through FCMManager: reporting the token to the engine, and incoming
 * messages delivered as a GCM-style ordered broadcast. While the game activity is resumed a
 * message reaches the engine as JSON through nativeMessageReceived; after it pauses the same
 * message is posted as a system notification that reopens the game with that JSON as its payload
 * extra. Each test starts with an empty Engine.calls and reads posted notifications from the
 * shadow NotificationManager.
 */
package com.drarovex.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.drarovex.activity.VerdeActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class FCMTest {
    private static final String RECEIVED = "FCMManager.nativeMessageReceived(";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Engine.calls.clear();
    }

    /** A push as GCM/FCM delivers it: an ordered broadcast with the message data as extras. */
    private List<Notification> push(Bundle data) {
        // The category is the app's package name, which is how these push broadcasts are addressed
        // to one app.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        app.sendOrderedBroadcast(intent.putExtras(data), null);
        // Running the main looper lets the receiver's work finish before the notifications are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private String png(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8 by 8 PNG in the cache gives a real image path for the icon and picture fields.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void tokenReachesEngineOnlyOnceRegistered() {
        FirebaseApp.initializeApp(app); // as Firebase's own start-up provider does, so a token exists
        Robolectric.buildService(FCMManager.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        Robolectric.buildActivity(VerdeActivity.class).setup();
        assertEquals(List.of(), Engine.calls);
        // register returns true and reports the current token to the engine.
        assertTrue(new FCMManager().register());
        assertEquals(List.of("FCMManager.nativeTokenRefresh(" + FirebaseInstanceId.getInstance().getToken() + ")"),
                Engine.calls);
    }

    @Test
    public void pushGoesToEngineAsJsonInForegroundElseIsPostedAsNotification() throws Exception {
        ActivityController<VerdeActivity> game = Robolectric.buildActivity(VerdeActivity.class).setup();
        new FCMManager();
        Bundle data = new Bundle();
        data.putString("alert", "Raid!");
        data.putInt("badge", 2);
        data.putString("sound", "horn.caf");
        data.putString("from", "1234");
        data.putString("collapse_key", "do_not_collapse");
        data.putLong("event", 7L);
        data.putString("notification_channel_id", "events");
        data.putString("icon", png("icon.png"));
        data.putString("picture", png("picture.png"));

        // In the foreground nothing is posted and exactly one engine call carries the message.
        assertEquals(List.of(), push(data));
        assertEquals(1, Engine.calls.size());
        String call = Engine.calls.get(0);
        assertTrue(call, call.startsWith(RECEIVED));
        String payload = call.substring(RECEIVED.length(), call.length() - 1);
        JSONObject json = new JSONObject(payload);
        JSONObject aps = json.getJSONObject("aps");
        // The alert, badge and sound fields are grouped under aps, and numeric extras such as
        // event and badge arrive as strings.
        assertEquals(5, json.length());
        assertEquals("7", json.get("event"));
        assertEquals("events", json.get("notification_channel_id"));
        assertEquals(3, aps.length());
        assertEquals("Raid!", aps.get("alert"));
        assertEquals("2", aps.get("badge"));
        assertEquals("horn.caf", aps.get("sound"));

        // Once paused, the same message does not reach the engine again but is posted as one
        // notification.
        game.pause();
        List<Notification> posted = push(data);
        assertEquals(1, Engine.calls.size());
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("events", notification.getChannelId());
        assertEquals("Raid!", notification.extras.getString(Notification.EXTRA_TEXT));
        // The custom sound name still yields the default notification sound.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notification.sound);
        assertNotNull(notification.getLargeIcon());
        // The picture field gives the notification the big-picture style, and the icon field sets
        // its large icon.
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(VerdeActivity.class.getName(), opens.getComponent().getClassName());
        // Tapping it opens VerdeActivity with the same JSON the engine received in the foreground.
        assertEquals(payload, opens.getStringExtra("payload"));

        Bundle leanplum = new Bundle();
        leanplum.putString("lp_message", "Come back");
        // After a message holding only lp_message, one notification is listed.
        assertEquals(1, push(leanplum).size());
    }
}
