package com.renlara.sdk.other;

import android.graphics.Color;

/**
 * Text colours of the popup, dark enough to read on its light backgrounds.
 */
public final class ColorUtils {

    private static final int TITLE_COLOR = Color.rgb(0x33, 0x33, 0x33);

    private static final int SUBTITLE_COLOR = Color.rgb(0x66, 0x66, 0x66);

    private ColorUtils() {
    }

    public static int getTitleColor() {
        return TITLE_COLOR;
    }

    public static int getSubtitleColor() {
        return SUBTITLE_COLOR;
    }
}
