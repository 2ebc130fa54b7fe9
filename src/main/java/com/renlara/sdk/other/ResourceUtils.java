/*
 * Opens an image under the renlara/ assets folder, decodes it to a bitmap and wraps it in a
 * drawable. It returns null for null arguments, a missing asset or data that cannot be decoded.
 */
package com.renlara.sdk.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the SDK's bundled images from the app's assets.
 */
public final class ResourceUtils {

    private static final String TAG = "ResourceUtils";

    private static final String ASSET_DIR = "renlara/";

    private ResourceUtils() {
    }

    /**
     * Returns the named image as a drawable, or null when it is missing or unreadable.
     */
    public static Drawable loadDrawable(Context context, String name) {
        if (context == null || name == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = context.getAssets().open(ASSET_DIR + name);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream gives null for data it cannot decode, such as a file that is not an
            // image.
            if (bitmap == null) {
                return null;
            }
            return new BitmapDrawable(context.getResources(), bitmap);
        }
        catch (IOException e) {
            // A missing asset is logged and treated like an absent image.
            Log.w(TAG, "no bundled image " + name);
            return null;
        }
        finally {
            // Close failures are ignored, since the result is already decided by this point.
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException ignored) {
                }
            }
        }
    }
}
