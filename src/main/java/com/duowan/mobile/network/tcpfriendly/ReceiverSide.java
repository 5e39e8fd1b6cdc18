package com.duowan.mobile.network.tcpfriendly;

import com.duowan.mobile.util.Log;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * TFRC receiver (RFC 5348, sections 5 and 6), the peer of SenderSide. It watches the 16-bit link
 * seqs of arriving packets: a seq is lost once NDUPACK later seqs have arrived without it, and
 * losses within one rtt of the first form one loss event. The loss event rate p (in 1/10000, the
 * unit of Utils.lookupFp) and the receive rate are reported once per rtt, and at once when a new
 * loss event starts.
 */
public class ReceiverSide {

    public interface IReceiverNotifier {
        void notifyFeedback(int linkSeq, int lossEventRate, int x_recv);

        void notifyPacketLossDetected(int seq);
    }

    private static final int NDUPACK = 3;
    private static final int MAX_INTERVALS = 8;
    private static final double[] WEIGHTS = {1.0, 1.0, 1.0, 1.0, 0.8, 0.6, 0.4, 0.2};

    /** Round-trip time in ms; set by the owner or carried by the packets. */
    int r = 100;

    private final IReceiverNotifier mNotifier;
    private long mHighest = -1;
    private long mFirst;
    private final TreeSet<Long> mMissing = new TreeSet<Long>();
    /** Closed loss intervals in packets, newest first. */
    private final ArrayDeque<Integer> mIntervals = new ArrayDeque<Integer>();
    private long mEventStartSeq = -1;
    private long mEventStartMs;
    private long mLastFeedbackMs = -1;
    private int mBytesSinceFeedback;

    public ReceiverSide(IReceiverNotifier notifier) {
        mNotifier = notifier;
    }

    /**
     * rtt is the sender's estimate carried by the packet; 0 keeps r as it is.
     */
    public void onPacketArrive(int seq, int rtt, int size) {
        long now = System.currentTimeMillis();
        if (rtt > 0) {
            r = rtt;
        }
        mBytesSinceFeedback += size;
        if (mHighest < 0) {
            mHighest = seq & 0xFFFF;
            mFirst = mHighest;
            mLastFeedbackMs = now;
            return;
        }
        int diff = ((seq - (int) (mHighest & 0xFFFF) + 0x8000) & 0xFFFF) - 0x8000;
        long ext = mHighest + diff;
        boolean newEvent = false;
        if (diff > 0) {
            for (long s = mHighest + 1; s < ext; s++) {
                mMissing.add(s);
            }
            mHighest = ext;
            Iterator<Long> it = mMissing.iterator();
            while (it.hasNext()) {
                long s = it.next();
                if (mHighest - s < NDUPACK) {
                    break;
                }
                it.remove();
                mNotifier.notifyPacketLossDetected((int) (s & 0xFFFF));
                newEvent |= onLoss(s, now);
            }
        } else {
            mMissing.remove(ext);
        }
        if (newEvent || now - mLastFeedbackMs >= r) {
            int elapsed = (int) Math.max(now - mLastFeedbackMs, 1);
            int xRecv = (int) (mBytesSinceFeedback * 1000L / elapsed);
            mNotifier.notifyFeedback((int) (mHighest & 0xFFFF), lossEventRate(), xRecv);
            mLastFeedbackMs = now;
            mBytesSinceFeedback = 0;
        }
    }

    /**
     * True when the loss at seq opens a new loss event.
     */
    private boolean onLoss(long seq, long now) {
        if (mEventStartSeq >= 0 && now - mEventStartMs <= r) {
            return false;
        }
        long start = mEventStartSeq >= 0 ? mEventStartSeq : mFirst;
        mIntervals.addFirst((int) Math.max(seq - start, 1));
        while (mIntervals.size() > MAX_INTERVALS) {
            mIntervals.removeLast();
        }
        mEventStartSeq = seq;
        mEventStartMs = now;
        Log.d("yy-tcpfriendly", "new loss event at seq " + (seq & 0xFFFF) + ", p=" + lossEventRate());
        return true;
    }

    /**
     * p = 1 / I_mean in units of 1/10000, 0 before the first loss. I_mean is the larger weighted
     * mean of the intervals with and without the open one (RFC 5348 5.4).
     */
    int lossEventRate() {
        if (mIntervals.isEmpty()) {
            return 0;
        }
        int open = (int) (mHighest - mEventStartSeq);
        double withOpen = weightedMean(open, true);
        double closed = weightedMean(0, false);
        double mean = Math.max(withOpen, closed);
        int p = (int) Math.round(Utils.INT_P_FIRT_LEVEL / mean);
        return Math.max(1, Math.min(p, Utils.INT_P_FIRT_LEVEL));
    }

    private double weightedMean(int open, boolean withOpen) {
        double sum = 0;
        double weights = 0;
        int i = 0;
        if (withOpen) {
            sum += open * WEIGHTS[0];
            weights += WEIGHTS[0];
            i = 1;
        }
        for (int interval : mIntervals) {
            if (i >= WEIGHTS.length) {
                break;
            }
            sum += interval * WEIGHTS[i];
            weights += WEIGHTS[i];
            i++;
        }
        return sum / weights;
    }
}
