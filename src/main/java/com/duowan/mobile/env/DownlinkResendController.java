/*
 * Finds gaps in downlink video packet sequence numbers and asks the server to resend the missing
 * packets. onRecvPacket compares each packet's 16-bit seq with lastSeq and pushes an entry into
 * resendQueue for each missing seq. A Handler on the Daemon looper runs onTimeOut every 40 ms,
 * which sends resend requests or drops entries that playback has passed or that have run out of
 * retries. After stopResend, packets are cached per frameSeq instead. A later packet with frame
 * type 1 replays that cache through handleCachedEntry to rebuild lastSeq and queue the losses.
 * Every resendQueue access is synchronized on the queue.
 */
package com.duowan.mobile.env;

import android.os.Handler;
import android.util.SparseArray;

import com.duowan.mobile.protocol.PPackVideoStreamData;
import com.duowan.mobile.protocol.PResendVideoStreamData;
import com.duowan.mobile.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

public class DownlinkResendController implements IVideoPlayNotifier {
    /**
     * Newest entries are pushed at the head with add(0) and the oldest sit at the tail, so
     * markEarlierPacket can scan from newest to oldest. Trimming happens at the tail.
     */
    private LinkedList<DownlinkResendEntry> resendQueue = new LinkedList<DownlinkResendEntry>();

    /**
     * -1 means no packet has been seen yet, and the next packet only sets the baseline.
     */
    private int lastSeq = -1;
    private int lastFrameSeq = -1;

    // 服务器正在从0回滚要求的定义
    public static final int SEQ_ROLL_BACK_NUM = 1 << 16;
    /**
     * 0xFFFF, so sequence differences are taken modulo 65536. For example, seq 2 after 65534 gives
     * (2 - 65534 + 65536) & 65535 = 4.
     */
    public static final int SEQ_ROLL_BACK_MASK = SEQ_ROLL_BACK_NUM - 1;
    // 丢包大于这个则认为对面回滚了/或者时延很长/或者到普通推流端切换了
    public static final int MAX_SEQ_DIFF = 1000;

    private static final String RESEND_LOG_TAG = "yy-resend";
    /**
     * Packets of this stream advance seq by 2, so a forward gap of 2 means no loss. A gap of up to
     * 60 is turned into resend entries, at most 30 requested losses are taken at once, and the
     * queue is capped near 60 entries.
     */
    private static final int MAX_SEQ_RESEND_NUM = 30;
    private static final int MAX_SEQ_GAP = 60;
    private static final int PACKET_SEQ_INCREMENT = 2;
    private static final int CHECK_RESEND_QUEUE_INTERVAL = 40;
    private static final int WAIT_TO_RESEND = 50;
    private static final int MAX_QUEUE_SIZE = 60;

    private PResendVideoStreamData resendPacket = new PResendVideoStreamData();
    private UserEntity mUser = null;
    private Handler mHandler = null;
    private Runnable mScheduledCheckResendQueue = null;

    /**
     * PacketLossNum counts entries dropped without being recovered. ResendNum counts every request
     * sent. ResendNoDupNum counts only first attempts of entries never reset.
     */
    private int mPacketLossNum = 0;
    private int mResendNum = 0;
    private int mResendNoDupNum = 0;

    public int getPacketLossNum() {
        return mPacketLossNum;
    }

    public int getResendNoDupNum() {
        return mResendNoDupNum;
    }

    public int getResendNum() {
        return mResendNum;
    }

    /**
     * seq is the missing packet. nextFrameSeq is the frame of the packet that revealed the gap,
     * and once playback reaches that frame the entry is dropped. resendTime is in ms, truncated to
     * int.
     */
    static class DownlinkResendEntry {
        int seq = 0;
        int nextFrameSeq = 0;
        int uid = 0;
        int resendCount = 0; // 重传次数
        int resendTime = 0;
        boolean inServer = true; //flv是否缓存在服务器
        boolean reset = false; // 重置
    }

    /**
     * Seq, sender uid and status bits of a packet received while resending is stopped.
     */
    private class CachedEntry {
        int seq;
        int uid;
        byte status;
    }

    /**
     * Per-frame cache: cachedEntry holds a whole-frame packet, and cachedEntryMap holds sub-frame
     * packets keyed by segment index. TreeMap keeps the segments in ascending order for replay.
     */
    private class CachedList {
        TreeMap<Integer,CachedEntry> cachedEntryMap = null;
        CachedEntry cachedEntry = null;
    }

    public DownlinkResendController(UserEntity user) {
        mUser = user;
        mHandler= new Handler(Daemon.looper());
        // The runnable posts itself again after each run, so onTimeOut repeats about every 40 ms
        // on the daemon looper.
        mScheduledCheckResendQueue = new Runnable() {
            public void run() {
                onTimeOut();
                mHandler.postDelayed(mScheduledCheckResendQueue, CHECK_RESEND_QUEUE_INTERVAL);
            }
        };
        mHandler.postDelayed(mScheduledCheckResendQueue, CHECK_RESEND_QUEUE_INTERVAL);
    }

    private static final int MAX_RESEND_TIMES_NOT_IN_SERVER = 5;
    private static final int MAX_RESEND_TIMES = 3;

    public void onRecvPacket(PPackVideoStreamData video) {
        if (stopResendFlag) {
            onRecvPacketInStopResendStat(video);
            return;
        }

        if (lastSeq == -1) {
            lastSeq = video.seq;
            lastFrameSeq = video.frameSeq;
            return;
        }

        // gap1 is the forward distance from lastSeq and gap2 the backward one. With lastSeq 100,
        // seq 96 gives gap2 4 and seq 110 gives gap1 10.
        int gap1 = (video.seq - lastSeq + SEQ_ROLL_BACK_NUM) & SEQ_ROLL_BACK_MASK;
        int gap2 = (lastSeq - video.seq + SEQ_ROLL_BACK_NUM) & SEQ_ROLL_BACK_MASK;
        // A packet at or behind lastSeq, within 1000, is a late or resent packet. It only updates
        // queued entries and does not move lastSeq.
        if (gap2 <= MAX_SEQ_DIFF) {
            markEarlierPacket(video.seq, 8, video.getStatus());
            return;
        }
        // A forward jump beyond MAX_SEQ_DIFF clears all pending resends and rebases on this
        // packet. Those entries are not counted as losses.
        if (gap1 > MAX_SEQ_DIFF) {
            synchronized (resendQueue) {
                resendQueue.clear();
            }
            Log.d(RESEND_LOG_TAG, "clear queue");
            lastSeq = video.seq;
            lastFrameSeq = video.frameSeq;
            return;
        }

        removeTooEarlierPacket(video.seq);
        markEarlierPacket(video.seq, 8, video.getStatus());

        // Example: lastSeq 100 and seq 110 give (10 - 1) / 2 = 4 lost seqs: 102, 104, 106 and 108.
        // Gaps over 60 queue nothing, but lastSeq still advances past them.
        if (gap1 <= MAX_SEQ_GAP) {
            int lossNum = (gap1 - 1) / PACKET_SEQ_INCREMENT;
            onRecvLaterPacket(video.getFromUid(), video.frameSeq, video.getStatus(), lossNum);
        }

        lastSeq = video.seq;
        lastFrameSeq = video.frameSeq;
    }

    private void onTimeOut() {
        // Truncated to int to match DownlinkResendEntry.resendTime.
        int now = (int) System.currentTimeMillis();
        int curFrameSeq = mUser.getCurPlayFrameSeq();

        // Until the player reports a frame (-1), nothing is expired or resent.
        if (curFrameSeq == -1) {
            return;
        }

        synchronized (resendQueue) {
            for (Iterator<DownlinkResendEntry> iter = resendQueue.iterator(); iter.hasNext(); ) {
                DownlinkResendEntry resendEntry = iter.next();
                // An entry is dropped, and counted as lost, once its frame has played or after 3
                // attempts while cached on the server, or 5 while not cached.
                if (resendEntry.nextFrameSeq <= curFrameSeq
                        || ((resendEntry.inServer && resendEntry.resendCount == MAX_RESEND_TIMES)
                        || (!resendEntry.inServer && resendEntry.resendCount == MAX_RESEND_TIMES_NOT_IN_SERVER)) ){
                    iter.remove();
                    mPacketLossNum++;
                    Log.v(RESEND_LOG_TAG, "remove resend packet seq " + resendEntry.seq
                            + ", nextFrameSeq " + resendEntry.nextFrameSeq
                            + ", resendTimes " + resendEntry.resendCount
                            + ", curFrameSeq " + curFrameSeq
                            + ", in server " + resendEntry.inServer);
                    continue;
                }

                // A first request for a server-cached packet waits 50 ms from detection, and later
                // attempts wait the sender's RTO. A packet not cached on the server waits local
                // RTO plus remote RTO.
                int waitTimeMs = 0;
                if (resendEntry.inServer) {
                    if (resendEntry.resendCount == 0) {
                        waitTimeMs = WAIT_TO_RESEND;
                    } else {
                        waitTimeMs = (int) Env.netSender().rto();
                    }
                } else {
                    waitTimeMs = (int) Env.netSender().rto() + Env.videoControl().getRemoteRto(); // 在服务器隔一次外网 + 下行
                }

                if (resendEntry.resendTime + waitTimeMs > now) {
                    continue;
                }
                // The count goes up before sending, so sendResendPacket sees 1 on the first
                // attempt.
                resendEntry.resendCount++;
                resendEntry.resendTime = now;
                sendResendPacket(now, resendEntry);
            }
        }
    }

    private void onRecvLaterPacket(int uid, int frameSeq, byte status, int resendNum) {
        if (resendNum > MAX_SEQ_RESEND_NUM) {
            Log.w(RESEND_LOG_TAG, "too much resend num, ignore frameseq " + frameSeq + " loss " + resendNum);
            return;
        }
        // mask starts at 1 << resendNum and shifts right once per entry, so the oldest missing seq
        // reads the highest bit. Example: resendNum 3 and status 0b101 mark lastSeq+2 and
        // lastSeq+6 as in server, and lastSeq+4 as not.
        int i, resendSeq = lastSeq;
        long now = System.currentTimeMillis();
        // status 的每一位标记对应的丢失包是否缓存在服务器
        int mask = 1 << resendNum;
        for (i = 0; i < resendNum; ++i) {
            mask >>= 1;
            resendSeq = (resendSeq + PACKET_SEQ_INCREMENT + SEQ_ROLL_BACK_NUM) & SEQ_ROLL_BACK_MASK;
            DownlinkResendEntry entry = new DownlinkResendEntry();
            entry.seq = resendSeq;
            entry.uid = uid;
            entry.inServer = (status & mask) != 0;
            entry.nextFrameSeq = frameSeq;
            // Stamped with the detection time, so the first request waits WAIT_TO_RESEND from now.
            entry.resendTime = (int)now;

            if (!entry.inServer) {
                Log.d(RESEND_LOG_TAG, "downlink resend seq="+entry.seq+", sendCount="+entry.resendCount+" not in server ");
            }
            synchronized (resendQueue) {
                // Once the queue holds more than 60 entries, the oldest at the tail is dropped and
                // counted as lost before the new entry goes to the head.
                if (resendQueue.size() > MAX_QUEUE_SIZE) {
                    resendQueue.removeLast();
                    ++mPacketLossNum;
                }
                resendQueue.add(0, entry);
            }
        }
    }

    private void sendResendPacket(int timeStamp, DownlinkResendEntry resend) {
        // The shared packet object is reused. The lock keeps seq, from and stampc consistent until
        // marshall. It is written only on a non-TCP sender, but the counters and the log below are
        // updated either way.
        synchronized (resendPacket) {
            resendPacket.seq = resend.seq;
            resendPacket.from = resend.uid;
            resendPacket.stampc = timeStamp;
            if (!Env.netSender().isTcp()) {
                Env.netSender().write(resendPacket.marshall());
            }
        }

        ++mResendNum;
        if (resend.resendCount == 1 && !resend.reset) {
            ++mResendNoDupNum;
        }

        Log.d(RESEND_LOG_TAG, "downlink resend seq="+resend.seq+", sendCount="+resend.resendCount+", rto="
                + Env.netSender().rto());
    }

    /**
     * Scans from the oldest end and drops entries more than 1000 behind seq. It stops at the first
     * entry within range.
     */
    private void removeTooEarlierPacket(int seq) {
        synchronized (resendQueue) {
            while (!resendQueue.isEmpty()) {
                DownlinkResendEntry entry = resendQueue.getLast();
                int diff = (seq-entry.seq+SEQ_ROLL_BACK_NUM)&SEQ_ROLL_BACK_MASK;
                if (diff <= MAX_SEQ_DIFF) {
                    break;
                }
                Log.i(RESEND_LOG_TAG, String.format("remove lastseq %d, curseq %d", entry.seq, seq));
                resendQueue.removeLast();
                ++mPacketLossNum;
            }
        }
    }

    /**
     * Scans from the newest entry. diff is how far the entry lies behind startSeq, and entries
     * ahead of startSeq (diff over 1000) are skipped. The scan stops once gap passes numOfSeq,
     * which relies on the descending order. gap 0 is the received packet itself and is removed.
     * Otherwise status bit gap-1 says the server now caches that packet. Example: startSeq 110 and
     * entry 106 give gap 2, so bit 1 is checked.
     */
    private void markEarlierPacket(int startSeq, int numOfSeq, int status) {
        synchronized (resendQueue) {
            Iterator<DownlinkResendEntry> iter = resendQueue.iterator();
            while (iter.hasNext()) {
                DownlinkResendEntry entry = iter.next();
                int diff = (startSeq - entry.seq + SEQ_ROLL_BACK_NUM) & SEQ_ROLL_BACK_MASK;
                if (diff > MAX_SEQ_DIFF) {
                    continue;
                }

                int gap = diff / PACKET_SEQ_INCREMENT;
                if (gap > numOfSeq) {
                    break;
                }
                if (gap == 0) {
                    iter.remove();
                }
                // When the server now has the packet, the retry budget restarts under the
                // in-server limit. reset keeps a retried entry out of the no-duplicate count.
                if ((status & (1 << (gap - 1))) != 0 && !entry.inServer) {
                    entry.inServer = true;
                    if (entry.resendCount > 0) {
                        entry.reset = true;
                    }
                    entry.resendCount = 0;
                }
            }
        }
    }

    public void dumpResendQueue() {
        synchronized (resendQueue) {
            Iterator<DownlinkResendEntry> iter = resendQueue.iterator();
            while (iter.hasNext()) {
                DownlinkResendEntry entry = iter.next();
                Log.i(RESEND_LOG_TAG, String.format("resend entry seq %d, inserver %b, resendTimes %d, resendTime %d, nextFrameSeq %d",
                        entry.seq, entry.inServer, entry.resendCount, entry.resendTime, entry.nextFrameSeq));
            }
        }
    }

    /**
     * Stop-resend state: cached packets per frameSeq, the first frame to cache, and the highest
     * cached frame.
     */
    private boolean stopResendFlag = false;
    private SparseArray<CachedList> cachedList = new SparseArray<CachedList>();
    private int startFrameSeq = 0;
    private int maxFrameSeq = 0;

    /**
     * Sends later packets to onRecvPacketInStopResendStat. resendQueue is left as is, and
     * onTimeOut keeps working through it.
     */
    @Override
    public void stopResend(int frameSeq) {
        Log.i(RESEND_LOG_TAG, "downlink stop resend frameSeq " + frameSeq + ", lastSeq " + lastSeq + ", lastFrameSeq " + lastFrameSeq);
        stopResendFlag = true;
        startFrameSeq = frameSeq;
        maxFrameSeq = frameSeq;
    }

    private void onRecvPacketInStopResendStat(PPackVideoStreamData video) {
        // Frames before the stop point are not cached.
        if (video.frameSeq < startFrameSeq) {
            return;
        }

        if (video.frameSeq > maxFrameSeq) {
            maxFrameSeq = video.frameSeq;
        }

        CachedList list;
        int index = cachedList.indexOfKey(video.frameSeq);
        if (index < 0) {
            cachedList.put(video.frameSeq, new CachedList());
        }

        list = cachedList.get(video.frameSeq);

        // Only the first packet per frame, or per segment of a sub-frame, is kept, and duplicates
        // are ignored.
        if (video.isSubFrame()) {
            if (list.cachedEntryMap == null) {
                list.cachedEntryMap = new TreeMap<Integer, CachedEntry>();
            }
            if (list.cachedEntryMap.get((int)video.getSegmentIndex()) == null) {
                CachedEntry entry = new CachedEntry();
                entry.seq = video.seq;
                entry.status = video.getStatus();
                entry.uid = video.getFromUid();
                list.cachedEntryMap.put((int)video.getSegmentIndex(), entry);
            }
        } else if (list.cachedEntry == null){
            CachedEntry entry = new CachedEntry();
            entry.seq = video.seq;
            entry.status = video.getStatus();
            entry.uid = video.getFromUid();
            list.cachedEntry = entry;
        }

        // A packet of frame type 1 ends the stop state and replays the cache. It was cached above,
        // so the replay includes it.
        if (video.getFrameType() == 1) {
            restoreResend(video);
        }
    }

    private void restoreResend(PPackVideoStreamData video) {
        Log.i(RESEND_LOG_TAG, "downlink restore resend frameSeq " + video.frameSeq + ", seq " + (int) video.seq + ", lastSeq " + lastSeq + ", lastFrameSeq " + lastFrameSeq);
        int start = 0;
        int max = 0;
        stopResendFlag = false;

        // For an older frame, replay starts at lastFrameSeq and lastSeq is kept. Otherwise lastSeq
        // becomes the last seq of the nearest cached frame before this one, not below
        // lastFrameSeq. If there is none it is -1, so the first replayed entry sets the baseline.
        if (video.frameSeq < lastFrameSeq) {
            start = lastFrameSeq;
        } else {
            boolean seqFound = false;
            start = video.frameSeq;
            if (start >= 1) {
                for (int i = video.frameSeq - 1; i >= lastFrameSeq; --i) {
                    int index = cachedList.indexOfKey(i);
                    if (index >= 0) {
                        CachedList list = cachedList.get(i);
                        if (list.cachedEntry == null) {
                            int size = list.cachedEntryMap.size();
                            // The TreeMap is in segment order, so the last value is the highest
                            // segment of that frame.
                            CachedEntry entry = (CachedEntry)list.cachedEntryMap.values().toArray()[size - 1];
                            lastSeq = entry.seq;
                        }else {
                            lastSeq = list.cachedEntry.seq;
                        }
                        seqFound = true;
                        break;
                    }
                }
            }
            if (!seqFound) {
                lastSeq = -1;
            }
        }

        // Frames are replayed in ascending order from start to maxFrameSeq, with segments in
        // ascending index order, and then the cache is emptied.
        max = maxFrameSeq;
        for (int i = start; i <= max; ++i) {
            int index = cachedList.indexOfKey(i);
            if (index >= 0) {
                CachedList list = cachedList.get(i);
                if (list.cachedEntry == null) {
                    for (Map.Entry<Integer, CachedEntry> entry : list.cachedEntryMap.entrySet()) {
                        handleCachedEntry(entry.getValue(), i, entry.getKey());
                    }
                } else {
                    handleCachedEntry(list.cachedEntry, i, 0);
                }
            }
        }

        cachedList.clear();
    }

    /**
     * Works like onRecvPacket but with lossNum = gap1 / 2 - 1. For example, lastSeq 100 and seq
     * 108 give 3. A seq equal to lastSeq gives -1, and one behind gives a count over 30, so
     * neither queues entries, yet lastSeq still moves.
     */
    private void handleCachedEntry(CachedEntry entry, int frameSeq, int segIndex) {
        if (lastSeq == -1) {
            lastSeq = entry.seq;
            lastFrameSeq = frameSeq;
            return;
        }

        markEarlierPacket(entry.seq, 8, entry.status);
        int gap1 = (entry.seq - lastSeq + SEQ_ROLL_BACK_NUM) & SEQ_ROLL_BACK_MASK;
        int lossNum = gap1/PACKET_SEQ_INCREMENT - 1;
        if (lossNum > 0) {
            Log.d(RESEND_LOG_TAG,"downlink handleCachedEntry seq " + entry.seq + ", lastseq " + lastSeq);
            onRecvLaterPacket(entry.uid, frameSeq, entry.status, lossNum);
        }

        lastSeq = entry.seq;
        lastFrameSeq = frameSeq;
    }
}
