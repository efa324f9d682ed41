/*
 * Static helpers that check for, inspect and launch other installed packages through the Context
 * stored in ContextHolder. setContext must run before the others, since every other method reads
 * that shared context.
 */
package com.vallalix.android.pgcommon;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AndroidXPromoUtility {
    public static void launchApplication(String appPackage) {
        Context context = getContext();
        // The launch intent comes from the package manager of the application context that
        // ContextHolder stores.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(appPackage);
        context.startActivity(intent);
    }

    public static boolean isApplicationInstalled(String appPackage) {
        // Flags of 0 ask only for basic package info; a missing package reaches here as null
        // through the catch in getPackageInfo.
        return getPackageInfo(appPackage, 0) != null;
    }

    public static PackageInfo getPackageInfo(String appPackage, int flags) {
        try {
            Context context = getContext();
            PackageManager packageManager = context.getPackageManager();
            return packageManager.getPackageInfo(appPackage, flags);
        }
        catch (PackageManager.NameNotFoundException exception) {
            return null;
        }
    }

    public static void setContext(Context context) {
        ContextHolder.setContext(context);
    }

    public static Context getContext() {
        return ContextHolder.getContext();
    }
}
