/*
 * Keeps a sliding window of the latest avgSize samples and their running sum, adding each new
 * sample and subtracting the one it evicts. average returns null until the window is full. After
 * that it divides the sum into the shared avg object and caches that result until the next push or
 * reset.
 */
package com.duowan.mobile.stat;

import java.util.LinkedList;

public class Average<T extends Calcable<T>> {

	

	private int mAverageSize = 5;
	
	private LinkedList<T> mHistory = new LinkedList<T>();
	
	private T mSum ;
	
	private volatile T mAverage;
	private T mAvg;
	
	public Average(int avgSize, T sum, T avg) {
		super();
		mAverageSize = avgSize;
		mSum = sum;
		mAvg = avg;
	}
	
	public void reset() {
		mHistory.clear();
		mSum.reset();
		mAverage = null;
	}
	
	public void push(T data) {
		if(data == null)
			return;
		if(mHistory.size()>= mAverageSize) {
			T first = mHistory.removeFirst();
			if(first != null) {
				first.minusFrom(mSum);
			}
		}
		
		mHistory.add(data);
		data.sumTo(mSum);
		mAverage = null;
		
	}
	
	public T average() {
		T average = mAverage;
		if(average != null) {
			return average;
		}
		if(mHistory.size() < mAverageSize) {
			return null;
		}
		
		mSum.divide(mHistory.size() , mAvg);
		mAverage = mAvg;
		return mAverage;
	}

}
