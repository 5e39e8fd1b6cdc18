/*
 * For one server IP, starts one thread per UDP port that prepares a UDPChannel and waits for its
 * beat check; the first channel to pass is reported through onPortChosen, and any later ones are
 * closed. If none passes within 20 seconds, the timer asks getTcpSender for a fallback, gets none,
 * and reports onPortChooseFail. start() clears the previous round with stop(), builds and starts
 * the threads, then arms the timer; stop() cancels the timer and interrupts and joins every
 * thread.
 */
package com.duowan.mobile.conn;

import com.duowan.mobile.env.Daemon;
import com.duowan.mobile.network.NetSender;
import com.duowan.mobile.network.UDPChannel;
import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.utils.Utils;
import com.duowan.mobile.xiaomi.videosdk.IPInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.TimerTask;

public class ChoosePort {

    private static final long MS_MAX_WAIT = 20000;

    public static interface OnPortChosenListener {
        void onPortChosen(NetSender name, int id);
        void onPortChooseFail(int ip);
    }
    /**
     * Runs on its own thread: a sender that both prepares and passes checkBeat is offered to
     * reportResult, and otherwise it is closed.
     */
    class Worker implements Runnable {
        private NetSender mSender;

        public Worker(NetSender sender) {
            super();
            assert(sender != null);
            mSender = sender;
        }

        @Override
        public void run() {
            if (mSender.prepare() && mSender.checkBeat()) {
                reportResult(mSender);
            } else {
                mSender.close();
            }
        }
    }

    private IPInfo mIpInfo;
    private int mIpId;

    private OnPortChosenListener mListener;
    private TimerTask mTimeoutTask;
    private ArrayList<Thread> mCheckers = new ArrayList<Thread>();
    /**
     * Ensures the listener gets at most one result per start(); start() resets it and reportResult
     * sets it.
     */
    private boolean mHasReported;
    private Object mTimeoutTaskSync = new Object();
    private Object mReportResultSync = new Object();

    public ChoosePort(IPInfo ipInfo, int id, OnPortChosenListener listener) {
        super();
        mIpInfo = ipInfo;
        mIpId = id;
        mListener = listener;
    }

    /**
     * Builds, but does not start, one checker thread per UDP port, and returns how many were
     * built; it returns 0 if the IP cannot be turned into an address.
     */
    private int prepare() {
        final ArrayList<Thread> checkers = mCheckers;

        InetAddress ip = null;
        try {
            ip = InetAddress.getByAddress(Utils.getIPArray(mIpInfo.getIP()));
        } catch (UnknownHostException e) {
            Log.e("yy-connect", "convert IP " + mIpInfo.getIP() + " to netAddr fail", e);
            return 0;
        }

        //<1> prepare UDP
        Log.i("yy-connect", "prepare UDP for IP: " + ip);
        for (Integer port : mIpInfo.getUdpPorts()) {
            Log.i("yy-connect", "port: " + port.intValue());
            InetSocketAddress addr = new InetSocketAddress(ip, port.intValue());
            NetSender sender = new UDPChannel(addr);
            Thread t = new Thread(new Worker(sender));
            t.setName(addr.toString());
            checkers.add(t);
        }

        return checkers.size();
    }

    public void start() {
        // Stopping first joins any threads from a previous round before the list is reused.
        stop();
        mHasReported = false;

        synchronized (mCheckers) {
            final int size = prepare();
            // With no ports, neither threads nor the timer are started, so nothing is reported for
            // this address.
            if (size <= 0) {
                Log.e("yy-connect", "prepare return empty");
                return;
            }
            for (Thread t: mCheckers) {
                t.start();
            }
        }

        startTimer();
    }

    public void stop() {
        stopTimer();

        synchronized (mCheckers) {
            for (Thread t: mCheckers) {
                t.interrupt();
            }
            for (Thread t: mCheckers) {
                try {
                    t.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mCheckers.clear();
        }
    }

    /**
     * Returns null, so the timeout path always ends in onPortChooseFail.
     */
    private NetSender getTcpSender() {
        return null;
    }

    private void startTimer() {
        synchronized (mTimeoutTaskSync) {
            if (mTimeoutTask == null) {
                mTimeoutTask = new TimerTask() {
                    @Override
                    public void run() {
                        Log.i("yy-connect", "ChoosePort timeout:" + Utils.getIpString(mIpInfo.getIP()));
                        reportResult(null);
                    }
                };
                Daemon.timer().schedule(mTimeoutTask, MS_MAX_WAIT);
            }
        }
    }

    private void stopTimer() {
        synchronized (mTimeoutTaskSync) {
            if (mTimeoutTask != null) {
                mTimeoutTask.cancel();
                mTimeoutTask = null;
            }
        }
    }

    /**
     * Synchronized so that racing workers and the timer decide the result once: a success stops
     * the timer and is passed on only if it comes first, later successes are closed, and a timeout
     * after any report is ignored.
     */
    private void reportResult(final NetSender name) {
        synchronized (mReportResultSync) {
            if (name != null) {
                stopTimer();

                if (!mHasReported) {
                    mHasReported = true;
                    mListener.onPortChosen(name, mIpId);
                } else {
                    name.close();
                }
            } else if (!mHasReported) { /* timed out: fall back to TCP */
                mHasReported = true;
                NetSender tcpName = getTcpSender();
                if (tcpName != null) {
                    mListener.onPortChosen(tcpName, mIpId);
                } else {
                    mListener.onPortChooseFail(mIpInfo.getIP());
                }
            }
        }
    }

}
