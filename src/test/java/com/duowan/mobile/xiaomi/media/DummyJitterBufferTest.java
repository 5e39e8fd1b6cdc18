/*
 * Feeds DummyJitterBuffer voice frames whose seq steps by 2, including a gap, a duplicate and a
 * frame that arrives after a later one. It then drains the buffer with getFrame and checks four
 * things: the playout order, the missing-frame slot, the resend requests made to the
 * missing-packet handler, and the receive and play counters.
 */
package com.duowan.mobile.xiaomi.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.duowan.mobile.xiaomi.utils.SdkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DummyJitterBufferTest {

    /**
     * Every frame has the same sender, type, stamp and 20-byte payload; only seq differs.
     */
    private static VoiceFrame frame(int seq) {
        MediaProto.ChatQualityVoiceRes res = new MediaProto.ChatQualityVoiceRes();
        res.from = 7;
        res.type = 21;
        res.seq = seq;
        res.stamp = 1000; // all sent at once, as they are put
        res.fec_id = 1; // voiced
        res.payload = new byte[20];
        return new VoiceFrame(res);
    }

    /** Seq of the played frame, -1 for a missing one, -2 when nothing is playable. */
    private static int next(DummyJitterBuffer jb) {
        IJitterBuffer.Data d = jb.getFrame(0);
        if (d.type == IJitterBuffer.PJMEDIA_JB_NORMAL_FRAME)
            return d.value.seq;
        // Any type other than a normal or a missing frame maps to -2, which ends the drain loop
        // below.
        return d.type == IJitterBuffer.PJMEDIA_JB_MISSING_FRAME ? -1 : -2;
    }

    @Test
    public void playsInSeqOrderCountsLossAndDuplicatesAndAsksForResend() {
        SdkConfig.Init();
        // Both delays are set before the buffer is constructed.
        SdkConfig.instance().setJBMinDelay(0);
        SdkConfig.instance().setJBMaxDelay(1000);
        DummyJitterBuffer jb = new DummyJitterBuffer(1000, 60, 20); // prefetch 4 packets
        final List<Integer> resendRequests = new ArrayList<Integer>();
        jb.setMissingPacketHandler(new IJitterBuffer.IMissingPacket() {
            @Override
            public void missingPacket(int seq) {
                resendRequests.add(seq);
            }
        });

        jb.putFrame(frame(19998)); // starts the clock; frames of the first 50 ms are dropped
        SystemClock.sleep(80); // the sandbox clock
        jb.putFrame(frame(20000));
        jb.putFrame(frame(20002));
        // Seq steps by 2, so 20004 is the one skipped between 20002 and 20006.
        jb.putFrame(frame(20006)); // 20004 lost
        assertEquals(20000, next(jb));
        // putFrame returns 1 for the duplicate copy of 20002.
        assertEquals(1, jb.putFrame(frame(20002))); // duplicate, discarded
        jb.putFrame(frame(20010));
        jb.putFrame(frame(20008)); // late, fills its slot

        List<Integer> played = new ArrayList<Integer>();
        int seq;
        while ((seq = next(jb)) != -2)
            played.add(seq);
        // The -1 fills the lost 20004 slot. 20008 plays before 20010 even though it was put after
        // it.
        assertEquals(java.util.Arrays.asList(20002, -1, 20006, 20008, 20010), played);

        // 20008 is requested as well, because its slot was empty when 20010 arrived, even though
        // 20008 came right after.
        assertTrue(resendRequests.contains(20004));
        assertTrue(resendRequests.contains(20008));
        // There are seven puts, and the clock-starting 19998 is not counted, which leaves 6.
        // Taking out the duplicate gives 5 normal frames. The 5 plays are 20000, 20002, 20006,
        // 20008 and 20010.
        assertEquals(6, jb.getLinkRecvAll());
        assertEquals(1, jb.getLinkRecvDup());
        assertEquals(5, jb.getLinkRecvNormal());
        assertEquals(5, jb.getPlayCount());
        assertArrayEquals(new int[] {1, 1, 0, 0, 0, 0, 0}, jb.getPlayLossArray());
    }
}
