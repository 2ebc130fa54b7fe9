package com.renlara.sdk.other;

/**
 * A request that failed on the server's side, with its code.
 */
public class ServerException extends Exception {

    public final int code;

    public ServerException(int code, String message) {
        super(message);
        this.code = code;
    }
}
