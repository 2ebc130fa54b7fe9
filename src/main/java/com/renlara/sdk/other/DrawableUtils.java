package com.renlara.sdk.other;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Builds button drawables from the SDK's bundled images.
 */
public final class DrawableUtils {

    private DrawableUtils() {
    }

    /**
     * Shows the pressed image while pressed and the normal image otherwise. A missing image leaves
     * its state out.
     */
    public static StateListDrawable createStateDrawable(Context context, String pressedName, String normalName) {
        StateListDrawable drawable = new StateListDrawable();
        Drawable pressed = ResourceUtils.loadDrawable(context, pressedName);
        Drawable normal = ResourceUtils.loadDrawable(context, normalName);
        if (pressed != null) {
            drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        }
        if (normal != null) {
            drawable.addState(new int[0], normal);
        }
        return drawable;
    }
}
