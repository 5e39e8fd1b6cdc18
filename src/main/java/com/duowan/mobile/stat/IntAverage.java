/*
 * Moving average over a fixed ring of the last avgSize ints, kept through a running sum; before
 * the ring fills, it averages only the values pushed so far.
 */
package com.duowan.mobile.stat;

public class IntAverage {

	private final int mAvgSize;
	private int[] mHistory = null;
	private int mSum = 0;
	private int mAvg = -1;
	private int mLast = -1;
	private int mPos = 0;
	private boolean mFull = false;
	
	public IntAverage(int avgSize) {
		super();
		mAvgSize = avgSize;
		mHistory = new int[avgSize];
	}
	
	public void push(int val) {
		if(mFull) {
			mSum -= mHistory[mPos];
		}
		mHistory[mPos] = val;
		mSum += val;
		mLast = val;
		mPos = (mPos+1) % mAvgSize;
		if(!mFull) {
			if(mPos == 0) {
				mFull = true;
			}
		}
		if(mFull) {
			mAvg = mSum/ mAvgSize;
		} else {
			// Example with size 3: pushing 4 then 7 leaves mPos at 2, and avg is 11/2 = 5 after
			// truncation.
			mAvg = mSum/ mPos;
		}
		
	}
	
	public boolean isFull() {
		return mFull;
	}
	
	public boolean isEmpty() {
		return !mFull && mPos == 0;
	}
	
	public int avg() {
		return mAvg;
	}
	
	public int last() {
		return mLast;
	}
	
	public void reset() {
		mFull = false;
		mPos = 0;
		mSum = 0;
		mAvg = -1;
	}

}
