/*
 * Wraps two RC4 Cipher instances built from one key, one for outgoing and one for incoming bytes,
 * and transforms caller arrays in place.
 */
package com.duowan.mobile.xiaomi.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC4 in Java (the JDK's ARCFOUR), one key stream per direction, applied in place.
 */
public class EncryptCipher {
    /**
     * Each cipher keeps its key-stream position across calls, so both ends must process the same
     * bytes in the same order. One lost or reordered array shifts every later one.
     */
    private Cipher mEncrypt;
    private Cipher mDecrypt;

    public EncryptCipher(byte[] key) {
        try {
            SecretKeySpec spec = new SecretKeySpec(key, "ARCFOUR");
            mEncrypt = Cipher.getInstance("ARCFOUR");
            mEncrypt.init(Cipher.ENCRYPT_MODE, spec);
            mDecrypt = Cipher.getInstance("ARCFOUR");
            mDecrypt.init(Cipher.DECRYPT_MODE, spec);
        } catch (Exception e) {
            throw new IllegalArgumentException("RC4 unavailable", e);
        }
    }

    public void encrypt(byte[] data) {
        update(mEncrypt, data);
    }

    public void decrypt(byte[] data) {
        update(mDecrypt, data);
    }

    private static void update(Cipher c, byte[] data) {
        try {
            // Input and output are the same array at offset 0. RC4 emits one byte per input byte,
            // so the output always fits.
            c.update(data, 0, data.length, data, 0);
        } catch (javax.crypto.ShortBufferException e) {
            throw new IllegalStateException(e);
        }
    }
}
