/*
 * Estimates receive jitter for a stream of voice frames. addFrame stores each frame's send stamp,
 * local receive time and sequence index. In-order frames are given a jitter value measured against
 * the previous entry, while out-of-order frames are slotted in by index and have no value.
 * calculateJitter trims the oldest entries, adds a one-time penalty for index gaps and returns 1.5
 * times the largest value. Both methods lock the instance, so they can share the list.
 */
package com.duowan.mobile.xiaomi.media;

import java.util.Iterator;
import java.util.LinkedList;

public class JitterCalList {
	private class JitterData {
		int index;
		int sendtime;
		int recvtime;
		int jitter = -1;
		boolean calculated = false;
	}

	private final static int MAX_DATA_SIZE = 50;
	private final static int MAX_GAP = 10;
	private LinkedList<JitterData> mJitterDataList = new LinkedList<JitterData>();
	private int mMaxCount = 0;
	private int mPacketPeriod = 0;
	private int mValidJitterData = 0;

	public JitterCalList(int max_count, int packet_period) {
		mMaxCount = max_count;
		mPacketPeriod = packet_period;
	}

	public void setPacketPeriod(int packet_period) {
		mPacketPeriod = packet_period;
	}

	public synchronized void addFrame(VoiceFrame frame, boolean inorder) {
		JitterData jitterData = new JitterData();
		jitterData.sendtime = frame.timestamp;
		// Only the low 32 bits of the clock are kept, but differences between two nearby readings
		// still come out right in int arithmetic.
		jitterData.recvtime = (int) System.currentTimeMillis();
		jitterData.index = AudioProfile.getIndex(frame.seq);

		// The list holds at most MAX_DATA_SIZE entries, and dropping the oldest also uncounts it
		// if it carried a value.
		if (mJitterDataList.size() >= MAX_DATA_SIZE) {
			JitterData first = mJitterDataList.getFirst();
			if (first.jitter != -1) {
				--mValidJitterData;
			}

			mJitterDataList.remove();
		}

		// An out-of-order frame goes before the first entry with a larger index and keeps jitter
		// -1, so it is never counted as valid.
		if (!inorder) {
			Iterator<JitterData> iter = mJitterDataList.iterator();
			int idx = 0;
			while (iter.hasNext()) {
				JitterData elem = iter.next();
				if (elem.index > jitterData.index) {
					break;
				}

				idx++;
			}

			mJitterDataList.add(idx, jitterData);

			return;
		}

		if (!mJitterDataList.isEmpty()) {
			JitterData last = mJitterDataList.getLast();

			// This is the change in receive spacing minus the change in send spacing. For example,
			// sends at 100 and 120 received at 1000 and 1030 give |30 - 20| = 10.
			jitterData.jitter = Math.abs(jitterData.recvtime
					- last.recvtime
					- (jitterData.sendtime - last.sendtime));

			++mValidJitterData;
		}

		mJitterDataList.add(jitterData);
	}

	// Extra delay for packets missing between two consecutive entries
	private int calculateMissPenalty(JitterData curJitter, JitterData lastJitter) {
		int diff = 0;

		if (lastJitter == null) {
			return 0;
		}

		int index_diff = curJitter.index - lastJitter.index;
		index_diff -= 1;

		if (index_diff < 0) {
			index_diff = 0;
		}

		// Gaps wider than MAX_GAP get no penalty. For example, indices 5 and 8 with a period of 20
		// give (3 - 1) * 20 = 40.
		if (index_diff > MAX_GAP) {
			index_diff = 0;
		}

		diff = index_diff * mPacketPeriod;

		return diff;
	}

	public synchronized int calculateJitter() {
		Iterator<JitterData> iter = mJitterDataList.iterator();
		int maxJitter = 0;
		JitterData lastJitterData = null;

		while (iter.hasNext()) {
			JitterData elem = iter.next();

			// While more than mMaxCount valued entries remain, entries are removed from the front,
			// including unvalued ones, and each removed entry still becomes the neighbour for the
			// next one.
			if (mValidJitterData > mMaxCount) {
				if (elem.jitter != -1) {
					--mValidJitterData;
				}

				iter.remove();
			} else {
				// The calculated flag makes the gap penalty apply once per entry across repeated
				// calls.
				if (elem.jitter != -1 && lastJitterData != null
						&& !elem.calculated) {
					elem.jitter += calculateMissPenalty(elem, lastJitterData);
					elem.calculated = true;
				}

				if (elem.jitter > maxJitter)
					maxJitter = elem.jitter;
			}

			lastJitterData = elem;
		}

		// For example, a largest value of 40 returns 40 * 3 / 2 = 60 in integer arithmetic; an
		// empty list returns 0.
		return maxJitter * 3 / 2;
	}
}
