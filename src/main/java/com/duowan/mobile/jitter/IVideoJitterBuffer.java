package com.duowan.mobile.jitter;

import com.duowan.mobile.codec.VideoFrame;

import java.util.LinkedList;

public interface IVideoJitterBuffer {
    void setOnFrameDropListener(VideoJitterBuffer.OnFrameDropListener listener);

    void setOnDataAvailableListener(VideoJitterBuffer.OnDataAvailable listener);

    boolean push(VideoFrame vf);

    /**
     * Average stall in ms since the previous call.
     */
    int getAvgStuckTime();

    VideoJitterBuffer.Data poll();

    void poll(LinkedList<VideoJitterBuffer.Data> pollDatas);

    int size();

    /**
     * Buffered play time in ms.
     */
    int jitterLen();

    void resetSeq();

    int lastPlaySeq();

    int getDiscardCount();
}
