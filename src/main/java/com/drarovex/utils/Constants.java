/*
 * Holds the system UI flag combination for sticky immersive full screen, where content is laid out
 * as if the bars were hidden.
 */
package com.drarovex.utils;

import android.view.View;

public final class Constants {
    public static final int HIDE_SYSTEM_UI_COMBINATION = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private Constants() {
    }
}
