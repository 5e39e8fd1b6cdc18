package com.duowan.mobile.jitter;

import com.duowan.mobile.codec.VideoFrame;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One slot per frame seq from the head to the newest frame; a seq not yet received holds an empty
 * slot. Each slot knows how long it is shown (its share of the timestamp gap to the frame before)
 * and whether it can be decoded: an I-frame can, a P-frame can when the frame it refers to could
 * (seq-1, or seq-2 in interleave mode, where the I-frame serves both chains).
 */
public class VideoFrameArray {
    public static final int STATUS_PLAYABLE = 1;
    public static final int STATUS_UNDECODABLE = 2;
    public static final int STATUS_MISSING = 3;

    private static final int DEFAULT_INTERVAL = 66;

    public static class VideoPollData {
        public VideoFrame mVideoFrame;
        public int frameSeq;
        public int status;
        /** When the slot became the head, -1 before. */
        public long playTime = -1;
        public int frameInterval;
    }

    private final int mCapacity;
    private final ArrayList<VideoPollData> mSlots = new ArrayList<VideoPollData>();
    private VideoJitterBuffer.OnFrameDropListener mDropListener;
    /** Seq, timestamp, decodability and type of the frames that left the head. */
    private int mLastSeq = -1;
    private int mLastTs = -1;
    private final HashMap<Integer, Boolean> mLeftDecodable = new HashMap<Integer, Boolean>();
    private final HashMap<Integer, Boolean> mLeftIFrame = new HashMap<Integer, Boolean>();
    private int mDiscardFrameCount;

    public VideoFrameArray(int capacity) {
        mCapacity = capacity;
    }

    public void setOnFrameDropListener(VideoJitterBuffer.OnFrameDropListener listener) {
        mDropListener = listener;
    }

    /**
     * False for a frame at or behind the last one that left, or one already held.
     */
    public boolean put(VideoFrame vf) {
        int seq = vf.frameSeq;
        if (mLastSeq != -1 && seq <= mLastSeq) {
            return false;
        }
        while (!mSlots.isEmpty() && seq - mSlots.get(0).frameSeq >= mCapacity) {
            dropHead();
        }
        if (mSlots.isEmpty()) {
            if (mLastSeq == -1 || seq - mLastSeq > mCapacity) {
                mLastSeq = seq - 1;
            }
            for (int s = mLastSeq + 1; s <= seq; s++) {
                addSlot(s);
            }
            mSlots.get(0).playTime = System.currentTimeMillis();
        } else {
            int tailSeq = mSlots.get(mSlots.size() - 1).frameSeq;
            for (int s = tailSeq + 1; s <= seq; s++) {
                addSlot(s);
            }
        }
        VideoPollData slot = mSlots.get(seq - mSlots.get(0).frameSeq);
        if (slot.mVideoFrame != null) {
            return false;
        }
        slot.mVideoFrame = vf;
        refresh();
        return true;
    }

    private void addSlot(int seq) {
        VideoPollData slot = new VideoPollData();
        slot.frameSeq = seq;
        slot.status = STATUS_MISSING;
        mSlots.add(slot);
    }

    public VideoPollData queryCurFrame() {
        return mSlots.isEmpty() ? null : mSlots.get(0);
    }

    /**
     * Takes the head out; skip marks it as not decoded, so frames referring to it are not
     * decodable either.
     */
    public VideoPollData poll(boolean skip) {
        if (mSlots.isEmpty()) {
            return null;
        }
        VideoPollData head = mSlots.remove(0);
        mLastSeq = head.frameSeq;
        if (head.mVideoFrame != null) {
            mLastTs = head.mVideoFrame.timestamp;
        }
        mLeftDecodable.remove(head.frameSeq - 2);
        mLeftDecodable.put(head.frameSeq, !skip && head.status == STATUS_PLAYABLE);
        mLeftIFrame.remove(head.frameSeq - 2);
        mLeftIFrame.put(head.frameSeq, head.mVideoFrame != null && head.mVideoFrame.frameType == VideoFrame.FRAME_I);
        if (!mSlots.isEmpty()) {
            mSlots.get(0).playTime = System.currentTimeMillis();
        }
        refresh();
        return head;
    }

    /**
     * Show time in ms from the head through the last decodable frame, so 0 while none is held.
     */
    public int queryLeftPlayTime() {
        int total = 0;
        int upToPlayable = 0;
        for (VideoPollData slot : mSlots) {
            total += slot.frameInterval;
            if (slot.status == STATUS_PLAYABLE) {
                upToPlayable = total;
            }
        }
        return upToPlayable;
    }

    /**
     * Drops the frames ahead of the furthest decodable I-frame that still leaves bufDelay ms to
     * show; false if there is none beyond the head.
     */
    public boolean jumpToNextPlayFrame(int bufDelay, int leftPlayTime) {
        int target = -1;
        int before = 0;
        for (int i = 0; i < mSlots.size(); i++) {
            VideoPollData slot = mSlots.get(i);
            if (leftPlayTime - before < bufDelay) {
                break;
            }
            if (i > 0 && slot.status == STATUS_PLAYABLE && slot.mVideoFrame.frameType == VideoFrame.FRAME_I) {
                target = i;
            }
            before += slot.frameInterval;
        }
        if (target <= 0) {
            return false;
        }
        for (int i = 0; i < target; i++) {
            dropHead();
        }
        mSlots.get(0).playTime = System.currentTimeMillis();
        refresh();
        return true;
    }

    public int getEffSize() {
        int n = 0;
        for (VideoPollData slot : mSlots) {
            if (slot.mVideoFrame != null) {
                n++;
            }
        }
        return n;
    }

    public int getDiscardFrameCount() {
        return mDiscardFrameCount;
    }

    private void dropHead() {
        VideoPollData head = poll(true);
        if (head.mVideoFrame != null) {
            mDiscardFrameCount++;
            if (mDropListener != null) {
                mDropListener.onDrop(head.mVideoFrame);
            }
        }
    }

    private boolean decodable(int seq) {
        int headSeq = mSlots.isEmpty() ? Integer.MAX_VALUE : mSlots.get(0).frameSeq;
        if (seq >= headSeq) {
            return mSlots.get(seq - headSeq).status == STATUS_PLAYABLE;
        }
        Boolean left = mLeftDecodable.get(seq);
        return left != null && left;
    }

    private boolean isIFrame(int seq) {
        int headSeq = mSlots.isEmpty() ? Integer.MAX_VALUE : mSlots.get(0).frameSeq;
        if (seq < headSeq) {
            Boolean leftI = mLeftIFrame.get(seq);
            return leftI != null && leftI;
        }
        VideoFrame f = mSlots.get(seq - headSeq).mVideoFrame;
        return f != null && f.frameType == VideoFrame.FRAME_I;
    }

    /**
     * Recomputes show times and decodability, head to tail. Empty slots share the gap up to the
     * next frame evenly.
     */
    private void refresh() {
        int prevTs = mLastTs;
        int pending = 0;
        for (int i = 0; i < mSlots.size(); i++) {
            VideoPollData slot = mSlots.get(i);
            VideoFrame f = slot.mVideoFrame;
            if (f == null) {
                slot.status = STATUS_MISSING;
                pending++;
                continue;
            }
            int interval = prevTs == -1 ? DEFAULT_INTERVAL : Math.max(f.timestamp - prevTs, 0) / (pending + 1);
            for (int j = i - pending; j <= i; j++) {
                mSlots.get(j).frameInterval = interval;
            }
            pending = 0;
            prevTs = f.timestamp;

            boolean ok;
            if (f.frameType == VideoFrame.FRAME_I) {
                ok = true;
            } else if (f.frameIsRefInterleave) {
                ok = decodable(f.frameSeq - 2) || (isIFrame(f.frameSeq - 1) && decodable(f.frameSeq - 1));
            } else {
                ok = decodable(f.frameSeq - 1);
            }
            slot.status = ok ? STATUS_PLAYABLE : STATUS_UNDECODABLE;
        }
    }
}
