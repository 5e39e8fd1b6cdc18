package com.yy.mobile.audio.net;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps the raw encoded frames of the last CAPACITY ex packets, so a P2P resend request can
 * compose the packet again. A frame handed out by get() is held (isHold) until the reader
 * releases it; put() leaves a held slot alone and stores into a fresh frame instead.
 */
public class SendingCacheEx {
    private static final int CAPACITY = 64;

    public static class SendingFrameEx {
        public byte[] data1;
        public int b1Len;
        public byte[] data2;
        public int b2Len;
        public int codec;
        public int quality;
        public int seq_id;
        public boolean silence;
        public int capTime;
        public AtomicBoolean isHold = new AtomicBoolean(false);
    }

    private final SendingFrameEx[] mFrames = new SendingFrameEx[CAPACITY];

    private static int slot(int seq) {
        return ((seq >> 1) & 0x7FFFFFFF) % CAPACITY;
    }

    private static byte[] copy(byte[] dst, byte[] src, int len) {
        if (src == null || len <= 0)
            return dst;
        if (dst == null || dst.length < len)
            dst = new byte[len];
        System.arraycopy(src, 0, dst, 0, len);
        return dst;
    }

    public synchronized void put(int seq, byte[] payload1, int f1, byte[] payload2, int f2, int codec,
            int quality, boolean silence, int capTime) {
        int i = slot(seq);
        SendingFrameEx frame = mFrames[i];
        if (frame == null || frame.isHold.get()) {
            frame = new SendingFrameEx();
            mFrames[i] = frame;
        }
        frame.data1 = copy(frame.data1, payload1, f1);
        frame.b1Len = payload1 == null ? 0 : f1;
        frame.data2 = copy(frame.data2, payload2, f2);
        frame.b2Len = payload2 == null ? 0 : f2;
        frame.codec = codec;
        frame.quality = quality;
        frame.seq_id = seq;
        frame.silence = silence;
        frame.capTime = capTime;
    }

    /** The cached frame, now held by the caller, or null when seq is no longer cached. */
    public synchronized SendingFrameEx get(int seq) {
        SendingFrameEx frame = mFrames[slot(seq)];
        if (frame == null || frame.seq_id != seq || !frame.isHold.compareAndSet(false, true))
            return null;
        return frame;
    }
}
