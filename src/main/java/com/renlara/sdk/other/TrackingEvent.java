/*
 * Builds a report record whose time is set at construction. Extra key/value pairs go into params,
 * and addParam recreates params if it was set to null. billingMode is left at 0 by both
 * constructors.
 */
package com.renlara.sdk.other;

import java.util.HashMap;

/**
 * One reported event, stamped with the time it was created.
 */
public class TrackingEvent extends BaseModel {

    public int code;

    @JsonField(name = "ad_token")
    public String adToken;

    @JsonField(name = "billing_mode")
    public int billingMode;

    /**
     * Milliseconds since the epoch, taken from System.currentTimeMillis when the event is
     * constructed.
     */
    public long time;

    public HashMap<String, Object> params;

    public TrackingEvent(int code) {
        this(code, null);
    }

    public TrackingEvent(int code, String adToken) {
        this.code = code;
        this.adToken = adToken;
        this.time = System.currentTimeMillis();
        this.params = new HashMap<String, Object>();
    }

    public void addParam(String key, Object value) {
        if (params == null) {
            params = new HashMap<String, Object>();
        }
        params.put(key, value);
    }
}
