/*
 * Drives the popup activity. onCreate reads an AppInfo from the intent, registers a receiver,
 * styles the window as a dimmed centered dialog, then builds an AdPopupView and sizes it. Without
 * the extra, the activity finishes at once. The receiver listens for a custom close action and for
 * screen-off and user-present broadcasts. onConfigurationChanged resizes and refreshes the ad
 * views for the new orientation, and onDestroy unregisters the receiver and lets the view report
 * its display totals.
 */
package com.renlara.sdk.other;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.renlara.sdk.RenlaraPopupActivity;

import unnamed.PopupCloseReceiver;

/**
 * Runs the RenlaraPopupActivity lifecycle. The popup is shown only when the launching intent
 * carries an AppInfo extra.
 */
public class PopupController implements PopupCallback {
    /**
     * Set only when onCreate found an AppInfo, so onDestroy and the refresh step check it.
     */
    private AdPopupView detailView;
    private AppInfo adDetail;
    private BroadcastReceiver closeReceiver;

    public static AdPopupView getDetailView(PopupController controller) {
        return controller.detailView;
    }

    /**
     * Registration errors are swallowed. unregisterCloseReceiver also catches errors, so onDestroy
     * still completes if registration failed.
     */
    private void registerCloseReceiver(RenlaraPopupActivity activity) {
        try {
            closeReceiver = new PopupCloseReceiver(this, activity);
            IntentFilter filter = new IntentFilter("com.renlara.popup.action.close");
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            activity.registerReceiver(closeReceiver, filter);
        } catch (Exception ignored) {
        }
    }

    private void resizePopup(boolean updateLayout, RenlaraPopupActivity activity) {
        // Portrait gives a square of 310/320 of the screen width, otherwise 420x280 on the same
        // scale. A width of 640 gives 620x620, or 840x560.
        boolean isPortrait = PrefsUtil.isPortrait(activity);
        int screenWidth = PrefsUtil.getScreenWidth(activity);

        // getAttributes returns the window's current parameters, which are changed in place here.
        WindowManager.LayoutParams windowParams = activity.getWindow().getAttributes();

        windowParams.width = PrefsUtil.getWindowWidth(activity);
        windowParams.height = PrefsUtil.getWindowHeight(activity);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) detailView.getLayoutParams();
        layoutParams.width = isPortrait ? screenWidth * 310 / 320 : screenWidth * 420 / 320;
        layoutParams.height = isPortrait ? screenWidth * 310 / 320 : screenWidth * 280 / 320;

        // onCreate passes false because the decor view is not yet attached to the window manager;
        // configuration changes pass true to push the new size.
        if (updateLayout) {
            activity.getWindowManager().updateViewLayout(activity.getWindow().getDecorView(), windowParams);
        }
    }

    /**
     * setContentView must come first so the view has FrameLayout parameters from the content frame
     * that can be cast and adjusted.
     */
    private void setupDetailView(RenlaraPopupActivity activity) {
        detailView = new AdPopupView(activity);
        activity.setContentView(detailView);
        detailView.setAdDetail(adDetail);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) detailView.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.bottomMargin = DensityUtils.dpToPx(activity, 8.0F);
    }

    /**
     * FLAG_NOT_TOUCH_MODAL lets touches outside the popup reach windows behind it, and
     * FLAG_DIM_BEHIND applies the 0.5 dim. The flags are OR-ed in so existing ones are kept.
     */
    private void setupWindow(RenlaraPopupActivity activity) {
        activity.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams windowParams = activity.getWindow().getAttributes();
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.alpha = 0.95F;
        windowParams.dimAmount = 0.5F;
        windowParams.gravity = Gravity.CENTER;
        windowParams.flags = windowParams.flags | WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    }

    private void unregisterCloseReceiver(RenlaraPopupActivity activity) {
        try {
            if (closeReceiver != null) {
                activity.unregisterReceiver(closeReceiver);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig, RenlaraPopupActivity activity) {
        resizePopup(true, activity);
        if (detailView != null) {
            detailView.refreshAdViews();
        }
    }

    @Override
    public void onCreate(RenlaraPopupActivity activity) {
        // Window features must be requested before setContentView, which setupDetailView calls
        // later.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The class loader is set so the AppInfo extra can be unparcelled.
        activity.getIntent().setExtrasClassLoader(AppInfo.class.getClassLoader());
        adDetail = activity.getIntent().getParcelableExtra("com.renlara.extra.adDetailInfo");
        if (adDetail != null) {
            registerCloseReceiver(activity);
            setupWindow(activity);
            setupDetailView(activity);
            // Resizing comes last because it reads detailView's layout parameters.
            resizePopup(false, activity);
        } else {
            activity.finish();
        }
    }

    @Override
    public void onDestroy(RenlaraPopupActivity activity) {
        unregisterCloseReceiver(activity);
        if (detailView != null) {
            detailView.finishDisplay();
        }
    }
    
    @Override
    public boolean isAdReady() {
    	// Delegates to the AdManager singleton.
    	return AdManager.getInstance().isReady();
    }
}
