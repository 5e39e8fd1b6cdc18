/*
 * Drives the connection to the video server. connect() hands the address list to ChooseConn, and
 * each new primary triggers a login in onPrimaryChange; the first successful login marks the
 * manager connected, and later ones signal a server change. A failed login invalidates the primary
 * so the secondary, if any, is tried next. When the primary empties while connected, a reconnect
 * timer retries every 4 seconds and reports a disconnect after 20 seconds; listeners learn of
 * these transitions through ListenerMgr.
 */
package com.duowan.mobile.conn;

import com.duowan.mobile.env.Daemon;
import com.duowan.mobile.env.Env;
import com.duowan.mobile.network.NetSender;
import com.duowan.mobile.util.ListenerMgr;
import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.videosdk.IPInfo;

import java.util.List;
import java.util.TimerTask;

public class ConnMgr implements ChooseConn.OnConnChosenListener, ConnMonitor {

    public interface OnConnChangeListener {
        void onServerChange();
        void onVSConnected();
        void onVSDisconnected();
        void onVSReconnecting();
    }

    private static final long MS_MAX_WAIT = 20000L;
    private static final long MS_EVERY_WAIT = 4000;

    /**
     * Read and written from the handler thread, timer threads and callers of connect and
     * disconnect.
     */
    private volatile boolean mConnected;

    private ListenerMgr<OnConnChangeListener> mListenMgr = new ListenerMgr<OnConnChangeListener>();
    private MSAddrs mAddrs = new MSAddrs();
    private LoginHelper mLoginHelper = new LoginHelper();
    /**
     * Milliseconds accumulated by the reconnect timer, restarted at 0 whenever a new timer is
     * created.
     */
    private int mWaitMS = 0;
    private ChooseConn mChooser;
    private TimerTask mTimeoutTask;
    private Object mTimeoutTaskSync = new Object();

    public ConnMgr() {
        mChooser = new ChooseConn(this);
    }

    public void addListener(OnConnChangeListener l) {
        mListenMgr.add(l);
    }

    public void removeListener(OnConnChangeListener l) {
        mListenMgr.remove(l);
    }

    private void notifyChange() {
        mListenMgr.notify(new ListenerMgr.ListenerRunner<OnConnChangeListener>() {
            @Override
            public void run(OnConnChangeListener l) {
                l.onServerChange();
            }
        });
    }

    private void notifyConnect() {
        mListenMgr.notify(new ListenerMgr.ListenerRunner<OnConnChangeListener>() {
            @Override
            public void run(OnConnChangeListener l) {
                l.onVSConnected();
            }
        });
    }

    private void notifyDisconnect() {
        mListenMgr.notify(new ListenerMgr.ListenerRunner<OnConnChangeListener>() {
            @Override
            public void run(OnConnChangeListener l) {
                l.onVSDisconnected();
            }
        });
    }

    private void notifyReConnecting() {
        mListenMgr.notify(new ListenerMgr.ListenerRunner<OnConnChangeListener>() {
            @Override
            public void run(OnConnChangeListener l) {
                l.onVSReconnecting();
            }
        });
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * ChooseConn keeps a reference to this same MSAddrs object, so updates are also seen by later
     * choosing rounds, not only by the next connect().
     */
    public void update(int type, List<IPInfo> addrs) {
        mAddrs.update(type, addrs);
    }

    public NetSender defaultSender() {
        return mChooser.primary();
    }

    /**
     * Runs on the ChooseConn handler thread with a primary that is still in blocking mode; the
     * login result decides whether the manager connects, switches server or invalidates the
     * primary.
     */
    @Override
    public void onPrimaryChange() {
        final NetSender name = mChooser.primary();
        Log.i("yy-connect", "onPrimaryChange " + name.address());
        if (mConnected) {
            Log.i("yy-connect", "onPrimaryChange notify out to reconnect");
            notifyReConnecting();
        }

        LoginHelper.LoginResult result = mLoginHelper.login(Env.videoId(), name);
        if (result != null) {
            // After a successful login, the sender becomes non-blocking with a heartbeat and no
            // beat check, and any reconnect countdown is stopped.
            name.setBlockingMode(false);
            name.enableCheckBeat(false);
            name.enableHeartBeat(true);
            stopReConnectTimer();
            if (!mConnected) {
                mConnected = true;
                notifyConnect();
                if (result.isUdp && Env.videoClient().isP2pEnabled()) {
                    // start P2P hole punching
                    Env.videoClient().startP2pPunchHole(result.remoteAddr);
                }
            } else {
                notifyChange();
            }
            Log.i("yy-connect", "Join Channel SUCCESSFUL, use "
                    + result.time
                    + "ms, addr "
                    + (name.isTcp() ? "tcp " : "udp ")
                    + name.address().toString());
        } else {
            // Promotes the secondary, which triggers another onPrimaryChange, or reports an empty
            // primary when there is no secondary.
            mChooser.invalidatePrimary();
            if (name.address() != null) {
                Log.e("yy-connect", "Join Channel FAIL, addr " + (name.isTcp() ? "tcp " : "udp ")
                        + name.address().toString());
            }
        }
    }

    @Override
    public void onPrimaryEmpty() {
        Log.e("yy-connect", "onPrimaryEmpty");
        if (mConnected) {
            startReConnectTimer();
        }
    }

    /**
     * The secondary is kept as a non-blocking standby with beat checking on and heartbeat off,
     * unlike the primary's setup.
     */
    @Override
    public void onSecondaryChange() {
        final NetSender name = mChooser.secondary();
        if (name != null) {
            Log.i("yy-connect", "onSecondaryChange " + name.address());
            name.setBlockingMode(false);
            name.enableCheckBeat(true);
            name.enableHeartBeat(false);
        }
    }

    @Override
    public void onConnBreak(NetSender name) {
        Log.e("yy-connect", "connBreak");
        mChooser.invalidateSender(name);
    }

    public void connect() {
        mChooser.start(mAddrs);
    }

    /**
     * The timer is stopped before the flag is cleared, so a timer tick cannot call connect() after
     * the senders are closed.
     */
    public void disconnect() {
        stopReConnectTimer();
        mConnected = false;
        mChooser.stop(true);
    }

    /**
     * Example: runs at 0, 4, 8 and 12 s raise mWaitMS to 4000 through 16000 and each call
     * connect(); the run at 16 s reaches 20000, cancels, and reports a disconnect if still
     * connected. A connect() made while a round is pending is ignored by ChooseConn.
     */
    private void startReConnectTimer() {
        Log.i("yy-connect", "startReConnectTimer");
        synchronized (mTimeoutTaskSync) {
            if (mTimeoutTask == null) {
                mWaitMS = 0;
                mTimeoutTask = new TimerTask() {
                    @Override
                    public void run() {
                        mWaitMS += MS_EVERY_WAIT;
                        if (mWaitMS >= MS_MAX_WAIT) {
                            cancel();
                            synchronized (mTimeoutTaskSync) {
                                // The task was already replaced or cleared by stopReConnectTimer,
                                // so this stale run must not report a disconnect.
                                if (mTimeoutTask != this) {
                                    return;
                                }
                                mTimeoutTask = null;
                            }

                            if (mConnected) {
                                mConnected = false;
                                Log.i("yy-connect", "startReConnectTimer notifyDisconnect mWaitMS:" + mWaitMS);
                                notifyDisconnect();
                            }
                        } else {
                            Log.i("yy-connect", "startReConnectTimer mWaitMS:" + mWaitMS);
                            connect();
                        }
                    }
                };
                connect();
                Daemon.timer().schedule(mTimeoutTask, 0, MS_EVERY_WAIT);
            }
        }
    }

    /**
     * Called after a successful login and on disconnect; it cancels any pending retries.
     */
    public void stopReConnectTimer() {
        Log.i("yy-connect", "stopReConnectTimer");
        synchronized (mTimeoutTaskSync) {
            if (mTimeoutTask != null) {
                mTimeoutTask.cancel();
                mTimeoutTask = null;
            }
        }
    }
}
