/*
 * Keeps the single popup ad and its state, and starts the popup screen. show either reports
 * through PopupRetryListener that an ad is already ready or being fetched, or marks the state as
 * fetching, clears the old ad and asks AdRequester for a new one with an AdPrepareCallback that
 * holds this manager, the listener and the context. onPrepared opens RenlaraPopupActivity with the
 * ad and marks it used. Other classes read and change the shared state, ad and retry count through
 * the static accessors.
 */
package com.renlara.sdk.other;

import android.content.Context;
import android.content.Intent;

import com.renlara.sdk.RenlaraPopupActivity;
import com.renlara.sdk.RenlaraPopupAdListener;

import unnamed.AdPrepareCallback;
import unnamed.PopupRetryListener;

/**
 * Holds the popup's ad. States: 1 shown, 2 fetching, 3 ready, 4 failed.
 */
public final class AdManager {

    /**
     * State 4 from the class comment has no constant here; any value other than 2 or 3 lets show
     * start a new fetch.
     */
    private static final int STATE_USED = 1;

    private static final int STATE_PREPARING = 2;

    private static final int STATE_READY = 3;

    private static final String EXTRA_AD_DETAIL = "com.renlara.extra.adDetailInfo";

    private static AdManager sInstance;

    private int state;

    private AppInfo ad;

    private int retryCount;

    private AdManager() {
    }

    public static synchronized AdManager getInstance() {
        if (sInstance == null) {
            sInstance = new AdManager();
        }
        return sInstance;
    }

    public static int getState(AdManager holder) {
        return holder.state;
    }

    public static void setState(AdManager holder, int state) {
        holder.state = state;
    }

    public static AppInfo getAd(AdManager holder) {
        return holder.ad;
    }

    public static void setAd(AdManager holder, AppInfo ad) {
        holder.ad = ad;
    }

    public static int getRetryCount(AdManager holder) {
        return holder.retryCount;
    }

    public static void setRetryCount(AdManager holder, int retryCount) {
        holder.retryCount = retryCount;
    }

    public boolean isReady() {
        return state == STATE_READY;
    }

    public static void requestAd(AdManager holder, Context context, RenlaraPopupAdListener listener) {
        AdRequester.getInstance().request(context, new AdPrepareCallback(holder, listener, context));
    }

    /**
     * Opens the popup with the prepared ad and marks the ad as used.
     */
    public void onPrepared(Context context, RenlaraPopupAdListener listener) {
        Intent intent = new Intent(context, RenlaraPopupActivity.class);
        // Android requires this flag when an activity is started from a context that is not an
        // activity, such as the application context used by show.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_AD_DETAIL, ad);
        context.startActivity(intent);
        // Once the ad is marked used, state 1 falls through to the else branch in show, so the
        // next show fetches again instead of reporting a ready ad.
        state = STATE_USED;
        if (listener != null) {
            listener.onSucceed();
        }
    }

    /**
     * Shows the ready ad, or fetches one first. Failed fetches are retried by PopupRetryListener.
     */
    public void show(Context context, RenlaraPopupAdListener listener) {
        Context appContext = context.getApplicationContext();
        PopupRetryListener wrapper = new PopupRetryListener(this, appContext, listener);
        if (state == STATE_READY) {
            // A ready ad is passed to the wrapper as an error code instead of being opened here,
            // so the wrapper decides what follows.
            wrapper.onError(ErrorCode.PREPARED.code, ErrorCode.PREPARED.message);
        }
        else if (state == STATE_PREPARING) {
            wrapper.onError(ErrorCode.PREPARING.code, ErrorCode.PREPARING.message);
        }
        else {
            state = STATE_PREPARING;
            // The ad is cleared before the request, so a failed fetch leaves no stale ad behind.
            ad = null;
            requestAd(this, appContext, wrapper);
        }
    }
}
