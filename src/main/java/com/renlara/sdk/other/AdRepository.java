package com.renlara.sdk.other;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The ads the user chose to download, kept in the app's private files. Items are matched by
 * AppInfo.equals, so an ad is stored once per appId.
 */
public class AdRepository {

    private static final String KEY_ADS = "com.renlara.popup.key.ads";

    private static AdRepository sInstance;

    private final ObjectDataStore store = new ObjectDataStore();

    private ArrayList<AppInfo> ads = new ArrayList<AppInfo>();

    private boolean loaded;

    private Context appContext;

    private AdRepository() {
    }

    public static synchronized AdRepository getInstance() {
        if (sInstance == null) {
            sInstance = new AdRepository();
        }
        return sInstance;
    }

    /**
     * Reloads the stored list, replacing what is held in memory.
     */
    public synchronized void refresh(Context context) {
        appContext = context.getApplicationContext();
        ads = store.loadList(context, KEY_ADS, AppInfo.class);
        loaded = true;
    }

    public synchronized AppInfo findAdByPackage(Context context, String packageName) {
        if (packageName == null) {
            return null;
        }
        ensureLoaded(context);
        for (AppInfo item : ads) {
            if (TextUtils.equals(item.appPackageName, packageName)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Replaces the stored item equal to the given one, or appends it, then saves the list.
     */
    public synchronized void updateAdState(Context context, AppInfo item) {
        if (item == null) {
            return;
        }
        ensureLoaded(context);
        int index = ads.indexOf(item);
        if (index >= 0) {
            ads.set(index, item);
        } else {
            ads.add(item);
        }
        store.save(context, KEY_ADS, ads);
    }

    /**
     * The package of the most recently added ad whose downloaded file is still on disk and whose
     * app is not installed, or null. Before the first load there is nothing to answer.
     */
    public synchronized String getCurrentAdPackage() {
        for (int i = ads.size() - 1; i >= 0; i--) {
            AppInfo item = ads.get(i);
            if (!TextUtils.isEmpty(item.filePath) && new File(item.filePath).exists()
                    && InstalledAppFinder.getInstance().findInstalled(appContext, item.appPackageName) == null) {
                return item.appPackageName;
            }
        }
        return null;
    }

    private void ensureLoaded(Context context) {
        if (!loaded) {
            refresh(context);
        }
    }
}
