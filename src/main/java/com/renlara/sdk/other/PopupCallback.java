package com.renlara.sdk.other;

import android.content.res.Configuration;

import com.renlara.sdk.RenlaraPopupActivity;

/**
 * The popup activity's lifecycle, handed to the object that runs it.
 */
public interface PopupCallback {

    void onConfigurationChanged(Configuration newConfig, RenlaraPopupActivity activity);

    void onCreate(RenlaraPopupActivity activity);

    void onDestroy(RenlaraPopupActivity activity);

    boolean isAdReady();
}
