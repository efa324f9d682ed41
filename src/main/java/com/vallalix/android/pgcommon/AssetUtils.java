package com.vallalix.android.pgcommon;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.drarovex.utils.ImageUtils;

import java.io.IOException;

public class AssetUtils {
    /**
     * The named asset image, or null (logged) when it cannot be read. Assets belong to the
     * application, so every context gives the same result.
     */
    public static Drawable loadDrawableAsset(Context context, String name) {
        try {
            return ImageUtils.Drawable(name);
        } catch (IOException e) {
            PGLog.log("AssetUtils", "Cannot load asset " + name + ": " + e);
            return null;
        }
    }
}
