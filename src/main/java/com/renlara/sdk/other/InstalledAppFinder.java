package com.renlara.sdk.other;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * Looks up apps installed on the device.
 */
public class InstalledAppFinder {

    private static InstalledAppFinder sInstance;

    private InstalledAppFinder() {
    }

    public static synchronized InstalledAppFinder getInstance() {
        if (sInstance == null) {
            sInstance = new InstalledAppFinder();
        }
        return sInstance;
    }

    /**
     * Returns the installed package's info, or null when no such package is installed.
     */
    public PackageInfo findInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
