package com.renlara.sdk.other;

import android.content.Context;

/**
 * One command sent to the ad server. The payload is the JSON text of the command's model.
 */
public class CommandRequest {

    @JsonField(name = "cmd")
    public short command;

    public byte flag;

    public String token;

    public String payload;

    public CommandRequest(short command) {
        this(command, (byte) 0);
    }

    public CommandRequest(short command, byte flag) {
        this.command = command;
        this.flag = flag;
    }

    public void setPayload(Context context, Object payload) {
        this.payload = JsonUtils.toJson(payload);
    }

    public void setToken(String token) {
        this.token = token;
    }
}
