/*
 * Drives one UDP media link through checking, login and keep-alive, using TimerTasks on the
 * NetworkLooper thread and one control handler registered per uri. checkConnection() repeats check
 * packets until the first parsed check response sets mResponded and calls onFirstResponse. login()
 * sends the login packet, arms a timeout and only then registers the two login-response uris. A
 * login response runs onLogined(), which starts the self-rescheduling ping task that startSlave()
 * also runs in probe mode. Check and ping responses feed pushRtt(), which backs the RTT getters.
 */
package com.yy.mobile.conn;

import com.duowan.mobile.stat.IntAverage;
import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.media.MediaProto;
import com.yy.mobile.network.NetworkLooper;
import com.yy.mobile.network.TimerTask;
import com.yy.mobile.statistics.outlet.P2pPing3Stat;

import java.nio.ByteBuffer;

/**
 * UDP media link. While checking it sends check packets until the server answers
 * (onFirstResponse); login() logs in and then pings every UDP_PING_INTERV ms. A slave that only
 * probes (startSlave) keeps sending check packets to keep its RTT current.
 */
public class UDPMediaLink extends MediaLink {
    private static final String TAG = MediaLink.TAG;

    private static final int RTT_SAMPLES = 6;
    private static final int UDP_CHECK_INTERV = 500;
    public static final int UDP_PING_INTERV = 5000;
    /**
     * The link is reported broken on the fourth tick without any received data, about 20 s.
     */
    public static final int UDP_PING_LOSS_COUNT = 3;

    private LoginInfo mLoginInfo;
    private boolean mIsChecking;
    private boolean mResponded;
    private boolean mHasLogined;
    private TimerTask mCheckTask;
    private TimerTask mPingTask;
    private TimerTask mLoginTimeoutTask;

    private IntAverage mRttAverage = new IntAverage(RTT_SAMPLES);
    private IntAverage mProxyRttAverage = new IntAverage(RTT_SAMPLES);
    private P2pPing3Stat mP2pPing3Stat = new P2pPing3Stat();

    /**
     * Each branch hands the parser the whole backing array from bb.array(), not a slice from bb's
     * position, so bb must be backed by an accessible array.
     */
    private ILinkDataHandler mCtrlDataHandler = new ILinkDataHandler() {
        @Override
        public void onLinkData(int uri, ByteBuffer bb, MediaLink link) {
            if (uri == 209154) {
                MediaProto.CheckRes checkRes = new MediaProto.CheckRes();
                if (checkRes.parse(bb.array())) {
                    pushRtt(checkRes.stampc, checkRes.proxy_rtt);
                    // Only the first check response ends checking; later ones, such as a probing
                    // slave's, just add RTT samples.
                    if (!mResponded) {
                        mResponded = true;
                        mIsChecking = false;
                        removeTask(mCheckTask);
                        Log.i(TAG, "[udp-link]first check response:" + kInfo);
                        mConnListener.onFirstResponse(UDPMediaLink.this);
                    }
                }
            } else if (uri == 208642) {
                MediaProto.PingRes pingRes = new MediaProto.PingRes();
                if (pingRes.parse(bb.array())) {
                    pushRtt(pingRes.stampc, pingRes.proxy_rtt);
                }
            } else if (uri == 205826) {
                MediaProto.LoginMediaProxyRes loginRes = new MediaProto.LoginMediaProxyRes();
                if (loginRes.parse(bb.array())) {
                    onLogined();
                } else {
                    stopLoginedTasks();
                    removeTask(mLoginTimeoutTask);
                    mConnListener.onLoginFailed(UDPMediaLink.this, true);
                }
            } else if (uri == 227842) {
                MediaProto.LoginMediaProxyResNew loginRes = new MediaProto.LoginMediaProxyResNew();
                loginRes.parse(bb.array());
                Log.i(TAG, "[udp-link]recv login mediaproxy new res:" + kInfo + ", code:" + loginRes.resCode);
                if (loginRes.resCode == 0) {
                    onLogined();
                } else {
                    mHasLogined = false;
                    stopLoginedTasks();
                    removeTask(mLoginTimeoutTask);
                    // The second argument is true only for resCode 5; any other nonzero code
                    // passes false.
                    mConnListener.onLoginFailed(UDPMediaLink.this, loginRes.resCode == 5);
                }
            } else if (uri == 41218) {
                MediaProto.P2pPing3 ping = new MediaProto.P2pPing3();
                // The stat is updated only for a parsed packet with at least one value, but the
                // external handler, when set, gets every packet of this uri, parsed or not.
                if (ping.parse(bb.array()) && ping.values != null && ping.values.length > 0) {
                    mP2pPing3Stat.onP2pPing3(ping, getLatestRttMS());
                }
                if (mExtDataHandler != null) {
                    mExtDataHandler.onLinkData(uri, bb, UDPMediaLink.this);
                }
            }
        }
    };

    public UDPMediaLink(NetworkLooper looper, int groupCode, int ip, int port,
            IConnectListener listener, LoginInfo loginInfo) {
        super(looper, groupCode, ip, port, false, listener);
        mLoginInfo = loginInfo;
        // Only check, ping and P2pPing3 uris are registered here; the login-response uris are
        // registered in login().
        regUriHandler(209154, mCtrlDataHandler);
        regUriHandler(208642, mCtrlDataHandler);
        regUriHandler(41218, mCtrlDataHandler);
    }

    public void markCheckConn(boolean checking) {
        mIsChecking = checking;
    }

    private void pushRtt(int stampc, int proxyRtt) {
        // The time is cut to int the same way the check and ping packets stamp it, so now minus
        // the echoed stampc is the RTT: stampc 1000 and now 1045 give 45 ms. A stampc not below
        // now, as after the int wraps, is dropped instead of becoming a zero or negative sample.
        int now = (int) System.currentTimeMillis();
        if (stampc < now) {
            int rtt = now - stampc;
            mRttAverage.push(rtt);
            if (mLastRttListener != null) {
                mLastRttListener.onLatestRtt(this, rtt);
            }
        }
        // Only a positive proxy RTT reaches the average behind getRTTRS().
        if (proxyRtt > 0) {
            mProxyRttAverage.push(proxyRtt);
        }
    }

    private void sendCheck() {
        byte[] check = MediaProto.toCheckPacket(mLoginInfo.uid, mLoginInfo.sid, 0, (int) System.currentTimeMillis());
        if (check != null) {
            send(ByteBuffer.wrap(check));
        }
    }

    /**
     * Sends a check packet now and again every UDP_CHECK_INTERV ms until the first response.
     */
    @Override
    public void checkConnection() {
        // Each timeout calls checkConnection() again, which sends another check and replaces
        // mCheckTask, so removing mCheckTask cancels the pending one; the chain stops once
        // mIsChecking is false or mResponded is set.
        sendCheck();
        mCheckTask = new TimerTask(UDP_CHECK_INTERV) {
            @Override
            public void onTimeout() {
                if (mIsChecking && !mResponded) {
                    checkConnection();
                }
            }
        };
        mLooper.addTask(mCheckTask);
    }

    @Override
    public void login() {
        // A probing slave's ping chain is cancelled first, so pinging restarts only after a
        // successful login.
        removeTask(mPingTask);
        byte[] login = MediaProto.toLoginUdp2Packet(mLoginInfo.uid, mLoginInfo.subSid, mLoginInfo.cookie,
                mLoginInfo.timestamp, 3);
        if (login != null) {
            send(ByteBuffer.wrap(login));
        }
        Log.i(TAG, "[udp-link]send login packet:" + kInfo);

        // Reports failure unless onLogined() or a failed response removes this task first.
        mLoginTimeoutTask = new TimerTask(TimeoutConstants.UDP_LOGIN_TIMEOUT) {
            @Override
            public void onTimeout() {
                mConnListener.onLoginFailed(UDPMediaLink.this, true);
            }
        };
        mLooper.addTask(mLoginTimeoutTask);
        regUriHandler(205826, mCtrlDataHandler);
        regUriHandler(227842, mCtrlDataHandler);
    }

    /**
     * mHasLogined stops another login response of either kind from starting a second ping chain or
     * reporting success twice; mPingCount restarts at 0.
     */
    private void onLogined() {
        if (!mHasLogined) {
            mHasLogined = true;
            removeTask(mLoginTimeoutTask);
            mPingCount.set(0);
            schedulePingTask(false);
            mConnListener.onLoginSuccess(this);
        }
    }

    @Override
    public void logout(boolean isKeepAlive) {
        if (!isKeepAlive) {
            byte[] leave = MediaProto.toLeaveUdpPacket(mLoginInfo.uid, mLoginInfo.sid, mLoginInfo.timestamp);
            if (leave != null) {
                send(ByteBuffer.wrap(leave));
            }
            Log.i(TAG, "[udp-link]send leave UDP packet.");
        } else {
            Log.e(TAG, "[udp-link]keepalive logout not implemented yet!");
        }
        // Clearing mHasLogined lets a later login response run onLogined() again.
        mHasLogined = false;
        stopLoginedTasks();
    }

    /**
     * Each tick schedules the next, so one ping task is pending at a time. A probing slave sends
     * check packets instead of pings.
     */
    private void schedulePingTask(final boolean probeOnly) {
        mPingTask = new TimerTask(UDP_PING_INTERV) {
            @Override
            public void onTimeout() {
                // getAndIncrement returns the count before this tick: with no reset, ticks one to
                // three see 0, 1 and 2 and send; tick four sees 3 and ends the link without
                // sending or rescheduling.
                if (mPingCount.getAndIncrement() >= UDP_PING_LOSS_COUNT) {
                    Log.e(TAG, "[udp-link]ping in-balanced:" + kInfo);
                    stopLoginedTasks();
                    mConnListener.onDisconnected(UDPMediaLink.this);
                    return;
                }
                // A probing slave sends checks until a login succeeds, then pings like a logged-in
                // link.
                if (probeOnly && !mHasLogined) {
                    sendCheck();
                } else {
                    byte[] ping = MediaProto.toPingPacket(mLoginInfo.uid, mLoginInfo.sid,
                            (int) System.currentTimeMillis(), mLoginInfo.timestamp, 0);
                    if (ping != null) {
                        send(ByteBuffer.wrap(ping));
                    }
                }
                // Rescheduling from inside the tick keeps one pending task, so
                // removeTask(mPingTask) stops the chain.
                schedulePingTask(probeOnly);
            }
        };
        mLooper.addTask(mPingTask);
    }

    private void stopLoginedTasks() {
        removeTask(mPingTask);
    }

    private void removeTask(TimerTask task) {
        if (task != null) {
            mLooper.removeTask(task);
        }
    }

    @Override
    public void startSlave() {
        Log.i(TAG, "[udp-link]start probing slave:" + kInfo);
        removeTask(mPingTask);
        mPingCount.set(0);
        schedulePingTask(true);
    }

    @Override
    public boolean isLogined() {
        return mHasLogined;
    }

    @Override
    public void handleConnectedEvent() {
        // UDP needs no handshake; ConnBizUnit starts checking right after connect().
    }

    @Override
    public void handleCloseEvent() {
        // With mIsChecking false, the check chain cannot resume.
        mIsChecking = false;
        removeTask(mCheckTask);
        removeTask(mLoginTimeoutTask);
        removeTask(mPingTask);
    }

    @Override
    public int getRttMS() {
        return mRttAverage.avg();
    }

    @Override
    public int getRTTRS() {
        return mProxyRttAverage.avg();
    }

    @Override
    public int getLatestRttMS() {
        return mRttAverage.last();
    }

    @Override
    public void getP2pRttStat(P2pPing3Stat.P2pRttResult res) {
        mP2pPing3Stat.getP2pRttStat(res);
    }
}
