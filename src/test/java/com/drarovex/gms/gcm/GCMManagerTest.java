/*
 * Tests GCMManager's registration: register returns true at once, and the result reaches the
 * engine as either a registration id or an error. The id and the app version it was obtained under
 * are kept in the GCMManager shared preferences, which the tests read and seed directly. A stored
 * id is reused only when its stored version matches the current one; otherwise a fresh
 * registration runs in the background.
 */
package com.drarovex.gms.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.drarovex.activity.VerdeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class GCMManagerTest {
    /**
     * The app version code that registration is expected to store beside the id.
     */
    private static final int VERSION_CODE = 980011;

    private VerdeActivity game;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(VerdeActivity.class).setup().get();
        prefs = game.getSharedPreferences("GCMManager", Context.MODE_PRIVATE);
        Engine.calls.clear();
    }

    /** The engine's call; returns the one report that comes back from the background registration. */
    private String register() throws InterruptedException {
        assertTrue(new GCMManager().register());
        // Up to 1000 rounds of 10 ms real time, draining the main looper each round, for the
        // background registration to report.
        for (int i = 0; i < 1000 && Engine.calls.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, Engine.calls.size());
        // Taking the call out leaves the list empty for later checks.
        return Engine.calls.remove(0);
    }

    @Test
    public void registersWithSenderStoresIdForThisVersionAndReportsIt() throws Exception {
        String call = register();
        assertEquals("GCMManager.nativeRegistrationId(" + prefs.getString("registration_id", null) + ")", call);
        assertEquals(VERSION_CODE, prefs.getInt("app_version", 0));
    }

    @Test
    public void storedIdIsReusedOnlyForSameAppVersion() throws Exception {
        prefs.edit().putString("registration_id", "stored-id").putInt("app_version", VERSION_CODE).commit();
        assertTrue(new GCMManager().register());
        // With a matching version the stored id is already reported when register returns, with no
        // new registration.
        assertEquals(List.of("GCMManager.nativeRegistrationId(stored-id)"), Engine.calls);

        Engine.calls.clear();
        // An older stored version forces a new registration that replaces the id and updates the
        // stored version.
        prefs.edit().putInt("app_version", VERSION_CODE - 1).commit();
        String call = register();
        String id = prefs.getString("registration_id", "");
        assertNotEquals("stored-id", id);
        assertEquals("GCMManager.nativeRegistrationId(" + id + ")", call);
        assertEquals(VERSION_CODE, prefs.getInt("app_version", 0));
    }

    @Test
    public void registrationErrorIsReportedAndNothingStored() throws Exception {
        // The sender meta-data is only its prefix, so the stripped sender id is blank.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.metaData.putString("drarovex.gcm.sender", "s");
        // The blank sender makes registration fail with INVALID_SENDER, which is reported while no
        // id is stored.
        assertEquals("GCMManager.nativeRegistrationError(INVALID_SENDER)", register());
        assertFalse(prefs.contains("registration_id"));
    }
}
