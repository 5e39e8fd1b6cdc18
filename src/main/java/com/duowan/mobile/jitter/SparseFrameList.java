package com.duowan.mobile.jitter;

import com.duowan.mobile.codec.VideoFrame;

import java.util.TreeMap;

/**
 * Frames kept in frame seq order, gaps allowed. A duplicate seq is refused, and when the list is
 * full the oldest frame makes room; both go to the drop listener.
 */
public class SparseFrameList {
    private final int mCapacity;
    private final TreeMap<Integer, VideoFrame> mFrames = new TreeMap<Integer, VideoFrame>();
    private VideoJitterBuffer.OnFrameDropListener mDropListener;

    public SparseFrameList(int capacity) {
        mCapacity = capacity;
    }

    public void setOnFrameDropListener(VideoJitterBuffer.OnFrameDropListener listener) {
        mDropListener = listener;
    }

    public boolean put(VideoFrame vf) {
        if (mFrames.containsKey(vf.frameSeq)) {
            drop(vf);
            return false;
        }
        mFrames.put(vf.frameSeq, vf);
        while (mFrames.size() > mCapacity) {
            drop(mFrames.pollFirstEntry().getValue());
        }
        return true;
    }

    /**
     * The oldest frame, taken out when remove is true; null when empty.
     */
    public VideoFrame poll(boolean remove) {
        if (mFrames.isEmpty()) {
            return null;
        }
        return remove ? mFrames.pollFirstEntry().getValue() : mFrames.firstEntry().getValue();
    }

    public VideoFrame tail() {
        return mFrames.isEmpty() ? null : mFrames.lastEntry().getValue();
    }

    public int getEffSize() {
        return mFrames.size();
    }

    private void drop(VideoFrame vf) {
        if (mDropListener != null) {
            mDropListener.onDrop(vf);
        }
    }
}
