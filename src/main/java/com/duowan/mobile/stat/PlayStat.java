package com.duowan.mobile.stat;

/**
 * Playback figures of the remote video: frame totals, queue lengths and total decode time.
 */
public class PlayStat {
    public int framePlayed;
    public int frameLost;
    public int frameDiscard;
    /** Frames waiting for packets in the sort cache. */
    public int asmQueueLen;
    /** Frames in the jitter buffer. */
    public int jitterLen;
    /** Play time buffered in the jitter buffer, ms. */
    public int jitterTimeLen;
    public long decodeTime;

    public PlayStat() {
    }

    public PlayStat(int played, int lost, int discard, int cache, int jitter, int jitterTimeLen,
                    long decodeTime) {
        this.framePlayed = played;
        this.frameLost = lost;
        this.frameDiscard = discard;
        this.asmQueueLen = cache;
        this.jitterLen = jitter;
        this.jitterTimeLen = jitterTimeLen;
        this.decodeTime = decodeTime;
    }
}
