package com.duowan.mobile.network;

/**
 * Retransmission timeout from acked packets, after RFC 6298: srtt and rttvar smoothed by 1/8 and
 * 1/4, rto = srtt + 4 * rttvar, kept within [MIN_RTO, MAX_RTO]. Also keeps the range of rto values
 * since the last resetMaxMinRto().
 */
public class CalcRTO {
    public static final int INIT_RTO = 1000;
    public static final int MIN_RTO = 100;
    public static final int MAX_RTO = 3000;

    private int mSrtt = -1;
    private int mRttVar;
    private int mRto = INIT_RTO;
    private int mMaxRto = INIT_RTO;
    private int mMinRto = INIT_RTO;

    public synchronized int rto() {
        return mRto;
    }

    public synchronized int maxRto() {
        return mMaxRto;
    }

    public synchronized int minRto() {
        return mMinRto;
    }

    public synchronized void resetMaxMinRto() {
        mMaxRto = mRto;
        mMinRto = mRto;
    }

    /**
     * stampc is the send time (low 32 bits of the ms clock) echoed by the ack; sinceResend, when
     * above 0, is how long ago a later copy of the packet went out, which bounds the sample.
     */
    public void onNewRTT(int stampc, int sinceResend) {
        int rtt = (int) System.currentTimeMillis() - stampc;
        if (sinceResend > 0 && sinceResend < rtt) {
            rtt = sinceResend;
        }
        if (rtt < 0 || rtt > 60000) {
            return;
        }
        update(rtt);
    }

    synchronized void update(int rtt) {
        if (mSrtt < 0) {
            mSrtt = rtt;
            mRttVar = rtt / 2;
        } else {
            mRttVar = (3 * mRttVar + Math.abs(mSrtt - rtt)) / 4;
            mSrtt = (7 * mSrtt + rtt) / 8;
        }
        int rto = mSrtt + 4 * mRttVar;
        mRto = Math.max(MIN_RTO, Math.min(MAX_RTO, rto));
        mMaxRto = Math.max(mMaxRto, mRto);
        mMinRto = Math.min(mMinRto, mRto);
    }
}
