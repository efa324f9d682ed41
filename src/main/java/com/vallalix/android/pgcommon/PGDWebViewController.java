/*
 * Shows a full-screen web dialog on the main thread and reports its show and dismiss events to
 * native code. showNewDialog fills the public fields and calls showDialog, which posts creation to
 * the main looper; the fields are read when that post runs, not when it is queued. tryingToShow
 * marks a pending show: dismissDialog clears it so a queued post creates nothing, and
 * isDialogShowing counts a pending show as showing. The flag and webDialog are both guarded by
 * this object's lock.
 */
package com.vallalix.android.pgcommon;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * This class is responsible for controlling the display of html based
 * full-screen dialog boxes.
 */
public class PGDWebViewController implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener {
    public Activity activity;
    public String messageUrl, messageHtml, closeImageAsset;
    public int closeImageResource, theme;
    public double closeButtonDelay;
    private boolean tryingToShow, showCancelled;
    private FullScreenWebDialog webDialog;

    public static PGDWebViewController showNewDialog(String messageUrl, String messageHtml,
                                              String closeImageAsset, double closeButtonDelay) {
        // theme and closeImageResource stay at 0 when built here.
        PGDWebViewController controller = new PGDWebViewController();
        controller.activity = ContextHolder.getActivity();
        controller.messageUrl = messageUrl;
        controller.messageHtml = messageHtml;
        controller.closeImageAsset = closeImageAsset;
        controller.closeButtonDelay = closeButtonDelay;
        controller.showDialog();
        return controller;
    }

    public void showDialog() {
        tryingToShow = true;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (PGDWebViewController.this) {
                    if (tryingToShow) {
                        webDialog = new FullScreenWebDialog(activity, theme, messageUrl, messageHtml, closeImageAsset, closeImageResource, closeButtonDelay);
                        webDialog.setOnShowListener(PGDWebViewController.this);
                        webDialog.setOnDismissListener(PGDWebViewController.this);
                        webDialog.show();
                        tryingToShow = false;
                    }
                }
            }
        });
    }

    public void dismissDialog() {
        synchronized (this) {
            tryingToShow = false;
            if (webDialog != null) {
                // Dismissing leads to onDismiss, which clears webDialog and notifies native code.
                webDialog.dismiss();
            }
        }
    }

    public boolean isDialogShowing() {
        synchronized (this) {
            return tryingToShow || (webDialog != null && webDialog.isShowing());
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        PGLog.log("PGDWebViewController", "calling: onDialogLoaded()");
        try {
            onDialogLoaded();
        } catch (Throwable t) {
            PGLog.log("PGDWebViewController", "onDialogLoaded() failed: " + t);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        synchronized (this) {
            // The reference is cleared under the lock, but the native callback runs after the lock
            // is released.
            webDialog = null;
        }

        PGLog.log("PGDWebViewController", "calling: onDialogDismissed()");
        try {
            onDialogDismissed();
        } catch (Throwable t) {
            PGLog.log("PGDWebViewController", "onDialogDismissed() failed: " + t);
        }
    }

    native public void onDialogLoaded();
    native public void onDialogDismissed();
}
