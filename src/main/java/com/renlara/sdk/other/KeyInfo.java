package com.renlara.sdk.other;

import java.util.ArrayList;

/**
 * The client-ID request (public key, encrypted key pairs, encrypted client info) and its reply
 * (the issued client ID, or the server's public key).
 */
public class KeyInfo extends BaseModel {

    @JsonField(name = "public_key")
    public String publicKey;

    @JsonField(name = "key_pairs")
    public ArrayList<BaseRequester> keyPairs;

    public String payload;

    @JsonField(name = "client_id")
    public String clientId;

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
