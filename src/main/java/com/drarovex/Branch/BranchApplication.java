/*
 * Starts the Branch SDK when the app reports creation: OnLifecycleStateChanged ignores every state
 * except Lifecycle.STATE_CREATE and passes the Application to onCreate, which logs and calls
 * Branch.getAutoInstance with it.
 */
package com.drarovex.Branch;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.drarovex.Lifecycle;

import io.branch.referral.Branch;

public class BranchApplication implements Lifecycle.Listener
{
    public void onCreate(Application application)
    {
        Log.i("BranchSDK", "BranchApplication onCreate");
        Branch.getAutoInstance(application, true);
    }

    public void OnLifecycleStateChanged(int state, Application application, Activity activity)
    {
        if (state == Lifecycle.STATE_CREATE)
            onCreate(application);
    }
}
