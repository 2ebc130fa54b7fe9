package com.renlara.sdk.other;

/**
 * The server answered with an HTTP status other than 200.
 */
public class RequestException extends Exception {

    public RequestException(String message) {
        super(message);
    }
}
