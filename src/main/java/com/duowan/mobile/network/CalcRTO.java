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
     * stampc is the send time (low 32 bits of the ms clock) of the copy the ack answers. A
     * positive sinceResend means a resend went out before this answer came, so the rto fired
     * early: it is then raised to at least this round trip.
     */
    public void onNewRTT(int stampc, int sinceResend) {
        int rtt = (int) System.currentTimeMillis() - stampc;
        if (rtt < 0 || rtt > 60000) {
            return;
        }
        update(rtt, sinceResend > 0);
    }

    private synchronized void update(int rtt, boolean early) {
        if (mSrtt < 0) {
            mSrtt = rtt;
            mRttVar = rtt / 2;
        } else {
            mRttVar = (3 * mRttVar + Math.abs(mSrtt - rtt)) / 4;
            mSrtt = (7 * mSrtt + rtt) / 8;
        }
        int rto = mSrtt + 4 * mRttVar;
        if (early) {
            rto = Math.max(rto, rtt);
        }
        mRto = Math.max(MIN_RTO, Math.min(MAX_RTO, rto));
        mMaxRto = Math.max(mMaxRto, mRto);
        mMinRto = Math.min(mMinRto, mRto);
    }
}
