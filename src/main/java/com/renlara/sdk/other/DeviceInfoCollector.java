/*
 * Singleton that gathers a string map of the model, Android release and API level, screen size in
 * pixels, active network type, device id, host package name and its version code. The map is built
 * fresh on each collect call.
 */
package com.renlara.sdk.other;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.HashMap;

/**
 * Describes the device for the device-info command.
 */
public final class DeviceInfoCollector {

    private static DeviceInfoCollector sInstance;

    private DeviceInfoCollector() {
    }

    public static synchronized DeviceInfoCollector getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceInfoCollector();
        }
        return sInstance;
    }

    public HashMap<String, String> collect(Context context) {
        HashMap<String, String> info = new HashMap<String, String>();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        info.put("model", Build.MODEL);
        info.put("os", "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        info.put("screen", metrics.widthPixels + "x" + metrics.heightPixels);
        // -1 is sent when no network is active.
        info.put("network", String.valueOf(DeviceUtils.getNetworkType(context)));
        info.put("device_id", DeviceUtils.getDeviceId(context));
        info.put("package", context.getPackageName());
        // 0 is sent when the version code could not be read.
        info.put("version", String.valueOf(DeviceUtils.getVersionCode(context)));
        return info;
    }
}
