/*
 * Runs VideoPlayThreadImpl on its own thread against a VideoJitterBufferImpl holding frames 0 to
 * 6, with a decoder stub that records the sequence of each frame it gets. Only frame 2 is an
 * I-frame. The test waits until five frames are decoded or about five seconds pass, then stops the
 * thread. It checks that decoding started at the I-frame and that the played count agrees.
 */
package com.duowan.mobile.env;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.duowan.mobile.codec.IVideoDecoder;
import com.duowan.mobile.codec.VideoFrame;
import com.duowan.mobile.jitter.SortCache;
import com.duowan.mobile.jitter.VideoJitterBufferImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayThreadImplTest {

    private static VideoFrame frame(int seq, byte type) {
        VideoFrame f = new VideoFrame(seq, type);
        // Timestamps step by 100 per sequence number, and the first payload byte holds the
        // sequence number.
        f.timestamp = seq * 100;
        f.payload = ByteBuffer.wrap(new byte[] {(byte) seq, 1, 2, 3});
        return f;
    }

    @Test
    public void framesBeforeTheFirstIFrameAreNeitherDecodedNorCountedAsPlayed() throws Exception {
        // the old jitter buffer (new jitter off) hands out a stream joined after its I-frame as
        // playable: two P-frames come before the next I-frame
        VideoJitterBufferImpl jitter = new VideoJitterBufferImpl();
        final List<Integer> decoded = new ArrayList<Integer>();
        // Only decodeFrame records anything. The list is locked because the player thread writes
        // to it while the test thread reads it.
        IVideoDecoder decoder = new IVideoDecoder() {
            public void close() {
            }

            public void addDecodeCallback(IOnVideoDecodeCallBack callBack) {
            }

            public void decodeFrame(int frameType, int frameSeq, ByteBuffer buf, int offset, int length,
                    int timestamp, boolean shouldPlay) {
                synchronized (decoded) {
                    decoded.add(frameSeq);
                }
            }
        };
        VideoPlayThreadImpl player = new VideoPlayThreadImpl(7, new SortCache(), jitter, decoder, null);
        // The player listens to the buffer before any frame is pushed.
        jitter.setOnDataAvailableListener(player);
        jitter.push(frame(0, VideoFrame.FRAME_P));
        jitter.push(frame(1, VideoFrame.FRAME_P));
        jitter.push(frame(2, VideoFrame.FRAME_I));
        for (int seq = 3; seq <= 6; seq++) {
            jitter.push(frame(seq, VideoFrame.FRAME_P));
        }
        player.start();
        // One hundred rounds of 50 ms bound the wait. Thread.sleep gives the player thread real
        // time alongside the sandbox clock.
        for (int waited = 0; waited < 5000; waited += 50) {
            synchronized (decoded) {
                if (decoded.size() >= 5)
                    break;
            }
            SystemClock.sleep(50); // the sandbox clock, which paces the jitter buffer
            Thread.sleep(50);
        }
        player.stopNow();
        // join waits up to five seconds, after which the thread must no longer be alive.
        player.join(5000);

        synchronized (decoded) {
            assertEquals(Arrays.asList(2, 3, 4, 5, 6), decoded);
        }
        // The played count is five, matching the decoded frames, so frames 0 and 1 are not
        // counted.
        assertEquals(5, player.getStat().framePlayed);
        assertTrue(!player.isAlive());
    }
}
