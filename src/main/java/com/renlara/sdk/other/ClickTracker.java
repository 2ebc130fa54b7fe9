/*
 * On a click, handleClick sends an AD_CLICK event with the ad's token and billing mode and saves
 * the ad in AdRepository. It then keeps the ad in pendingAds under its download URL and starts a
 * download with itself as listener. When DownloadManager reports the file finished or already
 * present, onFileReady takes the ad back out by URL, stores the final path and passes the ad to
 * InstallManager.
 */
package com.renlara.sdk.other;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import unnamed.BaseRequestManager;

/**
 * Handles a click on an ad's download action: reports the click, records the ad and downloads
 * its app. When the file is ready the ad is handed to InstallManager.
 */
public class ClickTracker extends BaseRequestManager implements DownloadListener {

    private static final String TEMP_SUFFIX = ".temp";

    private static ClickTracker sInstance;

    /**
     * Ads waiting for their download, keyed by download URL.
     */
    private final HashMap<String, AppInfo> pendingAds = new HashMap<String, AppInfo>();

    private ClickTracker() {
    }

    public static synchronized ClickTracker getInstance() {
        if (sInstance == null) {
            sInstance = new ClickTracker();
        }
        return sInstance;
    }

    public void handleClick(Context context, AppInfo ad) {
        if (context == null || ad == null) {
            return;
        }
        EventTracker.track(context, new TrackingEvent(EventType.AD_CLICK.code, ad.adToken),
                ad.adBillingMode != null ? ad.adBillingMode : 0);
        AdRepository.getInstance().updateAdState(context, ad);

        String url = ad.appDownloadUrl;
        if (TextUtils.isEmpty(url)) {
            Logger.debug(this, "no download url for ", String.valueOf(ad.appPackageName));
            return;
        }
        synchronized (pendingAds) {
            pendingAds.put(url, ad);
        }
        DownloadManager manager = DownloadManager.getInstance();
        manager.addListener(this);
        manager.download(context, url, ad.getFileName(), false, true, true);
    }

    @Override
    public void onFinished(Context context, String tag, String url, String path) {
        // Falls back to the tag when no URL is given; tags are download URLs too, so the
        // pendingAds key still matches.
        onFileReady(context, url != null ? url : tag, path);
    }

    @Override
    public void onFileExists(Context context, String url, String path) {
        onFileReady(context, url, path);
    }

    private void onFileReady(Context context, String url, String path) {
        AppInfo ad;
        synchronized (pendingAds) {
            // remove means each ad is handled only once: a second report for the same URL finds
            // nothing and returns.
            ad = url != null ? pendingAds.remove(url) : null;
        }
        if (ad == null) {
            return;
        }
        // A path ending in .temp, such as x.apk.temp, is cut to x.apk before it is stored on the
        // ad.
        if (path != null && path.endsWith(TEMP_SUFFIX)) {
            path = path.substring(0, path.length() - TEMP_SUFFIX.length());
        }
        ad.filePath = path;
        AdRepository.getInstance().updateAdState(context, ad);
        InstallManager.getInstance().onDownloadFinished(context, ad);
    }
}
