/*
 * Builds a video packet-count report. It writes the common header with PNotifyVideoPkgNum, the uid
 * and an entry count, then has the stats body write itself into the same buffer.
 */
package com.duowan.mobile.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PNotifyVideoPkgNum<T extends Marshallable> {

    public int uid;

    public T stats;

    public int size() {
        // 10-byte header, 4-byte uid and 4-byte count, then the body; 60 bytes of stats give 78.
        return IVProtoDataHandler.HEAD_LEN + 8 + stats.size();
    }

    public ByteBuffer marshall(ByteBuffer buf) {
        int needs = size();
        if (buf.limit() < needs)
            return null;
        buf.clear();
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(needs);
        buf.putInt(IVProtoDataHandler.PNotifyVideoPkgNum);
        buf.putShort(IVProtoDataHandler.RES_SUCCESS);
        buf.putInt(uid);
        // The entry count is the body size divided by 6, so a 60-byte body gives 10.
        buf.putInt(stats.size()/6);
        stats.marshall(buf);
        buf.flip();
        return buf;
    }
}
