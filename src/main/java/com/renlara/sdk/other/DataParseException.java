package com.renlara.sdk.other;

/**
 * Data from the server or from storage could not be parsed.
 */
public class DataParseException extends Exception {

    public DataParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
