/*
 * Buffers frames in a VideoFrameArray and paces playback by each frame's display interval, scaled
 * by how full the buffer is. push stores frames, reports rejections to the drop listener, and
 * enters play once buffered play time reaches half the target delay. While playing, push wakes the
 * consumer when buffered time crosses the full target. poll first drops stale or surplus frames
 * and then returns the head frame with a scaled wait. A missing frame or an empty buffer sends
 * poll back to the empty state and raises rtoCount; ten gap-free seconds lower it by 0.25 down to
 * 0.
 */
package com.duowan.mobile.jitter;

import com.duowan.mobile.codec.VideoFrame;
import com.duowan.mobile.env.Env;
import com.duowan.mobile.util.Log;

import java.util.LinkedList;

public class VideoJitterBufferImpl2 implements IVideoJitterBuffer {
	private static final int MIN_DISPLAY_TIME = 40; // ms
	/**
	 * Speed factors in tenths: waits are frameInterval × diff / 10, so 5 plays at half the
	 * interval and 20 at double it.
	 */
	public static final int LOW_LIMIT_BUFF_DELAY = 5;
	public static final int HIGH_LIMIT_BUFF_DELAY = 20;

	private static final long JITTER_ADJ_TIME = 10000;// 毫秒
	private static final int MIN_BUFFER_MS = 300;
	private static final int MAX_BUFFER_MS = 3000;
	private static final int RTO_COUNT_MAX = 4;
	private static final int RTO_COUNT_MIN = 0;
	private static final int RTO_COUNT_INIT = 1;
	private static final double RTO_DELTA_INCREASE = 0.5;
	private static final double RTO_DELTA_DECREASE = 0.25;

	public static final int STATE_EMPTY = 0;
	public static final int STATE_WAIT = 1;// not use.
	public static final int STATE_PLAY = 2;

	private VideoJitterBuffer.OnDataAvailable mDataAvailListener;
	private VideoJitterBuffer.OnFrameDropListener mFrameDropListener;

	private int jitterlen = 0;
	private long mLostStartTs = -1; // 落帧开始时间 (只用于统计)
	private int mStuckTimes = 0; // 只用于统计
	private int mStuckTime = 0; // 只用于统计
	private int mAvgStuckTime = 0; // 只用于统计

	private int mLastPlaySeq = -1;
	private VideoFrameArray mFrameList = new VideoFrameArray(100);

	private int mState = STATE_EMPTY;

	/**
	 * Kept within [0, 4]; at 0, getBufDelay clamps the target up to 300 ms.
	 */
	private double rtoCount = RTO_COUNT_INIT;

	private long continiusPickTs;

	private int mDiscardCount = 0;

	@Override
	public void setOnFrameDropListener(VideoJitterBuffer.OnFrameDropListener listener) {
		this.mFrameDropListener = listener;
		mFrameList.setOnFrameDropListener(listener);
	}

	@Override
	public void setOnDataAvailableListener(VideoJitterBuffer.OnDataAvailable listener) {
		this.mDataAvailListener = listener;
	}

	@Override
	public synchronized boolean push(VideoFrame vf) {
		// Read before put so that a push crossing the target can be detected below.
		int leftPlayTimeBefore = mFrameList.queryLeftPlayTime();
		boolean ret = mFrameList.put(vf);
		if (ret == false) {
			if (mFrameDropListener != null) {
				mFrameDropListener.onDrop(vf);
			}
			return false;
		}

		if (mState == STATE_EMPTY) { // 空状态，尝试进入播放状态
			if (switchToPlayStat()) {
				mState = STATE_PLAY;
				continiusPickTs = System.currentTimeMillis();

				if (mDataAvailListener != null)
					mDataAvailListener.dataArrived();
			}
		} else if (mState == STATE_PLAY) { // 播放状态，需要通知播放线程
			int leftPlayTime = mFrameList.queryLeftPlayTime();
			int curRTO = totalRTO();
			// Notifies only when this push lifts buffered time from at most the target to at least
			// it. E.g. with a target of 600 ms, going from 580 to 620 notifies.
			if (leftPlayTime >= getBufDelay(curRTO) && leftPlayTimeBefore <= getBufDelay(curRTO)) {
				if (mDataAvailListener != null) {
					Log.v("yy-player", "notify play thread");
					mDataAvailListener.dataArrived();
				}
			}
		}

		return true;
	}

	// 剩余播放时长达到缓冲延迟的50%时，跳过不可播放的帧并切入播放状态
	private boolean switchToPlayStat() {
		int leftPlayTime = mFrameList.queryLeftPlayTime();
		int curRTO = totalRTO();
		// Example: a target of 600 ms starts play at 300 ms of buffered play time.
		if (leftPlayTime >= getBufDelay(curRTO) * 5 / 10) {
			skipNotPlayFrames();
			return true;
		}
		return false;
	}

	// 丢弃队首不可播放的帧
	private void skipNotPlayFrames() {
		VideoFrameArray.VideoPollData data = mFrameList.queryCurFrame();
		if (data != null) {
			// If the head has status 3, frames with status 2 are discarded too; the loop stops at
			// status 1, or at status 2 when the head was not status 3.
			boolean missPacket = (data.status == 3);
			for (;;) {
				data = mFrameList.queryCurFrame();
				if (data == null) {
					Log.e("yy-newjitter", "skipNotPlayFrames error!!! frame array is empty!!");
					break;
				}
				if (data.status == 1 || (!missPacket && data.status == 2))
					break;

				mFrameList.poll(true);
				mDiscardCount++;
			}
		}
	}

	@Override
	public int getAvgStuckTime() {
		mAvgStuckTime = mStuckTimes == 0 ? 0 : mStuckTime / mStuckTimes;
		mStuckTime = 0;
		mStuckTimes = 0;
		return mAvgStuckTime;
	}

	private int calculateDiff(int curRTO, int leftPlayTime) {
		int diff = 0;
		int bufDelay = getBufDelay(curRTO);
		// Example with bufDelay 600: 1200 ms buffered gives 5 (fastest), 600 gives 10, and 300
		// gives 20.
		if (leftPlayTime == 0) {
			diff = HIGH_LIMIT_BUFF_DELAY; // 给定一个较大的值
		} else {
			diff = bufDelay * 10 / leftPlayTime;
			if (diff > HIGH_LIMIT_BUFF_DELAY) {
				diff = HIGH_LIMIT_BUFF_DELAY;
			} else if (diff < LOW_LIMIT_BUFF_DELAY) {
				diff = LOW_LIMIT_BUFF_DELAY;
			}
		}
		return diff;
	}

	// 检查是否需要跳帧：缓冲过多时跳到后面的可播放帧，当前帧超时未收到则跳过
	private void checkCurFrame() {
		int curRTO = totalRTO();
		int leftPlayTime = mFrameList.queryLeftPlayTime(); // 查询从头到尾，总共的显示时间
		int diff = calculateDiff(curRTO, leftPlayTime);

		// Already at the fastest rate with too much buffered, so try to jump ahead instead of
		// speeding up further.
		if (diff == LOW_LIMIT_BUFF_DELAY) { // 缓冲过多，已达最快播放速度
			if (mFrameList.jumpToNextPlayFrame(getBufDelay(curRTO), leftPlayTime) == true) {
				// 成功跳到下一个可播放帧
				return;
			}
		}

		VideoFrameArray.VideoPollData curFrame = mFrameList.queryCurFrame();
		if (curFrame == null || curFrame.playTime == -1) {
			return;
		}

		long now = System.currentTimeMillis();
		// The current frame's own interval is left out, so the speed factor reflects what remains
		// after it.
		leftPlayTime -= curFrame.frameInterval;
		diff = calculateDiff(curRTO, leftPlayTime);

		int playInterval = (int) (now - curFrame.playTime);
		// A placeholder head with no frame is removed once its scaled interval has passed since
		// its playTime. E.g. interval 40 and diff 10 remove it after 40 ms.
		if (playInterval >= (curFrame.frameInterval * diff / 10)) {
			if (curFrame.mVideoFrame == null) { // 超时的帧，跳过
				mFrameList.poll(true);
			}
		}
	}

	private void updateJitterLen(int curRTO) {
		int leftPlayTime = mFrameList.queryLeftPlayTime(); // 查询从头到尾，总共的显示时间
		int diff = calculateDiff(curRTO, leftPlayTime);
		// Buffered play time scaled by the current speed factor.
		jitterlen = leftPlayTime * diff / 10;
	}

	@Override
	public synchronized VideoJitterBuffer.Data poll() {
		VideoJitterBuffer.Data data = new VideoJitterBuffer.Data();
		int curRTO = totalRTO();

		if (mState == STATE_EMPTY) { // 播放空的状态
			data.state = STATE_EMPTY;
			data.wait = 1000;

			updateJitterLen(curRTO); // 这里也需要更新下jitter len, 不然进了empty状态的话这个值就一直不变了
			return data;
		}

		if (mState == STATE_PLAY) { // 正在播放状态
			checkCurFrame();

			VideoFrameArray.VideoPollData curFrame = mFrameList.poll(false);
			// The head is missing or has status 3, so the entry check runs again; on success,
			// unplayable frames have been skipped.
			if (curFrame == null || curFrame.status == 3) {
				if (switchToPlayStat() == false) { // 丢包或者空了，切入空状态
					rtoCount += RTO_DELTA_INCREASE;
					if (rtoCount > RTO_COUNT_MAX) {
						rtoCount = RTO_COUNT_MAX;
					}

					data.frame = null;
					data.wait = 1000;
					mState = STATE_EMPTY;

					long currentTS = System.currentTimeMillis();
					mLostStartTs = currentTS;
					continiusPickTs = currentTS; // 丢包后重置增长基准

					updateJitterLen(curRTO);
					return data;
				}

				// Reads the head again, since skipNotPlayFrames may have removed frames.
				curFrame = mFrameList.poll(false);
				if (curFrame == null) {
					data.frame = null;
					data.wait = 1000;
					mState = STATE_EMPTY;
					updateJitterLen(curRTO);
					return data;
				}
			}

			// 到了可播放的帧了，就开始算作断流结束了
			long now = System.currentTimeMillis();
			// mLostStartTs is set only when poll falls back to empty, so a stall lasts until the
			// next frame is returned.
			if (mLostStartTs != -1) { // 卡顿计算
				long stuckTime = now - mLostStartTs;
				mStuckTime += stuckTime;
				mStuckTimes++;
				mLostStartTs = -1;
			}

			mLastPlaySeq = curFrame.frameSeq;

			// 相邻帧时间间隔
			int diff = calculateDiff(curRTO, mFrameList.queryLeftPlayTime());
			int playInterval = (int) (now - curFrame.playTime);
			// Scaled interval minus time already elapsed since the frame's playTime, at least
			// MIN_DISPLAY_TIME. E.g. interval 66, diff 10 and 20 ms elapsed give 46.
			int waitMore = (curFrame.frameInterval * diff / 10) - playInterval;
			if (waitMore < MIN_DISPLAY_TIME) {
				waitMore = MIN_DISPLAY_TIME;
			}

			data.wait = waitMore;
			data.frame = curFrame.mVideoFrame;
			data.play = false;

			if (curFrame.status == 1) {
				data.play = true;
			}

			// try to slow down buff delay
			long currentTS = now;
			// Each JITTER_ADJ_TIME without falling back to empty lowers rtoCount one step.
			if (currentTS - continiusPickTs > JITTER_ADJ_TIME) {
				rtoCount -= RTO_DELTA_DECREASE;
				if (rtoCount < RTO_COUNT_MIN) {
					rtoCount = RTO_COUNT_MIN;
				}
				continiusPickTs = currentTS;
			}
		} else {
			throw new IllegalStateException();
		}

		// 收到帧后，更新当前jitter len
		updateJitterLen(curRTO);

		return data;
	}

	/**
	 * remote rto + local rto
	 */
	private int totalRTO() {
		int remoteRto = Env.videoControl().getRemoteRto();
		int localRto = Env.netSender().rto();

		if (Env.videoClient().isEnableP2pPacket())
			return localRto;

		// In P2P mode only the local value counts; otherwise remote plus local, or double the
		// local value when remote is not positive.
		return (remoteRto <= 0) ? (localRto * 2) : (remoteRto + localRto);
	}

	/**
	 * buffer range: [300ms, 3000ms]
	 */
	private int getBufDelay(int totalRto) {
		// Example: 0.5 × 400 gives 200, which is clamped up to 300.
		int delay = (int) (rtoCount * totalRto);
		if (delay < MIN_BUFFER_MS) {
			delay = MIN_BUFFER_MS;
		} else if (delay > MAX_BUFFER_MS) {
			delay = MAX_BUFFER_MS;
		}
		return delay;
	}

	@Override
	public synchronized int size() {
		return mFrameList.getEffSize();
	}

	@Override
	public void poll(LinkedList<VideoJitterBuffer.Data> pollDatas) {
		pollDatas.add(poll());
	}

	@Override
	public int jitterLen() {
		// Value cached by the last poll.
		return jitterlen;
	}

	@Override
	public void resetSeq() {
		mLastPlaySeq = -1;
	}

	@Override
	public int lastPlaySeq() {
		return mLastPlaySeq;
	}

	@Override
	public int getDiscardCount() {
		// Frames dropped inside the array plus frames removed by skipNotPlayFrames.
		return mFrameList.getDiscardFrameCount() + mDiscardCount;
	}
}
