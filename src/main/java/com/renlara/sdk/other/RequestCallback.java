package com.renlara.sdk.other;

import android.content.Context;

/**
 * Receives the outcome of one request. The reply body is parsed into responseType before the
 * callbacks run; handleInBackground runs on the request thread, the others on the main thread.
 */
public abstract class RequestCallback<T> {

    public Class<T> responseType;

    public RequestCallback() {
    }

    public RequestCallback(Class<T> responseType) {
        this.responseType = responseType;
    }

    public void prepareRequest(Context context, CommandRequest request) {
    }

    public Object handleInBackground(Object data, ResponsePacket packet) {
        return null;
    }

    public abstract void onSuccess(Object data, ResponsePacket packet, Object result);

    public void onResponseError(Object data, ResponsePacket packet, ResponseStatus status) {
    }

    public void onFailure(Exception e) {
    }
}
