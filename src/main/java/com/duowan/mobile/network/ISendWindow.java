/*
 * Send queue that ChannelBase drives: packets are added, handed out one at a time by getSend,
 * reported back through updataSend and released by acks.
 */
package com.duowan.mobile.network;

import com.duowan.mobile.protocol.PPackVideoStreamData;
import com.duowan.mobile.protocol.PPackVideoStreamDataAck;

public interface ISendWindow {
    void clear();
    int handleAck(PPackVideoStreamDataAck ack);
    void addNewSend(PPackVideoStreamData pack);
    void updataSend(SendInfo si, long now);
    void onInterval();
    int getSleepTime();
    int noAckCount();
    int size();
    int emptyFrameSize();
    void setFrameCountLimit(int countLimit);
    SendInfo getSend();

    /**
     * Per-packet send record; cursendTime is written into the packet and passed back to
     * updataSend.
     */
    public static class SendInfo {
        public PPackVideoStreamData data;
        public long captureTime;
        public long cursendTime;
        public long lastsendTime;
        public int sendCount;
        public short linkSeq;
        public boolean isAck;
    }
}
