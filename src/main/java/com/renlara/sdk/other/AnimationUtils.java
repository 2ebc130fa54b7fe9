/*
 * Builds new Animation objects for the popup; every call returns a fresh instance, so no animation
 * is shared between views. The click pulse and the entry use fixed durations, while the picture
 * slides take the system's medium animation time from the context's resources.
 */
package com.renlara.sdk.other;

import android.content.Context;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Animations of the popup: a press pulse, the popup's entry, and the picture switcher's in and
 * out slides.
 */
public final class AnimationUtils {

    private static final long CLICK_DURATION = 150L;

    private static final long ENTRY_DURATION = 300L;

    private AnimationUtils() {
    }

    /**
     * Shrinks the view a little and back.
     */
    public static Animation createClickAnimation() {
        ScaleAnimation animation = new ScaleAnimation(1F, 0.9F, 1F, 0.9F,
                Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        animation.setDuration(CLICK_DURATION);
        // One repeat in REVERSE mode plays the shrink and then its mirror, so a pulse lasts 2 ×
        // 150 ms = 300 ms and ends at full size.
        animation.setRepeatCount(1);
        animation.setRepeatMode(Animation.REVERSE);
        return animation;
    }

    /**
     * Grows the popup from the centre while fading it in.
     */
    public static Animation createEntryAnimation() {
        // false lets the scale keep its own overshoot interpolator while the fade stays linear;
        // true would force one interpolator on both.
        AnimationSet set = new AnimationSet(false);
        ScaleAnimation scale = new ScaleAnimation(0.8F, 1F, 0.8F, 1F,
                Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        // The overshoot makes the popup grow a little past full size before it settles at 1.
        scale.setInterpolator(new OvershootInterpolator());
        AlphaAnimation alpha = new AlphaAnimation(0F, 1F);
        set.addAnimation(scale);
        set.addAnimation(alpha);
        set.setDuration(ENTRY_DURATION);
        return set;
    }

    /**
     * Slides the next picture in from the right.
     */
    public static Animation createInAnimation(Context context) {
        AnimationSet set = new AnimationSet(true);
        // Moves from one parent width to the right (1) to its resting place (0). The out slide
        // mirrors this from 0 to -1, so both pictures travel together across the switcher.
        set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1F,
                Animation.RELATIVE_TO_PARENT, 0F, Animation.RELATIVE_TO_PARENT, 0F,
                Animation.RELATIVE_TO_PARENT, 0F));
        set.addAnimation(new AlphaAnimation(0F, 1F));
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.setDuration(switchDuration(context));
        return set;
    }

    /**
     * Slides the current picture out to the left.
     */
    public static Animation createOutAnimation(Context context) {
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0F,
                Animation.RELATIVE_TO_PARENT, -1F, Animation.RELATIVE_TO_PARENT, 0F,
                Animation.RELATIVE_TO_PARENT, 0F));
        set.addAnimation(new AlphaAnimation(1F, 0F));
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.setDuration(switchDuration(context));
        return set;
    }

    /**
     * config_mediumAnimTime is read on each call, so the slides follow the platform's value
     * instead of a constant.
     */
    private static long switchDuration(Context context) {
        return context.getResources().getInteger(android.R.integer.config_mediumAnimTime);
    }
}
