/*
 * Gathers device and account identifiers and packs the non-null ones into a JSON string. Each
 * getter reads one source (telephony, Wi-Fi, build serial, secure settings, a content provider,
 * the account manager), drops a fixed set of unusable values and returns null on any failure
 * instead of throwing. The Google Play advertising ID is fetched once per process on a background
 * thread started by loadGooglePlayAdvertisingId and cached in static fields. Readers either take
 * the cached value or, off the main thread, wait briefly on a lock that the fetch thread notifies.
 */
package com.vallalix.android.pgcommon;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.drarovex.activity.VerdeActivity;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONObject;

public class Identifiers {
    /**
     * Column and provider URI that getFacebookAttributionId queries; only the value in the first
     * row is used.
     */
    public static final String FACEBOOK_ATTRIBUTION_ID_COLUMN_NAME = "aid";
    public static final Uri FACEBOOK_ATTRIBUTION_ID_CONTENT_URI = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");

    private static final String LOG_TAG = "Identifiers";
    /**
     * Preference key under which getAndroidID stores its first filtered value, so later calls
     * return the stored value instead of reading settings again.
     */
    private static final String OLD_ANDROID_ID_KEY = "old_android_id";

    private Context context;
    /**
     * Created lazily by getUserPreferences; it stays null if construction throws, and the UDID
     * methods catch the resulting failure.
     */
    private UserPreferences userPreferences;

    public Identifiers(Context c) {
        context = c;
    }

    /**
     * Blocks for up to one second on a worker thread for the advertising ID, while on the main
     * thread it takes the cached value without waiting. Keys whose getter returned null are left
     * out, and an object with no keys gives null rather than an empty JSON object.
     */
    public String getIdentifiersJson() {
        JSONObject json = new JSONObject();

        safeAdd(json, "imei", getIMEI());
        safeAdd(json, "asid", tryWaitForGooglePlayAdvertisingId(1000).getId()); //Wait up to 1 second for the advertising ID to load.
        safeAdd(json, "mac_address", getMacAddress());
        safeAdd(json, "android_odin", getODIN());
        safeAdd(json, "android_serial", getAndroidSerial());
        safeAdd(json, "android_id", getAndroidID());
        safeAdd(json, "orig_udid", UDID.getUDID());
        safeAdd(json, "fb_attribution_id", getFacebookAttributionId());

        if (json.length() > 0) {
            return json.toString();
        } else {
            return null;
        }
    }

    public String getAndroidID() {
        try {
            // When the QA tool package is installed, the advertising ID is used as the Android ID.
            if (context.getPackageManager().getPackageInfo("com.vallalix.android.qatool", 0) != null) {
                // Reads only the cached advertising ID without waiting, so before the fetch
                // completes the id is null and the code falls through to the Android ID.
                AdvertisingId aid = getGooglePlayAdvertisingId();
                if (aid.getId() != null) {
                    // The a/ prefix marks an advertising ID that stands in for the settings
                    // Android ID.
                    return "a/" + aid.getId();
                }
            }
        }
        catch (Throwable e) {
            // QA tool not installed; using regular Android ID
        }


        String androidId = null;
        try {
        	// A stored value wins over the current settings value; ANDROID_ID is read, filtered
        	// and saved only when nothing is stored. A value that the filter drops is saved as
        	// null, which removes the key, so settings are read again on the next call.
        	SharedPreferences prefs = VerdeActivity.getActivity().getPreferences(Context.MODE_PRIVATE);
        	androidId = prefs.getString(OLD_ANDROID_ID_KEY, null);
        	if (androidId == null) {
	            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	            androidId = simpleIdFilter(androidId);
	            SharedPreferences.Editor editor = prefs.edit();
	            editor.putString(OLD_ANDROID_ID_KEY, androidId);
	            editor.apply();
        	}

        } catch (Throwable e) {
            // Any failure here, including a missing activity or preferences, gives null rather
            // than a value read straight from settings.
            PGLog.logf(LOG_TAG, "getAndroidID() -- %s", e);
            return null;
        }

        return androidId;
    }

    private void safeAdd(JSONObject json, String key, String value) {
        // Null values are skipped before the put, so a missing identifier leaves no key at all.
        if (value != null) {
            try {
                json.put(key, value);
            } catch (Throwable e) {
                // Values that can't be added are skipped
            }
        }
    }

    public static class AdvertisingId
    {
        /**
         * Shared sentinel for a missing ID, with a null id and tracking off; readers return it
         * instead of null so callers can call getId directly.
         */
        public static final AdvertisingId NULL = new AdvertisingId(null, false);
        private final String id;
        private final boolean trackingEnabled;

        public AdvertisingId(String id, boolean trackingEnable)
        {
            this.id = id;
            this.trackingEnabled = trackingEnable;
        }

        public String getId()
        {
            return id;
        }

        public boolean isTrackingEnabled()
        {
            return trackingEnabled;
        }

        @Override
        public String toString()
        {
            return String.format("%s (tracking %s)", id, (trackingEnabled ? "on" : "off"));
        }
    }

    /**
     * Written by the fetch thread and read by the getters; once set, it stops any further fetches.
     */
    private static AdvertisingId googlePlayAdvertisingId;
    /**
     * Waiters block on this lock, and the fetch thread calls notifyAll on it after storing the ID.
     */
    private static final Object ADVERTISING_ID_WAIT_LOCK = new Object();
    /**
     * Guards advertisingIdFetchThread so that at most one fetch thread runs at a time.
     */
    private static final Object ADVERTISING_ID_SPAWN_LOCK = new Object();
    private static Thread advertisingIdFetchThread;

    /**
     * Non-blocking read that returns the cached ID, or NULL with a logged error if no fetch has
     * finished yet.
     */
    public static AdvertisingId getGooglePlayAdvertisingId() {
        AdvertisingId id = googlePlayAdvertisingId;
        if (id == null) {
            PGLog.log(LOG_TAG, "ERROR: Advertising ID requested before fetched.  getGooglePlayAdvertisingId()");
            id = AdvertisingId.NULL;
        }
        return id;
    }

    /**
     * Return the Google Play Advertising ID if it can be obtained within {@code timeoutMs}
     * @param timeoutMs Wait up to this many milliseconds
     * @return The Google Play Advertising ID or AdvertisingId.NULL if it is not available
     */
    public static AdvertisingId tryWaitForGooglePlayAdvertisingId(long timeoutMs) {
        // A timeout of zero or less means no wait, only the cached value.
        if (timeoutMs <= 0) {
            return getGooglePlayAdvertisingId();
        }

        // The main thread takes the non-blocking path instead of waiting.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            PGLog.log(LOG_TAG, "tryWaitForGooglePlayAdvertisingId() Can't wait on main thread for Google Play Advertising ID");
            return getGooglePlayAdvertisingId();
        }

        long start_time = System.currentTimeMillis();
        try {
            synchronized(ADVERTISING_ID_WAIT_LOCK) {
                // Waits only while a fetch thread exists and no ID is stored; if no fetch was
                // started, it returns at once. One wait covers the whole timeout, so a notify ends
                // it early, and the field is read again below.
                if ((advertisingIdFetchThread != null) && (googlePlayAdvertisingId == null)) {
                    ADVERTISING_ID_WAIT_LOCK.wait(timeoutMs);
                }
            }
        } catch (InterruptedException e) {
            // Received some interrupt
            Thread.currentThread().interrupt();
            return AdvertisingId.NULL;
        }
        // Checked again after the wait, since the fetch may finish during the wait or just after
        // it.
        if (googlePlayAdvertisingId != null) {
            PGLog.logf(LOG_TAG, "tryWaitForGooglePlayAdvertisingId() Waited for %s ms before finding Google Play Advertising ID", (System.currentTimeMillis() - start_time));
            return googlePlayAdvertisingId;
        } else {
            PGLog.logf(LOG_TAG, "tryWaitForGooglePlayAdvertisingId() Waited for %s ms without finding Google Play Advertising ID", (System.currentTimeMillis() - start_time));
            return AdvertisingId.NULL;
        }
    }

    public static void loadGooglePlayAdvertisingId(final Context context) {
    	if (context == null) {
    		PGLog.log(LOG_TAG, "ERROR: Context is null in loadGooglePlayAdvertisingId");
    		return;
    	}

    	// Check previous fetch, if already loaded then over
        if (googlePlayAdvertisingId != null)
            return;

        synchronized (ADVERTISING_ID_SPAWN_LOCK) {
        	// Check if a fetch is currently in progress
            if (advertisingIdFetchThread != null) {
                return;
            }

            advertisingIdFetchThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // The ID is stored before waiters are notified, so a woken waiter finds it
                        // set.
                        googlePlayAdvertisingId = _getGooglePlayAdvertisingId(context);

                        // Notify anyone waiting on the Advertising ID
                        synchronized (ADVERTISING_ID_WAIT_LOCK) {
                            ADVERTISING_ID_WAIT_LOCK.notifyAll();
                        }

                        PGLog.logf(LOG_TAG, "Loaded Google Play AdvertisingId: %s", googlePlayAdvertisingId);
                    } catch (Throwable e) {
                        // On an unexpected error the thread slot is cleared so a later call can
                        // start a new fetch, and then the error is rethrown on this thread.
                        synchronized(ADVERTISING_ID_SPAWN_LOCK) {
                            advertisingIdFetchThread = null;
                        }
                        throw e;
                    }
                    // Clearing the slot after success only matters to waiters, because the stored
                    // ID already stops new fetches at the earlier check.
                    synchronized(ADVERTISING_ID_SPAWN_LOCK) {
                        advertisingIdFetchThread = null;
                    }
                }
            };
            advertisingIdFetchThread.start();
        }
    }

    /**
     * Loads the Google Play Advertising ID using reflection.
     */
    private static AdvertisingId _getGooglePlayAdvertisingId(Context context) {
        final long start_time = System.currentTimeMillis();

        try {
            // Retrieve the AdvertisingIdClient information class
            Class advertisingIdClientClass;
            // Reflection lets the code run without Play services present; a missing class lands in
            // the catch and yields a null id with tracking off.
            advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

            //Retrieve the static getAdvertisingIdInfo method
            Method getAdvertisingIdInfoMethod;
            getAdvertisingIdInfoMethod = advertisingIdClientClass.getMethod("getAdvertisingIdInfo", Context.class);

            //Retrieve the AdvertisingIdInfo object
            Object advertisingIdInfo;
            // A static method, so invoke takes a null target; this call runs on the fetch thread
            // started by loadGooglePlayAdvertisingId.
            advertisingIdInfo = getAdvertisingIdInfoMethod.invoke(null, context);

            // Retrieve AdvertisingIdInfo class
            Class advertisingIdInfoClass;
            advertisingIdInfoClass = advertisingIdInfo.getClass();

            // Retrieve the getId() and isLimitAdTrackingEnabled methods
            Method getIdMethod;
            getIdMethod = advertisingIdInfoClass.getMethod("getId");
            Method isLimitAdTrackingEnabledMethod;
            isLimitAdTrackingEnabledMethod = advertisingIdInfoClass.getMethod("isLimitAdTrackingEnabled");

            // Retrieve the advertisingId
            String advertisingId = (String) getIdMethod.invoke(advertisingIdInfo);

            // Compute adTrackingEnabled
            boolean adTrackingEnabled = !((Boolean) isLimitAdTrackingEnabledMethod.invoke(advertisingIdInfo));

            // Tracking is the negation of the limit flag, so a limit value of true gives
            // trackingEnabled false.
            return new AdvertisingId(advertisingId, adTrackingEnabled);
        }
        catch (Throwable e) {
            PGLog.logx(LOG_TAG, "_getGooglePlayAdvertisingId", e);
            return new AdvertisingId(null, false);
        } finally {
            // The finally block logs the elapsed time on both the success path and the failure
            // path.
            PGLog.logf(LOG_TAG, "_getGooglePlayAdvertisingId took %s ms", (System.currentTimeMillis() - start_time));
        }
    }

    public String getAndroidSerial() {
        String serial = null;
        try {
            serial = Build.SERIAL;
            // The serial passes through the same filter as the other IDs, so unusable values come
            // back as null.
            serial = simpleIdFilter(serial);
        }
        catch (Throwable e) {
            PGLog.logf(LOG_TAG, "getAndroidSerial() -- %s", e);
        }

        return serial;
    }

    public String getMacAddress() {
        String macAddress = null;
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wmInfo = (wm == null) ? null : wm.getConnectionInfo();
            macAddress = (wmInfo == null) ? null : wmInfo.getMacAddress();
            // Lowercased and stripped of colons first, so AA:BB:CC:DD:EE:FF becomes aabbccddeeff;
            // simpleIdFilter then drops an all-zero result.
            macAddress = macFilter(macAddress);
            macAddress = simpleIdFilter(macAddress);
        }
        catch (Throwable e) {
            PGLog.logf(LOG_TAG, "getMacAddress() -- %s", e);
        }

        return macAddress;
    }

    private String macFilter(String macAddress) {
        if (macAddress == null)
            return null;

        macAddress = macAddress.toLowerCase().replace(":", "");
        // Only exactly twelve hex digits survive; any other length or any other character gives
        // null.
        if (macAddress.matches("[0-9a-f]{12}")) {
            return macAddress;
        } else {
            return null;
        }
    }

    private String SHA1(String text) {
        if (text == null) {
            return null;
        }

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // iso-8859-1 maps each char to one byte, so text.length() equals the byte count;
            // characters outside that set are encoded first as ?.
            md.update(text.getBytes("iso-8859-1"), 0, text.length());
            byte[] sha1hash = md.digest();
            return convertToHex(sha1hash);
        } catch (Exception e) {
            PGLog.logx(LOG_TAG, "Error generating generating SHA-1", e);
            return null;
        }
    }

    public String getODIN() {
        // Hashes whatever getAndroidID returns, including an a/-prefixed advertising ID; a null
        // Android ID gives null.
        return SHA1(getAndroidID());
    }

    private String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // Each byte becomes two lowercase hex characters, high nibble first, because the
            // do-while runs twice per byte; the byte 0xA7 gives 'a' and then '7', and the mask
            // keeps sign extension out.
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    public String getIMEI() {
        String imei = null;

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A null TelephonyManager or device id, or a refused permission that throws, all end
            // in null.
            imei = (tm == null) ? null : tm.getDeviceId();
            imei = simpleIdFilter(imei);
        } catch (Throwable e) {
            PGLog.logf(LOG_TAG, "getIMEI() -- %s", e);
        }

        return imei;
    }

    public String getGoogleAccountID() {
        String googleAccountId = null;

        try {
            // Accounts are read only when GET_ACCOUNTS is granted; otherwise the result is null.
            if (context.getPackageManager().checkPermission(Manifest.permission.GET_ACCOUNTS, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                AccountManager am = AccountManager.get(context);
                if (am != null) {
                    Account[] accounts = am.getAccountsByType("com.google");
                    if (accounts.length != 0) {
                        // The first Google account name is turned into a name-based UUID and
                        // uppercased, so the raw name is not returned.
                        googleAccountId = UUID.nameUUIDFromBytes(accounts[0].name.getBytes()).toString().toUpperCase();
                    }
                }
            }
        }
        catch (Throwable e) {
            PGLog.logf(LOG_TAG, "getGoogleAccountID() -- %s", e);
        }

        return googleAccountId;
    }

    private String simpleIdFilter(String id) {
        // The whole lowercased id must match one of the listed values or be made only of zeros,
        // such as 0000; a match counts as no ID.
        if ((id != null) && (id.toLowerCase().matches("(null|unknown|9774d56d682e549c|0123456789abcdef|0*)")))
            return null;
        else
            return id;
    }

    private UserPreferences getUserPreferences() {
        if (userPreferences == null) {
            try {
                userPreferences = new UserPreferences(context);
            } catch (Throwable e) {
                PGLog.logf(LOG_TAG, "new UserPreferences(context) -- %s", e);
            }
        }
        return userPreferences;
    }

    public String getSavedUDID() {
        String udid = null;

        try {
            // If preferences could not be created, the null dereference is caught and null is
            // returned.
            udid = getUserPreferences().getGeneratedUDID();
        }
        catch (Throwable e) {
            PGLog.logf(LOG_TAG, "getSavedUDID -- %s", e);
        }

        return udid;
    }

    public String getGeneratedUDID() {
        String udid = null;

        try {
            // The result is ff followed by the 32 hex digits of a random UUID, 34 characters in
            // all. It is saved through UserPreferences before being returned, and a failed save
            // returns null.
            udid = "ff" + UUID.randomUUID().toString().replace("-", "");
            getUserPreferences().setGeneratedUDID(udid);
        } catch (Throwable e) {
            PGLog.log(LOG_TAG, "getGeneratedUDID -- " + e);
            return null;
        }

        return udid;
    }

    public String getFacebookAttributionId() {
        String fbAttributionId = null;
        Cursor fbAttributionIdCursor = null;

        try{
            String[] fbAttributionIdColumns = { FACEBOOK_ATTRIBUTION_ID_COLUMN_NAME };
            fbAttributionIdCursor = context.getContentResolver().query(
                FACEBOOK_ATTRIBUTION_ID_CONTENT_URI,
                fbAttributionIdColumns,
                null,
                null,
                null);

            // Only the first row is read; a null cursor, as happens when no such provider exists,
            // or an empty result leaves null.
            if (fbAttributionIdCursor != null && fbAttributionIdCursor.moveToFirst())
            {
                fbAttributionId = fbAttributionIdCursor.getString(fbAttributionIdCursor.getColumnIndex(FACEBOOK_ATTRIBUTION_ID_COLUMN_NAME));
            }
        }
        catch (Throwable e) {
            PGLog.log(LOG_TAG, "getFacebookAttributionId -- " + e);
        }
        finally {
            // Closed on every path, and a failure to close does not change the result.
            if (fbAttributionIdCursor != null) {
                try {
                    fbAttributionIdCursor.close();
                } catch (Throwable e) {
                    // Closing failures are ignored
                }
            }
        }

        return fbAttributionId;
    }
}
