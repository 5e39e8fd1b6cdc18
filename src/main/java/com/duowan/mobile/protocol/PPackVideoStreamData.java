/*
 * Models the compact stream-packet header used for audio and video, with its variable-length
 * optional fields. The fixed part is 12 bytes: a 2-byte word holding total length << 4 with uri 5
 * in the low 4 bits, ssrc, frame-type byte, 2-byte seq, 4-byte frame seq, codec byte and flag
 * byte. Each flag bit that a setter turns on adds one optional field, in the fixed order from,
 * fec, timestamp, status, segment index, sid. marshal and unmarshal handle whole packets, while
 * the static preSend, fetchInfo, getPayloadOffset and updateFecSeq read or patch already-encoded
 * buffers at fixed offsets.
 */
package com.duowan.mobile.protocol;

import com.duowan.mobile.env.Env;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PPackVideoStreamData {

    /**
     * Equal mask values apply to different bytes. In the frame-type byte: 0x80 pack flag, 0x40
     * congestion control, 0x20 interleave, 0x10 p2p, 0x08 resend, low 3 bits frame type. In the
     * flag byte: 0x80 sid, 0x20 end of segment, 0x10 segment index, 0x08 status, 0x04 timestamp,
     * 0x02 fec, 0x01 from. In the codec byte: 0x08 sound.
     */
    public static final byte KSidMask = (byte) 0x80;
    public static final byte KPackPacketFlagMask = (byte) 0x80;

    public static final byte KServerDispatchMask = (byte) 0x40;
    public static final byte KCongestionControlMask = (byte) 0x40;
    public static final byte KFrameIsInterleaveMask = (byte) 0x20;
    public static final byte KEndOfSegmentMask = (byte) 0x20;
    public static final byte KSegmentIndexMask = (byte) 0x10;
    public static final byte KP2PPacketMask = (byte) 0x10;
    public static final byte KSoundPacketMask = (byte) 0x08;
    public static final byte KStatusMask = (byte) 0x08;
    public static final byte KResendPacketMask = (byte) 0x08;
    public static final byte KCodecTypeMask = (byte) 0x07;
    public static final byte KTimeStampMask = (byte) 0x04;
    public static final byte KFecMask = (byte) 0x02;
    public static final byte KFromMask = (byte) 0x01;
    public static final byte KFrameTypeMask = (byte) 0x07;

    /**
     * The largest header marshal can write is 12 fixed bytes + 15 for all optional fields + 4 for
     * the extra timestamp = 31.
     */
    public static final int MAX_HEAD_LEN = 32;

    /**
     * Encoded offsets: length/uri word 0, ssrc 2, frame type 3, seq 4, frame seq 6, codec 10, flag
     * 11; optional fields start at 12.
     */
    public static final int SEQ_OFFSET = 4;
    // actually the offset of frame sequence
    public static final int FRAMESEQ_OFFSET = 6;
    private static final int FRAMETYPE_OFFSET = 3;
    private static final int FLAG_OFFSET = 11;

    /**
     * 12 fixed bytes plus the two zero bytes that the buffer form of marshal appends.
     */
    public static final int SOUND_PACKET_LEN = 14;
    /**
     * The uri sits in the low 4 bits of the first short, so it must stay below 16.
     */
    public static final int URI = 5;

    public ByteBuffer data;
    public byte ssrc = 0x00;
    /**
     * Besides the 3-bit frame type, this byte holds the pack, congestion, interleave, p2p and
     * resend bits.
     */
    private byte frameType = 0;
    public short seq = 0;
    public int frameSeq = 0;
    public byte codecType = 0;
    private byte flag = 0;
    /**
     * Optional fields are encoded only when their flag bit is set; the setters set that bit, so
     * assigning a value without its setter leaves it off the wire.
     */
    private int from = 0; // if flag.KFromMask

    private byte fecData = 0; // if flag.KFecMask
    private int timestamp = 0; // if flag.KTimeStampMask

    private byte status = 0; // if flag.KStatusMask
    private byte segmentIndex = 0; // if flag.KSegmentIndexMask

    private int sid = 0; // if flag.KSidMask

    public ByteBuffer payload = null;
    public boolean isFrameHead;
    public boolean isFrameEnd;
    public int fecDelay = 0;
    public boolean restored = false;
    public short getLinkSeq() {
        // With the congestion bit set, the low 16 bits of the timestamp double as the link
        // sequence; for example 0x00012345 gives 0x2345. Otherwise the result is 0.
        return isCongestionControl() ? (short)(timestamp & 0x0000ffff) : 0;
    }

    public void setFrameType(byte type) {
        // This replaces the whole byte: type 1 gives 0x81, bits above the low three are dropped,
        // and any congestion, p2p or interleave bit set earlier is lost. Call it before those
        // setters.
        frameType = (byte) (KPackPacketFlagMask | (type & KFrameTypeMask));
    }

    public byte getFrameType() {
        return (byte) (frameType & KFrameTypeMask);
    }

    public void setFromUid(int from) {
        this.from = from;
        flag |= KFromMask;
    }

    public int getFromUid() {
        return from;
    }

    public void setFecData(byte data) {
        this.fecData = data;
        flag |= KFecMask;
    }

    public byte getFecData() {
        return this.fecData;
    }

    public void setTimestamp(int stamp) {
        this.timestamp = stamp;
        flag |= KTimeStampMask;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setStatus(byte status) {
        this.status = status;
        flag |= KStatusMask;
    }

    public byte getStatus() {
        return status;
    }

    public void setSegmentIndex(byte index) {
        this.segmentIndex = index;
        flag |= KSegmentIndexMask;
    }

    public byte getSegmentIndex() {
        return segmentIndex;
    }

    public byte getFlag() {
        return flag;
    }

    public void setSid(int sid) {
        this.sid = sid;
        flag |= KSidMask;
    }

    public int getSid() {
        return sid;
    }

    public int getSeq() {
        return (seq);
    }

    public void setSegmentEnd() {
        // Marks the segment end in the flag byte without adding an optional field.
        flag |= KEndOfSegmentMask;
    }

    public void setP2PPacket() {
        frameType |= KP2PPacketMask;
    }

    public void setSoundPacket() {
        // The sound marker lives in the codec byte, above the 3 codec-type bits.
        codecType |= KSoundPacketMask;
    }

    public boolean isSoundPacket() {
        return (codecType & KSoundPacketMask) != 0;
    }

    public boolean isSegmentEnd() {
        return (flag & KEndOfSegmentMask) > 0;
    }
    
    public boolean isSubFrame() {
        return (flag & KSegmentIndexMask) != 0;
    }

    public boolean isResendPack() {
        return (frameType & KResendPacketMask) != 0;
    }

    public boolean isP2PPacket() {
        return (frameType & KP2PPacketMask) != 0;
    }

    public void setCongestionControl() {
        frameType |= KCongestionControlMask;
    }

    public boolean isCongestionControl() {
        // 0x40 is KCongestionControlMask.
        return (frameType & 0x40) != 0;
    }
    
    public void setInterleaveMode() {
        frameType |= KFrameIsInterleaveMask;
    }

    public boolean getInterleaveMode() {
        return (frameType & KFrameIsInterleaveMask) > 0;
    }

    public static void updateFecSeq(ByteBuffer data, int linkSeq) {
        if (data != null) {
            // Keeps the low 16 bits (0x12345 becomes 0x2345) and overwrites the 4-byte frame-seq
            // slot at offset 6 in the buffer's current byte order. It is an absolute put, so the
            // position doesn't move; a null buffer is ignored.
            linkSeq = linkSeq & 0x0000ffff;
            data.putInt(FRAMESEQ_OFFSET, linkSeq);
        }
    }

    static public class PreSendInfo {
        public int seq;
        public int timestamp;
        public boolean iframe;
    }

    /**
     * Run on an encoded packet before sending. If the timestamp bit is set, it finds the timestamp
     * after the optional from and fec fields, returns the client's value and overwrites it with
     * the given one. For example, flag 0x07 puts the timestamp at 12 + 4 + 1 = 17. On resend it
     * also sets 0x08 in the frame-type byte.
     */
    static public PreSendInfo preSend(ByteBuffer data, int timestamp, boolean isResend) {
        if (data == null)
            return null;
        PreSendInfo info = new PreSendInfo();
        // Every read and write here is absolute, so the position only changes at the final rewind.
        byte flag = data.get(FLAG_OFFSET);
        if ((flag & KTimeStampMask) != 0) {
            int offset = FLAG_OFFSET + 1;
            if ((flag & KFromMask) != 0)
                offset += 4;
            if ((flag & KFecMask) != 0)
                offset += 1;
            // read client timestamp
            data.order(ByteOrder.LITTLE_ENDIAN);
            info.timestamp = data.getInt(offset);
            // write server timestamp
            data.putInt(offset, timestamp);
        }

        byte type = data.get(FRAMETYPE_OFFSET);
        if (isResend) {
            type |= ((byte) KResendPacketMask);
            data.put(FRAMETYPE_OFFSET, type);
        }
        // A frame counts as an I-frame only when its low 3 type bits equal 1; the resend bit 0x08
        // lies outside them and doesn't change the outcome.
        info.iframe = (type & KFrameTypeMask) == 1 ? true : false;
        info.seq = data.getShort(SEQ_OFFSET);
        data.rewind();
        return info;
    }

    /**
     * Adds each present optional field to the 12 fixed bytes. For example, flag 0x05 (from +
     * timestamp) gives 12 + 4 + 4 = 20, and sid alone gives 16. A null buffer gives -1.
     */
    static public int getPayloadOffset(ByteBuffer data) {
        if (data == null)
            return -1;
        int offset = FLAG_OFFSET+1;
        byte flag = data.get(FLAG_OFFSET);
        if ((flag & KFromMask) != 0)
            offset += 4;
        if ((flag & KFecMask) != 0)
            offset += 1;
        if ((flag & KTimeStampMask) != 0)
            offset += 4;
        if ((flag & KStatusMask) != 0)
            offset += 1;
        if ((flag & KSegmentIndexMask) != 0)
            offset += 1;
        if ((flag & (byte) 0x80) != 0)
            offset += 4;
        return offset;
    }

    static public class BasicInfo {
        public short seq;
        public int timestamp;
        public boolean isVideoFrame;
        public boolean isResend;
    }

    /**
     * Read-only counterpart of preSend. It finds the client timestamp with the same offset rule,
     * and reports the resend bit, whether the 3 type bits are nonzero (type 0 is not a video
     * frame) and the seq. It changes neither the contents nor the position.
     */
    static public BasicInfo fetchInfo(ByteBuffer data) {
        if (data == null)
            return null;
        BasicInfo info = new BasicInfo();
        byte flag = data.get(FLAG_OFFSET);
        if ((flag & KTimeStampMask) != 0) {
            int offset = FLAG_OFFSET + 1;
            if ((flag & KFromMask) != 0)
                offset += 4;
            if ((flag & KFecMask) != 0)
                offset += 1;
            // read client timestamp
            data.order(ByteOrder.LITTLE_ENDIAN);
            info.timestamp = data.getInt(offset);
        }
        byte type = data.get(FRAMETYPE_OFFSET);
        info.isResend = ((type & KResendPacketMask) != 0);
        info.isVideoFrame = ((type & KFrameTypeMask) != 0);
        info.seq = data.getShort(SEQ_OFFSET);
        return info;
    }

    public ByteBuffer marshal(byte[] payload, int size, boolean timeMissed, int timeStamp) {
        // The first short is a placeholder and is patched after flip, once the total length is
        // known.
        ByteBuffer buf = Env.VIDEO_PACK_POOL.borrow();
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putShort((short)0);
        buf.put(ssrc);
        buf.put(frameType);
        buf.putShort(seq);
        buf.putInt(frameSeq);
        buf.put(codecType);
        buf.put(flag);
        if ((flag & KFromMask) != 0)
            buf.putInt(from);
        if ((flag & KFecMask) != 0)
            buf.put(fecData);
        if ((flag & KTimeStampMask) != 0)
            buf.putInt(timestamp);
        if ((flag & KStatusMask) != 0)
            buf.put(status);
        if ((flag & KSegmentIndexMask) != 0)
            buf.put(segmentIndex);
        // 0x80 is KSidMask.
        if ((flag & (byte) 0x80) != 0)
            buf.putInt(sid);
        // optional extra timestamp after the header
        if (timeMissed)
            buf.putInt(timeStamp);
        buf.put(payload, 0, size);
        buf.flip();
        // header short: total length in the high bits, uri in the low 4 bits
        short val = (short) buf.limit();
        // For a 16-byte header plus a 100-byte payload, the length 116 gives (116 << 4) | 5 =
        // 1861. Only lengths below 4096 survive the shift inside a short.
        val = (short) ((val << 4) | URI);
        buf.putShort(0, val);
        return buf;
    }
    
    /**
     * Always writes a 14-byte packet: the 12 fixed bytes and two zero bytes. Optional fields are
     * left out even when flag bits are set, so the first word is always (14 << 4) | 5 = 229. The
     * assert only runs when assertions are enabled.
     */
    public ByteBuffer marshal(ByteBuffer buf) {
        assert (buf.limit() >= SOUND_PACKET_LEN);
        buf.clear();
        buf.order(ByteOrder.LITTLE_ENDIAN);
        short val = (short)SOUND_PACKET_LEN;
        val = (short) ((val << 4) | URI);
        buf.putShort(val);
        buf.put(ssrc);
        buf.put(frameType);
        buf.putShort(seq);
        buf.putInt(frameSeq);
        buf.put(codecType);
        buf.put(flag);
        buf.put(new byte[2], 0, 2);     // 2 empty bytes
        buf.flip();
        return buf;
    }

    /**
     * Reads from the current position of data, in its current byte order (which is not set here).
     * It takes the fixed fields and then the optional fields named by the wire flag. Every
     * remaining byte is then copied into payload from that buffer's current position, so payload
     * needs room for them, and it is flipped for reading.
     */
    public static PPackVideoStreamData unmarshal(ByteBuffer data, ByteBuffer payload) {
        PPackVideoStreamData pack = new PPackVideoStreamData();
        data.getShort(); // uri
        pack.ssrc = data.get();
        pack.frameType = data.get();
        pack.seq = data.getShort();
        pack.frameSeq = data.getInt();
        pack.codecType = data.get();
        pack.flag = data.get();

        if ((pack.flag & KFromMask) != 0)
            pack.from = data.getInt();
        if ((pack.flag & KFecMask) != 0)
            pack.fecData = data.get();
        if ((pack.flag & KTimeStampMask) != 0)
            pack.timestamp = data.getInt();
        if ((pack.flag & KStatusMask) != 0)
            pack.status = data.get();
        if ((pack.flag & KSegmentIndexMask) != 0)
            pack.segmentIndex = data.get();
        if ((pack.flag & (byte) 0x80) != 0)
            pack.sid = data.getInt();
        payload.put(data);
        payload.flip();
        pack.payload = payload;
        return pack;
    }
}
