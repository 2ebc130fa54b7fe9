package com.renlara.sdk.other;

/**
 * The server's reply: its status and the body's JSON text (null when the reply has no body).
 */
public class ResponsePacket {

    public ResponseStatus status;

    public String body;

    public String getBody() {
        return body;
    }

    public <T> T parseBody(Class<T> type) throws DataParseException {
        return JsonUtils.fromJson(body, type);
    }
}
