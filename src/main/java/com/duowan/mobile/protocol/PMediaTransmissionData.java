/*
 * Frames a Marshallable body inside a media-transmission packet. The 22-byte little-endian header
 * holds the total length, the PMediaTransmission uri, status 200, then the session id, source and
 * destination ints. marshall writes the header and body from offset zero and flips the buffer;
 * unmarshall reads only the header fields back.
 */
package com.duowan.mobile.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PMediaTransmissionData {

    /**
     * 10-byte common header plus three ints: 10 + 12 = 22.
     */
    public static final int SIZE = 22;

    public static final int BROAD_CAST_DEST_UID = -1;

    public int sid;

    public int src;

    public int dst;

    public ByteBuffer marshall(ByteBuffer buf, Marshallable body) {
        buf.clear();
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // Total length counts header and body; a 16-byte body gives 38.
        buf.putInt(SIZE + body.size());
        buf.putInt(IVProtoDataHandler.PMediaTransmission);
        buf.putShort((short) 200);
        buf.putInt(sid);
        buf.putInt(src);
        buf.putInt(dst);
        // body of this packet
        body.marshall(buf);
        buf.flip();
        return buf;
    }

    public static PMediaTransmissionData unmarshall(ByteBuffer buf) {
        PMediaTransmissionData ret = new PMediaTransmissionData();
        
        // rewind makes parsing start at offset 0 whatever the current position, and the position
        // ends at 22, where a body reader picks up.
        buf.rewind();
        
        buf.getInt();   // payload size
        buf.getInt();   // command uri
        buf.getShort(); // response status
        ret.sid = buf.getInt();
        ret.src = buf.getInt();
        ret.dst = buf.getInt();

        return ret;
    }
}
