package com.yy.mobile.util;

/**
 * Keeps the running sum of the last kWindowSize pushed values in a ring buffer.
 */
public class IntSum {
    private int mData[];
    private int mSum = 0;
    private int mPos = 0;
    private boolean mFull = false;

    /**
     * window_size must be positive; zero makes push throw on the modulo.
     */
    public IntSum(int window_size) {
        kWindowSize = window_size;
        mData = new int[kWindowSize];
    }
    public final int kWindowSize;

    /*
	 * Push one value.
	 */
    public void push(int val) {
        if (mFull) {
            // Once full, mPos is the oldest slot, so drop it first; window 3, pushes 1,2,3,4 give
            // sum 6, then 9.
            mSum -= mData[mPos];
        }
        mData[mPos] = val;
        mSum += val;
        mPos = (mPos + 1) % kWindowSize;
        if (!mFull && mPos == 0) {
            mFull = true;
        }
    }

    /*
     * Is the buffer full?
     */
    public boolean isFull() {
        return mFull;
    }

    public boolean isEmpty() {
        return !mFull && mPos == 0;
    }

    /*
	 * Get the Sum of the values in the buffer.
	 */
    public int getSum() {
        return mSum;
    }

    /*
	 * Reset the buffer.
	 */
    public void reset() {
        // Old values stay in mData but are never subtracted, since mFull stays false until every
        // slot is rewritten.
        mFull = false;
        mPos = 0;
        mSum = 0;
    }
}
