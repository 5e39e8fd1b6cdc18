/*
 * Holds one process-wide RSA key pair, created lazily by generate, and decrypts data with its
 * private key. getPublicKey exposes the public half, and decryptData reverses PKCS#1 v1.5
 * encryption made with that key. generate must return non-null before either method is used, since
 * both read fields that it fills in.
 */
package com.duowan.mobile.xiaomi.protocol;

import com.duowan.mobile.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class ProtoRSA {
    /**
     * Assigned only after every step of generate succeeds, so a failed attempt leaves it null and
     * the next call tries again.
     */
    private static ProtoRSA theKey = null;
    private RSAPublicKey mRSAPublickey = null;
    private RSAPrivateKey mRSAPrivatekey = null;
    private Cipher mDecryptCipher = null;

    private ProtoRSA() {
    }

    public static synchronized ProtoRSA generate() {
        if (theKey == null) {
            ProtoRSA key = new ProtoRSA();
            try {
                KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
                // 2048-bit modulus with public exponent F4, which is 65537.
                RSAKeyGenParameterSpec spec = new RSAKeyGenParameterSpec(2048,
                        RSAKeyGenParameterSpec.F4);
                keyGen.initialize(spec);
                KeyPair pair = keyGen.generateKeyPair();
                key.mRSAPublickey = (RSAPublicKey) pair.getPublic();
                key.mRSAPrivatekey = (RSAPrivateKey) pair.getPrivate();

                key.mDecryptCipher = Cipher.getInstance("RSA/None/PKCS1Padding");
                // Mode 2 is Cipher.DECRYPT_MODE.
                key.mDecryptCipher.init(2, key.mRSAPrivatekey);

                theKey = key;
            } catch (NoSuchAlgorithmException e) {
                Log.e("yy-media", "ProtoRSA.generate()" + e);
            } catch (InvalidAlgorithmParameterException e) {
                Log.e("yy-media", "ProtoRSA.generate()" + e);
            } catch (NoSuchPaddingException e) {
                Log.e("yy-media", "ProtoRSA.generate()" + e);
            } catch (InvalidKeyException e) {
                Log.e("yy-media", "ProtoRSA.generate()" + e);
            }
        }
        return theKey;
    }

    public RSAPublicKey getPublicKey() {
        return mRSAPublickey;
    }

    /**
     * Synchronized because this one Cipher is shared and a Cipher object is not safe for
     * concurrent use; returns null when the input has the wrong size or its padding does not check
     * out.
     */
    public synchronized byte[] decryptData(byte[] data) {
        try {
            return mDecryptCipher.doFinal(data);
        } catch (IllegalBlockSizeException e) {
            Log.e("yy-media", "ProtoRSA.decryptData()" + e);
        } catch (BadPaddingException e) {
            Log.e("yy-media", "ProtoRSA.decryptData()" + e);
        }
        return null;
    }
}
