package com.duowan.mobile.jitter;

import com.duowan.mobile.codec.VideoFrame;
import com.duowan.mobile.protocol.PPackVideoStreamData;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

/**
 * Puts the packets of each frame back together in segment order, as VideoFrameSplitter cut them.
 * A frame is handed out once its segments 0 to the end segment are all in; frames more than
 * MAX_FRAMES behind the newest one handed out are given up.
 */
public class SortCache {
    private static final int MAX_FRAMES = 30;

    private static class Pending {
        VideoFrame head;
        TreeMap<Integer, ByteBuffer> segments = new TreeMap<Integer, ByteBuffer>();
        int endIndex = -1;
    }

    private final TreeMap<Integer, Pending> mFrames = new TreeMap<Integer, Pending>();

    /**
     * The frame this packet completes, or null. The frame's timestamp comes from the head packet
     * and its payload is the frame data after it.
     */
    public synchronized VideoFrame put(PPackVideoStreamData pack) {
        if (!pack.isSubFrame()) {
            VideoFrame single = new VideoFrame(pack);
            single.payload = pack.payload;
            return done(pack.frameSeq, single);
        }
        Pending p = mFrames.get(pack.frameSeq);
        if (p == null) {
            p = new Pending();
            mFrames.put(pack.frameSeq, p);
        }
        int index = pack.getSegmentIndex() & 0xFF;
        if (p.segments.containsKey(index)) {
            return null;
        }
        if (index == 0) {
            // reads the timestamp in front of the frame data
            p.head = new VideoFrame(pack);
        }
        p.segments.put(index, pack.payload);
        if (pack.isSegmentEnd()) {
            p.endIndex = index;
        }
        if (p.endIndex < 0 || p.segments.size() != p.endIndex + 1) {
            return null;
        }
        mFrames.remove(pack.frameSeq);
        int total = 0;
        for (ByteBuffer b : p.segments.values()) {
            total += b.remaining();
        }
        ByteBuffer payload = ByteBuffer.allocate(total);
        for (ByteBuffer b : p.segments.values()) {
            payload.put(b);
        }
        payload.flip();
        p.head.payload = payload;
        return done(pack.frameSeq, p.head);
    }

    private VideoFrame done(int frameSeq, VideoFrame frame) {
        while (!mFrames.isEmpty() && mFrames.firstKey() < frameSeq - MAX_FRAMES) {
            mFrames.pollFirstEntry();
        }
        return frame;
    }

    /**
     * Frames waiting for packets.
     */
    public synchronized int size() {
        return mFrames.size();
    }

    public synchronized void clear() {
        mFrames.clear();
    }
}
