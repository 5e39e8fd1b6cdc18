package com.duowan.mobile.network.tcpfriendly;

import com.duowan.mobile.stat.IntAverage;

/**
 * Available bandwidth in bytes per second: the average of the last SAMPLES send rates that the
 * TCP-friendly sender settled on, 0 before the first.
 */
public class CalcBandwidth {
    private static final int SAMPLES = 8;

    private final IntAverage mRates = new IntAverage(SAMPLES);

    public synchronized void push(int x) {
        if (x > 0) {
            mRates.push(x);
        }
    }

    public synchronized int getBandwidth() {
        return mRates.isEmpty() ? 0 : mRates.avg();
    }
}
