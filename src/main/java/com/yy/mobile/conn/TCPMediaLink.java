/*
 * Runs the login and keepalive cycle for a media link over TCP. When connected, the link sends a
 * login request, arms a login timeout and routes three response uris to one internal handler. A
 * successful login response cancels the timeout, reports success once and starts a ping loop that
 * measures RTT from the echoed stamps. A failed response or an expired timeout reports login
 * failure instead. The ping loop reports a disconnect when too many ticks pass without inbound
 * data, and close cancels whichever timer is pending.
 */
package com.yy.mobile.conn;

import com.duowan.mobile.stat.IntAverage;
import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.media.MediaProto;
import com.yy.mobile.network.NetworkLooper;
import com.yy.mobile.network.TimerTask;
import com.yy.mobile.statistics.outlet.P2pPing3Stat;

import java.nio.ByteBuffer;

public class TCPMediaLink extends MediaLink {
    private static final String TAG = MediaLink.TAG;

    /**
     * Window size of the average that getRttMS and getLatestRttMS read.
     */
    private static final int RTT_SAMPLES = 6;

    public static final int TCP_PING_INTERV = 20000;
    /**
     * Number of silent ticks tolerated; with TCP_PING_INTERV at 20000, the link is dropped on the
     * third tick that has seen no inbound packet since the count was last cleared.
     */
    public static final int TCP_PING_LOSS_COUNT = 2;

    private LoginInfo mLoginInfo;
    private TimerTask mCurPingTask;
    private TimerTask mLoginTimeoutTask;

    private IntAverage mRttAverage = new IntAverage(RTT_SAMPLES);

    /**
     * Keeps success from being reported twice when more than one login response arrives.
     */
    private boolean mHasLogined;

    private ILinkDataHandler mLoginedDataHandler = new ILinkDataHandler() {
        @Override
        public void onLinkData(int uri, ByteBuffer bb, MediaLink link) {
            if (uri == 208642) {
                MediaProto.PingRes pingRes = new MediaProto.PingRes();
                byte[] data = bb.array();
                if (pingRes.parse(data)) {
                    // Both stamps are truncated to int, so a sample is kept only when the echoed
                    // stamp is earlier than now; this skips a wrap between sending and receiving.
                    int now = (int) System.currentTimeMillis();
                    if (pingRes.stampc < now) {
                        int rtt = now - pingRes.stampc;
                        mRttAverage.push(rtt);
                        if (mLastRttListener != null) {
                            mLastRttListener.onLatestRtt(TCPMediaLink.this, rtt);
                        }
                        Log.i(TAG, "[tcp-link]recv a ping res, rttMS=" + rtt);
                    }
                }
            } else if (uri == 205826) {
                Log.i(TAG, "[tcp-link]recv login mediaproxy res!");
                MediaProto.LoginMediaProxyRes loginRes = new MediaProto.LoginMediaProxyRes();
                // A response that cannot be parsed is reported as a fatal login failure.
                if (loginRes.parse(bb.array())) {
                    if (!mHasLogined) {
                        mHasLogined = true;
                        startLoginedTasks();
                        mLooper.removeTask(mLoginTimeoutTask);
                        mConnListener.onLoginSuccess(TCPMediaLink.this);
                    }
                } else {
                    stopLoginedTasks();
                    mLooper.removeTask(mLoginTimeoutTask);
                    mConnListener.onLoginFailed(TCPMediaLink.this, true);
                }
            } else if (uri == 227842) {
                MediaProto.LoginMediaProxyResNew loginRes = new MediaProto.LoginMediaProxyResNew();
                loginRes.parse(bb.array());
                Log.i(TAG, "[tcp-link]recv login mediaproxy new res:" + TCPMediaLink.this.kInfo
                        + ", code:" + loginRes.resCode);
                // Code 0 means success; any other code fails the login, and only code 5 is
                // reported as fatal.
                if (loginRes.resCode == 0) {
                    if (!mHasLogined) {
                        mHasLogined = true;
                        startLoginedTasks();
                        mLooper.removeTask(mLoginTimeoutTask);
                        mConnListener.onLoginSuccess(TCPMediaLink.this);
                    }
                } else {
                    Log.e(TAG, "[tcp-link]login MS failed:" + loginRes.resCode);
                    mHasLogined = false;
                    stopLoginedTasks();
                    mLooper.removeTask(mLoginTimeoutTask);
                    boolean isFatal = (loginRes.resCode == 5);
                    mConnListener.onLoginFailed(TCPMediaLink.this, isFatal);
                }
            }
        }
    };

    public TCPMediaLink(NetworkLooper looper, int groupCode, int ip, int port,
            IConnectListener listener, LoginInfo loginInfo) {
        super(looper, groupCode, ip, port, true, listener);
        mLoginInfo = loginInfo;
        mHasLogined = false;
    }

    @Override
    public void checkConnection() {
        Log.e(TAG, "[tcp-link]checkConnection on TCP NOT IMPLEMENTED!!!");
    }

    @Override
    public void login() {
        int terminalType = 3;
        byte[] loginMsDataPcs = MediaProto.toLoginMediaProxy2(mLoginInfo.uid, mLoginInfo.subSid, mLoginInfo.cookie,
                mLoginInfo.timestamp, terminalType);
        send(ByteBuffer.wrap(loginMsDataPcs));
        Log.i(TAG, "[tcp-link]send login packet.");

        // Unless a login response removes this task first, it reports a fatal failure; the delay
        // is read from TimeoutConstants at this moment, so a later reset affects only the next
        // login.
        mLoginTimeoutTask = new TimerTask(TimeoutConstants.TCP_LOGIN_TIMEOUT) {

            @Override
            public void onTimeout() {
                mConnListener.onLoginFailed(TCPMediaLink.this, true);
            }
        };
        mLooper.addTask(mLoginTimeoutTask);

        // One handler serves the ping reply and both formats of login reply.
        regUriHandler(208642, mLoginedDataHandler);
        regUriHandler(205826, mLoginedDataHandler);
        regUriHandler(227842, mLoginedDataHandler);
    }

    @Override
    public void logout(boolean isKeepAlive) {
        // Only a full logout notifies the server; a keepalive logout sends nothing.
        if (!isKeepAlive) {
            final byte[] kLogoutDataPcs = MediaProto.toLeaveTcpPacket(mLoginInfo.uid, mLoginInfo.sid, mLoginInfo.timestamp);
            send(ByteBuffer.wrap(kLogoutDataPcs));
            Log.i(TAG, "[tcp-link]send leave UDP packet.");
        } else {
            Log.e(TAG, "[tcp-link]keepalive logout not implemented yet!");
        }
    }

    private void startLoginedTasks() {
        Log.i(TAG, "[tcp-link]start logined tasks.");
        // start network checking
        schedulePingTask();
    }

    private void schedulePingTask() {
        // Each tick schedules the next one, so the loop runs until stopLoginedTasks removes the
        // pending task or the silence limit ends it.
        mCurPingTask = new TimerTask(TCP_PING_INTERV) {

            @Override
            public void onTimeout() {
                // The count is read before it is incremented: successive silent ticks see 0, 1 and
                // then 2, and the third tick disconnects without sending a ping.
                int pingCount = mPingCount.getAndIncrement();
                if (pingCount >= TCP_PING_LOSS_COUNT) {
                    Log.e(TAG, "[tcp-link]ping in-balanced.");
                    stopLoginedTasks();
                    mConnListener.onDisconnected(TCPMediaLink.this);
                } else {
                    // normal case
                    int stampc = (int) System.currentTimeMillis();
                    byte[] kPingPcs = MediaProto.toPingPacket(mLoginInfo.uid, mLoginInfo.sid,
                            stampc, mLoginInfo.timestamp, 0);
                    send(ByteBuffer.wrap(kPingPcs));
                    Log.d(TAG, "[tcp-link]send a ping.");
                    schedulePingTask();
                }
            }
        };
        mLooper.addTask(mCurPingTask);
    }

    private void stopLoginedTasks() {
        Log.i(TAG, "[tcp-link]stop logined tasks.");
        // Stays null until the first successful login starts the ping loop.
        if (mCurPingTask != null) {
            mLooper.removeTask(mCurPingTask);
        }
    }

    @Override
    public void startSlave() {
        Log.e(TAG, "[tcp-link]start slave on TCP NOT IMPLEMENTED!!!");
    }

    @Override
    public boolean isLogined() {
        return mHasLogined;
    }

    @Override
    public void handleConnectedEvent() {
        Log.e(TAG, "[medialink]start TCP login when connected.");
        login(); // TCP should login on connected
    }

    @Override
    public void handleCloseEvent() {
        // Only one timer is pending in each state: the ping task after login, and the login
        // timeout before it.
        if (mHasLogined) {
            stopLoginedTasks();
        } else {
            if (mLoginTimeoutTask != null) {
                mLooper.removeTask(mLoginTimeoutTask);
            }
        }
    }

    @Override
    public int getRttMS() {
        return mRttAverage.avg();
    }
    
    @Override
    public int getRTTRS() {
        return 0;
    }

    @Override
    public int getLatestRttMS() {
        return mRttAverage.last();
    }

    @Override
    public void getP2pRttStat(P2pPing3Stat.P2pRttResult res) {
       
    }
}
