/*
 * Singleton that sends the ad-fetch command, number 102, with the SDK's filter lists as its JSON
 * payload. Sending the request and delivering the result to the callback are left to the base
 * request manager's executeRequest.
 */
package com.renlara.sdk.other;

import android.content.Context;

import unnamed.BaseRequestManager;

/**
 * Fetches ads from the server, filtered by the SDK's allowed and blocked lists.
 */
public final class AdRequester extends BaseRequestManager {

    private static final short COMMAND_FETCH_ADS = 102;

    private static AdRequester sInstance;

    private AdRequester() {
    }

    public static synchronized AdRequester getInstance() {
        if (sInstance == null) {
            sInstance = new AdRequester();
        }
        return sInstance;
    }

    public void request(Context context, RequestCallback<?> callback) {
        CommandRequest request = new CommandRequest(COMMAND_FETCH_ADS);
        request.setPayload(context, RenlaraSdk.getInstance().getFilterLists());
        executeRequest(context, request, callback);
    }
}
