/*
 * Builds and parses the 22-byte little-endian keep-alive acknowledgement. The packet is a 10-byte
 * header holding the total length, the PP2pKeepAliveAck uri and status 200, followed by three
 * ints: peer uid, timestamp and round-trip time. marshal writes into the caller's buffer from
 * offset zero and flips it for sending. unmarshal jumps past the header and reads the ints back in
 * the same order.
 */
package com.duowan.mobile.p2p;

import com.duowan.mobile.protocol.IVProtoDataHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PPeerKeepAliveAck {

    /**
     * 10-byte header plus three 4-byte ints: 10 + 12 = 22.
     */
    public static final int PKT_SIZE = 22;

    public int peerUid;

    public int timestamp;

    public int peerRtt;

    public ByteBuffer marshal(ByteBuffer buf) {
        // A buffer whose limit is under 22 gets null back and is left untouched.
        if (buf.limit() < PKT_SIZE)
            return null;
        buf.clear();
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(PKT_SIZE);
        buf.putInt(IVProtoDataHandler.PP2pKeepAliveAck);
        buf.putShort(IVProtoDataHandler.RES_SUCCESS);
        buf.putInt(peerUid);
        buf.putInt(timestamp);
        buf.putInt(peerRtt);
        buf.flip();
        return buf;
    }

    public static PPeerKeepAliveAck unmarshal(ByteBuffer buf) {
        PPeerKeepAliveAck msg = new PPeerKeepAliveAck();
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.position(IVProtoDataHandler.HEAD_LEN);
        msg.peerUid = buf.getInt();
        msg.timestamp = buf.getInt();
        msg.peerRtt = buf.getInt();
        return msg;
    }
}
