/*
 * Overwrites every byte of an array with zero in place; null is ignored.
 */
package com.renlara.sdk.other;

import java.util.Arrays;

/**
 * Clears sensitive bytes.
 */
public final class ByteWiper {

    private ByteWiper() {
    }

    public static void zeroize(byte[] data) {
        if (data != null) {
            Arrays.fill(data, (byte) 0);
        }
    }
}
