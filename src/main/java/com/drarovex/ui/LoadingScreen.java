/*
 * Dialog that reports its focus changes to Lifecycle for the current activity and hides the system
 * bars whenever it gains focus.
 */
package com.drarovex.ui;

import android.app.Dialog;
import android.content.Context;

import com.drarovex.Lifecycle;
import com.drarovex.activity.VerdeActivity;
import com.drarovex.utils.Constants;

public class LoadingScreen extends Dialog {
    public LoadingScreen(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Lifecycle.onActivityWindowFocusChanged(VerdeActivity.getActivity(), hasFocus);
        // The flags are set again on every focus gain, because the system can clear them while the
        // dialog is unfocused.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(Constants.HIDE_SYSTEM_UI_COMBINATION);
    }
}
