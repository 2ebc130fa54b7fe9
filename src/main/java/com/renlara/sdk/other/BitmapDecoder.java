package com.renlara.sdk.other;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

/**
 * Decodes image bytes, optionally subsampled to fit a maximum size.
 */
public final class BitmapDecoder {

    private static final String TAG = "BitmapDecoder";

    private BitmapDecoder() {
    }

    /**
     * With scale, the image is subsampled by powers of two until it fits maxWidth and maxHeight;
     * a bound of 0 or less is ignored. Returns null for no bytes, unreadable data or too little
     * memory.
     */
    public static Bitmap decode(byte[] bytes, boolean scale, int maxWidth, int maxHeight) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (scale && (maxWidth > 0 || maxHeight > 0)) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
                options.inJustDecodeBounds = false;
            }
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        }
        catch (OutOfMemoryError e) {
            Log.w(TAG, "not enough memory to decode " + bytes.length + " bytes");
            return null;
        }
    }

    private static int sampleSize(int width, int height, int maxWidth, int maxHeight) {
        int sample = 1;
        if (width <= 0 || height <= 0) {
            return sample;
        }
        while ((maxWidth > 0 && width / sample > maxWidth) || (maxHeight > 0 && height / sample > maxHeight)) {
            sample *= 2;
        }
        return sample;
    }
}
