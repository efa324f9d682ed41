/*
 * Robolectric tests of PGDJavaUtility's static helpers. They run against a VerdeActivity launched
 * with a "deeplink" extra, which is installed as the utility's context before each test. They
 * cover launch-intent extras, mail, share and clipboard intents, permission requests, battery,
 * vibration, manufacturer and signature facts, finding and launching other packages, restart
 * through an alarm, and the ANR watchdog. Callbacks into the engine are read from the shared
 * Engine.calls log. The watchdog is paused after every test so its thread does not outlive the
 * test that started it.
 */
package com.vallalix.android.pgcommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Vibrator;

import com.drarovex.ShareFileProvider;
import com.drarovex.activity.VerdeActivity;
import com.vallalix.android.common.BaseRpcServer;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class PGDJavaUtilityTest {
    private VerdeActivity activity;
    private ShadowActivity shadow;

    @After
    public void tearDown() {
        // Stops any watchdog thread started by the ANR test so it cannot log into Engine.calls
        // during later tests.
        PGDJavaUtility.pauseANRWatchDog();
    }

    @Before
    public void setUp() {
        // The "deeplink" extra on the launch intent is what
        // launchExtrasMailShareAndClipboardGoThroughTheActivity reads back and then removes.
        activity = Robolectric.buildActivity(VerdeActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("deeplink", "dragons://raid"))
                .setup().get();
        shadow = shadowOf(activity);
        PGDJavaUtility.setContext(activity);
    }

    @Test
    public void launchExtrasMailShareAndClipboardGoThroughTheActivity() throws Exception {
        assertEquals("dragons://raid", PGDJavaUtility.getLaunchIntentStringExtra("deeplink"));
        PGDJavaUtility.removeLaunchIntentExtra("deeplink");
        assertNull(PGDJavaUtility.getLaunchIntentStringExtra("deeplink"));

        // The recipient string holds two addresses separated by a newline, and they come out as a
        // two-element EXTRA_EMAIL array.
        PGDJavaUtility.openDraftEmail("a@example.com\nb@example.com", null, null, "Help", "It broke");
        Intent mail = shadow.getNextStartedActivity();
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"a@example.com", "b@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("It broke", mail.getStringExtra(Intent.EXTRA_TEXT));

        // The source file is in the app's private files directory. The share is expected to copy
        // it into the share provider's directory and pass a content URI for that copy.
        File shot = new File(activity.getFilesDir(), "shot.png");
        Files.write(shot.toPath(), new byte[] {1, 2, 3});
        PGDJavaUtility.openShareView("My dragon", "Look", shot.getPath(), "*/*");
        // The started activity is a chooser, and the actual share intent is nested in its
        // EXTRA_INTENT.
        Intent chooser = shadow.getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // A content URI of the share provider, readable by the app picked in the chooser.
        File copy = new File(ShareFileProvider.getShareDir(activity), "shot.png");
        assertEquals(ShareFileProvider.getUriForFile(activity, copy), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));

        PGDJavaUtility.copyTextToClipBoard("code 42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code 42", clipboard.getPrimaryClip().getItemAt(0).getText());
        assertEquals("Text copied. Use 'Paste' to add it to your messages!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyMissingCheckablePermissionsAreRequested() {
        // WRITE_EXTERNAL_STORAGE cannot be requested from API 30 on, so it is never asked for.
        assertFalse(PGDJavaUtility.shouldRequestDangerousPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // CAMERA has not been granted yet, so it needs asking; after grantPermissions it no longer
        // does.
        assertTrue(PGDJavaUtility.shouldRequestDangerousPermission(Manifest.permission.CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertFalse(PGDJavaUtility.shouldRequestDangerousPermission(Manifest.permission.CAMERA));

        // The call returns true because at least one permission is missing. Only the missing one
        // is requested: CAMERA is already granted, so the request holds RECORD_AUDIO alone.
        assertTrue(PGDJavaUtility.requestDangerousPermissions(
                new ArrayList<>(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))));
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, shadow.getLastRequestedPermission().requestedPermissions);
        // With every listed permission already granted, the call returns false.
        assertFalse(PGDJavaUtility.requestDangerousPermissions(new ArrayList<>(Arrays.asList(Manifest.permission.CAMERA))));

        // Below API 33 notifications need no permission: enabled, and nothing is asked.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is faked to 32 through reflection. The finally block restores it so that the
        // assertions below, and later tests, see the runtime's real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            assertTrue(PGDJavaUtility.isNotificationPermissionEnabled());
            PGDJavaUtility.requestNotificationPermission();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The last request is still RECORD_AUDIO, which shows that requestNotificationPermission
        // asked for nothing at level 32.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, shadow.getLastRequestedPermission().requestedPermissions);
        // At the restored level, POST_NOTIFICATIONS has not been granted, so notifications report
        // disabled and a request asks for that permission.
        assertFalse(PGDJavaUtility.isNotificationPermissionEnabled());
        PGDJavaUtility.requestNotificationPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, shadow.getLastRequestedPermission().requestedPermissions);

        // The request code is passed through to startActivityForResult, and the intent's data is
        // this app's package URI.
        PGDJavaUtility.showAppSettingsWithRequestCode(7);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(7, settings.requestCode);
        assertEquals(Uri.parse("package:com.vallalix.android.dragon"), settings.intent.getData());
    }

    @Test
    public void deviceFacts() throws Exception {
        // With no ACTION_BATTERY_CHANGED sticky broadcast, batteryLevel reports -1.
        assertEquals(-1f, PGDJavaUtility.batteryLevel(), 0);
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The level is EXTRA_LEVEL divided by EXTRA_SCALE, so 45 / 100 gives 0.45.
        assertEquals(0.45f, PGDJavaUtility.batteryLevel(), 1e-6);

        PGDJavaUtility.vibrateDevice(120);
        assertEquals(120, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        assertFalse(PGDJavaUtility.isAmazonDevice());
        // isAmazonDevice follows Build's manufacturer, so changing only that field flips the
        // result.
        ShadowBuild.setManufacturer("Amazon");
        assertTrue(PGDJavaUtility.isAmazonDevice());

        // The signature is built from these bytes, and getBinarySignature must equal
        // BaseRpcServer.md5 of the same bytes.
        byte[] cert = {0x30, (byte) 0x82, 0x01, 0x22};
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature(cert)};
        assertEquals(BaseRpcServer.md5(cert), PGDJavaUtility.getBinarySignature());
    }

    @Test
    public void otherAppsAreFoundAndLaunched() {
        // The package is not installed yet, so the lookup fails.
        assertFalse(PGDJavaUtility.isApplicationInstalled("com.vallalix.android.other"));
        PackageInfo other = new PackageInfo();
        other.packageName = "com.vallalix.android.other";
        // The package alone is not enough to launch it. A main activity with an ACTION_MAIN /
        // CATEGORY_LAUNCHER filter is registered so the launch has a component to resolve.
        shadowOf(activity.getPackageManager()).installPackage(other);
        ComponentName main = new ComponentName("com.vallalix.android.other", "com.vallalix.android.other.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
        assertTrue(PGDJavaUtility.isApplicationInstalled("com.vallalix.android.other"));

        PGDJavaUtility.launchApplication("com.vallalix.android.other");
        // The launch goes through the application's context rather than the activity's, so it is
        // read from the application shadow.
        assertEquals(main, shadowOf(activity.getApplication()).getNextStartedActivity().getComponent());
    }

    @Test
    public void restartAppArmsAnAlarmForTheLaunchIntentBeforeExiting() {
        // This SecurityManager permits every check except exit, which it turns into a
        // SecurityException. restartApp can then reach its System.exit without ending the test
        // JVM.
        SecurityManager noExit = new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        };
        // Ordinary launch flags are the intent's own, not the PendingIntent's.
        activity.getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The security manager is installed only around restartApp and removed in finally, so
        // later code can exit normally.
        System.setSecurityManager(noExit);
        try {
            assertThrows(SecurityException.class, PGDJavaUtility::restartApp);
        } finally {
            System.setSecurityManager(null);
        }
        // The alarm must be scheduled before the exit is attempted, which is why it is found after
        // the SecurityException.
        ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        // filterEquals compares action, data, type, component and categories, not flags, so the
        // flags added above do not affect the match.
        assertTrue(relaunch.filterEquals(activity.getIntent()));
    }

    /**
     * Returns the first logged call starting with prefix, or null. It holds the list's lock while
     * iterating because the watchdog thread may append to Engine.calls at the same time.
     */
    private static String heard(String prefix) {
        synchronized (Engine.calls) {
            for (String call : Engine.calls) if (call.startsWith(prefix)) return call;
        }
        return null;
    }

    /**
     * Polls every 20 ms, up to 100 times (about 2 s), counting live threads named "|ANR-WatchDog|"
     * until the count equals expected. It returns the last count. Starting at -1 makes the loop
     * run at least once even when expected is 0.
     */
    private static int watchDogs(int expected) throws InterruptedException {
        int alive = -1;
        for (int i = 0; i < 100 && alive != expected; i++) {
            Thread.sleep(20);
            alive = 0;
            for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("|ANR-WatchDog|")) alive++;
        }
        return alive;
    }

    @Test
    public void aBlockedMainLooperIsReportedAsAnAnrAndPauseResumeStopAndRestartTheWatchDog() throws Exception {
        // Cleared so that heard only finds the ANR report from this test.
        Engine.calls.clear();
        PGDJavaUtility.setupANRWatchDog();
        String anr = null;
        // This test holds the main looper, so the watchdog's tick is never handled.
        for (int i = 0; i < 200 && anr == null; i++, Thread.sleep(50)) anr = heard("PGDJavaUtility.onApplicationNotResponding(");
        // The report carries the ANRError and the blocked main thread's stack. That thread is the
        // one running this test, so its method name appears in the report.
        assertTrue(anr, anr.startsWith("PGDJavaUtility.onApplicationNotResponding(ANR detected:\ncom.github.anrwatchdog.ANRError\n"));
        assertTrue(anr, anr.contains("aBlockedMainLooperIsReportedAsAnAnr"));

        // Pausing must leave no watchdog thread, and resuming must start exactly one.
        PGDJavaUtility.pauseANRWatchDog();
        assertEquals(0, watchDogs(0));
        PGDJavaUtility.resumeANRWatchDog();
        assertEquals(1, watchDogs(1));
    }
}
