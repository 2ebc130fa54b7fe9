package com.renlara.sdk.other;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Shapes ad pictures: rounded corners for the main picture, a circle for the app icon.
 */
public final class BitmapUtils {

    public static final int DEFAULT_TRANSFORM = 1;

    public static final int CIRCLE = 2;

    /**
     * Corner radius as a share of the shorter side.
     */
    private static final float CORNER_RATIO = 1F / 16F;

    private BitmapUtils() {
    }

    /**
     * Returns a new bitmap in the given shape, or null for a null or empty source. Unknown modes
     * return the source unchanged.
     */
    public static Bitmap transform(Bitmap src, int mode) {
        if (src == null || src.getWidth() <= 0 || src.getHeight() <= 0) {
            return null;
        }
        if (mode == DEFAULT_TRANSFORM) {
            return toRoundedCorners(src);
        }
        if (mode == CIRCLE) {
            return toCircle(src);
        }
        return src;
    }

    private static Bitmap toRoundedCorners(Bitmap src) {
        int width = src.getWidth();
        int height = src.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = Math.min(width, height) * CORNER_RATIO;
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        return output;
    }

    private static Bitmap toCircle(Bitmap src) {
        int width = src.getWidth();
        int height = src.getHeight();
        int size = Math.min(width, height);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Centres the source so the circle takes the middle of the longer side.
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(width - size) / 2F, -(height - size) / 2F);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        float radius = size / 2F;
        canvas.drawCircle(radius, radius, radius, paint);
        return output;
    }
}
