/*
 * Static helpers used across the SDK. They provide a stable device id, network type and version
 * code lookups, private string preferences and random strings. They also build intents that
 * install an apk or open an app, and post toasts to the main thread.
 */
package com.renlara.sdk.other;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.security.SecureRandom;

/**
 * Device, preference, file and launch helpers.
 */
public final class DeviceUtils {

    private static final String DEVICE_PREFS = "com.renlara.device";

    private static final String KEY_DEVICE_ID = "device_id";

    private static final int DEVICE_ID_LENGTH = 16;

    private static final String DIGITS_AND_UPPER = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";

    private static final SecureRandom RANDOM = new SecureRandom();

    private DeviceUtils() {
    }

    /**
     * The Android ID, or when the device has none, a random id generated once and kept in the
     * preferences.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        // The lock stops two threads from both finding no stored id and each writing a different
        // random one; it covers only callers in this process.
        synchronized (DeviceUtils.class) {
            id = readPref(context, DEVICE_PREFS, KEY_DEVICE_ID);
            if (TextUtils.isEmpty(id)) {
                // 16 characters drawn from 62 symbols (10 digits, 26 upper-case and 26 lower-case
                // letters).
                id = randomString(DEVICE_ID_LENGTH, true);
                writePref(context, DEVICE_PREFS, KEY_DEVICE_ID, id);
            }
            return id;
        }
    }

    /**
     * The type of the active network (ConnectivityManager.TYPE_*), or -1 without one.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // -1 covers both a missing ConnectivityManager and no active network.
        return info == null ? -1 : info.getType();
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (Exception e) {
            return 0;
        }
    }

    public static String readPref(Context context, String prefsName, String key) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void writePref(Context context, String prefsName, String key, String value) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // apply writes to disk in the background, but the new value is visible to readPref at
        // once.
        editor.apply();
    }

    /**
     * Random digits and upper-case letters, and lower-case letters too when mixedCase is set.
     */
    public static String randomString(int length, boolean mixedCase) {
        String chars = mixedCase ? DIGITS_AND_UPPER + LOWER : DIGITS_AND_UPPER;
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // SecureRandom picks each character uniformly; with mixedCase false only the first 36
            // symbols are used.
            builder.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return builder.toString();
    }

    /**
     * Hands the downloaded apk at the given path to the system's package installer. The file is
     * kept.
     */
    public static void installApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type marks the file as an Android package, so the system's installer handles
        // it.
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // Needed because the context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // A null launch intent means the app is absent or has no launcher activity; this becomes
        // an ActivityNotFoundException for the caller to catch.
        if (intent == null) {
            throw new ActivityNotFoundException("No launchable activity in " + packageName);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showToast(final Context context, final String text) {
        // Posting lets callers on any thread show a toast, because the Toast is then made and
        // shown on the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
