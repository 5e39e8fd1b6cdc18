package com.yy.mobile.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The volume table (two ints per volume level) kept in YYSdkData.
 */
public class YYSdkDataVolInfo {
    private static final String KEY = "volume_info";

    /** Fills info from the stored table; entries not stored stay as they are. */
    public void loadObject(int[] info) {
        YYSdkData data = YYSdkData.inst();
        byte[] stored = data == null ? null : data.get(KEY);
        if (stored == null)
            return;
        ByteBuffer buf = ByteBuffer.wrap(stored).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < info.length && buf.remaining() >= 4; i++)
            info[i] = buf.getInt();
    }

    public void saveObject(int[] info) {
        YYSdkData data = YYSdkData.inst();
        if (data == null)
            return;
        ByteBuffer buf = ByteBuffer.allocate(info.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : info)
            buf.putInt(v);
        data.put(KEY, buf.array());
    }
}
