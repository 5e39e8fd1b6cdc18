package com.duowan.mobile.xiaomi.media;

import java.util.HashSet;
import java.util.LinkedList;

/**
 * Loss and jitter of the link as frames arrive, before the jitter buffer reorders them. Every
 * arriving frame counts in linkIn; one whose seq was seen within the window counts as a duplicate.
 * Frames the buffer accepted (addFrame) feed the jitter estimate, and the in-order ones the loss
 * distribution, in CalcuLossDistr's 7 buckets.
 */
public class CalcuMediaLinkLoss {
	private final JitterCalList mJitterCalList;
	private final int mWindowFrames;
	private final HashSet<Integer> mSeenSeqs = new HashSet<Integer>();
	private final LinkedList<Integer> mSeenOrder = new LinkedList<Integer>();
	private final int[] mLinkLossArray = new int[DummyJitterBuffer.LOSS_ARRAY_SIZE];

	private int mLinkInCount = 0;
	private int mLinkNormalCount = 0;
	private int mLinkDupCount = 0;
	private boolean mInitSeq = false;
	private int mExpectSeq = 0;

	/**
	 * @param window span in ms over which duplicates are detected and jitter is estimated
	 * @param packetPeriod ms of audio per packet
	 */
	public CalcuMediaLinkLoss(int window, int packetPeriod) {
		mWindowFrames = Math.max(1, window / packetPeriod);
		mJitterCalList = new JitterCalList(mWindowFrames, packetPeriod);
	}

	public synchronized void linkIn(VoiceFrame frame) {
		mLinkInCount++;
		if (!mSeenSeqs.add(frame.seq)) {
			mLinkDupCount++;
			return;
		}
		mSeenOrder.add(frame.seq);
		if (mSeenOrder.size() > mWindowFrames) {
			mSeenSeqs.remove(mSeenOrder.removeFirst());
		}
	}

	/**
	 * @param isLast whether the frame landed at the tail of the buffer, i.e. arrived in order
	 */
	public synchronized void addFrame(VoiceFrame frame, boolean isLast) {
		mLinkNormalCount++;
		mJitterCalList.addFrame(frame, isLast);
		if (!isLast) {
			return;
		}
		if (mInitSeq && frame.seq > mExpectSeq) {
			CalcuLossDistr.calcuLossDistr(frame.seq, mExpectSeq, mLinkLossArray);
		}
		mInitSeq = true;
		mExpectSeq = frame.seq + 2;
	}

	public int calculateJitter() {
		return mJitterCalList.calculateJitter();
	}

	public int[] getLinkLossArray() {
		return mLinkLossArray;
	}

	public synchronized int getLinkInCount() {
		return mLinkInCount;
	}

	public synchronized int getLinkNormalCount() {
		return mLinkNormalCount;
	}

	public synchronized int getLinkDupCount() {
		return mLinkDupCount;
	}
}
