// Stand-in for the Tune (MobileAppTracking) SDK (com.tune.Tune): keeps the ids, flags, referral
// sources, sessions and events it is given and sends nothing. Its own id is a per-install UUID kept
// in SharedPreferences, as the SDK makes one on first launch. No attribution server answers, so a
// deferred deep link lookup always fails and the install referrer stays null unless one is set.
package com.tune;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Tune {
    private static Tune instance;

    private final Context context;
    private final String advertiserId;
    private final String conversionKey;
    private final String matId;
    private String googleAdvertisingId;
    private boolean limitAdTracking;
    private String androidId;
    private String userId;
    private String facebookUserId;
    private boolean existingUser;
    private boolean debugMode;
    private String referralSource;
    private String referralUrl;
    private String installReferrer;
    private int sessionCount;
    private final List<Object> events = Collections.synchronizedList(new ArrayList<>());

    private Tune(Context context, String advertiserId, String conversionKey) {
        this.context = context;
        this.advertiserId = advertiserId;
        this.conversionKey = conversionKey;
        SharedPreferences prefs = context.getSharedPreferences("com.mobileapptracking", Context.MODE_PRIVATE);
        String id = prefs.getString("mat_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("mat_id", id).apply();
        }
        matId = id;
    }

    /** Creates the instance on the first call; later calls return it unchanged. */
    public static synchronized Tune init(Context context, String advertiserId, String conversionKey) {
        if (instance == null) {
            instance = new Tune(context.getApplicationContext(), advertiserId, conversionKey);
        }
        return instance;
    }

    /** Null until init has been called. */
    public static synchronized Tune getInstance() { return instance; }

    public synchronized void setGoogleAdvertisingId(String adId, boolean isLATEnabled) {
        googleAdvertisingId = adId;
        limitAdTracking = isLATEnabled;
    }

    public synchronized void setAndroidId(String androidId) { this.androidId = androidId; }
    public synchronized void setUserId(String userId) { this.userId = userId; }
    public synchronized void setFacebookUserId(String facebookUserId) { this.facebookUserId = facebookUserId; }
    public synchronized void setExistingUser(boolean existingUser) { this.existingUser = existingUser; }
    public synchronized void setDebugMode(boolean debugMode) { this.debugMode = debugMode; }
    public synchronized void setInstallReferrer(String referrer) { installReferrer = referrer; }

    /** Keeps the calling package and the link the activity was opened with. */
    public synchronized void setReferralSources(Activity activity) {
        referralSource = activity.getCallingPackage();
        Uri data = activity.getIntent() == null ? null : activity.getIntent().getData();
        referralUrl = data == null ? null : data.toString();
    }

    public synchronized void measureSession() { sessionCount++; }
    public void measureEvent(String eventName) { events.add(eventName); }
    public void measureEvent(int eventId) { events.add(eventId); }

    /** No attribution server answers here, so the lookup reports that no deep link was found. */
    public void checkForDeferredDeeplink(TuneDeeplinkListener listener) {
        listener.didFailDeeplink("No deferred deeplink found");
    }

    public String getMatId() { return matId; }
    public String getAdvertiserId() { return advertiserId; }
    public synchronized String getGoogleAdvertisingId() { return googleAdvertisingId; }
    public synchronized String getAndroidId() { return androidId; }
    public synchronized String getInstallReferrer() { return installReferrer; }
    /** Event names (String) and ids (Integer) in the order measured. */
    public List<Object> getMeasuredEvents() { return new ArrayList<>(events); }
}
