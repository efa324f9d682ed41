/*
 * Tests the sync of keychain and pasteboard files between the app's internal files directory and a
 * folder on external storage. On both sides the file name comes from the Android ID and
 * Build.SERIAL set in setUp. Each file starts with a version byte, followed by length-prefixed
 * timestamp and signature strings. The file with the newer timestamp is copied over the other, a
 * lone file is copied to the missing side, and equal timestamps are left alone. Only files written
 * to the outside are announced in a broadcast carrying EXTRA_FILES. Sync is started through
 * PGDJavaUtility.syncFiles, a plain ACTION_TRIGGER broadcast, a trigger that names files, or a
 * media-mounted broadcast.
 */
package com.vallalix.android.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.drarovex.activity.VerdeActivity;
import com.vallalix.android.pgcommon.PGDJavaUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class XGameSyncServiceTest {
    private Application app;
    private File inKeys, outKeys, inPaste, outPaste;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SER42");
        // The static field is reset to null so that state left by an earlier test does not carry
        // over.
        ReflectionHelpers.setStaticField(XGameSyncService.class, "syncMappings", null);
        Robolectric.buildActivity(VerdeActivity.class).setup();
        String name = "a1b2c3d4@SER42.bin";
        inKeys = new File(app.getFilesDir(), "keychain/" + name);
        inPaste = new File(app.getFilesDir(), "pasteboard/" + name);
        File ext = new File(Environment.getExternalStorageDirectory(), "vallalix");
        outKeys = new File(ext, "keychain/" + name);
        outPaste = new File(ext, "pasteboard/" + name);
    }

    /** A version-1 file: version byte, then length-prefixed timestamp and signature strings. */
    private static byte[] data(long time, String signature) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        for (String s : new String[] {Long.toString(time), signature}) {
            // Each length is written as one byte, so this helper suits only strings shorter than
            // 256 characters. For example, data(200, "new") gives 1, 3, '200', 3, 'new'.
            out.write(s.length());
            out.writeBytes(s.getBytes());
        }
        return out.toByteArray();
    }

    private static void put(File f, byte[] bytes) throws Exception {
        FileUtils.writeByteArrayToFile(f, bytes);
    }

    private static void assertHolds(File f, byte[] bytes) throws Exception {
        assertArrayEquals(f.getPath(), bytes, FileUtils.readFileToByteArray(f));
    }

    private void receive(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The files named by the sync triggers broadcast to other games. */
    private List<String> announced() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getComponent() == null && i.hasExtra(XGameSyncService.EXTRA_FILES))
                .map(i -> String.join(",", i.getStringArrayExtra(XGameSyncService.EXTRA_FILES)))
                .collect(Collectors.toList());
    }

    @Test
    public void syncFilesCopiesTheNewerKeychainOutAndTheMissingPasteboardIn() throws Exception {
        put(inKeys, data(200, "new"));
        put(outKeys, data(100, "old"));
        put(outPaste, data(50, "paste"));

        PGDJavaUtility.syncFiles();
        // Idling runs anything the sync queued on the main looper before the files are checked.
        shadowOf(Looper.getMainLooper()).idle();

        // Internal 200 is newer than external 100, so the keychain is copied out and announced.
        // The pasteboard exists only outside, so it is copied in without an announcement.
        assertHolds(outKeys, data(200, "new"));
        assertHolds(inPaste, data(50, "paste"));
        assertEquals(List.of(outKeys.getAbsolutePath()), announced());
    }

    @Test
    public void newerExternalWinsEqualTimesStayAndALoneInternalIsCopiedOut() throws Exception {
        put(inKeys, data(100, "old"));
        put(outKeys, data(300, "newer"));
        put(inPaste, data(70, "inside"));
        put(outPaste, data(70, "outside"));

        // For the keychain, external 300 beats internal 100, so it is copied in. Both pasteboards
        // have 70, so neither changes. Nothing is written outside, so nothing is announced.
        receive(new Intent(XGameSyncService.ACTION_TRIGGER));
        assertHolds(inKeys, data(300, "newer"));
        assertHolds(inPaste, data(70, "inside"));
        assertHolds(outPaste, data(70, "outside"));
        assertTrue(announced().isEmpty());

        outPaste.delete();
        // With the outside copy gone, the internal pasteboard is copied out and announced.
        receive(new Intent(XGameSyncService.ACTION_TRIGGER));
        assertHolds(outPaste, data(70, "inside"));
        assertEquals(List.of(outPaste.getAbsolutePath()), announced());
    }

    @Test
    public void selectiveTriggerSyncsOnlyNamedFilesAndSkipsUnknownNamesAndBadHeaders() throws Exception {
        put(inKeys, data(10, "keys"));
        put(inPaste, data(10, "paste"));
        // The version byte is 2 rather than the supported 1.
        byte[] badVersion = {2, 1, '9', 0};
        // The header claims a 5-byte timestamp but holds only one byte, so it cannot be read.
        byte[] truncated = {1, 5, '1'};
        put(outPaste, badVersion);

        // The unknown name comes first: it is skipped and the named keychain still syncs.
        receive(new Intent(XGameSyncService.ACTION_TRIGGER).setClass(app, XGameSyncService.class)
                .putExtra(XGameSyncService.EXTRA_FILES, new String[] {"/sdcard/vallalix/other.bin", outKeys.getAbsolutePath()}));
        assertHolds(outKeys, data(10, "keys"));
        // The outside pasteboard was not named in the trigger, so its bad file stays as it was.
        assertHolds(outPaste, badVersion);

        // A mounted card syncs everything; a side with an unreadable header counts as missing.
        put(inKeys, truncated);
        outKeys.delete();
        // (Robolectric registers manifest receivers without their data schemes, so it is addressed.)
        receive(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory()))
                .setClass(app, XGameSyncService.class));
        // The truncated internal keychain counts as missing, and the outside one is gone too, so
        // nothing is copied in either direction. The outside pasteboard has an unreadable version,
        // so it is overwritten from inside.
        assertFalse(outKeys.exists());
        assertHolds(inKeys, truncated);
        assertHolds(outPaste, data(10, "paste"));
    }
}
