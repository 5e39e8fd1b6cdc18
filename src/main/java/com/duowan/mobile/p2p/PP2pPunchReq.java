package com.duowan.mobile.p2p;

import com.duowan.mobile.protocol.IVProtoDataHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Punch request sent to the media server, which forwards it to to_id (-1: the other party of the
 * session): a 10-byte header followed by from_id, to_id, sid, local_ip and local_port.
 */
public class PP2pPunchReq {

    /**
     * 28 = 10 header bytes + 4 ints + 1 short.
     */
    public static final int PKT_SIZE = 28;

    public int from_id;

    public int to_id;

    public int sid;

    public int local_ip;

    public short local_port;

    public ByteBuffer marshal(ByteBuffer buf) {
        if (buf.limit() < PKT_SIZE)
            return null;
        buf.clear();
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(PKT_SIZE);
        buf.putInt(IVProtoDataHandler.PP2pPunchReq);
        buf.putShort(IVProtoDataHandler.RES_SUCCESS);
        buf.putInt(from_id);
        buf.putInt(to_id);
        buf.putInt(sid);
        buf.putInt(local_ip);
        buf.putShort(local_port);
        buf.flip();
        return buf;
    }
}
