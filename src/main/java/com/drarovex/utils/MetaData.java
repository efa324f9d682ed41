package com.drarovex.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.drarovex.app.VerdeApplication;

public class MetaData {
    /**
     * The application's manifest meta-data; empty when it has none.
     */
    public static Bundle getMetaData() {
        Context context = VerdeApplication.getApplication();
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                return metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always installed.
        }
        return new Bundle();
    }
}
