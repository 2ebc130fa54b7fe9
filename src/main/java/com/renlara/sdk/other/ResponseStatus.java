package com.renlara.sdk.other;

/**
 * Status codes of the server's replies. Any code not listed maps to UNKNOWN.
 */
public enum ResponseStatus {

    SUCCESS(0),

    INVALID_CLIENT_ID(1001),

    INVALID_PUBLIC_KEY(1002),

    INVALID_SECRET_KEY(1003),

    WEAK_SECRET_KEY(1004),

    INVALID_PLATFORM_ID(1005),

    INVALID_PACKAGE_NAME(1006),

    UNKNOWN(-1);

    public final int code;

    ResponseStatus(int code) {
        this.code = code;
    }

    public static ResponseStatus valueOf(int code) {
        for (ResponseStatus status : values()) {
            if (status != UNKNOWN && status.code == code) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
