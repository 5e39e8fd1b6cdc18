/*
 * Builds a 20-byte little-endian resend request in a new direct buffer: the common 10-byte header,
 * then from (4 bytes), seq cut to 2 bytes, and stampc (4 bytes).
 */
package com.duowan.mobile.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PResendVideoStreamData {

    public static final int PKT_SIZE = 20;
    public int from;
    public int seq;
    public int stampc;

    public ByteBuffer marshall() {
        ByteBuffer resend = ByteBuffer.allocateDirect(PKT_SIZE);
        resend.order(ByteOrder.LITTLE_ENDIAN);
        resend.putInt(0);   // pkt len
        resend.putInt(0);   // command uri
        resend.putShort((short)0);  // response code
        resend.putInt(from);
        // seq is written as a short, so values above 65535 lose their high bits.
        resend.putShort((short)seq);
        resend.putInt(stampc);
        resend.flip();
        
        // update pkt_len & command_uri
        resend.putInt(0, resend.limit());
        // The header was written as zeros and is filled by absolute puts after flip, so the length
        // comes from the limit: 10 + 4 + 2 + 4 = 20.
        resend.putInt(4, IVProtoDataHandler.PResendVideoStreamData);
        resend.putShort(8, IVProtoDataHandler.RES_SUCCESS);
        return resend;
    }
}
