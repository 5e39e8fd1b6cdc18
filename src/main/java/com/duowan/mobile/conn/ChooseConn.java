/*
 * Probes every media-server address at once, using one ChoosePort per address, and keeps up to two
 * working senders as primary and secondary, preferring UDP over TCP. start() records the address
 * list and begins a round; each chooser reports back through onPortChosen or onPortChooseFail,
 * which lower the pending count, and successes go through processResult to fill the slots.
 * Listener callbacks are posted to a Handler on the Daemon looper. invalidatePrimary and
 * invalidateSender promote the secondary and post a new round whenever a slot is empty. A
 * 20-second timer reports an empty primary if none has arrived by then.
 */
package com.duowan.mobile.conn;

import android.os.Handler;

import com.duowan.mobile.env.Daemon;
import com.duowan.mobile.mem.IAllocator;
import com.duowan.mobile.network.NetSender;
import com.duowan.mobile.protocol.PPackVideoStreamData;
import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.utils.Utils;
import com.duowan.mobile.xiaomi.videosdk.IPInfo;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class ChooseConn implements ChoosePort.OnPortChosenListener {

    /**
     * Delay in milliseconds (20 s) before the timer reports that no primary was found.
     */
    private static final long MS_MAX_WAIT = 20000L;

    public interface OnConnChosenListener {
        void onPrimaryChange();
        void onPrimaryEmpty();
        void onSecondaryChange();
    }

    private static final NetSender EMPTY_SENDER = new NetSender() {

        ByteBuffer mBuf = ByteBuffer.allocateDirect(1076);

        @Override
        public void setBlockingMode(boolean blocking) {}

        @Override
        public boolean write(ByteBuffer p) { return false; }

        @Override
        public ByteBuffer read() { return null; }

        @Override
        public void close() {}

        @Override
        public long bytesRead() { return 0; }

        @Override
        public long bytesWrite() { return 0; }

        @Override
        public void enableHeartBeat(boolean enable) {}

        @Override
        public void enableCheckBeat(boolean enable) {}

        @Override
        public boolean checkBeat() { return false; }

        @Override
        public int rttMS() { return 0; }

        @Override
        public int rttRS() { return 0; }

        @Override
        public int ulRecv() { return 0; }

        @Override
        public int ulSend() { return 0; }

        @Override
        public void enableP2PBeat(boolean enable) {}

        @Override
        public boolean prepare() { return false; }

        @Override
        public boolean isBlocking() { return false; }

        @Override
        public int pktsRead() { return 0; }

        @Override
        public int pktsWrite() { return 0; }

        @Override
        public boolean isTcp() { return false; }

        @Override
        public InetSocketAddress address() { return null; }

        @Override
        public int rto() {return 0;}

        @Override
        public int pktsVideoReadAll() { return 0; }

        @Override
        public int pktsVideoWriteAll() { return 0; }

        @Override
        public int pktsVideoReadNoDup() { return 0; }

        @Override
        public int pktsVideoWriteNoDup() { return 0; }

        @Override
        public int pktsVideoWriteNoAck() { return 0; }

        @Override
        public int maxSendQueueLen() { return 0; }

        @Override
        public int sendQueueLen() { return 0; }

        @Override
        public int maxSendWaitTime() { return 0; }

        @Override
        public int sendWaitTime() { return 0; }

        @Override
        public int minRto() { return 0; }

        @Override
        public int maxRto() { return 0; }

        @Override
        public IAllocator sendBufAllocator() {
            return new IAllocator() {
                @Override
                public ByteBuffer obtain() {
                    // Every obtain hands out the same 1076-byte direct buffer, only resetting its
                    // position and limit, so all callers share one buffer.
                    mBuf.clear();
                    return mBuf;
                }

                @Override
                public boolean recycle(ByteBuffer p) { return false; }

                @Override
                public void reset() { }

                @Override
                public ByteBuffer reference(ByteBuffer p) { return null; }
            };
        }

        @Override
        public void resetMaxSendWaitTime() {
        }

        @Override
        public void resetMaxMinRto() {
        }

        @Override
        public int pktsVideoFec() {
            return 0;
        }

        @Override
        public long bytesVideoReadFec() {
            return 0;
        }

        @Override
        public long bytesVideoFec() {
            return 0;
        }

        @Override
        public long pktsVideoWriteBytesNoDup() {
            return 0;
        }

        @Override
        public long bytesVideoWriteAll() {
            return 0;
        }

        @Override
        public void setSendWindowSizeInFrame(int s) {
        }

        @Override
        public int queueEmptySize() {
            return 0;
        }

        @Override
        public boolean queueVideo(PPackVideoStreamData p) {
            return false;
        }

        @Override
        public void clearQueue() {
        }

    };

    /**
     * Listener callbacks run on the Daemon looper thread rather than on chooser worker or timer
     * threads.
     */
    private Handler mCBHandler = new Handler(Daemon.looper());
    private ArrayList<ChoosePort> mChoosers = new ArrayList<ChoosePort>();
    /**
     * Number of choosers in the current round that have not yet reported; while it is above zero,
     * startChoose ignores new requests.
     */
    private AtomicInteger mChoosingCount = new AtomicInteger();
    private Object mUpdateSync = new Object();

    /**
     * Index of the primary's server in the address list, or -1 when there is none; startChoose
     * uses it to skip probing that server again.
     */
    private int mPrimaryId = -1;
    private int mSecondaryId = -1;
    private NetSender mPrimary;
    private NetSender mSecondary;

    private MSAddrs mLastAddrs;
    private TimerTask mTimeoutTask;

    private OnConnChosenListener mListener;

    private Object mTimeoutTaskSync = new Object();
    private Object mProcessResultSync = new Object();

    public ChooseConn(OnConnChosenListener listener) {
        assert (listener != null);
        mListener = listener;
    }

    public boolean start(MSAddrs addrs) {
        boolean returnValue = true;
        // A null holder, null list or empty list is rejected, and no round starts.
        if (addrs == null || addrs.get() == null || addrs.get().isEmpty()) {
            Log.e("yy-connect", "invalid argument: empry MSAddrs");
            returnValue = false;
        } else {
            mLastAddrs = addrs;
            startChoose(true);
        }
        return returnValue;
    }

    private void startChoose(boolean onlyPort) {
        Log.i("yy-connect", "startChoose: " + onlyPort);
        // A round is still pending, so this request is dropped rather than restarting choosers
        // mid-round.
        if (mChoosingCount.intValue() > 0) {
            Log.v("yy-connect", "startChoose: mChoosingCount = " + mChoosingCount.intValue());
        } else {
            // From start() this is stop(true), which also closes both senders; a restart posted by
            // invalidateSender passes false, so the surviving sender is kept and only the old
            // choosers and timer are cleared.
            stop(onlyPort);

            MSAddrs toChoose = mLastAddrs;
            synchronized (mChoosers) {
                for (int i = 0; i < toChoose.get().size(); ++i) {
                    // Example: with three addresses and the primary at index 1, choosers are made
                    // for 0 and 2 only, and the pending count becomes 2.
                    if (mPrimaryId == i) {
                        continue;
                    }
                    IPInfo ipinfo = (IPInfo) toChoose.get().get(i);
                    ChoosePort chooser = new ChoosePort(ipinfo, i, this);
                    mChoosers.add(chooser);
                }
                // The count is set before any chooser starts, so a chooser that reports
                // immediately decrements the correct total instead of having its decrement
                // overwritten.
                mChoosingCount.set(mChoosers.size());
                for (ChoosePort chooser : mChoosers) {
                    chooser.start();
                }
            }

            startTimer();
        }
    }

    /**
     * Closes the primary, turns off all three beat kinds and clears the slot and its id; it posts
     * no listener notification.
     */
    private void closePrimary() {
        synchronized (mUpdateSync) {
            if (mPrimary != null) {
                mPrimary.close();
                mPrimary.enableCheckBeat(false);
                mPrimary.enableHeartBeat(false);
                mPrimary.enableP2PBeat(false);
                mPrimary = null;
                mPrimaryId = -1;
            }
        }
    }

    private void closeSecondary() {
        synchronized (mUpdateSync) {
            if (mSecondary != null) {
                mSecondary.close();
                mSecondary.enableCheckBeat(false);
                mSecondary.enableHeartBeat(false);
                mSecondary.enableP2PBeat(false);
                mSecondary = null;
                mSecondaryId = -1;
            }
        }
    }

    /**
     * Always cancels the timer, stops and forgets every chooser and zeroes the pending count; only
     * fully=true also closes the primary and secondary senders.
     */
    public void stop(boolean fully) {
        if (fully) {
            closePrimary();
            closeSecondary();
        }

        stopTimer();

        synchronized (mChoosers) {
            for (ChoosePort chooser : mChoosers) {
                chooser.stop();
            }
            mChoosers.clear();
            // Resetting the count lets the next startChoose run even if stopped choosers never
            // reported.
            mChoosingCount.set(0);
        }
    }

    private void notifyPrimaryChange() {
        mCBHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onPrimaryChange();
            }
        });
    }

    private void notifySecondaryChange() {
        mCBHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onSecondaryChange();
            }
        });
    }

    private void notifyPrimaryEmpty() {
        mCBHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onPrimaryEmpty();
            }
        });
    }

    /**
     * Closes the current primary and, if a secondary exists, moves it into the primary slot with
     * beats off and blocking mode on, ready for the blocking login that the listener's
     * onPrimaryChange performs; without a secondary, the listener is told the primary is empty.
     */
    public synchronized void invalidatePrimary() {
        closePrimary();
        if (mSecondary != null) {
            synchronized (mUpdateSync) {
                mPrimary = mSecondary;
                mPrimaryId = mSecondaryId;
                mPrimary.enableCheckBeat(false);
                mPrimary.enableHeartBeat(false);
                mPrimary.enableP2PBeat(false);
                mPrimary.setBlockingMode(true);
                mSecondary = null;
                mSecondaryId = -1;
            }
            notifyPrimaryChange();
        } else {
            notifyPrimaryEmpty();
        }
    }

    /**
     * Called when a sender breaks: a broken primary is replaced through invalidatePrimary, a
     * broken secondary is closed, and any other non-null sender is just closed.
     */
    public synchronized void invalidateSender(NetSender name) {
        synchronized (mUpdateSync) {
            if (name == mPrimary) {
                invalidatePrimary();
            } else if (name == mSecondary) {
                closeSecondary();
            } else {
                if (name != null) {
                    Log.w("yy-connect", "non-primary-secondary sender, addr=" + name.address());
                    //release useless sender
                    name.close();
                }
            }

            // Whenever a slot is now empty, a new round is posted to the handler thread, so it
            // starts after this call has returned and released its locks.
            if (mPrimary == null || mSecondary == null) {
                //restart choosing ports
                mCBHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startChoose(false);
                    }
                });
            }
        }
    }

    /**
     * Never returns null; with no primary, callers get the inert EMPTY_SENDER.
     */
    public NetSender primary() {
        return mPrimary != null ? mPrimary : EMPTY_SENDER;
    }

    /**
     * May return null when no secondary has been chosen.
     */
    public NetSender secondary() {
        return mSecondary;
    }

    private void startTimer() {
        synchronized (mTimeoutTaskSync) {
            if (mTimeoutTask == null) {
                mTimeoutTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Only reports emptiness and does not clear mTimeoutTask; stop(), which
                        // every startChoose calls first, clears it so the next round can schedule
                        // a new timer.
                        if (mPrimary == null) {
                            notifyPrimaryEmpty();
                        }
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
     * Fills the slots in order: empty primary, then a TCP primary replaced by UDP, then empty
     * secondary, then a TCP secondary replaced by UDP; otherwise the new sender is closed.
     * Example: with a UDP primary and a UDP secondary, a third UDP sender is closed.
     */
    private void processResult(final NetSender name, int id) {
        if (name == null) {
            return;
        }

        synchronized (mUpdateSync) {
            if (mPrimary == null) {
                mPrimary = name;
                mPrimaryId = id;
                notifyPrimaryChange();
            } else
            if (mPrimary.isTcp() && !name.isTcp()) {
                //prefer UDP over TCP
                mPrimary.close();
                mPrimary = name;
                mPrimaryId = id;
                notifyPrimaryChange();
            } else
            if (mSecondary == null) {
                mSecondary = name;
                mSecondaryId = id;
                notifySecondaryChange();
            } else
            if (mSecondary.isTcp() && !name.isTcp()) {
                //prefer UDP over TCP
                mSecondary.close();
                mSecondary = name;
                mSecondaryId = id;
                notifySecondaryChange();
            } else {
                name.close();
            }
        }
    }

    @Override
    public void onPortChosen(final NetSender name, int id) {
        Log.i("yy-connect", "onPortChosen, addr = " + (name.isTcp() ? "tcp " : "udp ")
                + name.address());

        // Each report, success or failure, lowers the pending count, so a new round can start once
        // every chooser in this one has reported.
        mChoosingCount.decrementAndGet();
        processResult(name, id);
    }

    @Override
    public void onPortChooseFail(int ip) {
        Log.e("yy-connect", "onPortChooseFail: " + Utils.getIpString(ip));

        mChoosingCount.decrementAndGet();
    }
}
