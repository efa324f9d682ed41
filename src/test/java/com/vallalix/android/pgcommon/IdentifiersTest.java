/*
 * Tests how Identifiers, UDID and PGDJavaUtility gather device identifiers under Robolectric. The
 * Android ID, IMEI, Wi-Fi MAC, an attribution content provider and accounts are all faked through
 * shadows. One test checks each key of the identifiers JSON, including a SHA-1 hex of the Android
 * ID. The others show that placeholder values are dropped and that the first accepted Android ID
 * is kept. They also show that the UDID comes from a saved generated value, then the Android ID,
 * then the IMEI, and otherwise a newly generated value. That UDID stays cached until setContext is
 * called again.
 */
package com.vallalix.android.pgcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.drarovex.activity.VerdeActivity;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class IdentifiersTest {
    private VerdeActivity activity;
    private Identifiers ids;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(VerdeActivity.class).setup().get();
        // Both static setContext calls point the shared helpers at this test's activity before any
        // lookup.
        PGDJavaUtility.setContext(activity);
        UDID.setContext(activity);
        ids = new Identifiers(activity);
    }

    private void androidId(String id) {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    private void imei(String imei) {
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
    }

    /** Runs what the engine calls off the main thread, as its own threads do. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        // get blocks until the call finishes, and it rethrows a failure wrapped in
        // ExecutionException.
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    @Test
    public void identifiersJsonGathersEveryIdTheDeviceHas() throws Exception {
        androidId("a1b2c3d4e5f60718");
        imei("356938035643809");
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        shadowOf(info).setMacAddress("AA:BB:CC:DD:EE:0F");
        shadowOf(wifi).setConnectionInfo(info);
        // The provider answers any query with a one-row cursor over the requested columns, and
        // that row is reported as fb_attribution_id.
        ShadowContentResolver.registerProviderInternal(Identifiers.FACEBOOK_ATTRIBUTION_ID_CONTENT_URI.getAuthority(), new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(cols);
                c.addRow(new Object[] {"fb-aid-1"});
                return c;
            }
            @Override public String getType(Uri u) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });

        JSONObject json = new JSONObject(offMain(PGDJavaUtility::getIdentifiersJSON));
        // android_odin is the SHA-1 of the Android ID's ISO-8859-1 bytes, written as 40 lowercase
        // hex digits. %040x keeps any leading zeros.
        byte[] sha = MessageDigest.getInstance("SHA-1").digest("a1b2c3d4e5f60718".getBytes("iso-8859-1"));
        assertEquals(String.format("%040x", new BigInteger(1, sha)), json.getString("android_odin"));
        assertEquals("356938035643809", json.getString("imei"));
        // The MAC is reported in lowercase without colons, so AA:BB:CC:DD:EE:0F becomes
        // aabbccddee0f.
        assertEquals("aabbccddee0f", json.getString("mac_address"));
        assertFalse(json.has("android_serial")); // Build.SERIAL is "unknown" for apps targeting API 28+
        assertEquals("a1b2c3d4e5f60718", json.getString("android_id"));
        assertEquals("a1b2c3d4e5f60718", json.getString("orig_udid"));
        assertEquals("fb-aid-1", json.getString("fb_attribution_id"));
        assertNotNull(Identifiers.getGooglePlayAdvertisingId().getId());
        // After the JSON call the advertising id is available, and it is reported as asid.
        assertEquals(Identifiers.getGooglePlayAdvertisingId().getId(), json.getString("asid"));
        assertTrue(PGDJavaUtility.isAdvertisingIdTrackingEnabled());

        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
        // The account id is the name-based UUID of the account name's bytes, in uppercase.
        assertEquals(UUID.nameUUIDFromBytes("player@example.com".getBytes()).toString().toUpperCase(), ids.getGoogleAccountID());
        // With a good IMEI set, the hardware UDID is the IMEI.
        assertEquals("356938035643809", PGDJavaUtility.getHardwareUDID());
    }

    @Test
    public void placeholderIdsAreDroppedAndTheFirstGoodAndroidIdIsKept() throws Exception {
        for (String placeholder : new String[] {"9774D56D682E549C", "unknown", "0000", "0123456789abcdef"}) {
            androidId(placeholder);
            // Each listed placeholder value is rejected, and getAndroidID returns null.
            assertNull(placeholder, ids.getAndroidID());
        }
        androidId("a1b2c3d4e5f60718");
        assertEquals("a1b2c3d4e5f60718", ids.getAndroidID());
        androidId("99990000aaaabbbb");
        // A later, different value is not picked up even by a new Identifiers, so the first
        // accepted ID outlives the instance.
        assertEquals("a1b2c3d4e5f60718", new Identifiers(activity).getAndroidID());
        // An all-zero IMEI is rejected too. With no IMEI, the hardware UDID is null.
        imei("000000000000000");
        assertNull(ids.getIMEI());
        assertNull(PGDJavaUtility.getHardwareUDID());

        PackageInfo qaTool = new PackageInfo();
        qaTool.packageName = "com.vallalix.android.qatool";
        shadowOf(activity.getPackageManager()).installPackage(qaTool);
        // The wait runs off the main thread, as the engine's calls do.
        offMain(() -> Identifiers.tryWaitForGooglePlayAdvertisingId(10000));
        // Once the QA tool package is installed and the advertising id is ready, getAndroidID
        // returns that id prefixed with a/.
        assertEquals("a/" + Identifiers.getGooglePlayAdvertisingId().getId(), ids.getAndroidID());
    }

    @Test
    public void udidIsTheSavedOneThenAndroidIdThenImeiThenAGeneratedOneAndIsCached() {
        String generated = PGDJavaUtility.getUDID();
        // A generated UDID is ff followed by 32 lowercase hex digits.
        assertTrue(generated, generated.matches("ff[0-9a-f]{32}"));
        imei("356938035643809");
        androidId("9774d56d682e549c");
        // The saved generated value wins over the IMEI. The lowercase placeholder Android ID is
        // rejected as well, so the check ignores case.
        assertEquals(generated, new UDID().getID());
        UserPreferences prefs = new UserPreferences(activity);
        prefs.setGeneratedUDID(null);
        // With the saved value cleared, the IMEI is used because the Android ID is still a
        // placeholder. A good Android ID then takes priority over the IMEI.
        assertEquals("356938035643809", new UDID().getID());
        androidId("a1b2c3d4e5f60718");
        assertEquals("a1b2c3d4e5f60718", new UDID().getID());

        prefs.setGeneratedUDID("ff0123");
        // getUDID keeps its cached value after the saved preference changes, until UDID.setContext
        // is called again.
        assertEquals(generated, PGDJavaUtility.getUDID());
        UDID.setContext(activity);
        assertEquals("ff0123", PGDJavaUtility.getUDID());
    }
}
