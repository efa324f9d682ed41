package com.drarovex.ui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The loading dialog's content; the loading screen adds its layers to it.
 */
public class LoadingScreenFrameLayout extends FrameLayout {
    public LoadingScreenFrameLayout(Context context) {
        super(context);
    }
}
