package com.duowan.mobile.stat;

import android.os.Handler;

import com.duowan.mobile.conn.ConnMgr;
import com.duowan.mobile.env.Daemon;
import com.duowan.mobile.env.Env;
import com.duowan.mobile.util.Log;
import com.duowan.mobile.video.MsgSender;

/**
 * Runs the video statistics on the daemon looper once a second: the rate-control sample
 * (VideoControl.statSelf), every REFRESH_TICKS the rates and downlink loss rate for the app and the
 * loss listener, every STEP_TICKS the link report to the media server. stop() sends the call
 * totals.
 */
public class StatRunner implements ConnMgr.OnConnChangeListener {

    public interface ILossRateListener {
        void onLossRateUpdate(float lossRate);
    }

    private static final long TICK_MS = 1000L;
    private static final int REFRESH_TICKS = 3;
    private static final int STEP_TICKS = 10;

    private final MsgSender mMsgSender;
    private final Handler mHandler = new Handler(Daemon.looper());
    private final VideoStat mVideoStat = new VideoStat();
    private volatile ILossRateListener mLossRateListener;
    private volatile boolean mRunning;
    private int mTicks;
    private volatile long mStartTime;
    private volatile long mConnectTime;

    private int mLastWriteAll;
    private int mLastWriteNoDup;
    private int mLastReadAll;
    private int mLastReadNoDup;
    private int mLastExpect;
    private int mLastLinkRecv;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!mRunning) {
                return;
            }
            tick(System.currentTimeMillis());
            mHandler.postDelayed(this, TICK_MS);
        }
    };

    public StatRunner(MsgSender sender) {
        mMsgSender = sender;
    }

    /**
     * connectTime: ms from the start of the call until the first connection. Called on the
     * daemon looper, where ConnMgr reports the connection.
     */
    public void start(long connectTime) {
        mConnectTime = connectTime;
        mStartTime = System.currentTimeMillis();
        mTicks = 0;
        mVideoStat.reset();
        if (!mRunning) {
            mRunning = true;
            mHandler.postDelayed(mTick, TICK_MS);
        }
    }

    public void stopStat() {
        mRunning = false;
        mHandler.removeCallbacks(mTick);
    }

    /**
     * Stops the ticks and sends the call totals at once, while the link is still up, if a call
     * was started.
     */
    public void stop() {
        stopStat();
        if (mStartTime == 0) {
            return;
        }
        CallStat call = new CallStat();
        call.sendBytes = (int) Env.CONN_STAT_ADAPTER.bytesWrite();
        call.recvBytes = (int) Env.CONN_STAT_ADAPTER.bytesRead();
        call.callTime = (int) (System.currentTimeMillis() - mStartTime);
        call.connectTime = (int) mConnectTime;
        call.p2pLastTime = Env.videoClient().getP2pLastTime();
        Env.videoClient().resetP2pLastTime();
        Log.i("yy-stat", call.toString());
        Env.protoAsmer().asmStatToMS(new StatToMS().add(call));
        mStartTime = 0;
    }

    public void setLossRateListener(ILossRateListener listener) {
        mLossRateListener = listener;
    }

    private void tick(long now) {
        mTicks++;
        boolean step = mTicks % STEP_TICKS == 0;
        mVideoStat.refresh(now, step);
        Env.videoControl().statSelf(upResendRate(), downResendRate());

        if (mTicks % REFRESH_TICKS == 0) {
            mVideoStat.refreshConStat3s(now);
            VideoConStat rates = mVideoStat.conStat3s();
            mMsgSender.sendStatistics(rates.recvCodeRate, rates.sendCodeRate,
                    (int) Env.CONN_STAT_ADAPTER.bytesRead(), (int) Env.CONN_STAT_ADAPTER.bytesWrite());
            float loss = downLossRate();
            mMsgSender.sendLossRate(loss);
            ILossRateListener l = mLossRateListener;
            if (l != null) {
                l.onLossRateUpdate(loss);
            }
        }

        if (step) {
            StatToMS report = new StatToMS().add(mVideoStat.conStat());
            Env.protoAsmer().asmStatToMS(report);
            if (Env.sEnableReportRateControlStat) {
                Env.protoAsmer().asmStatisticsToMS(report);
            }
        }
    }

    /**
     * Share of resent video packets among those sent this tick, -1 when none was sent.
     */
    private float upResendRate() {
        int all = Env.CONN_STAT_ADAPTER.pktsVideoWriteAll();
        int noDup = Env.CONN_STAT_ADAPTER.pktsVideoWriteNoDup();
        int dAll = all - mLastWriteAll;
        int dNoDup = noDup - mLastWriteNoDup;
        mLastWriteAll = all;
        mLastWriteNoDup = noDup;
        return dNoDup <= 0 ? -1f : Math.max(dAll - dNoDup, 0) * 1.0f / dNoDup;
    }

    private float downResendRate() {
        int all = Env.CONN_STAT_ADAPTER.pktsVideoReadAll();
        int noDup = Env.CONN_STAT_ADAPTER.pktsVideoReadNoDup();
        int dAll = all - mLastReadAll;
        int dNoDup = noDup - mLastReadNoDup;
        mLastReadAll = all;
        mLastReadNoDup = noDup;
        return dNoDup <= 0 ? 0f : Math.max(dAll - dNoDup, 0) * 1.0f / dNoDup;
    }

    /**
     * Packets expected but not received on the link since the last refresh, as a share.
     */
    private float downLossRate() {
        int expect = Env.DUMMY_USER.getExpectPackets();
        int recv = Env.DUMMY_USER.getLinkRecvPackets();
        int dExpect = expect - mLastExpect;
        int dRecv = recv - mLastLinkRecv;
        mLastExpect = expect;
        mLastLinkRecv = recv;
        return dExpect <= 0 ? 0f : Math.max(dExpect - dRecv, 0) * 1.0f / dExpect;
    }

    @Override
    public void onServerChange() {
        mVideoStat.reset();
    }

    @Override
    public void onVSConnected() {
        mVideoStat.reset();
    }

    @Override
    public void onVSDisconnected() {
    }

    @Override
    public void onVSReconnecting() {
    }
}
