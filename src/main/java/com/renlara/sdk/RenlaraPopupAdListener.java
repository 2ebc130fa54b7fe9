package com.renlara.sdk;

/**
 * Told whether the popup ad could be shown.
 */
public interface RenlaraPopupAdListener {

    void onSucceed();

    void onError(int errorCode, String errorMsg);
}
