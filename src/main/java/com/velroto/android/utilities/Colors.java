package com.velroto.android.utilities;

/**
 * Contains ARGB colour codes for all colours currently being used in the app.
 *****************************************************************************
 */
public class Colors {
    /**
     * Each value is 0xAARRGGBB with alpha FF, so every colour is fully opaque.
     */
    public static final int DARK_GRAY = 0xFF858585;
    public static final int ERROR_RED = 0xFFE23B60;
    public static final int ICON_GRAY = 0xFFE2E3E4;
    public static final int LIGHT_PURPLE = 0xFFC1A3F4;
    public static final int WHITE = 0xFFFFFFFF;
    public static final int MEDIUM_GRAY = 0xFFDDDDDD;
    public static final int DARK_PURPLE = 0xFF662D91;
    public static final int MEDIUM_PURPLE = 0xFFB17BE1;
    public static final int LIGHT_GRAY = 0xFFF0F0F0;
}
