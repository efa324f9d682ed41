package com.drarovex.utils;

public final class Constants {
    /**
     * Bit combination for system UI visibility.
     */
    public static final int HIDE_SYSTEM_UI_COMBINATION = 5894;

    /**
     * Holder only; not instantiable.
     */
    private Constants() {
    }
}
