package com.yy.mobile.audio.net;

import com.duowan.mobile.xiaomi.media.MediaProto;
import com.duowan.mobile.xiaomi.media.VoiceFrame;
import com.duowan.mobile.xiaomi.media.fec.FecSender;
import com.duowan.mobile.xiaomi.utils.SdkConfig;

/**
 * Builds outgoing voice packets from encoded frames through MediaProto. The receiving side reads
 * the same fields back in VoiceFrame: bit 0 of fec_id marks a voiced frame, bit 0x40 of a frame
 * offset marks silence, and the flag carries PACK_PACKET with the FEC and resend bits.
 */
public class ProtoComposer {
    private static final int SILENCE_OFFSET = 0x40;

    public static class VoiceProto {
        public byte[] voicePacket;
        public boolean isCompact;
        /** The packet FEC is computed over: the voice packet, or its compact rebuild. */
        public byte[] fecPacket;
    }

    private int mUid;
    private int mSid;

    public void setUidSid(int uid, int sid) {
        mUid = uid;
        mSid = sid;
    }

    public byte[] toVoicePacket(int codec, int quality, byte[] data, int off, int len, int seq,
            boolean nullFrame, int capTime) {
        byte[] payload = new byte[len];
        System.arraycopy(data, off, payload, 0, len);
        return MediaProto.toChatQualityVoice(mSid, mUid, payload, seq, capTime, codec, nullFrame ? 0 : 1);
    }

    /**
     * payload2 is null and f2 is 0 when the packet carries one frame.
     */
    public void toVoiceExPacket(byte[] payload1, int f1, byte[] payload2, int f2, int codec, int quality,
            int seq, boolean nullFrame, int capTime, boolean fec, boolean resend, VoiceProto out) {
        int fnum = (payload2 == null || f2 <= 0) ? 1 : 2;
        int flag = VoiceFrame.PACK_PACKET & 0xFF;
        if (fec)
            flag |= VoiceFrame.FEC_MASK;
        if (resend)
            flag |= VoiceFrame.RESEND_MASK;
        byte foff = (byte) (nullFrame ? SILENCE_OFFSET : 0);

        out.isCompact = SdkConfig.instance().isChatQVoiceExHeaderZip();
        out.voicePacket = MediaProto.toChatQualityVoiceEx(false, (char) codec, (char) flag, (short) seq, mSid,
                (char) seq, payload1, f1, (char) fnum, payload2, fnum > 1 ? f2 : 0, mUid, quality, capTime, 0,
                out.isCompact);
        if (out.isCompact) {
            out.fecPacket = FecSender.toChatQualityVoiceExFEC((byte) fnum, seq, capTime, mUid, (byte) quality,
                    (byte) codec, seq, foff, payload1, f1, foff, payload2, fnum > 1 ? f2 : 0);
        } else {
            out.fecPacket = out.voicePacket;
        }
    }
}
