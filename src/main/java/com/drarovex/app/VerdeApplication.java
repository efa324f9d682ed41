package com.drarovex.app;

import android.app.Application;

import com.drarovex.Adjust.AdjustApplication;
import com.drarovex.Branch.BranchApplication;
import com.drarovex.Lifecycle;
import com.vallalix.android.pgcommon.ContextHolder;

/**
 * The game's Application: loads the native engine before any Java entry point can reach it and
 * starts the lifecycle listeners.
 */
public class VerdeApplication extends Application {
    private static VerdeApplication sApplication;

    public static Application getApplication() {
        return sApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
        System.loadLibrary("verde");
        ContextHolder.setContext(this);
        Lifecycle.setListeners(new AdjustApplication(), new BranchApplication());
        Lifecycle.onStateChanged(Lifecycle.STATE_CREATE, this, null);
    }
}
