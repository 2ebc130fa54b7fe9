/*
 * Keeps one process-wide record of sponsored apps moving from download to install and launch. A
 * finished download is reported, then either installed at once or stored back to the repository,
 * and a notification whose tap broadcasts an install request is posted. Package state callbacks
 * update a history list that is read from the object store at most once per process and written
 * back after each change. A history item is looked up by package name, and every installation
 * attempt rechecks that the local file still exists.
 */
package com.renlara.sdk.other;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.renlara.sdk.receiver.RenlaraStateReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InstallManager {

    /**
     * Store key under which the whole history list is saved and loaded as one object.
     */
    private static final String KEY_HISTORY = "com.renlara.popup.key.ads.history";

    private static InstallManager sInstance;

    /**
     * Also used as the lock for loading, adding and removing history entries.
     */
    private List<AppInfo> historyList;

    private List<AppInfo> pendingList;

    /**
     * Set by markActive and used by markPaused, so a pause only records the item that was last
     * marked active.
     */
    private AppInfo activeItem;

    /**
     * Set before the stored list is read, so later calls in the same process never append the
     * stored entries a second time.
     */
    private boolean historyLoaded;

    private ObjectDataStore adStore = new ObjectDataStore();

    private InstallManager() {
        pendingList = new ArrayList<>();
        historyList = new ArrayList<>();
    }

    public static synchronized InstallManager getInstance() {
        if (sInstance == null) {
            sInstance = new InstallManager();
        }
        return sInstance;
    }

    /**
     * An ad record for the package takes priority and leads to installation. Otherwise an
     * installed app is launched, and with neither a toast is shown.
     */
    public void openApp(Context context, String packageName) {
        AppInfo item = AdRepository.getInstance().findAdByPackage(context, packageName);
        if (item != null) {
            installOrRemove(context, item);
        } else if (InstalledAppFinder.getInstance().findInstalled(context, packageName) != null) {
            try {
                DeviceUtils.launchApp(context, packageName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            DeviceUtils.showToast(context, "找不到已安装的应用程序。");
        }
    }

    /**
     * Loads history first because findByPackage searches only the in-memory list. A found item
     * gets state 0, becomes activeItem and is dropped from the saved history.
     */
    public void markActive(Context context, String packageName) {
        loadHistory(context);
        AppInfo item = findByPackage(packageName);
        if (item != null) {
            item.state = 0;
            activeItem = item;
            removeFromHistory(context, item);
        }
    }

    /**
     * Writes activeItem back into history with state 5; if no item was marked active, nothing
     * changes.
     */
    public void markPaused(Context context, String packageName) {
        loadHistory(context);
        if (activeItem != null) {
            activeItem.state = 5;
            addToHistory(context, activeItem);
        }
    }

    /**
     * Changes only the in-memory item's state, so the whole list is saved again to persist it.
     */
    public void markInstalling(Context context, String packageName) {
        loadHistory(context);
        AppInfo item = findByPackage(packageName);
        if (item != null) {
            item.state = 5;
            saveHistory(context);
        }
    }

    //下载完成调用
    void onDownloadFinished(Context context, AppInfo item) {
        // The completion event is always reported before installation starts. The notification is
        // posted in both branches.
        if (item != null) {
            reportDownloadCompleted(context, item);

            if (item.autoInstall == 1) {
                installOrRemove(context, item);
            } else {
                AdRepository.getInstance().updateAdState(context, item);
            }

            notifyDownloadComplete(context, item);
        }
    }

    //下载完成通知
    void notifyDownloadComplete(Context context, AppInfo item) {
        try {
            // Without a package name there is no notification id or intent data, so the method
            // returns before building anything.
            if (item == null || item.appPackageName == null) {
                return;
            }

            String appName = item.appName;
            String tickerText = appName + "下载完成！";

            Notification notification = new Notification();
            notification.icon = android.R.drawable.stat_sys_download_done;
            notification.defaults = Notification.DEFAULT_SOUND;
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.tickerText = tickerText;

            notification.setLatestEventInfo(
                    context,
                    appName,
                    "下载完成，点击即可安装！",
                    createInstallIntent(context, item.appPackageName));

            Bitmap bitmap = ImageLoader.getInstance().loadBitmap(item.appIconUrl, false);
            if (bitmap != null) {
                notification.contentView.setImageViewBitmap(android.R.id.icon, bitmap);
            }

            notification.deleteIntent = createClearIntent(context, item.appPackageName);

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id is the package name's hash, so each app keeps one notification slot.
            // Cancelling first clears any earlier notice for the same package before the new one
            // is posted.
            nm.cancel(item.appPackageName.hashCode());
            nm.notify(item.appPackageName.hashCode(), notification);
        } catch (Exception e) {
            // Any failure, including a missing icon or notification service, is only logged, so
            // download handling continues.
            Log.w("notify:", "warn:", e);
        }
    }

    //准备就緒
    public void onAdReady(Context context, String packageName) {
        // Only packages that still have an ad record get a reminder.
        AppInfo item = AdRepository.getInstance().findAdByPackage(context, packageName);

        if (item != null) {
            notifyReady(context, item);
        }
    }

    private void notifyReady(Context context, AppInfo item) {
        try {
            String appName = item.appName;
            String tickerText = "[" + appName + "]已经准备好了。";

            Notification notification = new Notification();
            notification.icon = android.R.drawable.stat_sys_download_done;
            notification.tickerText = tickerText;

            notification.setLatestEventInfo(
                    context,
                    appName,
                    "下载多辛苦，不装好可惜!",
                    createInstallIntent(context, item.appPackageName));

            Bitmap bitmap = ImageLoader.getInstance().loadBitmap(item.appIconUrl, false);
            if (bitmap != null) {
                notification.contentView.setImageViewBitmap(android.R.id.icon, bitmap);
            }

            String packageName = item.appPackageName;
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses the same hash id as notifyDownloadComplete, so this reminder replaces a
            // download notice for the package. It has no sound or auto-cancel flags.
            nm.notify(packageName.hashCode(), notification);
        } catch (Exception e) {
            Log.w("notify:", "warn:", e);
        }
    }

    /**
     * Every install intent uses request code 0, but the package URI in the intent data makes each
     * package's PendingIntent distinct.
     */
    private PendingIntent createInstallIntent(Context context, String packageName) {
        Intent notifyIntent = new Intent("com.renlara.sdk.action.STATE_CHANGE");
        notifyIntent.setData(Uri.parse("package:" + packageName));
        notifyIntent.putExtra("com.renlara.extra.receive.action.type", "com.renlara.extra.install.app");
        notifyIntent.putExtra("com.renlara.extra.sender.packagename", context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, notifyIntent, 1);
    }

    /**
     * Targets the SDK receiver explicitly and fires when the user dismisses the download
     * notification.
     */
    private PendingIntent createClearIntent(Context context, String packageName) {
        Intent notifyIntent = new Intent(context, RenlaraStateReceiver.class);
        notifyIntent.setAction("com.renlara.sdk.action.CLEAR_NOTICE");
        notifyIntent.setData(Uri.parse("package:" + packageName));
        return PendingIntent.getBroadcast(context, 0, notifyIntent, 1);
    }

    //历史中删除
    private void removeFromHistory(Context context, AppInfo item) {
        // Saves only when an entry was actually removed, so a missing item costs no write.
        loadHistory(context);
        synchronized (historyList) {
            if (historyList.remove(item)) {
                saveHistory(context);
            }
        }
    }

    private void saveHistory(Context context) {
        adStore.save(context, KEY_HISTORY, historyList);
    }

    //读取历史，进程启动后只读一次
    private void loadHistory(Context context) {
        synchronized (historyList) {
            if (!historyLoaded) {
                historyLoaded = true;
                historyList.addAll(adStore.loadList(context, KEY_HISTORY, AppInfo.class));
            }
        }
    }

    //添加至历史
    private void addToHistory(Context context, AppInfo item) {
        synchronized (historyList) {
            // The contains check keeps duplicates out, but the list is saved even when the item
            // was already present, so its new state is persisted.
            if (!historyList.contains(item)) {
                historyList.add(item);
            }
            saveHistory(context);
        }
    }

    //安装或启动应用
    private void installOrRemove(Context context, AppInfo item) {
        // If the file is ready, the event is reported, the installer is started, the repository is
        // updated and a remove broadcast is sent. Otherwise the item is dropped from history and
        // reset to state 0.
        if (isFileReady(item)) {
            reportInstallOpen(context, item);

            DeviceUtils.installApk(context, item.filePath);

            AdRepository.getInstance().updateAdState(context, item);//更新状态

            Intent notifyIntent = new Intent("com.renlara.sdk.action.STATE_CHANGE");
            notifyIntent.setData(Uri.parse("package:" + item.appPackageName));
            notifyIntent.putExtra("com.renlara.extra.receive.action.type", "com.renlara.extra.remove.app");
            notifyIntent.putExtra("com.renlara.extra.sender.packagename", context.getPackageName());
            context.sendBroadcast(notifyIntent);
        } else {
            DeviceUtils.showToast(context, "找不到本地安装文件，请重新下载吧");
            removeFromHistory(context, item);
            item.state = 0;
        }
    }

    //安装文件是否准备好了
    private boolean isFileReady(AppInfo item) {
        // An empty or null path returns false without touching the file system.
        boolean notEmpty = !TextUtils.isEmpty(item.filePath);
        boolean exists = notEmpty && (new File(item.filePath)).exists();
        return notEmpty && exists;
    }

    //上报下载完成
    private void reportDownloadCompleted(Context context, AppInfo item) {
        if (item != null) {
            EventTracker.track(context, new TrackingEvent(
                    EventType.APP_DOWNLOAD_COMPLETED.code, item.adToken), item.adBillingMode);
        }
    }

    //上报安装打开
    private void reportInstallOpen(Context context, AppInfo item) {
        if (item != null) {
            EventTracker.track(context, new TrackingEvent(
                    EventType.APP_INSTALL_OPEN.code, item.adToken), item.adBillingMode);
        }
    }

    //通过包名查找历史列表中的一个app
    private AppInfo findByPackage(String packageName) {
        // The lookup walks the list without taking its lock and returns the first entry whose
        // package matches. TextUtils.equals also treats two nulls as a match.
        if (historyList != null) {
            for (AppInfo item : historyList) {
                if (TextUtils.equals(item.appPackageName, packageName)) {
                    return item;
                }
            }
        }

        return null;
    }

}
