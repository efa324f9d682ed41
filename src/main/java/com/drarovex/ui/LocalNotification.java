package com.drarovex.ui;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One notification to post now or at its fire date. Image paths are kept as paths and decoded
 * only when the notification is posted.
 */
public class LocalNotification implements Comparable<LocalNotification> {
    private static final String KEY_FIRE_DATE = "fireDate";
    private static final String KEY_ALERT_BODY = "alertBody";
    private static final String KEY_PAYLOAD = "payload";
    private static final String KEY_SOUND_NAME = "soundName";
    private static final String KEY_CHANNEL_ID = "channelId";
    private static final String KEY_ICON_PATH = "iconPath";
    private static final String KEY_PICTURE_PATH = "picturePath";

    private final Context mContext;
    private long mFireDateInMilli;
    private String mAlertBody;
    private String mPayload;
    private String mSoundName;
    private String mChannelID;
    private String mIconPath;
    private String mPicturePath;

    /**
     * The application context is kept, so a stored notification does not hold an activity. The
     * fire date starts at the time of construction, i.e. due now.
     */
    public LocalNotification(Context context) {
        Context appContext = context.getApplicationContext();
        mContext = appContext != null ? appContext : context;
        mFireDateInMilli = System.currentTimeMillis();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Epoch milliseconds.
     */
    public long getFireDateInMilli() {
        return mFireDateInMilli;
    }

    public void setFireDateInMilli(long fireDateInMilli) {
        mFireDateInMilli = fireDateInMilli;
    }

    public String getAlertBody() {
        return mAlertBody;
    }

    public void setAlertBody(String alertBody) {
        mAlertBody = alertBody;
    }

    public String getPayload() {
        return mPayload;
    }

    public void setPayload(String payload) {
        mPayload = payload;
    }

    public String getSoundName() {
        return mSoundName;
    }

    public void setSoundName(String soundName) {
        mSoundName = soundName;
    }

    /**
     * Null means the fallback channel is used when posting.
     */
    public String getChannelID() {
        return mChannelID;
    }

    public void setChannelID(String channelID) {
        mChannelID = channelID;
    }

    public String getIconPath() {
        return mIconPath;
    }

    public void setIconFromPath(String iconPath) {
        mIconPath = iconPath;
    }

    public String getPicturePath() {
        return mPicturePath;
    }

    public void setPictureFromPath(String picturePath) {
        mPicturePath = picturePath;
    }

    /**
     * Earlier fire dates sort first.
     */
    @Override
    public int compareTo(LocalNotification other) {
        return Long.compare(mFireDateInMilli, other.mFireDateInMilli);
    }

    /**
     * Null fields are left out.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_FIRE_DATE, mFireDateInMilli);
        json.put(KEY_ALERT_BODY, mAlertBody);
        json.put(KEY_PAYLOAD, mPayload);
        json.put(KEY_SOUND_NAME, mSoundName);
        json.put(KEY_CHANNEL_ID, mChannelID);
        json.put(KEY_ICON_PATH, mIconPath);
        json.put(KEY_PICTURE_PATH, mPicturePath);
        return json;
    }

    /**
     * The inverse of toJSON; a missing fire date throws.
     */
    public static LocalNotification fromJSON(Context context, JSONObject json) throws JSONException {
        LocalNotification notification = new LocalNotification(context);
        notification.mFireDateInMilli = json.getLong(KEY_FIRE_DATE);
        notification.mAlertBody = optString(json, KEY_ALERT_BODY);
        notification.mPayload = optString(json, KEY_PAYLOAD);
        notification.mSoundName = optString(json, KEY_SOUND_NAME);
        notification.mChannelID = optString(json, KEY_CHANNEL_ID);
        notification.mIconPath = optString(json, KEY_ICON_PATH);
        notification.mPicturePath = optString(json, KEY_PICTURE_PATH);
        return notification;
    }

    private static String optString(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }
}
