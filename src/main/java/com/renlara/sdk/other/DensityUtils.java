package com.renlara.sdk.other;

import android.content.Context;

import java.util.Locale;

/**
 * Converts density-independent sizes to pixels and byte counts to readable text.
 */
public final class DensityUtils {

    private static final long KB = 1024L;

    private static final long MB = KB * 1024L;

    private DensityUtils() {
    }

    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5F);
    }

    /**
     * A byte count as text: 1572864 gives "1.50 MB", 524288 gives "512 KB", 100 gives "100 B".
     * Text that is not a whole number is returned as is.
     */
    public static String formatSize(String size) {
        if (size == null) {
            return null;
        }
        long bytes;
        try {
            bytes = Long.parseLong(size.trim());
        }
        catch (NumberFormatException e) {
            return size;
        }
        if (bytes >= MB) {
            return String.format(Locale.US, "%.2f MB", bytes / (double) MB);
        }
        if (bytes >= KB) {
            return bytes / KB + " KB";
        }
        return bytes + " B";
    }
}
