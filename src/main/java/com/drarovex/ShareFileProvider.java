/*
 * Extends FileProvider so that query results always include a _data column. The base cursor is
 * copied row by row into an in-memory cursor. Shared files are kept in a shared folder under the
 * app cache.
 */
package com.drarovex;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Arrays;

public class ShareFileProvider extends FileProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);

        String[] names = cursor.getColumnNames();
        String[] newNames = columnNamesWithData(names);
        // The row count is only an initial capacity; values are copied with getString, so every
        // cell in the copy is a string or null.
        MatrixCursor matrix = new MatrixCursor(newNames, cursor.getCount());
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            MatrixCursor.RowBuilder row = matrix.newRow();
            for (int i = 0; i < names.length; i++) {
                // Only the original columns are filled, so an appended _data stays null:
                // [_display_name, _size] becomes three columns with the last one null.
                row.add(cursor.getString(i));
            }
        }
        cursor.close();
        return matrix;
    }

    private String[] columnNamesWithData(String[] names) {
        for (String name : names) {
            if ("_data".equals(name)) {
                return names;
            }
        }

        String[] newNames = Arrays.copyOf(names, names.length + 1);
        newNames[names.length] = "_data";
        return newNames;
    }

    public static File getShareDir(Context context) {
        return new File(context.getCacheDir(), "shared");
    }

    public static Uri getUriForFile(Context context, File file) {
        // This authority must match the one the provider is declared with in the manifest, or
        // FileProvider cannot build the URI.
        final String authority = context.getPackageName() + ".sharefileprovider";
        return getUriForFile(context, authority, file);
    }
}
