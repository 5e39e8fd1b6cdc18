/*
 * Encrypts or decrypts a ByteBuffer in place with a stored key, using the native routines when the
 * static library flag is set and otherwise an EncryptCipher built from the same key. setKey has to
 * come first; with no key both calls leave the buffer as it is and return true.
 */
package com.duowan.mobile.util;

import com.duowan.mobile.xiaomi.utils.EncryptCipher;

import java.nio.ByteBuffer;

public class RC4Crypt {
    private byte[] mKey;
    private static boolean sLibLoaded = false;
    private EncryptCipher mJavaCrypt;
    
    public void setKey(byte[] key) {
        mKey = key;
        mJavaCrypt = new EncryptCipher(key);    
    }
    
    public boolean encrypt(ByteBuffer buf) {
        if (mKey != null) {
            if (sLibLoaded)
                return doEncrypt(buf, mKey);
            else {
                if (mJavaCrypt != null) {
                    // Reads limit() bytes from the current position, so the position must be 0 or
                    // get throws an underflow.
                    byte[] tmp = new byte[buf.limit()];
                    buf.get(tmp);
                    mJavaCrypt.encrypt(tmp);
                    // clear, put and flip write the result back from index 0 and leave position 0
                    // and limit at the data length, so the buffer reads as it did before.
                    buf.clear();
                    buf.put(tmp);
                    buf.flip();
                    return true;
                } else
                    return false;
            }
        }
        
        return true;
    }
    
    public boolean decrypt(ByteBuffer buf) {
        if (mKey != null) {
            if (sLibLoaded)
                return doDecrypt(buf, mKey);
            else {
                if (mJavaCrypt != null) {
                    byte[] tmp = new byte[buf.limit()];
                    buf.get(tmp);
                    mJavaCrypt.decrypt(tmp);
                    buf.clear();
                    buf.put(tmp);
                    buf.flip();
                    return true;
                } else
                    return false;
            }
        }
        
        return true;
    }
    
    private native boolean doEncrypt(ByteBuffer buf, byte[] key);
    private native boolean doDecrypt(ByteBuffer buf, byte[] key);

}
