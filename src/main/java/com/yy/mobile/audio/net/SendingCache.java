package com.yy.mobile.audio.net;

import java.nio.ByteBuffer;

/**
 * Keeps the last CAPACITY sent voice packets by sequence number, so a resend request can send the
 * same packet again. A newer packet replaces the one CAPACITY sequence numbers older.
 */
public class SendingCache {
    /** Sequence numbers step by 2, so 64 slots hold the last 64 packets (about 2.5 s). */
    private static final int CAPACITY = 64;

    private final int[] mSeqs = new int[CAPACITY];
    private final ByteBuffer[] mPackets = new ByteBuffer[CAPACITY];

    private static int slot(int seq) {
        return ((seq >> 1) & 0x7FFFFFFF) % CAPACITY;
    }

    public synchronized void put(int seq, ByteBuffer packet) {
        int i = slot(seq);
        mSeqs[i] = seq;
        mPackets[i] = packet;
    }

    /** A copy positioned at the start of the packet, or null when seq is no longer cached. */
    public synchronized ByteBuffer get(int seq) {
        int i = slot(seq);
        if (mPackets[i] == null || mSeqs[i] != seq)
            return null;
        ByteBuffer dup = mPackets[i].duplicate();
        dup.rewind();
        return dup;
    }

    public synchronized void clear() {
        for (int i = 0; i < CAPACITY; i++)
            mPackets[i] = null;
    }
}
