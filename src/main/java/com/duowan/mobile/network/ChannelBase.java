/*
 * Base for a media network channel that keeps a link alive and measured while pacing outgoing
 * video packets. Each onInterval call sends the ping, check and peer beats that are enabled and
 * due, at most once per one-second tick. It also drains the send window, sending at most one
 * packet per elapsed timeout slot. Incoming packets go through filterPingCheckRes, which consumes
 * acks and beat replies and updates the RTT, RTO and unanswered-beat counters. Video data is
 * handed back to the caller. Subclasses supply the transmit call and the beat intervals, and
 * unanswered ping or check counts above their limits report a connection break.
 */
package com.duowan.mobile.network;

import com.duowan.mobile.env.Env;
import com.duowan.mobile.mem.IAllocator;
import com.duowan.mobile.network.tcpfriendly.SendWindowTcpFriendly;
import com.duowan.mobile.protocol.PPackVideoStreamData;
import com.duowan.mobile.protocol.PPackVideoStreamDataAck;
import com.duowan.mobile.protocol.ProtoHeaders;
import com.duowan.mobile.stat.IntAverage;
import com.duowan.mobile.util.Log;
import com.duowan.mobile.video.VideoId;
import com.duowan.mobile.video.VideoSoundControl;
import com.duowan.mobile.xiaomi.media.MediaProto;
import com.duowan.mobile.xiaomi.utils.Utils;

import java.nio.ByteBuffer;

/**
 * The class is also its own send window's completion listener, so sent buffers come back through
 * onPacketSendDone, and its rto methods expose mCalcRTO's estimate.
 */
public abstract class ChannelBase implements NIORunnable, NetSender, SendWindow.OnPacketSendDoneListener,
        SendWindow.RTOProvider {
    /**
     * Writes the bytes to the link; only sendMediaProxyRealRtt2 looks at the result, treating a
     * value above zero as sent.
     */
    protected abstract int doSend(ByteBuffer data);

    /**
     * Minimum milliseconds between check beats, compared in needCheckBeat with the time since
     * mLastCBMs.
     */
    protected abstract long getCheckBeatInterval();

    protected abstract long getHeatBeatInterval();

    /**
     * Hook run once per one-second tick in onInterval after the beats; empty here.
     */
    protected void checkHeartBeat(long checkTime) {
    }

    /**
     * Milliseconds between peer beats, fixed here rather than supplied by the subclass like the
     * other two intervals.
     */
    private static final long P2P_INTERVAL = 5000L;
    /**
     * Send time of the last ping; zero until the first one, so the first due test passes at once.
     */
    private long mLastHBMs;
    private long mLastCBMs;
    private long mLastP2PBMs;
    private volatile boolean mHBEnabled;
    /**
     * Rolling average of the last RTT_MS_SAMPLES ping round trips, filled by handlePingRes and
     * emptied by resetStatus.
     */
    private IntAverage rttMSAverage = new IntAverage(RTT_MS_SAMPLES);
    private static final int RTT_MS_SAMPLES = 6;
    /**
     * Uplink counts echoed by the server in ping replies, updated only on non-TCP channels.
     */
    private int mULSend;
    private int mULRecv;
    /**
     * Pings sent minus replies; raised by incPingCount and zeroed by a parsed ping reply or by any
     * packet entering filterPingCheckRes.
     */
    private int mPingSendMinusRecv;
    private volatile boolean mCBEnabled;
    private volatile boolean mP2PBEnabled;
    /**
     * Same balance for check beats, but peer beats raise it too, so both share CHECK_BREAK_LIMIT.
     */
    private int mCheckSendMinusRecv;

    /**
     * With the default 2, the third unanswered ping is the first to report a break.
     */
    protected int getPingBreakLimit() {
        return PING_BREAK_LIMIT;
    };

    private static final int PING_BREAK_LIMIT = 2;
    /**
     * The eleventh unanswered check or peer beat reports a break.
     */
    private static final int CHECK_BREAK_LIMIT = 10;
    /**
     * Pre-incremented before use, so the first peer beat carries serial 1.
     */
    private int mSerialNo;

    /**
     * RTO estimator fed in handleAck with timestamped video acks.
     */
    private CalcRTO mCalcRTO = new CalcRTO();
    /**
     * Sum and count of accepted peer path round trips, averaged by rttRS.
     */
    private int mRttRS;
    private int mRttRSCount;

    /**
     * The congestion-controlled window is chosen when the global flag is set; otherwise the plain
     * window takes this object as both its completion listener and its RTO provider.
     */
    public ChannelBase() {
        if (Env.sEnableCongestionControl) {
            mSendWindow = new SendWindowTcpFriendly(this);
            Log.e("yy-tcpsend", "enable sEnableCongestionControl.");
        } else {
            mSendWindow = new SendWindow(this, this);
        }
    }

    @Override
    public int ulSend() {
        return mULSend;
    }

    @Override
    public int ulRecv() {
        return mULRecv;
    }

    @Override
    public int rto() {
        return mCalcRTO.rto();
    }

    @Override
    public int maxRto() {
        return mCalcRTO.maxRto();
    }

    @Override
    public int minRto() {
        return mCalcRTO.minRto();
    }

    @Override
    public void resetMaxMinRto() {
        mCalcRTO.resetMaxMinRto();
    }

    @Override
    public int rttMS() {
        // -1 means no ping RTT has been measured since creation or the last resetStatus.
        return rttMSAverage.isEmpty() ? -1 : rttMSAverage.avg();
    }

    @Override
    public int rttRS() {
        // Mean peer RTT in ms, or -1 before any sample; samples of 40 and 60 give 100 / 2 = 50.
        return mRttRS > 0 && mRttRSCount > 0 ? mRttRS / mRttRSCount : -1;
    }

    /**
     * Every call made while the count is above the limit reports the break again, so unanswered
     * pings keep reporting it.
     */
    private void incPingCount() {
        mPingSendMinusRecv++;
        if (mPingSendMinusRecv > getPingBreakLimit()) {
            Log.e("yy-network",
                    "network break because of ping is not balanced, mPingSendMinusRecv = " + mPingSendMinusRecv);
            Env.connMonitor().onConnBreak(this);
        }
    }

    @Override
    public void enableHeartBeat(boolean enable) {
        // Zeroing first keeps pings sent before the switch from counting toward a break; enabling
        // also calls setEvent on the net runner for this channel.
        mPingSendMinusRecv = 0;
        mHBEnabled = enable;
        if (enable) {
            Env.netRunner().setEvent(this, 1);
        }
    }

    /**
     * Due only when enabled, non-blocking and strictly past the interval: with 3000 ms and the
     * last ping at 10000, 13000 is not due but 13001 is.
     */
    public boolean needHeartBeat(long curMs) {
        return !isBlocking() && mHBEnabled
                && curMs - mLastHBMs > getHeatBeatInterval();
    }

    public void heartBeat() {
        if (mHBEnabled) {
            // The send time, cut to int, is the stamp that handlePingRes subtracts from the
            // current cut time to get the RTT.
            final long sendTime = System.currentTimeMillis();
            VideoId vid = Env.videoId();
            byte[] pack = MediaProto.toPingPacket(vid.uid, vid.sid, (int) sendTime, vid.loginStamp,
                    pktsWrite());

            // A null packet leaves mLastHBMs unchanged, so the next tick tries again.
            if (pack == null) {
                Log.e("yy-network", "toPingPacket return null");
            } else {
                doSend(ByteBuffer.wrap(pack));
                incPingCount();
                Log.d("yy-network", "heartBeat " + address());
                mLastHBMs = sendTime;
            }
        }
    }

    private void incCheckCount() {
        mCheckSendMinusRecv++;
        if (mCheckSendMinusRecv > CHECK_BREAK_LIMIT) {
            Log.e("yy-network", "network break because of check is not balanced, mCheckSendMinusRecv = "
                        + mCheckSendMinusRecv);
            Env.connMonitor().onConnBreak(this);
        }
    }

    @Override
    public void enableCheckBeat(boolean enable) {
        mCheckSendMinusRecv = 0;
        mCBEnabled = enable;
        if (enable) {
            Env.netRunner().setEvent(this, 1);
        }
    }

    public boolean needCheckBeat(long curMs) {
        return !isBlocking() && mCBEnabled
                && curMs - mLastCBMs > getCheckBeatInterval();
    }

    /**
     * On a non-blocking channel, success means the packet was handed to doSend, and the reply is
     * handled later in handleCheckRes. A blocking channel reads one reply here and succeeds only
     * if it parses.
     */
    @Override
    public boolean checkBeat() {
        boolean ok = false;
        final long sendTime = System.currentTimeMillis();
        VideoId vid = Env.videoId();
        byte[] pack = MediaProto.toCheckPacket(vid.uid, vid.sid, (int) sendTime, vid.loginStamp);

        if (pack == null) {
            Log.e("yy-network", "toCheckPacket return null");
        } else {
            doSend(ByteBuffer.wrap(pack));
            incCheckCount();
            Log.d("yy-network", "checkBeat " + address());
            if (!isBlocking()) {
                mLastCBMs = sendTime;
                ok = true;
            } else {
                ByteBuffer recv = read();
                if (recv == null) {
                    Log.d("yy-network", "checkBeat return null");
                } else {
                    MediaProto.CheckRes res = new MediaProto.CheckRes();
                    if (res.parse(Utils.toBytes(recv))) {
                        mLastCBMs = sendTime;
                        ok = true;
                        Log.d("yy-network", "checkBeat success");
                    } else {
                        Log.e("yy-network", "checkBeat parse res fail");
                    }
                }
            }
        }
        return ok;
    }

    @Override
    public void enableP2PBeat(boolean enable) {
        mP2PBEnabled = enable;
        if (enable) {
            Env.netRunner().setEvent(this, 1);
        }
    }

    /**
     * Uses the fixed P2P_INTERVAL instead of a subclass interval.
     */
    public boolean needP2PBeat(long curMs) {
        return !isBlocking() && mP2PBEnabled
                && curMs - mLastP2PBMs > P2P_INTERVAL;
    }

    /**
     * Reports this side's average ping RTT as a one-hop P2pPing3 and returns false until at least
     * one ping RTT exists.
     */
    public boolean p2pBeat() {
        boolean ok = true;
        int rtt = rttMS();
        if (rtt == -1) {
            Log.w("yy-network", "not read to p2p: ");
            ok = false;
        } else {
            final long sendTime = System.currentTimeMillis();
            VideoId vid = Env.videoId();
            // A single hop whose id stays 0 from array creation and whose value is the local RTT.
            long[] ids = new long[1];
            int[] values = new int[] {
                rtt
            };
            byte[] pack = MediaProto.toP2pPing3(vid.sid, vid.uid, ++mSerialNo, 1, ids, values);

            if (pack == null) {
                Log.e("yy-network", "toP2pPing3 return null");
                ok = false;
            } else {
                doSend(ByteBuffer.wrap(pack));
                incCheckCount();
                Log.d("yy-network", "p2pBeat " + address());
                // Non-blocking sends count as success at once; only the blocking path can fail on
                // the reply.
                if (!isBlocking()) {
                    mLastP2PBMs = sendTime;
                } else {
                    ByteBuffer recv = read();
                    if (recv == null) {
                        Log.d("yy-network", "p2pBeat return null");
                        ok = false;
                    } else {
                        MediaProto.CheckRes res = new MediaProto.CheckRes();
                        if (res.parse(Utils.toBytes(recv))) {
                            mLastP2PBMs = sendTime;
                            Log.d("yy-network",  "p2pBeat success");
                        } else {
                            Log.e("yy-network", "p2pBeat parse res fail");
                            ok = false;
                        }
                    }
                }
            }
        }
        return ok;
    }

    /**
     * handlePingRes passes the same measured RTT as both netRtt and rtt.
     */
    private boolean sendMediaProxyRealRtt2(int sid, int uid, int netRtt, int rtt) {
        return doSend(ByteBuffer.wrap(MediaProto.toMediaProxyRealRtt2(sid, uid, netRtt, rtt))) > 0;
    }

    private void handlePingRes(ByteBuffer b) {
        Log.d("yy-network", "handlePingRes " + address());
        MediaProto.PingRes res = new MediaProto.PingRes();
        byte[] bytes = Utils.toBytes(b);
        if (res.parse(bytes)) {
            mPingSendMinusRecv = 0;
            if (!isTcp()) {
                mULSend = res.upLinkSend;
                mULRecv = res.upLinkRecv;
            }

            // Both stamps are cut to int the same way, so stamp 1000 echoed back at 1085 pushes 85
            // ms; a stamp not below curMs gives no sample.
            int curMs = (int) System.currentTimeMillis();
            if (res.stampc < curMs) {
                int rtt = curMs - res.stampc;
                rttMSAverage.push(rtt);
                VideoId vid = Env.videoId();
                sendMediaProxyRealRtt2(vid.sid, vid.uid, rtt, rtt);
            }
        } else {
            Log.w("yy-network", "parse PingRes fail, len = " + b.limit());
        }
    }

    private void handleCheckRes(ByteBuffer b) {
        Log.d("yy-network", "handleCheckRes " + address());
        MediaProto.CheckRes res = new MediaProto.CheckRes();
        byte[] bytes = Utils.toBytes(b);
        if (res.parse(bytes)) {
            mCheckSendMinusRecv = 0;
        } else {
            Log.w("yy-network", "parse CheckRes fail, len = " + b.limit());
        }
    }

    /**
     * Replies sent from this uid are ignored. Others add up their hop values into a path RTT,
     * which is kept only when every hop and the local ping RTT are positive and the sum lies in
     * 0..10000 ms.
     */
    private void handleP2PPingRes(ByteBuffer b) {
        Log.d("yy-network", "handleP2PPingRes " + address());
        MediaProto.P2pPing3 res = new MediaProto.P2pPing3();
        byte[] bytes = Utils.toBytes(b);
        if (res.parse(bytes)) {
            // Hop lists must both be present and of equal length, otherwise the reply is dropped.
            if (res.values == null || res.hopIds == null || res.values.length != res.hopIds.length) {
                Log.w("yy-network", "P2pPing3 hop count mismatch, len = " + b.limit());
                return;
            }
            if (res.uid != Env.videoId().uid) {
                boolean ok = rttMS() > 0;
                String type = isTcp() ? "TCP" : "UDP";
                int rtt = 0;
                for (int i = 0; i < res.values.length; i++) {
                    if (res.values[i] <=  0) {
                        ok = false;
                    }
                    rtt += res.values[i];
                    // each hop id packs the port in the low 32 bits and the ip in the high 32 bits
                    long id = res.hopIds[i];
                    byte[] ipbytes = new byte[4];
                    byte[] portBytes = new byte[] {
                            (byte) (id & 0x000000FF),
                            (byte) (id >> 8 & 0x000000FF),
                            (byte) (id >> 16 & 0x000000FF),
                            (byte) (id >> 24 & 0x000000FF)
                    };
                    ipbytes[0] = (byte) (id >> 32 & 0x000000FF);
                    ipbytes[1] = (byte) (id >> 40 & 0x000000FF);
                    ipbytes[2] = (byte) (id >> 48 & 0x000000FF);
                    ipbytes[3] = (byte) (id >> 56 & 0x000000FF);
                    int ip = Utils.byte4ToInt(ipbytes);
                    int port = Utils.byte4ToInt(portBytes);
                    Log.d("yy-network", "ID" + i + " ip " + Utils.getIpString(ip) + " port " + port + " value "
                            + res.values[i]);
                }

                // A non-positive hop or a missing local RTT makes the reply a mutual detection
                // only, so it is neither counted nor logged as an error.
                if (!ok) {
                    Log.d("yy-network", "Mutual detect p2pPing3");
                } else {
                    // Hops of 30 and 45 give 75, which is added to mRttRS; a sum of 12000 is
                    // logged and dropped.
                    if (rtt > 10000 || rtt < 0) {
                        Log.e("yy-network", "P2pPing3 ERROR!!! from "
                                + type + " cursid:" + res.cursid
                                + " uid:" + res.uid + " serial:" + res.serial
                                + " rtt:" + rtt);
                    } else {
                        mRttRSCount++;
                        mRttRS += rtt;
                        Log.d("yy-network", "P2pPing3 from "
                                + type + " cursid:" + res.cursid
                                + " uid:" + res.uid + " serial:" + res.serial
                                + " rtt:" + rtt);
                    }
                }
                // Set for every parsed reply from another uid, whether or not its RTT was kept.
                VideoSoundControl.isOtherConnected = true;
            } else {
                Log.v("yy-network", "P2pPing3 echo from myself, ignore");
            }
        }
    }

    /**
     * Chosen once in the constructor; queued packets leave it through getSend and their buffers
     * return through onPacketSendDone.
     */
    private ISendWindow mSendWindow;

    /**
     * Buffers come from and go back to the shared video pack pool; reset does nothing and
     * reference always returns null.
     */
    private IAllocator mSendBufAllocator = new IAllocator() {

        @Override
        public ByteBuffer obtain() {
            return Env.VIDEO_PACK_POOL.borrow();
        }

        @Override
        public boolean recycle(ByteBuffer b) {
            return Env.VIDEO_PACK_POOL.giveBack(b);
        }

        @Override
        public void reset() {
        }

        @Override
        public ByteBuffer reference(ByteBuffer b) {
            return null;
        }
    };

    /**
     * Counts every send including resends; the NoDup and Fec fields below count first sends only,
     * split by frame type in onInterval.
     */
    private int pktsVideoWriteAll;
    private long bytesVideoWriteAll;
    private int pktsVideoWriteNoDup;
    private long pktsVideoWriteBytesNoDup;
    /**
     * Receive counters, updated in filterPingCheckRes for compact packets with uri 5.
     */
    private int pktsVideoReadAll;
    private int pktsVideoReadNoDup;
    private int maxSendQueueLen;
    /**
     * Longest capture-to-first-send delay in ms; -1 after resetMaxSendWaitTime until the next
     * first send.
     */
    private int maxSendWaitTime;
    private int sendWaitTime;
    private int pktsVideoFec;
    private long bytesVideoFec;
    private long bytesVideoReadFec;

    @Override
    public IAllocator sendBufAllocator() {
        return mSendBufAllocator;
    }

    @Override
    public void clearQueue() {
        mSendWindow.clear();
    }

    /**
     * Always returns true and records the largest window size seen for maxSendQueueLen.
     */
    @Override
    public boolean queueVideo(PPackVideoStreamData pack) {
        mSendWindow.addNewSend(pack);

        // 发送队列长度变化
        if (maxSendQueueLen < mSendWindow.size()) {
            maxSendQueueLen = mSendWindow.size();
        }
        return true;
    }

    @Override
    public int queueEmptySize() {
        return mSendWindow.emptyFrameSize();
    }

    @Override
    public void setSendWindowSizeInFrame(int frames) {
        mSendWindow.setFrameCountLimit(frames);
    }

    @Override
    public int pktsVideoWriteAll() {
        return pktsVideoWriteAll;
    }

    @Override
    public long bytesVideoWriteAll() {
        return bytesVideoWriteAll;
    }

    @Override
    public int pktsVideoWriteNoDup() {
        return pktsVideoWriteNoDup;
    }

    @Override
    public long pktsVideoWriteBytesNoDup() {
        return pktsVideoWriteBytesNoDup;
    }

    @Override
    public int pktsVideoWriteNoAck() {
        return mSendWindow.noAckCount();
    }

    @Override
    public int pktsVideoReadAll() {
        return pktsVideoReadAll;
    }

    @Override
    public int pktsVideoReadNoDup() {
        return pktsVideoReadNoDup;
    }

    @Override
    public long bytesVideoReadFec() {
        return bytesVideoReadFec;
    }

    @Override
    public int pktsVideoFec() {
        return pktsVideoFec;
    }

    @Override
    public long bytesVideoFec() {
        return bytesVideoFec;
    }

    @Override
    public int maxSendQueueLen() {
        return maxSendQueueLen;
    }

    @Override
    public int sendQueueLen() {
        return mSendWindow.size();
    }

    @Override
    public int maxSendWaitTime() {
        return maxSendWaitTime;
    }

    @Override
    public void resetMaxSendWaitTime() {
        maxSendWaitTime = -1;
    }

    @Override
    public int sendWaitTime() {
        return sendWaitTime;
    }

    /**
     * Sound acks only mark the peer connected. Video acks go to the window, which returns the
     * packet RTT, and the estimator gets it only when the ack carries a valid timestamp.
     */
    private void handleAck(ByteBuffer b) {
        PPackVideoStreamDataAck ack = PPackVideoStreamDataAck.unmarshal(b);
        // The sequence is masked to 16 bits so it logs as unsigned.
        Log.d("yy-send", "handleAck seq = " + (ack.seq & 0xffff) + " ackTime = " + ack.stampc
                + " curtime = " + (int) System.currentTimeMillis()
                + " isValidTS = " + ack.isValidTimeStamp());
        if (ack.isSoundAck()) {
            Log.d("yy-biz", "[ChannelBase.java]:handleAck,get sound ack");
            VideoSoundControl.isOtherConnected = true;
        } else {
            int pktRTT = mSendWindow.handleAck(ack);

            if (ack.isValidTimeStamp()) {
                mCalcRTO.onNewRTT(ack.stampc, pktRTT);
            }
        }
    }


    protected void leaveUDP() {
        VideoId vid = Env.videoId();

        byte[] pack = MediaProto.toLeaveUdpPacket(vid.uid, vid.sid, vid.loginStamp);
        if (pack == null) {
            Log.e("yy-network", "leaveUDP return null");
        } else {
            doSend(ByteBuffer.wrap(pack));
        }
    }

    /**
     * Returns true when this method consumed the packet, false when the caller should process it.
     * Every packet, even an unrelated one, zeroes both unanswered counters, so any traffic counts
     * as liveness.
     */
    protected boolean filterPingCheckRes(ByteBuffer b) {
        boolean filtered = true;
        mPingSendMinusRecv = 0;
        mCheckSendMinusRecv = 0;

        if (ProtoHeaders.peekCompactHeader(b)) {
            int uri = ProtoHeaders.peekCompactUri(b);
            if (uri == 6) {
                handleAck(b);
            } else if (uri == 5) {
                ++pktsVideoReadAll;
                PPackVideoStreamData.BasicInfo basicInfo = PPackVideoStreamData.fetchInfo(b);
                // A first-transmission video frame counts as non-duplicate, and a non-frame packet
                // adds its length to the FEC byte count. A resent frame counts only in the total.
                if (basicInfo.isResend == false && basicInfo.isVideoFrame) {
                    ++pktsVideoReadNoDup;
                } else if (!basicInfo.isVideoFrame) {
                    this.bytesVideoReadFec += b.limit();
                }
                filtered = false;
            } else {
                filtered = false;
            }
        } else {
            int uri = ProtoHeaders.peekUri(b);
            // Non-compact packets matching these three uris are consumed as ping, check and peer
            // ping replies.
            if (uri == 0x32F02) {
                handlePingRes(b);
            } else if (uri == 0x33102) {
                handleCheckRes(b);
            } else if (uri == 0xA102) {
                handleP2PPingRes(b);
            } else {
                filtered = false;
            }
        }
        return filtered;
    }

    /**
     * Clears the ping average and both unanswered counters; the peer RTT sums and the RTO estimate
     * stay.
     */
    protected void resetStatus() {
        rttMSAverage.reset();
        mPingSendMinusRecv = 0;
        mCheckSendMinusRecv = 0;
    }


    /**
     * -1 before the first onInterval; afterwards the time of the next send slot.
     */
    private long mLastWrite = -1;
    private long mLastSeconds = -1;
    @Override
    public int onInterval() {
        boolean tick = false;
        int timeout = LOOP_INTERVAL_MAX;
        long now = System.currentTimeMillis();

        // Beats run on the first call and then once more than 1000 ms have passed since the last
        // tick.
        if (mLastSeconds <= 0) {
            mLastSeconds = now;
            tick = true;
        } else if (mLastSeconds + 1000 < now) {
            mLastSeconds = now;
            tick = true;
        }

        if (tick) {
            if (needHeartBeat(now)) {
                heartBeat();
            }

            if (needCheckBeat(now)) {
                checkBeat();
            }
            if ( needP2PBeat(now)) {
                p2pBeat();
            }
            checkHeartBeat(now);
        }

        // Works through every slot up to now, updating the window and sending at most one packet
        // per pass, and timeout keeps its value between passes. If nothing is queued, a call 12 ms
        // after the first uses three 5 ms slots.
        while (mLastWrite < now) {
            mSendWindow.onInterval();
            ISendWindow.SendInfo si = mSendWindow.getSend();

            if (si != null) {
                Log.d("yy-send", "uplink send seq=" + (si.data.seq & 0xFFFFL)
                        + ", sendCount=" + si.sendCount +", rto=" + rto()
                        + ", frametype=" + (int) si.data.getFrameType());
                timeout = mSendWindow.getSleepTime();
                // Clamped to 2..5 ms, so a sleep time of 1 becomes 2 and 8 becomes 5.
                if (timeout < LOOP_INTERVAL_MIN) {
                    timeout = LOOP_INTERVAL_MIN;
                } else if (timeout > LOOP_INTERVAL_MAX) {
                    timeout = LOOP_INTERVAL_MAX;
                }
                // Sets the send time and a resend flag in the packet bytes just before
                // transmission.
                PPackVideoStreamData.preSend(si.data.data, (int) si.cursendTime,
                        si.sendCount != 0);
                // Wait time is measured only on the first send, from capture to now.
                if (si.sendCount == 0) {
                    sendWaitTime = (int) (now - si.captureTime);
                    if (maxSendWaitTime < sendWaitTime) {
                        maxSendWaitTime = sendWaitTime;
                    }
                }
                if (si.sendCount == 0) {
                    // frame type 0 marks an FEC packet
                    if (si.data.getFrameType() == 0) {
                        ++pktsVideoFec;
                        bytesVideoFec += si.data.data.limit();
                    } else {
                        ++pktsVideoWriteNoDup;
                        pktsVideoWriteBytesNoDup += si.data.data.limit();
                    }
                }
                ++pktsVideoWriteAll;
                bytesVideoWriteAll += si.data.data.limit();
                doSend(si.data.data);
                // Hands the send time back to the window after the packet is written.
                mSendWindow.updataSend(si, si.cursendTime);
            }
            // The first pass anchors the slots at now; later passes step forward by the chosen
            // timeout.
            if (mLastWrite == -1) {
                mLastWrite = now;
            } else {
                mLastWrite += timeout;
            }
        }
        return timeout;
    }

    /**
     * The buffer goes back to the pool, and when the last packet of a frame is done the encoder is
     * notified.
     */
    @Override
    public void onPacketSendDone(PPackVideoStreamData pack) {
        mSendBufAllocator.recycle(pack.data);
        if (pack.isFrameEnd) {
            Log.d("yy-send", "ChannelBase.onPacketSendDone notifySendDone " +
                    "emptyFrameSize=" + queueEmptySize());
            Env.videoEncoder().notifySendDone();
        }
    }
}
