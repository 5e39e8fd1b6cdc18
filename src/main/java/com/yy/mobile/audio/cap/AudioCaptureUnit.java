/*
 * Wraps one AudioTapeManager behind the ICaptureUnit interface. init() creates the manager, the
 * setters pass capture and encoder settings to it, and start()/stop() switch recording on and off
 * along with borrowing and returning the recorder. Two volatile flags make repeated start, stop or
 * release calls do nothing. Every setter and start() dereferences the manager, so init() must run
 * before any of them.
 */
package com.yy.mobile.audio.cap;

import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.media.AudioTapeManager;
import com.yy.mobile.audio.AudioIntefaces;
import com.yy.mobile.audio.ICaptureUnit;

public class AudioCaptureUnit implements ICaptureUnit {

	private static final String TAG = "yy-audio"; // $NON-NLS$

	private AudioTapeManager mTapeMgr;

	/**
	 * Lets start() and stop() act only on a real state change; volatile so that isStarted() sees
	 * the latest value from any thread.
	 */
	private volatile boolean mIsStarted = false;
	/**
	 * Set by init() and cleared by release(), so a second release() skips the manager.
	 */
	private volatile boolean mIsInited = false;

	public AudioCaptureUnit() {
	}

	@Override
	public void init() {
		Log.d(TAG, "[cap-unit]init()");
		mTapeMgr = new AudioTapeManager();
		mIsInited = true;
	}

	@Override
	public void setAGC(boolean enable, int val) {
		Log.d(TAG, "[cap-unit]set agc enable=" + enable + " val=" + val);
		mTapeMgr.setAGC(enable, val);
	}

	@Override
	public void setMicType(int micType) {
		Log.d(TAG, "[cap-unit]set mic type=" + micType);
		mTapeMgr.setMicType(micType);
	}

	/**
	 * set encode params.
	 * 
	 * @param codec
	 *            encoder type
	 * @param enableVoiceSplit
	 *            Split to fixed length packet
	 * @param highQuality
	 *            High Quality
	 */
	@Override
	public void setEncoderType(int codec, boolean enableVoiceSplit,
			boolean highQuality) {
		Log.d(TAG, "[cap-unit]set encoder type=" + codec);
		mTapeMgr.setEncoderType(codec, enableVoiceSplit, highQuality);
	}

	@Override
	public void setEncodedDataHandler(AudioTapeManager.IEncodedDataHandler handler) {
		Log.d(TAG, "[cap-unit]set encoded handler=" + handler);
		mTapeMgr.setEncodedDataHandler(handler);
	}

	@Override
	public void setEncodedDataExHandler(AudioTapeManager.IEncodedDataExHandler handlerEx) {
		Log.d(TAG, "[cap-unit]set encoded handler=" + handlerEx);
		mTapeMgr.setEncodedDataExHandler(handlerEx);
	}

	/**
	 * Try to receive notification when record mute.
	 */
	@Override
	public void setRecordDeviceListener(AudioIntefaces.IRecordDeviceListener listener) {
		Log.d(TAG, "[cap-unit]set record device listener=" + listener);
		mTapeMgr.setRecordDeviceListener(listener);
	}

	@Override
	public void start() {
		if (!mIsStarted) {
			Log.d(TAG, "[cap-unit]start recorder.");
			mTapeMgr.start();
			// The recorder is borrowed only after start() and returned only after stop(), so it is
			// held just while the unit is started.
			mTapeMgr.borrowRecorder();
			mIsStarted = true;
		}
	}

	/**
	 * stop recording, notice, the release can be done by
	 * calling release() method.
	 */
	@Override
	public void stop() {
		if (mIsStarted) {
			Log.d(TAG, "[cap-unit]stop recorder.");
			mTapeMgr.stop();
			mTapeMgr.returnRecorder();
			mIsStarted = false;
		}
	}

	@Override
	public void release() {
		if (mIsInited) {
			Log.d(TAG, "[cap-unit]release()");
			mTapeMgr.release();
			mIsInited = false;
		}
	}

	@Override
	public boolean isStarted() {
		return mIsStarted;
	}
}
