package com.renlara.sdk.other;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption with a public key given as hexadecimal modulus and exponent. Data longer than
 * one block is encrypted block by block and the results are joined.
 */
public final class RsaCipher {

    private static final int PKCS1_PADDING_SIZE = 11;

    private RsaCipher() {
    }

    public static byte[] encrypt(byte[] data, String modulusHex, String exponentHex) throws Exception {
        BigInteger modulus = new BigInteger(modulusHex, 16);
        BigInteger exponent = new BigInteger(exponentHex, 16);
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(modulus, exponent));

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);

        int blockSize = (modulus.bitLength() + 7) / 8 - PKCS1_PADDING_SIZE;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockSize) {
            int length = Math.min(blockSize, data.length - offset);
            out.write(cipher.doFinal(data, offset, length));
        }
        return out.toByteArray();
    }
}
