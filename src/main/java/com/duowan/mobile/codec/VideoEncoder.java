/*
 * Wraps a native encoder behind a background thread that paces encoding to the frame rate. encode
 * copies each raw frame into one of two direct staging buffers under mFillingLock and wakes the
 * thread. The thread swaps the filled buffer out, encodes it into encodedBytes and reports the
 * result to the quality tester and the callback. open must run first: it stores the parameters,
 * stops any earlier thread, reallocates the buffers and starts the thread only once the native
 * encoder opens. Only the newest frame between two swaps is kept, and the thread holds back while
 * the network sender has no free queue slot.
 */
package com.duowan.mobile.codec;

import com.duowan.mobile.env.Env;
import com.duowan.mobile.util.Log;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

public class VideoEncoder implements IVideoEncoder {
	public static final int EncoderType_H264 = 0;
	public static final int EncoderType_VP8 = 1;
	public static final int EncoderType_H264HW = 2;
	
	public static final int RC_MethodType_CRF = 1;
	public static final int RC_MethodType_ABR = 2;

	public static final int EncoderBufSize = 153600;
	/**
	 * Each staging buffer holds 460800 bytes; a larger frame overflows in fillFree and is dropped.
	 */
	public static final int EncoderMaxSize = EncoderBufSize * 3;
	private VideoEncoderThread mVideoEncoderThread = null;

	volatile boolean mIsRunning = false;

	IOnVideoEncodeCallBack mIOnVideoEncodeCallBack = null;
	IOnVideoEncodeChangeListener mIOnVideoEncodeChangeListener = null;
	// add params.
	int mEncoderType = EncoderType_H264;
	int mWidth = 0;
	int mHeight = 0;
	int mPicWidth = 0;
	int mPicHeight = 0;
	int mCodeRate = 0;
	int mFrameRate = 0;
	int mIFrameInterval = 10;
	int mRCMethod = RC_MethodType_ABR;
	boolean mNeedSkipFrame = false;

	private native boolean openEncoder(int nEncoderType, int nWidth, int nHeight,
			int nPicWidth, int nPicHeight, int nCodeRate, int nFrameRate, int nRCMethod);

	private native boolean closeEncoder();

	private native void resetX264InterleaveMode(boolean bEnable);
	private native void resetNativeSizes(int nWidth, int nHeight, int nPicWidth, int nPicHeight);
	private native void resetNativeParams(int nFrameRate, int nCodeRate, 
			int nIFrameInterval, boolean enhancement);
	private native void forceIFrame();

	native boolean encodeFrame(ByteBuffer buf, int bufferLen, ByteBuffer outbuffer);

	// add params.
	int nativePointer = 0;
	ByteBuffer encodedBytes;

	int encodedBytesLen = -1;
	int encodedpts = -1;
	int encodeddts = -1;
	int encodedframeType = -1;
	int encodedseq = -1;

	/**
	 * buf0 and buf1 alternate: one receives new frames while the encoder thread reads the other.
	 */
	ByteBuffer buf0;
	ByteBuffer buf1;
	volatile ByteBuffer bufFilling;
	volatile ByteBuffer bufEncoding;
	/**
	 * Counts frames written into bufFilling since the last swap. Each write replaces the previous
	 * frame, so the count only tells whether there is something to take.
	 */
	volatile int filledCount;
	ReentrantLock mFillingLock = new ReentrantLock();

	@Override
	public void setRcControlMethod(int rc) {
		// Only 1 and 2 are accepted. The value reaches the native side at the next open.
		if (rc <= RC_MethodType_ABR && rc >= RC_MethodType_CRF) {
			mRCMethod = rc;
		}
	}
	
	/**
	 * Copies a frame in with clear, put, then flip, so the limit equals the frame length that the
	 * thread later passes to encodeFrame.
	 */
	void fillFree(byte[] buf) {
		boolean saveSuc = false;
		mFillingLock.lock();
		// Starts with buf0 after open or clearFill. After the thread has exited, buf0 is null as
		// well, so the second check drops the frame.
		if (bufFilling == null) {
			bufFilling = buf0;
		}
		try {
			if (bufFilling != null) {
				bufFilling.clear();
				bufFilling.put(buf);
				bufFilling.flip();
				saveSuc = true;
			}
		} catch (BufferOverflowException e) {
			// An oversized frame is dropped; finally still unlocks and leaves the count unchanged.
			return;
		} finally {
			if (saveSuc) {
				filledCount++;
			}
			mFillingLock.unlock();
		}
	}

	/**
	 * Discards any pending frame and makes the next fillFree start again from buf0.
	 */
	void clearFill() {
		mFillingLock.lock();
		filledCount = 0;
		bufFilling = null;
		mFillingLock.unlock();
	}

	boolean hasEncodingData() {
		boolean hasData = false;

		if (bufFilling == null) {
			hasData = false;
		} else {
			mFillingLock.lock();
			if (filledCount > 0) {
				hasData = true;
			}
			mFillingLock.unlock();
		}
		return hasData;
	}

	/**
	 * Swaps the buffers: the filled one becomes bufEncoding and producers move to the other. With
	 * no new frame, bufEncoding keeps its old value, which is null after clearEncoding.
	 */
	void getEncoding() {
		if (bufFilling != null) {
			mFillingLock.lock();
			if (filledCount > 0) {
				bufEncoding = bufFilling;
				if (bufFilling == buf0) {
					bufFilling = buf1;
				} else {
					bufFilling = buf0;
				}
				filledCount = 0;
			}
			mFillingLock.unlock();
		}
	}

	/**
	 * Runs at the end of each loop pass. A later getEncoding with nothing new then leaves this
	 * null, and the loop skips the pass instead of encoding the same frame again.
	 */
	void clearEncoding() {
		bufEncoding = null;
	}

	@Override
	public void open(int nEncoderType, int nWidth, int nHeight,
			int nPicWidth, int nPicHeight, int nCodeRate, int nFrameRate) {

		mEncoderType = nEncoderType;
		mWidth = nWidth;
		mHeight = nHeight;
		mPicWidth = nPicWidth;
		mPicHeight = nPicHeight;
		mCodeRate = nCodeRate;
		mFrameRate = nFrameRate;

		if (mIOnVideoEncodeChangeListener != null) {
			mIOnVideoEncodeChangeListener.onEncodeSizeChange(mWidth, mHeight);
		}

		// Must come before the allocations below, because the old thread's exit path nulls
		// encodedBytes and the staging buffers.
		stopEncodeThread();
		encodedBytes = ByteBuffer.allocateDirect(EncoderBufSize);
		buf0 = ByteBuffer.allocateDirect(EncoderMaxSize);
		buf1 = ByteBuffer.allocateDirect(EncoderMaxSize);

		// Invalid parameters are only logged. No thread starts, so encode returns false until a
		// valid open.
		if (mEncoderType<EncoderType_H264 || mEncoderType>EncoderType_H264HW ||
				mWidth<=0 || mHeight<=0 || mPicWidth<=0 ||
				mPicHeight<=0 || mCodeRate<=0 || mFrameRate<=0)
		{
			Log.e("yy-videoencoder", "VideoEncoder para error ===> mEncoderType:" + mEncoderType
					+ " mWidth:" + mWidth
					+ " mHeight:" + mHeight
					+ " mPicWidth:" + mPicWidth
					+ " mPicHeight:" + mPicHeight 
					+ " mCodeRate"+ mCodeRate
					+ " mFrameRate:" + mFrameRate);
		} 
		else 
		{
			boolean isSuc = openEncoder(mEncoderType, mWidth, mHeight,
					mPicWidth, mPicHeight, mCodeRate, mFrameRate, mRCMethod);
			if (!isSuc) {
				Log.e("yy-videoencoder", "openEncoder fail ===> mEncoderType:" + mEncoderType
						+ " mWidth:" + mWidth
						+ " mHeight:" + mHeight
						+ " mPicWidth:" + mPicWidth
						+ " mPicHeight:" + mPicHeight 
						+ " mCodeRate"+ mCodeRate
						+ " mFrameRate:" + mFrameRate);
			} else {
				// The thread starts only after the native encoder opened. mIsRunning is set just
				// before the thread starts.
				resetX264InterleaveMode(Env.videoControl()
						.canEnableInterleaveMode());
				startEncodeThread();
			}
		}
	}

	@Override
	public void close() {
		stopEncodeThread();

	}

	private Object mReadyEvent = new Object();

	/**
	 * Ends the encoder thread's wait on mReadyEvent early. If the thread is not waiting, it finds
	 * the data on its next check.
	 */
	private void notifyReady()
	{
		synchronized (mReadyEvent) {
			mReadyEvent.notify();
		}
	}

	@Override
	public void notifySendDone() {
		notifyReady();
	}

	@Override
	public void reset() {
		clearFill();
	}

	@Override
	public boolean encode(byte[] data) {
		boolean sent = false;
		if (!mIsRunning) {
			Log.e("yy-videoencoder", "EncodeFrame fail ===> VideoEncoderThread do not running!");
		} else {
			// Returns true even when fillFree dropped an oversized frame.
			fillFree(data);
			notifyReady();
			sent = true;
		}
		return sent;
	}

	@Override
	public void addEncodeCallback(IOnVideoEncodeCallBack callback) {
		mIOnVideoEncodeCallBack = callback;
	}

	@Override
	public void addEncodeChangeListener(IOnVideoEncodeChangeListener listener) {
		mIOnVideoEncodeChangeListener = listener;
	}

	@Override
	public void resetparams(int nFrameRate, int nCodeRate,	int nIFrameInterval, boolean lowCodeRateEnhancement) {
		// Zero values pass this check; with a zero frame rate, the thread keeps its previous wait
		// time.
		if(nFrameRate<0 || nCodeRate<0 || nIFrameInterval<0)
		{
			Log.e("yy-videoencoder", "resetparams input params error ===> frameRate:" + nFrameRate
					+ " codeRate:" + nCodeRate
					+ " iframeIval:" + nIFrameInterval + " , lowCodeRateEnhancement:"+lowCodeRateEnhancement);
		}else 
		{
			mFrameRate = nFrameRate;
			mCodeRate = nCodeRate;
			mIFrameInterval = nIFrameInterval;

			resetNativeParams(nFrameRate, nCodeRate, nIFrameInterval, lowCodeRateEnhancement);
			resetX264InterleaveMode(Env.videoControl().canEnableInterleaveMode());
		}
	}

	@Override
	public void resetEncodeSize(int nWidth, int nHeight, int nPicWidth,
			int nPicHeight) {
		// Native sizes are reset only when some dimension changes; the staging buffers keep their
		// size.
		if (nWidth != mWidth || nHeight != mHeight || mPicWidth != nPicWidth
				|| mPicHeight != nPicHeight) {
			mWidth = nWidth;
			mHeight = nHeight;
			mPicWidth = nPicWidth;
			mPicHeight = nPicHeight;

			resetNativeSizes(nWidth, nHeight, mPicWidth, mPicHeight);
            if (mIOnVideoEncodeChangeListener != null) {
            	mIOnVideoEncodeChangeListener.onEncodeSizeChange(mWidth, mHeight);
            }
		}
	}

	@Override
	public void forceSendIFrame(boolean needSendIFrame) {
		// The encoder thread reads and clears this flag just before the next frame it actually
		// encodes.
		forceSendIFrame = needSendIFrame;
	}

	@Override
	public int getFrameRate() {
		return mFrameRate;
	}

	@Override
	public int getCodeRate() {
		return mCodeRate;
	}

	@Override
	public int getIFrameIVal() {
		return mIFrameInterval;
	}
	
	private void startEncodeThread() {
		Log.i("yy-videoencoder", "startEncodeThread");
		if (mIsRunning) {
			stopEncodeThread();
		}
		mVideoEncoderThread = new VideoEncoderThread();
		mIsRunning = true;
		mVideoEncoderThread.start();
	}

	private void stopEncodeThread() {
		Log.i("yy-videoencoder", "stopEncodeThread");
		// When no thread is running, for example after a failed open, the native encoder is not
		// closed here.
		if (mIsRunning) {
			mIsRunning = false;
			if (mVideoEncoderThread != null) {
				// The interrupt breaks a wait or sleep, and join ensures no encodeFrame call is
				// still in progress when closeEncoder runs.
				mVideoEncoderThread.interrupt();
				try {
					mVideoEncoderThread.join();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				mVideoEncoderThread = null;
			}
			closeEncoder();

			encodedBytesLen = -1;
			nativePointer = 0;
		}
	}

	private long mLastEncode;
	class VideoEncoderThread extends Thread {
		VideoEncoderThread() {
			super("Video Encoder thread");
		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			int timeout = 100;
			
			if (Env.VIDEO_QUALITY_TESTER != null) {
				Env.VIDEO_QUALITY_TESTER.start();
			}
			
			while (mIsRunning) {

				if (mFrameRate > 0) {
					// Frame period in milliseconds; for example, 15 fps gives 66.
					timeout = 1000 / mFrameRate;
				}

				synchronized (mReadyEvent) {
					// Waits up to one period when there is no frame or the sender queue has no
					// free slot; notifyReady can end the wait early.
					if(!hasEncodingData() || Env.netSender().queueEmptySize() <= 0)
					{
						try {
							mReadyEvent.wait(timeout);
						} catch (InterruptedException e) {
							continue;
						}
					}
				}
				
				// If there is still no free slot, the pass is skipped and the pending frame stays
				// in the filling buffer.
				if(Env.netSender().queueEmptySize() <= 0)
				{
					Log.v("yy-send", "encode queueEmptySize <= 0");
					continue;
				}


				long curTime = System.currentTimeMillis();
				if (mLastEncode > 0) {
					int timeDiff = (int) (curTime - mLastEncode);
					// Keeps encodes about one period apart. With a timeout of 66 and the last
					// encode 20 ms ago, the thread sleeps 41 ms. A negative difference, from a
					// clock that moved back, skips the sleep.
					if (timeDiff >= 0 && timeDiff < timeout - 5) {
						try {
							Thread.sleep(timeout - 5 - timeDiff);
						} catch (InterruptedException e) {
							continue;
						}						
						curTime = System.currentTimeMillis();
					}
				}

				// get
				getEncoding();

				if (bufEncoding == null) {
					Log.v("yy-videoencoder", "encode getEncoding return null");
					continue;
				}

				// Checked after the null test, so the forced keyframe applies to a frame that is
				// about to be encoded.
				if (forceSendIFrame) {
					forceIFrame();
					forceSendIFrame = false;
					Log.i("yy-videoencoder", "force send i frame.");
				}
				mLastEncode = curTime;
				Env.videoControl().incEncodeCount();

				encodedBytes.clear();

				if (mNeedSkipFrame == false) {
					// The limit was set by the flip in fillFree, so it equals the frame's byte
					// length.
					boolean ret = encodeFrame(bufEncoding, bufEncoding.limit(), encodedBytes);
					if (ret) {
						// encodedBytesLen and the other encoded fields are read only after the
						// native call returns true.
						encodedBytes.limit(encodedBytesLen);
						if (Env.VIDEO_QUALITY_TESTER != null) {
							// Records the source frame under the encoder's sequence number, so
							// onRecvFrame can match the decoded frame to it.
							Env.VIDEO_QUALITY_TESTER.pushFrame(bufEncoding, encodedseq);
						}
						
						if (mIOnVideoEncodeCallBack != null) {
							mIOnVideoEncodeCallBack.onVideoEncodeCallBack(ret, 
									encodedBytes, encodedframeType, encodedpts, encodeddts, encodedseq);
						}
					
						Log.v("yy-videoencoder", "encodeFrame suc ===> size: "
							+ encodedBytesLen + " frametype:" + encodedframeType + " time:" + (System.currentTimeMillis() - mLastEncode));
						
						mVideoEncodeBytes += encodedBytesLen;
					} 
					else {
						Log.e("yy-videoencoder", "encodeFrame fail ===> ret: " + ret);
						Log.v("yy-send", "encode fail");
					}
				}
				else
				{
					// When the flag is set, one pending frame is consumed without encoding and the
					// flag is cleared.
					mNeedSkipFrame = false;
					Log.v("yy-videoencoder", "Skip One Frame after I Frame");
				}
				// finish use, clear
				clearEncoding();		
			} 

			// Nulls the buffers under the lock, so a concurrent fillFree cannot write into them.
			// Later fills find buf0 null and drop the frame.
			mFillingLock.lock();
			encodedBytes = null;
			buf0 = null;
			buf1 = null;
			bufFilling = null;
			bufEncoding = null;
			mFillingLock.unlock();
			
			if (Env.VIDEO_QUALITY_TESTER != null) {
				Env.VIDEO_QUALITY_TESTER.stop();
			}
		}
	} // class VideoEncoderThread

	@Override
	public long getVideoEncodeBytes() {
		return mVideoEncodeBytes;
	}
	private boolean forceSendIFrame = false;
	private long mVideoEncodeBytes;
}
