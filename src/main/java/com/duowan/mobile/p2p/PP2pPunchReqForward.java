package com.duowan.mobile.p2p;

import com.duowan.mobile.protocol.IVProtoDataHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A peer's punch request as forwarded by the media server: the request's fields followed by the
 * public address the server saw it come from.
 */
public class PP2pPunchReqForward {

    /**
     * 34 = 10 header bytes + PP2pPunchReq's 18 body bytes + public_ip and public_port.
     */
    public static final int PKT_SIZE = 34;

    public int from_id;

    public int to_id;

    public int sid;

    public int local_ip;

    public short local_port;

    public int public_ip;

    public short public_port;

    public static PP2pPunchReqForward unmarshal(ByteBuffer buf) {
        PP2pPunchReqForward msg = new PP2pPunchReqForward();
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.position(IVProtoDataHandler.HEAD_LEN);
        msg.from_id = buf.getInt();
        msg.to_id = buf.getInt();
        msg.sid = buf.getInt();
        msg.local_ip = buf.getInt();
        msg.local_port = buf.getShort();
        msg.public_ip = buf.getInt();
        msg.public_port = buf.getShort();
        return msg;
    }
}
