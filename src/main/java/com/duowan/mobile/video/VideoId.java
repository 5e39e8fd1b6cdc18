/*
 * Mutable holder for a video session's identity: user and session ids, login stamp and cookies,
 * local media id, two 64-bit stream ids, a domain string and rate bounds.
 */
package com.duowan.mobile.video;

public class VideoId {
    public int appid;
    public int uid;
    public int sid;
    public int loginStamp;
    public int subSid;
    public byte[] cookies;

    public int miId;
    public long myStreamId;
    public long streamId;

    public String networkDomain;

    public int curRate;
    public int minRate;
    public int maxRate;

    public void saveInfo(int uid, int sid, int localMid, int remoteMid, int loginStamp, byte[] cookies) {
        this.uid = uid;
        this.sid = sid;
        this.subSid = sid;

        this.loginStamp = loginStamp;
        this.cookies = cookies;

        this.miId = localMid;
        // myStreamId has the local id in the high 32 bits and the remote id in the low 32, and
        // streamId the other way round; masking stops sign extension, e.g. local 1 and remote -1
        // give 0x00000001FFFFFFFF.
        this.myStreamId = (long)localMid << 32 | (remoteMid & 0xFFFFFFFFL);
        this.streamId = (long)remoteMid << 32 | (localMid & 0xFFFFFFFFL);
    }

    /**
     * Leaves subSid and every other field unchanged.
     */
    public void saveUidSid(int uid, int sid) {
        this.uid = uid;
        this.sid = sid;
    }
}
