package com.duowan.mobile.jitter;

import static org.junit.Assert.*;

import com.duowan.mobile.codec.VideoFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoJitterBufferImpl2Test {

    private static VideoFrame frame(int seq, byte type) {
        VideoFrame f = new VideoFrame(seq, type);
        // Timestamps grow with seq, so seq 2 gets 200.
        f.timestamp = seq * 100;
        return f;
    }

    @Test
    public void playsInSeqOrderAndHoldsBackFramesAfterALossUntilAnIFrame() {
        VideoJitterBufferImpl2 jitter = new VideoJitterBufferImpl2();
        jitter.push(frame(0, VideoFrame.FRAME_I));
        jitter.push(frame(2, VideoFrame.FRAME_P));
        // Frame 2 is pushed before frame 1, so the ordering checked below comes from seq, not from
        // arrival.
        jitter.push(frame(1, VideoFrame.FRAME_P));
        for (int seq = 0; seq <= 2; seq++) {
            VideoJitterBuffer.Data d = jitter.poll();
            assertEquals(seq, d.frame.frameSeq);
            assertTrue(d.play);
        }

        // frame 3 never comes: frame 4 cannot be decoded, so the buffer empties
        jitter.push(frame(4, VideoFrame.FRAME_P));
        VideoJitterBuffer.Data d = jitter.poll();
        assertNull(d.frame);
        assertEquals(VideoJitterBufferImpl2.STATE_EMPTY, d.state);

        jitter.push(frame(5, VideoFrame.FRAME_I));
        d = jitter.poll();
        assertEquals(4, d.frame.frameSeq);
        assertFalse(d.play);
        d = jitter.poll();
        assertEquals(5, d.frame.frameSeq);
        assertTrue(d.play);
        assertEquals(5, jitter.lastPlaySeq());
    }
}
