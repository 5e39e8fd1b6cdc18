package com.duowan.mobile.network;

import com.duowan.mobile.protocol.PPackVideoStreamData;
import com.duowan.mobile.protocol.PPackVideoStreamDataAck;
import com.duowan.mobile.util.Log;
import com.duowan.mobile.video.VideoSoundControl;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Plain video send window: packets go out in queue order, an unacked packet is sent again once
 * the rto has passed since its last send, and after MAX_SEND_COUNT sends (or MAX_WAIT_TIME in
 * the queue) it is given up. The encoder may add a frame while fewer than the frame limit are
 * queued.
 */
public class SendWindow implements ISendWindow {

    public interface OnPacketSendDoneListener {
        void onPacketSendDone(PPackVideoStreamData pack);
    }

    public interface RTOProvider {
        int rto();
    }

    private static final int MAX_SEND_COUNT = 4;
    private static final int MAX_WAIT_TIME = 5000;

    private final OnPacketSendDoneListener mDoneListener;
    private final RTOProvider mRtoProvider;
    private final LinkedList<SendInfo> mQueue = new LinkedList<SendInfo>();
    private int mFrameCountLimit = 12;
    private int mFrameCount;
    private int mNoAckCount;

    public SendWindow(OnPacketSendDoneListener listener, RTOProvider rtoProvider) {
        mDoneListener = listener;
        mRtoProvider = rtoProvider;
    }

    @Override
    public void clear() {
        LinkedList<SendInfo> dropped;
        synchronized (mQueue) {
            dropped = new LinkedList<SendInfo>(mQueue);
            mQueue.clear();
            mFrameCount = 0;
        }
        for (SendInfo si : dropped) {
            mDoneListener.onPacketSendDone(si.data);
        }
    }

    /**
     * Returns how long ago the packet was last sent when the ack answers an earlier copy (its
     * stampc is not the last send time), else 0.
     */
    @Override
    public int handleAck(PPackVideoStreamDataAck ack) {
        SendInfo acked = null;
        synchronized (mQueue) {
            for (Iterator<SendInfo> it = mQueue.iterator(); it.hasNext(); ) {
                SendInfo si = it.next();
                if (si.data.seq == ack.seq && si.sendCount > 0) {
                    it.remove();
                    si.isAck = true;
                    acked = si;
                    if (si.data.isFrameEnd) {
                        mFrameCount--;
                    }
                    break;
                }
            }
        }
        if (acked == null) {
            ack.setInvalidTimeStamp();
            return 0;
        }
        int sinceResend = ack.stampc != (int) acked.lastsendTime
                ? (int) (System.currentTimeMillis() - acked.lastsendTime) : 0;
        mDoneListener.onPacketSendDone(acked.data);
        return sinceResend;
    }

    @Override
    public void addNewSend(PPackVideoStreamData pack) {
        SendInfo si = new SendInfo();
        si.data = pack;
        si.captureTime = System.currentTimeMillis();
        synchronized (mQueue) {
            mQueue.add(si);
            if (pack.isFrameEnd) {
                mFrameCount++;
            }
        }
    }

    @Override
    public void updataSend(SendInfo si, long now) {
        synchronized (mQueue) {
            si.sendCount++;
            si.lastsendTime = now;
        }
    }

    /**
     * Gives up packets sent MAX_SEND_COUNT times whose rto has run out again, FEC packets (frame
     * type 0, never resent) whose rto has run out, and anything queued longer than MAX_WAIT_TIME.
     */
    @Override
    public void onInterval() {
        long now = System.currentTimeMillis();
        int rto = mRtoProvider.rto();
        LinkedList<SendInfo> dropped = new LinkedList<SendInfo>();
        synchronized (mQueue) {
            for (Iterator<SendInfo> it = mQueue.iterator(); it.hasNext(); ) {
                SendInfo si = it.next();
                boolean timedOut = si.sendCount > 0 && si.lastsendTime + rto < now;
                boolean lastTry = si.sendCount >= MAX_SEND_COUNT || si.data.getFrameType() == 0;
                if ((timedOut && lastTry) || si.captureTime + MAX_WAIT_TIME < now) {
                    it.remove();
                    if (si.data.isFrameEnd) {
                        mFrameCount--;
                    }
                    dropped.add(si);
                }
            }
            mNoAckCount += dropped.size();
        }
        for (SendInfo si : dropped) {
            Log.d("yy-send", "give up seq=" + (si.data.seq & 0xFFFF) + ", sendCount=" + si.sendCount);
            mDoneListener.onPacketSendDone(si.data);
        }
    }

    /**
     * Until the next packet is due: the shortest wait when an unsent packet is queued, else the
     * time left until the earliest resend.
     */
    @Override
    public int getSleepTime() {
        long now = System.currentTimeMillis();
        int rto = mRtoProvider.rto();
        long wait = NIORunnable.LOOP_INTERVAL_MAX;
        synchronized (mQueue) {
            for (SendInfo si : mQueue) {
                if (si.sendCount == 0) {
                    return NIORunnable.LOOP_INTERVAL_MIN;
                }
                wait = Math.min(wait, si.lastsendTime + rto - now);
            }
        }
        return (int) Math.max(wait, 0);
    }

    @Override
    public int noAckCount() {
        return mNoAckCount;
    }

    @Override
    public int size() {
        synchronized (mQueue) {
            return mQueue.size();
        }
    }

    @Override
    public int emptyFrameSize() {
        if (!VideoSoundControl.enableEncode) {
            return 0;
        }
        synchronized (mQueue) {
            return Math.max(mFrameCountLimit - mFrameCount, 0);
        }
    }

    @Override
    public void setFrameCountLimit(int countLimit) {
        mFrameCountLimit = countLimit;
    }

    /**
     * A resend that is due comes first, then the oldest packet not sent yet. cursendTime is the
     * send time that preSend writes into the packet and the ack echoes.
     */
    @Override
    public SendInfo getSend() {
        long now = System.currentTimeMillis();
        int rto = mRtoProvider.rto();
        synchronized (mQueue) {
            SendInfo next = null;
            for (SendInfo si : mQueue) {
                if (si.sendCount > 0 && si.sendCount < MAX_SEND_COUNT && si.data.getFrameType() != 0
                        && si.lastsendTime + rto < now) {
                    next = si;
                    break;
                }
                if (si.sendCount == 0 && next == null) {
                    next = si;
                }
            }
            if (next != null) {
                next.cursendTime = now;
            }
            return next;
        }
    }
}
