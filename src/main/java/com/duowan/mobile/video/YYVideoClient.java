/*
 * Links the video server connection to media handling and chooses between a peer-to-peer path and
 * the server path for outgoing data. ConnMgr callbacks start playback on connect, register a
 * handler that passes compact type-5 packets to Env.DUMMY_USER, and undo all of this on
 * disconnect. Each send and queue method uses the PeerChannel only while P2P is enabled and that
 * channel is connected; otherwise it uses Env.netSender(). Hole-punch callbacks set the channel,
 * track how long P2P stays up, and attach a loss-rate monitor that can break the channel. A task
 * on the Daemon looper resends PeerExchangeInfo until it is acknowledged; prepare and networkOP
 * only store data, and start is what actually connects.
 */
package com.duowan.mobile.video;

import android.os.Handler;
import android.os.Messenger;

import com.duowan.mobile.conn.ConnMgr;
import com.duowan.mobile.conn.ConnMonitor;
import com.duowan.mobile.env.Daemon;
import com.duowan.mobile.env.Env;
import com.duowan.mobile.env.UserEntity;
import com.duowan.mobile.fec.FecGenerator;
import com.duowan.mobile.network.NetSender;
import com.duowan.mobile.network.PeerChannel;
import com.duowan.mobile.p2p.P2pHolePuncher;
import com.duowan.mobile.protocol.IOnCompactProtoData;
import com.duowan.mobile.protocol.NotifyPkgNumHandler;
import com.duowan.mobile.protocol.PPackVideoStreamData;
import com.duowan.mobile.protocol.p2p.PeerExchangeInfo;
import com.duowan.mobile.protocol.p2p.PeerExchangeInfoAck;
import com.duowan.mobile.stat.StatRunner;
import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.videosdk.IPInfo;
import com.duowan.mobile.xiaomi.videosdk.RawVideoMemory;
import com.yy.mobile.util.SdkEnvironment;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.List;

public class YYVideoClient implements ConnMgr.OnConnChangeListener, P2pHolePuncher.IP2pPunchListener {

    private MsgSender mMsgSender = new MsgSender();
    private Handler mHandler = new Handler(Daemon.looper());
    /**
     * Passed to the hole puncher in startP2pPunchHole.
     */
    private boolean mIsCaller = false;
    private boolean mP2pEnabled = false;
    /**
     * Set to true on punch success; set back to false when the P2P connection breaks or on stop.
     */
    private boolean mIsInP2pMode = false;
    /**
     * Set only by the onPunchStarted callback, so punch requests that arrive before that callback
     * are dropped.
     */
    private P2pHolePuncher mP2pPuncher = null;
    private PeerChannel mP2pChannel = null;
    private FecGenerator mFecGenerator = null;
    /**
     * Set by the first onVSConnected after start; reset by start and stop. It limits stat start to
     * once per session and gates the exchange restart on config change.
     */
    private volatile boolean mLoginedOnce = false;
    /**
     * Taken in start; at the first connection the time elapsed since then goes to the stat runner.
     */
    private long mConnectStartTime;
    public NotifyPkgNumHandler kNotifyPkgNumHandler = new NotifyPkgNumHandler();
    private ConnMgr mConnMgr = new ConnMgr();

    private VideoId mVideoId = new VideoId();

    public FecGenerator getFecGenerator() {
        return mFecGenerator;
    }

    public void setVideoMessenger(Messenger messenger) {
        mMsgSender.setMessenger(messenger);
    }

    public MsgSender msgSender() {
        return mMsgSender;
    }

    /**
     * Field initializers have already run, so mConnMgr exists here. The StatRunner shares the
     * client's MsgSender and hears the same connection events as the client.
     */
    public YYVideoClient() {
        mConnMgr.addListener(this);
        mStatRunner = new StatRunner(mMsgSender);
        mConnMgr.addListener(mStatRunner);
    }

    public ConnMgr connMgr() {
        return mConnMgr;
    }

    public ConnMonitor connMonitor() {
        // The same ConnMgr, exposed through its ConnMonitor type.
        return mConnMgr;
    }

    @Override
    public void onServerChange() {
        Log.d("yy-biz", "onServerChange");
    }

    @Override
    public void onVSConnected() {
        Log.d("yy-biz", "onVSConnected");

        mMsgSender.sendSimpleCmd(5003);

        kNotifyPkgNumHandler.reset(); // reset every time reconnected.

        startEverything();

        // 首次连接时启动统计
        if (!mLoginedOnce) {
            mLoginedOnce = true;
            // Elapsed milliseconds since start(): a start at 1000 followed by a connection at 1450
            // passes 450. Later reconnects skip this because the flag stays true.
            mStatRunner.start(System.currentTimeMillis() - mConnectStartTime);
        }

        // Nothing clears info, so once it has been built it is reused on every later reconnect.
        if (info == null && SdkEnvironment.CONFIG.videoUseAutoFlesh) {
            info = new PeerExchangeInfo();
            info.setEnableAutoFlesh();
            mMsgSender.sendSimpleCmd(11001);
        }
        // startEverything has just cleared the ack flag, so every connect with info present
        // restarts the exchange retries from zero.
        if (!mExchangeInfoAcked && info != null) {
            mExchangeInfoCount = 0;
            mHandler.post(mExchangeInfoTask);
        }
    }

    @Override
    public void onVSDisconnected() {
        Log.d("yy-biz", "onVSDisconnected");
        mMsgSender.sendSimpleCmd(5004);

        stopEverything();
    }

    @Override
    public void onVSReconnecting() {
        Log.d("yy-biz", "onVSReconnecting");
        mMsgSender.sendSimpleCmd(5010);
    }

    private void startEverything() {
        // The guard prevents starting playback a second time when a reconnect happens while it is
        // still playing.
        if (!Env.DUMMY_USER.isPlaying())
            Env.DUMMY_USER.startShow();

        mExchangeInfoAcked = false;
        mExchangeInfoCount = 0;
        // Removed again in stopEverything, so the listener is registered only while the server
        // connection is up.
        SdkEnvironment.CONFIG.addConfigChangeListener(mConfigChangeListenr);

        // 注册处理视频数据的协议回调
        Log.d("yy-biz", "[PPackVideoStreamData]register proto handler.");
        // Registered again on each connect and removed by type in stopEverything. Each received
        // buffer goes straight to the dummy user's video input.
        Env.protoParser().addCompactDataHandler(5,
                new IOnCompactProtoData() {
                    @Override
                    public void onData(ByteBuffer data) {
                        Log.d("yy-biz", "recv PPackVideoStreamData from network, len="
                                + data.limit());

                        Env.DUMMY_USER.pushVideo(data);
                    }
                });
    }

    private void stopEverything() {
        // 关闭协议回调
        Log.d("yy-biz", "[PPackVideoStreamData]remove proto handler.");
        Env.protoParser().removeCompactDataHandler(5);

        if (Env.DUMMY_USER.isPlaying())
            Env.DUMMY_USER.stopShow();

        SdkEnvironment.CONFIG.removeConfigChangeListener(mConfigChangeListenr);
        // Drops any pending exchange retry so nothing is resent while disconnected.
        mHandler.removeCallbacks(mExchangeInfoTask);

        Env.setLoopback(false);
        RawVideoMemory.inst().release();
    }

    public VideoId videoId() { return mVideoId; }

    /**
     * 此方法只是先把后续操作所需的数据保存下来，不做实质性操作
     *
     * @param uid
     * @param sid
     * @param localMid
     * @param remoteMid
     * @param loginStamp
     * @param cookie
     */
    public void prepare(final int uid, final int sid,
                        final int localMid, final int remoteMid,
                        final int loginStamp, final byte[] cookie) {
        Log.i("yy-biz", "prepare: uid=" + uid + ", sid=" + sid
                + ", localMid=" + localMid + ", remoteMid=" + remoteMid
                + ", loginStamp=" + loginStamp);
        // Only stored in mVideoId; nothing here uses it until later calls.
        mVideoId.saveInfo(uid, sid, localMid, remoteMid, loginStamp,
                cookie);
    }

    /**
     * 只更新连接信息，不做网络操作
     *
     * @param op
     * @param ips
     */
    public void networkOP(final int op, final List<IPInfo> ips) {
        Log.i("yy-biz", "networkOP");
        mConnMgr.update(op, ips);
    }

    /**
     * 连接服务器。
     */
    public void start(final String streamName, final int decodeType,
                      final int minRate, final int curRate, final int maxRate, final int width, final int height) {
        Log.i("yy-biz", "video-client start");

        // A new generator for each session. stop sets it to null, so getFecGenerator returns null
        // outside start..stop.
        mFecGenerator = new FecGenerator();
        // Cleared so the next first connection starts the stats again with a fresh elapsed time.
        mLoginedOnce = false;
        mConnectStartTime = System.currentTimeMillis();

        // 启动网络并发起连接
        Env.netRunner().start();
        mConnMgr.connect();
    }

    /**
     * 检测网络连接状态，如果没连上就发起连接
     */
    public void checkConnect() {
        final boolean isConnected = mConnMgr.isConnected();
        Log.i("yy-biz", "checkConnect: isConnected=" + isConnected);

        if (!isConnected) {
            mConnMgr.connect();
        }
    }

    public void stopStat() {
        mStatRunner.stopStat();
    }

    /**
     * 停止各种任务
     */
    public void stop() {
        Log.i("yy-biz", "Enter video-client stop");

        // 关闭协议回调
        stopEverything();
        mLoginedOnce = false;
        // The P2P loss monitor is detached before the stat runner stops, so no loss update can
        // reach it afterwards.
        mStatRunner.setLossRateListener(null);
        mStatRunner.stop();
        mConnMgr.disconnect();

        Env.netRunner().stop();

        // The channel is closed only when it is still connected; a channel that has broken is left
        // as is.
        if (mP2pChannel != null && mP2pChannel.isConnected())
            mP2pChannel.close();
        mIsInP2pMode = false;
        if (mP2pPuncher != null)
            mP2pPuncher.stop(true);

        Env.VIDEO_PACK_POOL.reset();
        mFecGenerator = null;

        // Process-wide flags in Env, turned off for whatever runs next.
        Env.sEnableCongestionControl = false;
        Env.sEnableVideoInterleave = false;

        Log.i("yy-biz", "Leave video-client stop");
    }

    public void setResolution(int width, int height) {
        Log.i("yy-biz", "setResolution: width=" + width + ", height=" + height);
    }

    public void enableCodeRateSwitch(boolean bEnable) {
        Log.i("yy-biz", "enableCodeRateSwitch: bEnable=" + bEnable);
    }

    public void notifyDrawImage(UserEntity user, ByteBuffer buffer,
                                int width, int height) {
        mMsgSender.sendImage(buffer, width, height);
    }

    public void enableP2p(boolean enable) {
        Log.i("yy-biz", "enableP2p = " + enable);
        mP2pEnabled = enable;
    }

    public boolean isP2pEnabled() {
        return mP2pEnabled;
    }

    public boolean isInP2pMode() {
        return mIsInP2pMode;
    }

    public void setFrameWriter(boolean enable, String framePath, String metaPath) {
        Env.DUMMY_USER.setFrameWriter(enable, framePath, metaPath);
    }

    public void setIsCaller(boolean isCaller) {
        Log.i("yy-biz", "setIsCaller = " + isCaller);
        mIsCaller = isCaller;
    }

    public void startP2pPunchHole(SocketAddress svrUdpAddr) {
        // The puncher is not kept here; it becomes mP2pPuncher only when it calls back
        // onPunchStarted.
        P2pHolePuncher puncher = new P2pHolePuncher(this);
        puncher.start(mIsCaller, svrUdpAddr, Env.videoId());
    }

    public void onPunchRequest(ByteBuffer pack) {
        if (mP2pPuncher != null)
            mP2pPuncher.onPunchRequest(pack);
    }

    @Override
    public void onPunchStarted(P2pHolePuncher puncher) {
        mP2pPuncher = puncher;
        Log.e("yy-biz", "##p2p hole punch started...");
    }

    @Override
    public void onPunchFail() {
        mP2pPuncher = null;
        mP2pChannel = null;
        Log.e("yy-biz", "##p2p hole punch failed.");
    }

    /**
     * -1 means no P2P session is being timed; otherwise it holds the time the current session
     * began.
     */
    private long p2pSucceedTime = -1;
    /**
     * Total milliseconds of P2P time that has been counted so far.
     */
    private int p2pLastTime = 0;

    /**
     * Adds the running session to the total and clears its start time, so a later break does not
     * count it twice. For example, success at 10000 and a call at 13000 adds 3000.
     */
    public int getP2pLastTime() {
        if (-1 != p2pSucceedTime) {
            p2pLastTime += (System.currentTimeMillis() - p2pSucceedTime);
            p2pSucceedTime = -1;
        }

        return p2pLastTime;
    }

    public void resetP2pLastTime() {
        p2pLastTime = 0;
        p2pSucceedTime = -1;
    }

    @Override
    public void onPunchSucceed(PeerChannel channel) {
        mP2pPuncher = null;
        mP2pChannel = channel;
        // On a break, leaves P2P mode, sends command 9001 and adds the session time using the same
        // folding as getP2pLastTime.
        mP2pChannel.setConnMonitor(new ConnMonitor() {
            @Override
            public void onConnBreak(NetSender channel) {
                // p2p的网络断开了
                mIsInP2pMode = false;
                mMsgSender.sendSimpleCmd(9001);

                //做p2p时长的统计
                if (-1 != p2pSucceedTime) {
                    p2pLastTime += (System.currentTimeMillis() - p2pSucceedTime);
                    p2pSucceedTime = -1;
                }
            }
        });
        Log.i("yy-biz", "##p2p hole punch succeed!!!");

        mMsgSender.sendSimpleCmd(9000);
        // 以下做p2p时长的统计
        mIsInP2pMode = true;
        p2pSucceedTime = System.currentTimeMillis();

        // The ignore counter is reset so the first loss updates after each success are skipped
        // again. Only then is the monitor attached to stats.
        mP2pLossRateMonitor.reset();
        mStatRunner.setLossRateListener(mP2pLossRateMonitor);
    }

    public void clearQueue() {
        if (mP2pChannel != null) {
            mP2pChannel.clearQueue();
        }
        Env.netSender().clearQueue();
    }

    public void queueVideo(PPackVideoStreamData pack) {
        // Every routing method uses this same three-part check. enableP2p(false) therefore sends
        // through the server even while a P2P channel is still connected.
        if (mP2pEnabled && mP2pChannel != null && mP2pChannel.isConnected()) {
            mP2pChannel.queueVideo(pack);
        } else {
            Env.netSender().queueVideo(pack);
        }
    }

    public int queueEmptySize() {
        if (mP2pEnabled && mP2pChannel != null && mP2pChannel.isConnected()) {
            return mP2pChannel.queueEmptySize();
        }
        else {
            return Env.netSender().queueEmptySize();
        }
    }

    public void setSendWindowSizeInFrame(int value) {
        if (mP2pEnabled && mP2pChannel != null && mP2pChannel.isConnected()) {
            mP2pChannel.setSendWindowSizeInFrame(value);
        }
        else {
            Env.netSender().setSendWindowSizeInFrame(value);
        }
    }

    public int rto() {
        if (mP2pEnabled && mP2pChannel != null && mP2pChannel.isConnected()) {
            return mP2pChannel.rto();
        }
        else {
            return Env.netSender().rto();
        }
    }

    /**
     * Returns null in every case where the routing methods would use the server path.
     */
    public NetSender p2pChannel() {
        if (mP2pEnabled && mP2pChannel != null && mP2pChannel.isConnected())
            return mP2pChannel;
        return null;
    }

    public boolean send(ByteBuffer data) {
        boolean ret = false;
        if (mP2pEnabled && mP2pChannel != null && mP2pChannel.isConnected()) {
            ret = mP2pChannel.write(data);
        }
        else {
            ret = Env.netSender().write(data);
        }
        return ret;
    }

    private class P2pLossRateMonitor implements StatRunner.ILossRateListener {
        private static final int kIgnoredTimes = 3;
        /**
         * Counts the loss updates received since the last reset.
         */
        private int mIgnoredTimes = 0;

        public void reset() {
            mIgnoredTimes = 0;
        }

        @Override
        public void onLossRateUpdate(float lossRate) {
            // Post-increment with a limit of 3: updates seen with counter values 0, 1 and 2 are
            // ignored, and the fourth update onward is checked.
            if (mIgnoredTimes++ < kIgnoredTimes)
                return;

            // A loss rate of 5% or more breaks an open P2P channel; 0.049 keeps it open.
            if (lossRate >= 0.05f && mP2pChannel != null && mP2pChannel.isConnected()) {
                Log.e("yy-p2p", "close p2p channel due to high loss rate:" + lossRate);
                mP2pChannel.reportBreak();
            }
        }
    }

    private P2pLossRateMonitor mP2pLossRateMonitor = new P2pLossRateMonitor();

    private StatRunner mStatRunner;

    public void enableFec(boolean enable) {
        mFecEnabled = enable;
    }

    public boolean isFecEnabled() {
        return mFecEnabled;
    }

    private boolean mFecEnabled = false;

    public void enableP2pInServer(boolean enable) {
        mEnableP2pInServerMode = enable;
    }

    public boolean isEnableP2pServerMode() {
        return mEnableP2pInServerMode;
    }

    /**
     * True when the P2P route is active; otherwise the result follows the server-mode flag.
     */
    public boolean isEnableP2pPacket() {
        if (mP2pEnabled && mP2pChannel != null && mP2pChannel.isConnected())
            return true;

        return mEnableP2pInServerMode;
    }

    /**
     * Milliseconds between exchange sends.
     */
    static final int EXCHANGE_INFO_INTERVAL = 3000;
    /**
     * Number of sends before the retries stop without an ack.
     */
    static final int EXCHANGE_INFO_MAX_COUNT = 5;
    private boolean mEnableP2pInServerMode = false;
    PeerExchangeInfo info = null;
    int mExchangeInfoCount = 0;
    boolean mExchangeInfoAcked = false;

    /**
     * Received from the peer. Every call is acknowledged, and an incoming exchange restarts our
     * own retries from zero if they ran out without an ack.
     */
    public void onExchangeInfo(PeerExchangeInfo pack) {

        if (pack.isAutoFleshEnabled()) {
            mMsgSender.sendSimpleCmd(11000);
        }

        PeerExchangeInfoAck ack = new PeerExchangeInfoAck();
        Env.protoAsmer().asmP2PCmd(ack, -1);

        if (!mExchangeInfoAcked && mExchangeInfoCount >= EXCHANGE_INFO_MAX_COUNT && info != null) {
            mExchangeInfoCount = 0;
            mHandler.post(mExchangeInfoTask);
        }
    }

    public void onExchangeInfoAck(PeerExchangeInfoAck pack) {
        // Stops any scheduled resend. Until the flag is cleared again, this connection no longer
        // restarts the retries.
        mExchangeInfoAcked = true;
        mHandler.removeCallbacks(mExchangeInfoTask);
    }

    class ExchangeInfoTask implements Runnable {
        @Override
        public void run() {
            // Only posted when info is non-null, either from onVSConnected, from onExchangeInfo or
            // after the config listener has built it.
            Env.protoAsmer().asmP2PCmd(info, -1);

            mExchangeInfoCount++;
            // A chain started at 0 ms sends at 0, 3000, 6000, 9000 and 12000 ms. The count then
            // reaches 5 and nothing more is scheduled.
            if (mExchangeInfoCount < EXCHANGE_INFO_MAX_COUNT) {
                mHandler.postDelayed(this, EXCHANGE_INFO_INTERVAL);
            }
        }
    }

    ExchangeInfoTask mExchangeInfoTask = new ExchangeInfoTask();
    private final VideoConfigChangeListener mConfigChangeListenr = new VideoConfigChangeListener();

    class VideoConfigChangeListener implements SdkEnvironment.ConfigList.IConfigChangeListener {
        @Override
        public void onConfigChanged() {
            // Only the enabled case acts; when auto-flesh is turned off, the existing info is
            // kept.
            if (SdkEnvironment.CONFIG.videoUseAutoFlesh) {
                info = new PeerExchangeInfo();
                info.setEnableAutoFlesh();
                mMsgSender.sendSimpleCmd(11001);
                // Before the first connection, onVSConnected posts the task itself because info is
                // now non-null. After it, the pending chain is removed first so that two chains
                // never run at once.
                if (mLoginedOnce) {
                    mExchangeInfoAcked = false;
                    mExchangeInfoCount = 0;
                    mHandler.removeCallbacks(mExchangeInfoTask);
                    mHandler.post(mExchangeInfoTask);
                }
            }
        }
    }
}
