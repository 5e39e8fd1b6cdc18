/*
 * Detects echo by pairing played-back (far) audio frames with captured (near) frames and passing
 * each pair to a native delay estimator. startDetectProcess must run first. Far data is only
 * queued after the first processNear call, and each near frame uses up one queued far frame,
 * oldest first. A run of consistent nonzero delay estimates counts as confirmed echo: the listener
 * is told, the delay is kept for queryReportDelay, and detection stops itself. The methods that
 * touch the queue and counters are synchronized on the single shared instance.
 */
package com.duowan.mobile.xiaomi.media;

import com.duowan.mobile.util.Log;

import java.io.FileOutputStream;

public class AudioEchoDetector {

	public static final int AEC_FRAME_PERIOD = 10;
	/**
	 * 10 ms at 16 samples per ms gives 160 samples per frame, which matches the 16000 Hz mono
	 * setup passed to nStart. At two bytes per sample a frame is 320 bytes.
	 */
	public static int AEC_FRAME_SAMPLE = AEC_FRAME_PERIOD * 16;
	public static int AEC_FRAME_BYTES = AEC_FRAME_SAMPLE * 2;
	
	private static final int BUFFERED_FAR_DATA_INIT_SIZE = 10;
	private static final int BUFFERED_FAR_DATA_INCREMENT_GAP = 5; // 远端缓冲每次扩容的最少帧数
	
	private static final boolean DEBUG = false;
	private static final int MAX_CONTINUE_COUNT = 15;	// 累计检测15次后计数器归零，重新统计
	private static final int MAX_CONTINUE_ZERO_COUNT = 3;	// 连续为零超过3次，下一次非零延迟不计入
	private static final int MIN_LOSS_DETECT_COUNT = 5;	// 最少判断5次是有回音的
	private static final int DELAY_RANGE = 16;	// 两次的延迟差在正负16以内
	private static AudioEchoDetector mInstance = new AudioEchoDetector();
	
	private IAudioEchoDetectResultListener mResultListener = null;
	/**
	 * The ring's oldest frame sits at mBufferedDataPosition and mBufferedDataLength counts queued
	 * frames. The next write slot is therefore (position + length) modulo capacity.
	 */
	private byte[][] mBufferedData = null; // 远端数据环形缓冲
	private int mBufferedDataLength = 0;
	private int mBufferedDataPosition = 0;
	private boolean isDetectProcessRunning = false; //回音检测进程是否运行中,这个过程一旦发现回音就会强制关闭
	private boolean startRecord = false; 			// 本地采集开始
	private int continueZeroCount = 0;
	private int lastNonZeroDelay = 0;
	private int continueCount = 0;	
	private int lossDectectCount = 0;
	
	private int mLastUid = 0; // the uid that last call processFar
	/**
	 * It survives stopDetectProcess, so the result stays readable until resetReportDelay clears
	 * it.
	 */
	private int mReportDelay = 0; // last delay when echo detected
	
	private FileOutputStream mFarFile = null;
	private FileOutputStream mNearFile = null;
	
	public static AudioEchoDetector getInstance() {
		return mInstance;
	}

	/**
	 * 开启回音检测，分配远端数据缓冲
	 */
	public synchronized void startDetectProcess(IAudioEchoDetectResultListener listener) {
		if (isDetectProcessRunning) {
			return;
		}
		Log.e("yy-media", "startDetectProcess.");
		isDetectProcessRunning = true;	// 两个都必须是true，才会处理采集和发射的数据
		// Far audio is ignored until the first near buffer arrives, so far frames are only queued
		// once capture has begun.
		startRecord = false; 
		mResultListener = listener;

		// The ring starts with room for 10 frames and grows in processFar when needed.
		mBufferedData = new byte[BUFFERED_FAR_DATA_INIT_SIZE][AEC_FRAME_BYTES];
		
		// reset also clears the native estimator state before nStart sets up 160-sample frames at
		// 16000 Hz, one channel.
		reset();
		nStart(AudioEchoDetector.AEC_FRAME_SAMPLE, 16000, 1);
	}

	/**
	 * 关闭回音检测
	 */
	public synchronized void stopDetectProcess() {
		if (!isDetectProcessRunning) {
			return;
		}
		Log.e("yy-media", "stopDetectProcess.");
		isDetectProcessRunning = false;
		nStop();
		// reset runs before the buffer is dropped. Later processFar calls are ignored because
		// isDetectProcessRunning is now false.
		reset();
		mBufferedData = null;
		startRecord = false;
		mResultListener = null;
	}
	
	/**
	 * near、far如果没有example数据包，就没有必要执行detect
	 */
	public synchronized void processNear(byte[] inBuf, int bufLength) {
		if (isDetectProcessRunning) {
			if (!startRecord) {
				startRecord = true;
			}

			// Only whole frames count, and a trailing partial frame is never processed. If fewer
			// far frames are queued than near frames arrived, the whole near buffer is skipped and
			// the echo counters restart.
			int nearNum = bufLength / AEC_FRAME_BYTES;
			if (mBufferedDataLength < nearNum) {
				// 数据不够处理
				resetStat();
				return;
			}

			// Frames are consumed as pairs, one queued far frame per near frame.
			for (int i = 0; i + AEC_FRAME_BYTES <= bufLength; i += AEC_FRAME_BYTES) {
				byte[] farData = mBufferedData[mBufferedDataPosition];
				mBufferedDataPosition = (mBufferedDataPosition + 1) % mBufferedData.length;
				mBufferedDataLength--;
				nProcessFar(farData, 0, AEC_FRAME_BYTES);				
				nProcessNear(inBuf, i, AEC_FRAME_BYTES);
				
				int estDelay = nGetDelay();
				// Negative estimates are skipped without touching the counters.
				if (estDelay > -1) {
					if (handleDelay(estDelay)) {
						// 确定有回音，关闭检测
						stopDetectProcess();
						return;
					}
				}
			}
		}
	}

	public synchronized void removePlayer(int uid) {
		// Resets only when the leaving uid is the latched source. With no source latched (0),
		// removePlayer(0) also resets.
		if (mLastUid == uid) {
			Log.e("yy-media", "reset data");
			reset();
		}
	}
	
	public synchronized void processFar(int uid, byte[] inBuf, int bufLength) {
		if (isDetectProcessRunning && startRecord) {			
			// Once a nonzero uid is latched, other nonzero uids are ignored. uid 0 is accepted
			// alongside any source and never becomes the latched one.
			if (mLastUid != 0 && uid != 0 && uid != mLastUid) {
				return;
			}
			
			if (mLastUid == 0) {
				mLastUid = uid;
			}
			
			final int length = bufLength;
			// A buffer that is not a whole number of frames is rejected entirely rather than
			// truncated.
			if (length % AEC_FRAME_BYTES != 0) {
				Log.e("yy-media", "processFar, bad input bufLen=" + length + ",AEC_FRAME_BYTES=" + AEC_FRAME_BYTES);
				return;
			}

			if (mBufferedDataLength + length / AEC_FRAME_BYTES > mBufferedData.length) {
				// need re-alloc
				Log.w("yy-media", "far buffer is full, need expand");
				// Growth first copies the queued frame arrays oldest-first into a linear array, so
				// the new ring can start at position 0 in the same order.
				byte[][] bufferedData = new byte[mBufferedDataLength][];
				int j = mBufferedDataPosition;
				for (int i = 0; i < mBufferedDataLength; i++) {
					bufferedData[i] = mBufferedData[j];
					j = (j + 1) % mBufferedData.length;
				}
				
				final int originalBufferedDataLength = mBufferedData.length;
				// The new capacity is the larger of old+5 and the exact need. For example,
				// capacity 10 with 8 queued and 4 incoming needs 12 and gets 15. With 10 incoming
				// it needs 18 and gets 18.
				if (originalBufferedDataLength + BUFFERED_FAR_DATA_INCREMENT_GAP > 
						mBufferedDataLength + length / AEC_FRAME_BYTES) {
					mBufferedData = new byte[originalBufferedDataLength + BUFFERED_FAR_DATA_INCREMENT_GAP][];
				} else {
					mBufferedData = new byte[mBufferedDataLength + length / AEC_FRAME_BYTES][];
				}
				mBufferedDataPosition = 0;
				for (int i = 0; i < bufferedData.length; i++) {
					mBufferedData[i] = bufferedData[i];
				}
				// Only the added slots get fresh frame arrays; queued frames keep their own.
				for (int i = bufferedData.length; i < mBufferedData.length; i++) {
					mBufferedData[i] = new byte[AEC_FRAME_BYTES];
				}
			}

			// Appends after the newest queued frame, wrapping around. Capacity is already large
			// enough for every incoming frame.
			int far_ptr = (mBufferedDataPosition + mBufferedDataLength) % 
					mBufferedData.length;
			for (int i = 0; i < length; i += AEC_FRAME_BYTES) {
				System.arraycopy(inBuf, i, 
						mBufferedData[far_ptr], 
						0, AEC_FRAME_BYTES);
				far_ptr = (far_ptr + 1) % mBufferedData.length;
				mBufferedDataLength++;
			}
		}
	}
	
	private void reset() {
		resetStat();

		mBufferedDataPosition = 0;
		mBufferedDataLength = 0;
		mLastUid = 0;
		nReset();
	}

	/**
	 * Clears only the streak counters. Queued far audio and native state are kept.
	 */
	private void resetStat() {
		continueCount = 0;
		lossDectectCount = 0;
		continueZeroCount = 0;
		lastNonZeroDelay = 0;
	}

	/**
	 * 处理延迟结果，如果满足回音延迟条件
	 *  1、如果检测到延迟持续5次为非零，且两次延迟的差值不超过DELAY_RANGE，就认为确定有回音
	 *  2、如果检测的次数累加到15就重零计算
	 *     
	 * @param delay 延迟帧数
	 * @return 有回音就返回true。确定有回音就关闭回音检测了
	 */
	private boolean handleDelay(int delay) {
		boolean ret = false;
		// Every accepted estimate counts toward the window, whether it is zero or not.
		continueCount++;
		if (delay == 0) {
			continueZeroCount++;
		} else {
			// After resetStat, the first nonzero delay only sets the reference. A match needs at
			// most 3 zero estimates since the previous nonzero one and a delay within 16 of it.
			// Mismatches do not lower lossDectectCount. For example, with 100, 105, 98, 110, 102,
			// 107 the first is the reference, the next five match, and the sixth call reports 107.
			if (lastNonZeroDelay > 0 
				&& continueZeroCount <= MAX_CONTINUE_ZERO_COUNT				
				&& Math.abs(delay - lastNonZeroDelay) <= DELAY_RANGE) {
				// 延迟3次以内为0，且两次延迟差不超过16，就认为是相同的延迟
				lossDectectCount++;
				if (lossDectectCount >= MIN_LOSS_DETECT_COUNT) {
					Log.e("yy-media", "echo detected!!!");
					mReportDelay = delay;
					if (mResultListener != null)
						mResultListener.reportEcho(delay);
					ret = true;
				}
			}
			continueZeroCount = 0;
			lastNonZeroDelay = delay;
		}
		
		Log.e("yy-media", "calculate delay=" + delay + ",continuecount=" + continueCount + ",lossDetectCount=" + lossDectectCount);
		// 累加到15，就清零计数器
		if (continueCount == MAX_CONTINUE_COUNT) {
			resetStat();
		}
		
		return ret;
	}
	
	public int queryReportDelay() {
		return mReportDelay;
	}
	
	public void resetReportDelay() {
		mReportDelay = 0;
	}

	private native void nStart(int frameSample, int sampleRate, int channels);

	private native void nStop();

	private native void nProcessFar(byte stream_far[], int inoff, int length);

	private native void nProcessNear(byte stream_near[], int inoff, int length);

	private native int nGetDelay();

	private native void nReset();

	public interface IAudioEchoDetectResultListener {

		void reportEcho(int delay);
	}

}
