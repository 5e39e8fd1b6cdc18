/*
 * Reads a packet's length from the int at byte offset 0 and its URI from the int at offset 4, both
 * through Utils.getLittleEndianInt.
 */
package com.duowan.mobile.xiaomi.media.protocol;

import com.duowan.mobile.xiaomi.utils.Utils;

public class MediaDataUtils {
    public static int pickLength(byte[] data) {
        int i = Utils.getLittleEndianInt(data, 0);
        return i;
    }

    public static int pickUri(byte[] data) {
        int i = Utils.getLittleEndianInt(data, 4);
        return i;
    }
}
