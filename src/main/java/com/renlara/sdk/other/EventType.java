/*
 * Lists the kinds of reported events, each with a fixed code from 1 to 10 kept apart from ordinal
 * order.
 */
package com.renlara.sdk.other;

/**
 * Kinds of reported events.
 */
public enum EventType {

    APP_LAUNCH_DURATION(1),

    AD_SCREEN_OPEN(2),

    AD_SCREEN_CLOSED(3),

    AD_DISPLAY_START(4),

    AD_DISPLAY_END(5),

    AD_CLICK(6),

    AD_FETCHED(7),

    AD_RES_DOWNLOADED(8),

    APP_DOWNLOAD_COMPLETED(9),

    APP_INSTALL_OPEN(10);

    public final int code;

    EventType(int code) {
        this.code = code;
    }
}
