package com.duowan.mobile.xiaomi.media.fec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.duowan.mobile.xiaomi.media.MediaProto;
import com.duowan.mobile.xiaomi.media.VoiceFrame;
import com.yy.mobile.audio.AudioIntefaces;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FecRecoveryTest {
    private static final int UID = 4242;

    private static byte[] payload(int seq) {
        byte[] p = new byte[20];
        for (int i = 0; i < p.length; i++)
            p[i] = (byte) (seq * 31 + i);
        return p;
    }

    /** A compact voice-ex packet with one 20-byte frame, as the receive path rebuilds it. */
    private static byte[] packet(int seq) {
        byte[] p = payload(seq);
        return FecSender.toChatQualityVoiceExFEC((byte) 1, seq, seq * 10, UID, (byte) 1, (byte) 21, seq,
                (byte) 0, p, p.length, (byte) 0, null, 0);
    }

    @Test
    public void lostPacketIsRecoveredFromRowAndColumnParity() {
        final List<VoiceFrame> delivered = new ArrayList<VoiceFrame>();
        FecReceiver receiver = FecReceiver.getInstance();
        receiver.setVoiceDataHandler(new AudioIntefaces.IVoiceDataHandler() {
            @Override
            public void onVoiceData(VoiceFrame frame, boolean conflictStream) {
                delivered.add(frame);
            }
        });

        // Each packet goes out, then the parity it completed; 20002 is lost on the way.
        FecSenderQueue sender = new FecSenderQueue();
        sender.reset(FecSender.DEFAULT_ROW_COUNT, FecSender.DEFAULT_COL_COUNT);
        int parities = 0;
        for (int seq = 20000; seq <= 20006; seq += 2) {
            List<MediaProto.VoiceFecData> fec = sender.onVoicePacketSent(true, packet(seq), UID, seq);
            if (seq != 20002)
                receiver.onVoicePacket(true, packet(seq), seq, UID);
            for (MediaProto.VoiceFecData d : fec)
                receiver.onFecData(d);
            parities += fec.size();
        }
        assertEquals(4, parities); // two rows and two columns of the 2x2 block

        // The receiver keeps a sender's packets once its first parity has arrived, so 20000
        // (sent before) comes back from column 0, and the lost 20002 from row 0.
        assertEquals(2, delivered.size());
        assertEquals(20000, delivered.get(0).seq);
        VoiceFrame recovered = delivered.get(1);
        assertEquals(20002, recovered.seq);
        assertEquals(UID, recovered.fromUid);
        assertEquals(200020, recovered.timestamp);
        assertArrayEquals(payload(20002), recovered.payload);
    }
}
