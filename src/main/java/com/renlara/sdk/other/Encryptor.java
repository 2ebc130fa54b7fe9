package com.renlara.sdk.other;

/**
 * Encrypts data with the SDK's current public key.
 */
public final class Encryptor {

    private static final String PUBLIC_EXPONENT = "10001";

    private Encryptor() {
    }

    public static byte[] encrypt(byte[] data) throws Exception {
        return RsaCipher.encrypt(data, RenlaraSdk.getInstance().getPublicKey(), PUBLIC_EXPONENT);
    }
}
