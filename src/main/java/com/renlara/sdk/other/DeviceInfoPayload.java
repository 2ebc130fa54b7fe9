package com.renlara.sdk.other;

import java.util.HashMap;

/**
 * The device description sent with the device-info command.
 */
public class DeviceInfoPayload extends BaseModel {

    @JsonField(name = "device_info")
    public HashMap<String, String> deviceInfo;
}
