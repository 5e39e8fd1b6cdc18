package com.duowan.mobile.env;

/**
 * Playback time table for audio/video sync. DUMMY_TABLE is the table in use: it keeps the last
 * (timestamp, play time) pair of one user.
 */
public class PlaybackTime {
    public static final PlaybackTime DUMMY_TABLE = new PlaybackTime();

    private int mUid;
    private int mTimestamp;
    private int mPlayTime;

    public synchronized void record(int uid, int timestamp, int playTime) {
        mUid = uid;
        mTimestamp = timestamp;
        mPlayTime = playTime;
    }
}
