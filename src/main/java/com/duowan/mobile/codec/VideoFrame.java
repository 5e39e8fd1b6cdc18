/*
 * Describes one video frame by sequence number, frame type, codec and timestamp, built either from
 * explicit values or from a received PPackVideoStreamData whose payload begins with the timestamp.
 */
package com.duowan.mobile.codec;

import com.duowan.mobile.protocol.PPackVideoStreamData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VideoFrame {

    public final static int EXTRA_HEADER_SIZE = 4;

    public static final byte CODEC_H264 = 0;
    public static final byte CODEC_VP8 = 1;
    public static final byte CODEC_H264HW = 2;

    public final static byte FRAME_NONE = 0;
    public final static byte FRAME_I = 1;
    public final static byte FRAME_P = 2;
    public final static byte FRAME_B = 3;

    public boolean frameIsRefInterleave;

    public int frameSeq;
    public byte frameType;
    public int timestamp;
    public byte codecType;
    public ByteBuffer payload;

    /**
     * Count of resend packs behind this frame: 0 by default, set to 1 by the pack constructor when
     * the pack is a resend.
     */
    public int resendPackNum = 0;

    public VideoFrame(int frameSeq, byte frameType) {
        super();
        this.frameSeq = frameSeq;
        this.frameType = frameType;

        this.timestamp = 0;
        this.codecType = CODEC_H264;
        this.payload = null;
    }

    /**
     * Takes its fields from the pack but leaves payload null; the timestamp is the only data read
     * from the pack's payload.
     */
    public VideoFrame(PPackVideoStreamData pack) {
        this.frameSeq = pack.frameSeq;
        this.frameType = pack.getFrameType();
        this.codecType = pack.codecType;
        this.frameIsRefInterleave = pack.getInterleaveMode();

        // the payload starts with a little-endian timestamp
        pack.payload.order(ByteOrder.LITTLE_ENDIAN);
        // getInt consumes four bytes, so the pack's buffer is left positioned just past the
        // timestamp and switched to little-endian order.
        this.timestamp = pack.payload.getInt();

        if(pack.isResendPack()) {
            resendPackNum = 1;
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("[video_frame]")
         .append("seq=").append(frameSeq)
         .append(",type=").append(frameType);
        return s.toString();
    }
}
