/*
 * Builds and parses the 18-byte punch-attempt message. It is the 10-byte header (length,
 * PP2pTryPunch uri, status 200) followed by uid and seq as little-endian ints. unmarshal ignores
 * the header contents and reads from HEAD_LEN onward.
 */
package com.duowan.mobile.p2p;

import com.duowan.mobile.protocol.IVProtoDataHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PTryPunch {

    /**
     * 10-byte header plus two ints: 10 + 8 = 18.
     */
    public static final int PKT_SIZE = 18;

    public int uid;

    public int seq;

    public ByteBuffer marshal(ByteBuffer buf) {
        if (buf.limit() < PKT_SIZE)
            return null;
        buf.clear();
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(PKT_SIZE);
        buf.putInt(IVProtoDataHandler.PP2pTryPunch);
        buf.putShort(IVProtoDataHandler.RES_SUCCESS);
        buf.putInt(uid);
        buf.putInt(seq);
        buf.flip();
        return buf;
    }

    public static PTryPunch unmarshal(ByteBuffer buf) {
        PTryPunch msg = new PTryPunch();
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.position(IVProtoDataHandler.HEAD_LEN);
        msg.uid = buf.getInt();
        msg.seq = buf.getInt();
        return msg;
    }
}
