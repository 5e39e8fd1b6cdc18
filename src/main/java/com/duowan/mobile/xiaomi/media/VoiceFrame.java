/*
 * Normalizes four kinds of received voice message into one frame record. It holds sender, codec
 * type, sequence, timestamp, silence state, flag byte, frame count and a single contiguous
 * payload. validate() checks the payload length against the codec's frame layout and the frame
 * count. The static helpers classify frames by bits of flag.
 */
package com.duowan.mobile.xiaomi.media;

import com.duowan.mobile.util.Log;

public class VoiceFrame {
    /**
     * Bit 7 of flag; the resend and FEC masks only count when it is set.
     */
    public static final byte PACK_PACKET = (byte) 0x80;
    public static final byte FEC_MASK = 0x2;
    public static final byte RESEND_MASK = 0x4;

    public int fromUid;
    public int codecType;
    public int seq;
    public boolean silence;
    public byte[] payload;
    public int timestamp;

    public byte flag;
    public int fnum;

    /**
     * Silence means bit 0 of fec_id is clear. Flag 127 leaves the pack bit clear, so isUnpack is
     * true, and fnum is fixed at 4, so validate() expects four frames.
     */
    public VoiceFrame(MediaProto.ChatQualityVoiceRes chat) {
        fromUid = chat.from;
        codecType = chat.type;
        seq = chat.seq;
        silence = (chat.fec_id & 0x1) == 0;
        payload = chat.payload;
        timestamp = chat.stamp;

        flag = 127;
        fnum = 4;
    }

    /**
     * Same mapping as the constructor above.
     */
    public VoiceFrame(MediaProto.ChatQualityVoice chat) {
        fromUid = chat.from;
        codecType = chat.type;
        seq = chat.seq;
        silence = (chat.fec_id & 0x1) == 0;
        payload = chat.payload;
        timestamp = chat.stamp;

        flag = 127;
        fnum = 4;
    }

    /**
     * Silence requires the 0x40 bit in both foff1 and foff2. One frame uses payload1 as is; two
     * frames concatenate payload1 then payload2 into a new array; any other count throws
     * IllegalStateException.
     */
    public VoiceFrame(MediaProto.ChatQualityVoiceExRes chat) {
        fromUid = chat.from;
        codecType = chat.type;
        seq = chat.seq;
        silence = (chat.foff1 & 0x40) == 0x40 && (chat.foff2 & 0x40) == 0x40;
        flag = chat.flag;
        fnum = chat.fnum;

        if (chat.fnum == 1) {
            payload = chat.payload1;
        } else if (chat.fnum == 2) {
            int l1 = chat.payload1.length, l2 = chat.payload2.length;
            payload = new byte[l1 + l2];
            System.arraycopy(chat.payload1, 0, payload, 0, l1);
            System.arraycopy(chat.payload2, 0, payload, l1, l2);
        } else {
            throw new IllegalStateException("Invalid ChatQualityVoiceExRes, fnum=" + chat.fnum);
        }
        timestamp = chat.stamp;
    }

    /**
     * Same mapping as the ChatQualityVoiceExRes constructor.
     */
    public VoiceFrame(MediaProto.ChatQualityVoiceEx chat) {
        fromUid = chat.from;
        codecType = chat.type;
        seq = chat.seq;
        silence = (chat.foff1 & 0x40) == 0x40 && (chat.foff2 & 0x40) == 0x40;
        flag = chat.flag;
        fnum = chat.fnum;

        if (chat.fnum == 1) {
            payload = chat.payload1;
        } else if (chat.fnum == 2) {
            int l1 = chat.payload1.length, l2 = chat.payload2.length;
            payload = new byte[l1 + l2];
            System.arraycopy(chat.payload1, 0, payload, 0, l1);
            System.arraycopy(chat.payload2, 0, payload, l1, l2);
        } else {
            throw new IllegalStateException("Invalid ChatQualityVoiceExRes, fnum=" + chat.fnum);
        }
        timestamp = chat.stamp;
    }

    // checks that the payload length matches the codec's frame layout and frame count
    public boolean validate() {
        boolean ret = false;
        int plen = payload.length;
        // Unknown codec types leave ret false. Fixed-size types pass when the length is a whole
        // number of frames equal to fnum, e.g. type 21 with fnum 4 needs exactly 80 bytes.
        switch (codecType) {
            case 21:
                if (plen % 20 == 0 && (plen / 20) == fnum) {
                    ret = true;
                }
                break;
            case 2:
            case 97:
                // Types 2 and 97 use length-prefixed frames: a low length byte, then a byte whose
                // top six bits must all be set and whose low two bits are the high length bits.
                // The step includes the 2-byte header, e.g. bytes 0x28, 0xFC give 40 + 2 = 42.
                int off = 0, fcnt = 0;
                while (off < plen && (off + 2) <= plen) {
                    byte first = payload[off], second = payload[off + 1];
                    if ((second & (byte) 0xFC) != (byte) 0xFC) {
                        Log.e("yy-audio", String.format("the silk frame length is wrong, length=%02X%02X", second, first));
                        break;
                    }
                    int offt = (((second & 0x03) << 8) | (first & 0xFF)) + 2;
                    fcnt += 1;
                    off += offt;
                }
                // The walk must end exactly at the payload end after fnum frames; a bad marker
                // byte or an overrunning length fails here.
                if (off == plen && fcnt == fnum) {
                    ret = true;
                }
                break;
            case 0:
                if (plen % 38 == 0 && (plen / 38) == fnum) {
                    ret = true;
                }
                break;
            case 23:
                if (plen % 15 == 0 && (plen / 15) == fnum) {
                    ret = true;
                }
                break;
        }

        if (!ret) {
            Log.e("yy-audio", "invalid voice packet found seq=" + seq + ", codecType=" + codecType);
        }

        return ret;
    }

    /**
     * isResend, isFec and isNormal all require the pack bit, so frames from the first two
     * constructors (flag 127) match none of them.
     */
    public static boolean isResend(VoiceFrame frame) {
        return (frame.flag & PACK_PACKET) != 0 &&
                (frame.flag & RESEND_MASK) != 0;
    }

    public static boolean isFec(VoiceFrame frame) {
        return (frame.flag & PACK_PACKET) != 0 &&
                (frame.flag & FEC_MASK) != 0;
    }

    public static boolean isNormal(VoiceFrame frame) {
        return (frame.flag & PACK_PACKET) != 0 &&
                (frame.flag & RESEND_MASK) == 0 &&
                (frame.flag & FEC_MASK) == 0;
    }

    public static boolean isPack(VoiceFrame frame) {
        return (frame.flag & PACK_PACKET) != 0;
    }

    public static boolean isUnpack(VoiceFrame frame) {
        return (frame.flag & PACK_PACKET) == 0;
    }
}
