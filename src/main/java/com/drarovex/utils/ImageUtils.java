/*
 * Loads a named asset image as a Drawable through VerdeApplication's context, so callers need none
 * of their own; AssetUtils wraps it and turns its IOException into a logged null.
 */
package com.drarovex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.drarovex.app.VerdeApplication;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
    /**
     * The named image from the application's assets; a missing or undecodable file throws.
     */
    public static Drawable Drawable(String name) throws IOException {
        Context context = VerdeApplication.getApplication();
        // try-with-resources closes the asset stream on both the return and the throw.
        try (InputStream is = context.getAssets().open(name)) {
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            // BitmapFactory returns null instead of throwing for data it cannot decode, so this
            // turns that into the same IOException a missing file gives.
            if (bitmap == null) {
                throw new IOException("Not an image: " + name);
            }
            return new BitmapDrawable(context.getResources(), bitmap);
        }
    }
}
