/*
 * Builds and parses the 22-byte reply to a punch attempt: the common header with PP2pTryPunchAck,
 * then uid, seq and peerUid. No field is tagged, so the order in marshal and unmarshal must stay
 * the same.
 */
package com.duowan.mobile.p2p;

import com.duowan.mobile.protocol.IVProtoDataHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PTryPunchAck {

    public static final int PKT_SIZE = 22;

    public int uid;

    public int seq;

    public int peerUid;

    public ByteBuffer marshal(ByteBuffer buf) {
        // With a limit under 22, null is returned before clear() runs, so nothing is written.
        if (buf.limit() < PKT_SIZE)
            return null;
        buf.clear();
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(PKT_SIZE);
        buf.putInt(IVProtoDataHandler.PP2pTryPunchAck);
        buf.putShort(IVProtoDataHandler.RES_SUCCESS);
        buf.putInt(uid);
        buf.putInt(seq);
        buf.putInt(peerUid);
        buf.flip();
        return buf;
    }

    public static PTryPunchAck unmarshal(ByteBuffer buf) {
        PTryPunchAck msg = new PTryPunchAck();
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.position(IVProtoDataHandler.HEAD_LEN);
        msg.uid = buf.getInt();
        msg.seq = buf.getInt();
        msg.peerUid = buf.getInt();
        return msg;
    }
}
