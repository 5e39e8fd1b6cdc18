/*
 * Encodes and decodes the fixed 10-byte little-endian acknowledgement for stream packets. The
 * layout is a length/uri word ((10 << 4) | 6 = 166), a receive-status byte, a flag byte, a 2-byte
 * seq and a 4-byte stampc. Flag bits mark an invalid timestamp or an acknowledgement for sound.
 */
package com.duowan.mobile.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PPackVideoStreamDataAck {

    public static final int PKT_SIZE = 10;
    public static final int KFromMask = 0x01;
    public static final int KSidMask = 0x02;
    public static final int KInvalidTimestampMask = 0x04;
    public static final int KSoundAckMask = 0x08;
    public static final int URI = 6;

    public byte recvStatus;
    public byte flag;
    public short seq;
    public int stampc;

    public boolean isValidTimeStamp() {
        // A fresh object has flag 0, so its timestamp counts as valid until setInvalidTimeStamp
        // sets 0x04.
        return (flag & KInvalidTimestampMask) == 0;
    }
    
    public void setInvalidTimeStamp() {
        flag |= KInvalidTimestampMask;
    }

    public void setSoundAck() {
        flag |= KSoundAckMask;
    }

    public boolean isSoundAck() {
        return (flag & KSoundAckMask) != 0;
    }

    public static PPackVideoStreamDataAck unmarshal(ByteBuffer data) {
        // The exact-length check runs only with assertions enabled. The 2-byte word is skipped
        // without being checked, so any 10-byte buffer parses.
        assert (data.limit() == PKT_SIZE);
        data.order(ByteOrder.LITTLE_ENDIAN);
        data.rewind();
        data.position(2); // skip uri
        PPackVideoStreamDataAck pack = new PPackVideoStreamDataAck();
        pack.recvStatus = data.get();
        pack.flag = data.get();
        pack.seq = data.getShort();
        pack.stampc = data.getInt();
        return pack;
    }
    
    public ByteBuffer marshal(ByteBuffer buf) {
        assert(buf.limit() >= PKT_SIZE);
        buf.clear();
        buf.order(ByteOrder.LITTLE_ENDIAN);
        short val = (short)PKT_SIZE;
        // (10 << 4) | 6 = 166 goes in the first word; after flip the limit is 10.
        val = (short) ((val << 4) | URI);
        buf.putShort(val);
        buf.put(recvStatus);
        buf.put(flag);
        buf.putShort(seq);
        buf.putInt(stampc);
        buf.flip();
        return buf;
    }
}
