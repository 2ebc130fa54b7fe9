package com.renlara.sdk.other;

/**
 * One RSA-encrypted key and initialisation vector, Base64 encoded.
 */
public class BaseRequester extends BaseModel {

    public String key;

    public String iv;

    public BaseRequester(String key, String iv) {
        this.key = key;
        this.iv = iv;
    }
}
