/*
 * Builds and parses the peer keep-alive. marshal writes the length, uri and result header, then
 * the two ints, and flips the buffer; unmarshal reads the ints that follow HEAD_LEN.
 */
package com.duowan.mobile.p2p;

import com.duowan.mobile.protocol.IVProtoDataHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Keep-alive between peers: a 10-byte header followed by peerUid and timestamp, little-endian.
 */
public class PPeerKeepAlive {

    /**
     * 18 = 10 header bytes + 2 ints.
     */
    public static final int PKT_SIZE = 18;

    public int peerUid;

    public int timestamp;

    public ByteBuffer marshal(ByteBuffer buf) {
        if (buf.limit() < PKT_SIZE)
            return null;
        // The size check runs before clear(), against the current limit: a buffer flipped to a
        // limit of 10 returns null even with 1500 bytes of capacity.
        buf.clear();
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(PKT_SIZE);
        buf.putInt(IVProtoDataHandler.PP2pKeepAlive);
        buf.putShort(IVProtoDataHandler.RES_SUCCESS);
        buf.putInt(peerUid);
        buf.putInt(timestamp);
        buf.flip();
        return buf;
    }

    public static PPeerKeepAlive unmarshal(ByteBuffer buf) {
        PPeerKeepAlive msg = new PPeerKeepAlive();
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // Absolute position from the start, whatever the caller's position was.
        buf.position(IVProtoDataHandler.HEAD_LEN);
        msg.peerUid = buf.getInt();
        msg.timestamp = buf.getInt();
        return msg;
    }
}
