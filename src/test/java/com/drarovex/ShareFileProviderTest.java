/*
 * Writes a four-byte file into the share directory, turns it into a content URI through
 * ShareFileProvider and queries it back through the application's ContentResolver. The checks
 * cover the URI path with its escaped space and the single row of name, size and a _data column
 * that holds null.
 */
package com.drarovex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareFileProviderTest {
    @Test
    public void sharedFileIsServedWithADataColumn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File shot = new File(ShareFileProvider.getShareDir(app), "raid shot.png");
        // The share directory may not exist yet, so it is created before writing.
        shot.getParentFile().mkdirs();
        Files.write(shot.toPath(), new byte[] {1, 2, 3, 4});
        Uri uri = ShareFileProvider.getUriForFile(app, shot);
        assertEquals("content://com.vallalix.android.dragon.sharefileprovider/cache/shared/raid%20shot.png", uri.toString());
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertArrayEquals(new String[] {"_display_name", "_size", "_data"}, cursor.getColumnNames());
            assertTrue(cursor.moveToFirst());
            assertEquals("raid shot.png", cursor.getString(0));
            // Size is read as a string; the four bytes written above give 4.
            assertEquals("4", cursor.getString(1));
            // _data is listed as a column but carries no path.
            assertNull(cursor.getString(2));
            assertEquals(1, cursor.getCount());
        }
    }
}
