/*
 * Turns an incoming push message's extras into a JSON payload. The payload goes straight to native
 * code when the native app is started and in the foreground; otherwise it is shown as a posted
 * local notification. The JSON places alert, badge and sound under an "aps" object and drops the
 * from and collapse_key keys.
 */
package com.drarovex.firebase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.drarovex.Lifecycle;
import com.drarovex.notifications.Notifications;
import com.drarovex.ui.LocalNotification;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMHandler {

    public final static String TAG = "FCMHandler";

    protected static void handleIntent(final Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Messages whose extras are empty are ignored.
        if (!extras.isEmpty()) {
            handleMessage(context, extras);
        }
    }

    private static void handleMessage(final Context context, Bundle bundle) {
        String payload = null;

        try {
            payload = convertBundleToJSONString(bundle);
            Log.i(TAG, "payload " + payload);
        } catch (JSONException exception) {
            Log.e(TAG, "Failed to convert to JSON bundle: " + bundle.toString());
        }

        // If conversion failed, payload is still null here and is forwarded or attached as null.
        if (Lifecycle.isNativeApplicationStarted() && !Lifecycle.isInBackground()) {
            Log.i(TAG, "Forwarding remote notification");
            FCMManager instance = FCMManager.getInstance();
            if (instance != null) {
                instance.nativeMessageReceived(payload);
            } else {
                Log.e(TAG, "Unexpected call to FCMHandler::handleMessage");
            }
        } else {
            Log.i(TAG, "Posting local notification");
            String alert = bundle.getString("alert");
            // A message with no alert but an lp_message is dropped here; one with neither is
            // posted with a null alert body.
            if (alert == null) {
                alert = bundle.getString("lp_message");
                if (alert != null) {
                    Log.e(TAG, "should skip leanplum");
                    return;
                }
            }
            
            String sound = bundle.getString("sound");
            String iconPath = bundle.getString("icon");
            String picturePath = bundle.getString("picture");
            String channelId = bundle.getString("notification_channel_id");

            LocalNotification notification = new LocalNotification(context);

            notification.setPayload(payload);
            notification.setAlertBody(alert);
            notification.setChannelID(channelId);

            notification.setSoundName(sound);
            if (iconPath != null) {
                notification.setIconFromPath(iconPath);
            }
            if (picturePath != null) {
                notification.setPictureFromPath(picturePath);
            }
            Notifications.postLocalNotification(context, notification);
        }
    }

    private static String convertBundleToJSONString(Bundle extras) throws JSONException
    {
        JSONObject json = new JSONObject();
        JSONObject aps = new JSONObject();
        // Example: extras {from: x, alert: Hi, id: 7} produce {"id":"7","aps":{"alert":"Hi"}}.
        for (String key : extras.keySet()) {
            // Rip out attributes that we don't need to have in the JSON
            if (key.equals("from") || key.equals("collapse_key")) {
                continue;
            }
            String value = extras.get(key).toString();
            if (value != null) {
                if (key.equals("alert") || key.equals("badge") || key.equals("sound")) {
                    aps.put(key, value);
                } else {
                    json.put(key, value);
                }
            }
        }
        json.put("aps", aps);
        return json.toString();
    }
}
