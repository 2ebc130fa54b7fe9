package com.renlara.sdk.other;

/**
 * Identifies this client in the client-ID request.
 */
public class ClientInfo extends BaseModel {

    @JsonField(name = "renlara_id")
    public String renlaraId;

    @JsonField(name = "package_name")
    public String packageName;

    @JsonField(name = "device_id")
    public String deviceId;
}
