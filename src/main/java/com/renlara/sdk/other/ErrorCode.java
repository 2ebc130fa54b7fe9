/*
 * Pairs each popup-ad outcome with a fixed numeric code from 1 to 8 and a readable message;
 * PREPARED and PREPARING report states, not failures.
 */
package com.renlara.sdk.other;

/**
 * Errors reported to a popup ad listener.
 */
public enum ErrorCode {

    PREPARED(1, "The ad is ready"),

    PREPARING(2, "The ad is being prepared"),

    RESPONSE_ERROR(3, "The server returned an error"),

    NO_AD_DATA(4, "No ad is available"),

    NETWORK_DISCONNECTED(5, "The network is disconnected"),

    PARSE_DATA_ERROR(6, "The ad data could not be parsed"),

    NET_IO_ERROR(7, "A network error occurred"),

    UNKOWN(8, "An unknown error occurred");

    /**
     * Kept apart from ordinal(), so reordering the constants leaves the codes unchanged.
     */
    public final int code;

    public final String message;

    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
