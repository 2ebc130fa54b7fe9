package com.renlara.sdk.other;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen facts the popup sizes itself by.
 */
public final class PrefsUtil {

    private PrefsUtil() {
    }

    /**
     * True in portrait. When the configuration does not say, a screen at least as tall as it is
     * wide counts as portrait.
     */
    public static boolean isPortrait(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels >= metrics.widthPixels;
    }

    /**
     * The screen's width when held upright, that is its shorter side, in pixels.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public static int getWindowWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getWindowHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
