package com.duowan.mobile.jitter;

import com.duowan.mobile.codec.VideoFrame;

/**
 * Types shared by the video jitter buffers and the play thread.
 */
public class VideoJitterBuffer {

    /**
     * One poll result: the frame to hand on (null for none), whether to show it, the buffer state
     * and how many ms the player waits before the next poll.
     */
    public static class Data {
        public VideoFrame frame;
        public boolean play;
        public int state;
        public int wait;
    }

    public interface OnDataAvailable {
        void dataArrived();
    }

    /**
     * Gets every frame the buffers or the player are done with, played or not.
     */
    public interface OnFrameDropListener {
        void onDrop(VideoFrame frame);
    }
}
