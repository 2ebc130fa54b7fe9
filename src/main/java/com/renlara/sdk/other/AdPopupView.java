/*
 * Shows one ad from an AppInfo as an image inside either a vertical or a horizontal sub-view,
 * picked by screen orientation, with a close button in the top-right corner, and reports open,
 * display, click and close events to EventTracker. setAdDetail sets the timer delay, loads the
 * bitmaps, logs the opening events and fills the visible image switcher. Every timed action goes
 * through displayTracker under one task key, which is cancelled before each reschedule, so at most
 * one task is pending. Window visibility changes pause and resume that timer, adding shown time
 * into elapsedTime, and finishDisplay reports the totals. Static accessors expose private state
 * and helpers to other classes, such as the sub-views, which receive this view in their
 * constructors.
 */
package com.renlara.sdk.other;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import unnamed.AdDisplayTracker;
import unnamed.HorizontalAdView;
import unnamed.VerticalAdView;

public class AdPopupView extends RelativeLayout implements View.OnClickListener {
    /**
     * Null until setAdDetail. handleAction and finishDisplay check for null, while the click,
     * refresh and rotate paths assume it is set.
     */
    private AppInfo adDetail;
    private AdDisplayTracker displayTracker;
    /**
     * Last value passed to onWindowVisibilityChanged. It starts at 0, which equals View.VISIBLE,
     * so the window counts as visible before the first callback.
     */
    private int windowVisibility;
    private Activity activity;
    private ImageView closeButton;
    /**
     * Milliseconds of visible time before the pending task is due; 15000 unless
     * applyAutoCloseDelay sets another value.
     */
    private int autoCloseDelay = 15000;
    private HorizontalAdView horizontalAdView;
    private VerticalAdView verticalAdView;
    private RelativeLayout contentLayout;
    /**
     * Wall-clock time taken in loadAdAssets, used by finishDisplay to report how long the screen
     * was open.
     */
    private long screenOpenTime;
    /**
     * Milliseconds shown before the last pause; pauseTimer adds to it and finishDisplay resets it
     * to 0.
     */
    private int elapsedTime;
    /**
     * Start of the current visible stretch, reset on each resume and each image rotation.
     */
    private long displayStartTime;
    /**
     * Set by scheduleClose; while true, resumeTimer uses a fixed 1000 ms instead of the remaining
     * display time.
     */
    private boolean closing;

    public AdPopupView(Activity context) {
        super(context);
        activity = context;
        displayTracker = new AdDisplayTracker(this);
        initViews();
    }

    /**
     * Both sizes are converted from dp to pixels for the current screen density before the params
     * are built.
     */
    private RelativeLayout.LayoutParams createSizedParams(int width, int height) {
        int widthPx = DensityUtils.dpToPx(getContext(), width);
        int heightPx = DensityUtils.dpToPx(getContext(), height);
        return new RelativeLayout.LayoutParams(widthPx, heightPx);
    }

    /**
     * Unlike scheduleAutoClose, this schedules even while the view or window is hidden, and it
     * sets closing so a later resume keeps the short delay.
     */
    private void scheduleClose(int delay) {
        closing = true;
        displayTracker.cancelTasks(new String[]{"com.renlara.popup.task"});
        displayTracker.scheduleTask(delay, "com.renlara.popup.task", new Object[0]);
    }

    /**
     * Action type 2 only replays the click animation on the tapped button. Type 1 with a non-empty
     * target URL opens it with ACTION_VIEW and then calls scheduleClose with 1000 ms. Any other
     * type, an empty URL or a missing adDetail does nothing.
     */
    private void handleAction(ImageView actionView) {
        if (adDetail != null) {
            if (2 == adDetail.actionType.intValue()) {
                Animation animation = AnimationUtils.createClickAnimation();
                actionView.clearAnimation();
                actionView.startAnimation(animation);
            } else if (1 == adDetail.actionType.intValue() && !TextUtils.isEmpty(adDetail.targetUrl)) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(adDetail.targetUrl));
                getContext().startActivity(intent);
                scheduleClose(1000);
            }
        }
    }

    private void scheduleAutoClose(int delay) {
        displayTracker.cancelTasks(new String[]{"com.renlara.popup.task"});
        // A task is scheduled only when both the window and the view are visible. Cancelling first
        // keeps at most one pending close task.
        if (windowVisibility == View.VISIBLE && getVisibility() == View.VISIBLE) {
            displayTracker.scheduleTask(delay, "com.renlara.popup.task", new Object[0]);
        }
    }

    private void applyAutoCloseDelay(int delay) {
        // A negative delay falls back to 15000 ms, while 0 is kept. With effectiveAdDuration 30,
        // setAdDetail passes 30000; with -1 it passes -1000, which becomes 15000.
        autoCloseDelay = delay < 0 ? 15000 : delay;
    }

    /**
     * The bitmaps are loaded before refreshAdViews so the current switcher image can be set. The
     * screen-open event is tracked with billing mode 0 and the display-start event with the ad's
     * own billing mode. screenOpenTime is taken here, not at construction.
     */
    private void loadAdAssets() {
        adDetail.adBitmap = ImageLoader.getInstance().loadBitmap(adDetail.pictureUrl, false);
        adDetail.iconBitmap = ImageLoader.getInstance().loadBitmap(adDetail.appIconUrl, false);
        TrackingEvent screenOpenEvent = new TrackingEvent(EventType.AD_SCREEN_OPEN.code);
        EventTracker.track(getContext(), screenOpenEvent, 0);
        TrackingEvent displayStartEvent = new TrackingEvent(EventType.AD_DISPLAY_START.code, adDetail.adToken);
        EventTracker.track(getContext(), displayStartEvent, adDetail.adBillingMode.intValue());
        screenOpenTime = System.currentTimeMillis();
        refreshAdViews();
        startEntryAnimation();
    }

    /**
     * Exactly one of the two sub-views is left visible; refreshAdViews and rotateAdImages act only
     * on the visible one.
     */
    private void updateLayoutVariant() {
        if (PrefsUtil.isPortrait(getContext())) {
            horizontalAdView.setVisibility(View.GONE);
            verticalAdView.setVisibility(View.VISIBLE);
        } else {
            verticalAdView.setVisibility(View.GONE);
            horizontalAdView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands the click to ClickTracker, then calls scheduleClose with 1000 ms. No AD_CLICK event is
     * tracked on this path.
     */
    private void onAdClicked() {
        ClickTracker.getInstance().handleClick(getContext(), adDetail);
        scheduleClose(1000);
    }

    private void startEntryAnimation() {
        startAnimation(AnimationUtils.createEntryAnimation());
    }

    /**
     * Uses the full autoCloseDelay, not the remainder after elapsedTime, and schedules only while
     * the window and view are visible.
     */
    private void startAutoClose() {
        scheduleAutoClose(autoCloseDelay);
    }

    /**
     * Logs a new display start and restarts displayStartTime without clearing elapsedTime. The
     * bitmap goes onto the switcher's hidden child before showNext, so the switcher's in and out
     * animations reveal it.
     */
    private void rotateAdImages() {
        TrackingEvent displayEvent = new TrackingEvent(EventType.AD_DISPLAY_START.code, adDetail.adToken);
        EventTracker.track(getContext(), displayEvent, adDetail.adBillingMode.intValue());
        displayStartTime = System.currentTimeMillis();
        if (verticalAdView.getVisibility() == View.VISIBLE) {
            verticalAdView.refresh();
            ImageView nextView = (ImageView) verticalAdView.switcher.getNextView();
            nextView.setImageBitmap(BitmapUtils.transform(adDetail.adBitmap, BitmapUtils.DEFAULT_TRANSFORM));
            verticalAdView.switcher.showNext();
        }
        if (horizontalAdView.getVisibility() == View.VISIBLE) {
            horizontalAdView.refresh();
            ImageView nextView = (ImageView) horizontalAdView.switcher.getNextView();
            nextView.setImageBitmap(BitmapUtils.transform(adDetail.adBitmap, BitmapUtils.DEFAULT_TRANSFORM));
            horizontalAdView.switcher.showNext();
        }
    }

    /**
     * Children are added as vertical view, horizontal view, then close button, so the close button
     * is drawn above both ad views.
     */
    private void initViews() {
        contentLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        contentLayout.setGravity(Gravity.CENTER);
        contentLayout.setLayoutParams(params);
        addView(contentLayout);
        verticalAdView = new VerticalAdView(this, getContext());
        contentLayout.addView(verticalAdView);
        horizontalAdView = new HorizontalAdView(this, getContext());
        contentLayout.addView(horizontalAdView);
        closeButton = createCloseButton();
        contentLayout.addView(closeButton);
    }

    private ImageView createCloseButton() {
        ImageView close = new ImageView(getContext());
        // Id 113 is the case that onClick handles by finishing the activity.
        close.setId(113);
        close.setScaleType(ImageView.ScaleType.FIT_XY);
        close.setImageDrawable(DrawableUtils.createStateDrawable(getContext(), "close_pressed.png", "close_normal.png"));
        int size = DensityUtils.dpToPx(getContext(), 36.0F);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        // Places the button in the top-right corner.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        close.setLayoutParams(params);
        close.setOnClickListener(this);
        return close;
    }

    /**
     * Fills the parent with a 10dp margin on every side.
     */
    private RelativeLayout.LayoutParams createPaddedParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        int margin = DensityUtils.dpToPx(getContext(), 10.0F);
        params.leftMargin = margin;
        params.rightMargin = margin;
        params.topMargin = margin;
        params.bottomMargin = margin;
        return params;
    }

    /**
     * A ViewSwitcher holds two children. rotateAdImages fills the hidden one and then switches, so
     * both image views are needed.
     */
    private ViewSwitcher createSwitcher() {
        ViewSwitcher switcher = new ViewSwitcher(getContext());
        switcher.setInAnimation(AnimationUtils.createInAnimation(getContext()));
        switcher.setOutAnimation(AnimationUtils.createOutAnimation(getContext()));
        switcher.addView(createImageView());
        switcher.addView(createImageView());
        return switcher;
    }

    private View createImageView() {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(params);
        return imageView;
    }

    public void pauseTimer() {
        // Adds the length of the visible stretch: displayStartTime 1000 and now 6000 add 5000 ms.
        // It then cancels the pending task so it cannot fire while hidden.
        elapsedTime += (int) (System.currentTimeMillis() - displayStartTime);
        displayTracker.cancelTasks(new String[]{"com.renlara.popup.task"});
    }

    /**
     * While closing, the task is rescheduled at a fixed 1000 ms. Otherwise the delay is
     * autoCloseDelay minus time already shown: 30000 - 12000 gives 18000 ms, and an elapsedTime of
     * 31000 is clamped to 0. In both cases scheduleAutoClose schedules only if the window and view
     * are visible.
     */
    public void resumeTimer() {
        if (closing) {
            scheduleAutoClose(1000);
        } else {
            displayStartTime = System.currentTimeMillis();
            int remaining = autoCloseDelay - elapsedTime;
            scheduleAutoClose(remaining <= 0 ? 0 : remaining);
        }
    }

    public void finishDisplay() {
        displayTracker.cancelTasks(new String[]{"com.renlara.popup.task"});
        if (adDetail != null) {
            // Total shown time is the current stretch plus earlier stretches, and negative results
            // are reported as 0. elapsedTime is then cleared so a second call does not count those
            // stretches again.
            int displayDuration = (int) (System.currentTimeMillis() - displayStartTime + elapsedTime);
            elapsedTime = 0;
            TrackingEvent displayEndEvent = new TrackingEvent(EventType.AD_DISPLAY_END.code, adDetail.adToken);
            displayEndEvent.addParam("duration", displayDuration < 0 ? 0 : displayDuration);
            EventTracker.track(getContext(), displayEndEvent, adDetail.adBillingMode.intValue());
        }
        // The screen-closed event is sent even when adDetail is null.
        int openDuration = (int) (System.currentTimeMillis() - screenOpenTime);
        TrackingEvent screenClosedEvent = new TrackingEvent(EventType.AD_SCREEN_CLOSED.code);
        screenClosedEvent.addParam("duration", openDuration < 0 ? 0 : openDuration);
        EventTracker.track(getContext(), screenClosedEvent, 0);
    }

    /**
     * The orientation variant is applied first, then the bitmap is set on the switcher's current
     * child. A null bitmap leaves the existing image in place.
     */
    public void refreshAdViews() {
        updateLayoutVariant();
        ImageView imageView;
        if (horizontalAdView.getVisibility() == View.VISIBLE) {
            horizontalAdView.refresh();
            imageView = (ImageView) horizontalAdView.switcher.getCurrentView();
            if (adDetail.adBitmap != null) {
                imageView.setImageBitmap(BitmapUtils.transform(adDetail.adBitmap, BitmapUtils.DEFAULT_TRANSFORM));
            }
        }
        if (verticalAdView.getVisibility() == View.VISIBLE) {
            verticalAdView.refresh();
            imageView = (ImageView) verticalAdView.switcher.getCurrentView();
            if (adDetail.adBitmap != null) {
                imageView.setImageBitmap(BitmapUtils.transform(adDetail.adBitmap, BitmapUtils.DEFAULT_TRANSFORM));
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Ids 107 and 108 track AD_CLICK and then act on the vertical or horizontal download
        // button. 110 and 111 go to onAdClicked, and 113 is the close button. Other ids are
        // ignored.
        switch (view.getId()) {
            case 107:
                TrackingEvent verticalClickEvent = new TrackingEvent(EventType.AD_CLICK.code, adDetail.adToken);
                EventTracker.track(getContext(), verticalClickEvent, adDetail.adBillingMode.intValue());
                handleAction(verticalAdView.downloadButton);
                break;
            case 108:
                TrackingEvent horizontalClickEvent = new TrackingEvent(EventType.AD_CLICK.code, adDetail.adToken);
                EventTracker.track(getContext(), horizontalClickEvent, adDetail.adBillingMode.intValue());
                handleAction(horizontalAdView.downloadButton);
                break;
            case 110:
            case 111:
                onAdClicked();
                break;
            case 113:
                if (activity != null) {
                    activity.finish();
                }
                break;
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        // The new value is stored before resumeTimer runs because scheduleAutoClose reads it.
        // Every visible report resumes, but a pause happens only on a change away from visible, so
        // repeated hidden reports do not add time twice.
        int previousVisibility = windowVisibility;
        windowVisibility = visibility;
        if (visibility == View.VISIBLE) {
            resumeTimer();
        } else if (previousVisibility == View.VISIBLE) {
            pauseTimer();
        }
    }

    public void setAdDetail(AppInfo adDetail) {
        this.adDetail = adDetail;
        // The delay is set from the ad's seconds before loadAdAssets runs; a null argument throws
        // here.
        applyAutoCloseDelay(this.adDetail.effectiveAdDuration.intValue() * 1000);
        loadAdAssets();
    }
    
    /**
     * The static methods below let other classes read and change this view's private state and
     * call its private helpers.
     */
    public static int getAutoCloseDelay(AdPopupView adPopupView) {
        return adPopupView.autoCloseDelay;
    }
    
    public static void setAutoCloseDelay(AdPopupView adPopupView, int delay) {
        adPopupView.applyAutoCloseDelay(delay);
    }

    public static long getDisplayStartTime(AdPopupView adPopupView) {
        return adPopupView.displayStartTime;
    }

    public static RelativeLayout getContentLayout(AdPopupView adPopupView) {
        return adPopupView.contentLayout;
    }

    /**
     * Builds a new switcher on each call rather than returning a stored one.
     */
    public static ViewSwitcher getSwitcher(AdPopupView adPopupView) {
        return adPopupView.createSwitcher();
    }

    public static RelativeLayout.LayoutParams getPaddedLayoutParams(AdPopupView adPopupView) {
        return adPopupView.createPaddedParams();
    }

    public static AppInfo getAdDetail(AdPopupView adPopupView) {
        return adPopupView.adDetail;
    }
    
    /**
     * Only replaces the field. Unlike the instance setAdDetail, it does not update the delay, load
     * assets or track events.
     */
    public static void setAdDetail(AdPopupView adPopupView, AppInfo appInfo) {
    	adPopupView.adDetail = appInfo;
    }

    public static RelativeLayout.LayoutParams createSizedParams(AdPopupView adPopupView, int width, int height) {
        return adPopupView.createSizedParams(width, height);
    }

    public static void startAutoClose(AdPopupView adPopupView) {
        adPopupView.startAutoClose();
    }

    public static int getElapsedTime(AdPopupView adPopupView) {
        return adPopupView.elapsedTime;
    }

    public static void setElapsedTime(AdPopupView adPopupView, int elapsedTime) {
        adPopupView.elapsedTime = elapsedTime;
    }

    public static void setClosing(AdPopupView adPopupView, boolean closing) {
        adPopupView.closing = closing;
    }

    public static void rotateAdImages(AdPopupView adPopupView) {
        adPopupView.rotateAdImages();
    }
}
