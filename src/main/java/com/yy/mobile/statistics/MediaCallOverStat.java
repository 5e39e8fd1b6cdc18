/*
 * Records call-level timings and playback figures through event callbacks (call start/stop,
 * connect start/ack, P2P up/down, player stop), then writes them as 11 short-tag/int entries. Each
 * duration is computed in its closing callback from a timestamp stored by the opening one. Call,
 * connect and P2P spans use System.currentTimeMillis(), while playing time uses
 * SystemClock.uptimeMillis() against the static AudioPlayer.playStartTime. Read and write rates
 * are not measured here; callers pass them in through the setters.
 */
package com.yy.mobile.statistics;

import android.os.SystemClock;

import com.duowan.mobile.protocol.Marshallable;
import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.media.AudioPlayer;

import java.nio.ByteBuffer;

public class MediaCallOverStat implements Marshallable{
	/**
	 * 66 is 11 entries of 6 bytes each, matching the entries marshall() writes.
	 */
	private static final int SIZE = 66;
	
	private long mCallStartTime = -1;
	private long mCallStopTime = -1;
	private long mStartConnectTime = -1;
	private long mConnectAckTime = -1;
	private long mAudioP2pStartTime = -1;
	private int mPlayingTime = 0;
	private int mNotPlayCount = 0;
	private int mSpanTime = 0;
	/**
	 * Starts at -1 so that "never connected" can be told apart from a measured 0.
	 */
	private int mConnectTime = -1;
	private int mIsCaller = 0;
	private int mIsGroupChat = 0;
	private int mReadKbps;
	private int mWriteKbps;
	private int mAvgPlayTime = 0;
	private int mAudioP2pSpanTime = 0; //ms
	private int mPlayMinBufferSize = 0;
	
	public MediaCallOverStat(boolean isCaller, boolean isGroupCall) {
		mIsCaller = isCaller ? 1 : 0;
		mIsGroupChat = isGroupCall ? 1 : 0;
	}
	
	/**
	 * Only the timestamps and the playing time and count are cleared; the computed spans, connect
	 * time, rates, average play time, P2P span and buffer size keep their values.
	 */
	public void reset() {
		mCallStartTime = -1;
		mCallStopTime = -1;
		mStartConnectTime = -1;
		mConnectAckTime = -1;
		mPlayingTime = 0;
		mNotPlayCount = 0;
	}
	
	public void onCallStart() {
		mCallStartTime = System.currentTimeMillis();
	}
	
	public void onCallStop() {
		mCallStopTime = System.currentTimeMillis();
		// A stop at or before the start (for example after a wall-clock change) gives 0 instead of
		// a negative span.
		if (mCallStopTime > mCallStartTime) {
			mSpanTime = (int) (mCallStopTime - mCallStartTime);
		} else {
			mSpanTime = 0;
		}
	}

	public void onP2pConnected(){
		mAudioP2pStartTime = System.currentTimeMillis();
	}

	public void onP2pDisconnected() {
		// A span is computed only when a start was recorded, and the start is then cleared, so a
		// second disconnect leaves the stored span unchanged.
		if(mAudioP2pStartTime > 0){
			mAudioP2pSpanTime = (int) (System.currentTimeMillis() - mAudioP2pStartTime);
			mAudioP2pStartTime = -1;
		}
	}
	
	public void onPlayerStop() {
		if (AudioPlayer.playStartTime > 0) {
			// Negative results are clamped to 0, and with no recorded start the playing time is 0.
			mPlayingTime = (int) (SystemClock.uptimeMillis() - AudioPlayer.playStartTime);
			if (mPlayingTime < 0)
				mPlayingTime  = 0;
		} else {
			mPlayingTime = 0;
		}

		mNotPlayCount = AudioPlayer.notPlayCount;
		if(mNotPlayCount != 0){
			// Average play time per not-play count; for example, 60000 ms with a count of 3 gives
			// 20000. A count of 0 reports the whole playing time and avoids dividing by zero.
			mAvgPlayTime = mPlayingTime / mNotPlayCount;
		}else{
			mAvgPlayTime = mPlayingTime;
		}
		
		mPlayMinBufferSize = AudioPlayer.playMinBufferSize;
	}
	
	public void onStartConnect() {
		mStartConnectTime = System.currentTimeMillis();
	}

	public void onConnectTheOther() {
		mConnectAckTime = System.currentTimeMillis();
		// As with the call span, an ack not later than the connect start is recorded as 0 ms.
		if (mConnectAckTime > mStartConnectTime) {
			mConnectTime = (int) (mConnectAckTime - mStartConnectTime);
		} else {
			mConnectTime = 0;
		}

		Log.i("yy-statistics", "connect called success now,use=" + mConnectTime + " ms");
	}

	public int getConnectTime() {
		return mConnectTime;
	}

	public int getSpanTime() {
		return mSpanTime;
	}

	public int getPlayingTime() {
		return mPlayingTime;
	}

	public int getNotPlayingCount() {
		return mNotPlayCount;
	}

	public int getAvgPlayTime() {
		return mAvgPlayTime;
	}

	public void setReadCodeRate(int readKbps) {
		mReadKbps = readKbps;
	}

	public void setWriteCodeRate(int writeKbps) {
		mWriteKbps = writeKbps;
	}

	@Override
	public int size() {
		return SIZE;
	}
	@Override
	public ByteBuffer marshall(ByteBuffer bb) {
		// Entries are written in this fixed order, which is not sorted by tag, so the tag
		// identifies each value.
		bb.putShort((short)135);
		bb.putInt(mIsCaller);
		bb.putShort((short)136);
		bb.putInt(mIsGroupChat);
		bb.putShort((short)65);
		bb.putInt(mSpanTime);
		bb.putShort((short)66);
		bb.putInt(mConnectTime);
		bb.putShort((short)102);
		bb.putInt(mReadKbps);
		bb.putShort((short)103);
		bb.putInt(mWriteKbps);
		bb.putShort((short)41);
		bb.putInt(mPlayingTime);
		bb.putShort((short)40);
		bb.putInt(mNotPlayCount);
		bb.putShort((short)106);
		bb.putInt(mAvgPlayTime);
		bb.putShort((short)95);
		bb.putInt(mAudioP2pSpanTime);
		bb.putShort((short)161);
		bb.putInt(mPlayMinBufferSize);
		
		return bb;
	}

	@Override
	public void unmarshall(ByteBuffer bb) {
	}
	@Override
	public String toString() {
		return "[MediaCallOverStat] mIsCaller=" + mIsCaller + ", mIsGroupChat=" + mIsGroupChat + ", mSpanTime=" + mSpanTime + ", mConnectTime=" + mConnectTime
				+ ", mReadKbps=" + mReadKbps + ", mWriteKbps=" + mWriteKbps + ", mPlayingTime=" + mPlayingTime + ", mNotPlayCount=" + mNotPlayCount
				+ ", mAvgPlayTime=" + mAvgPlayTime + ", mP2pSpanTime=" + mAudioP2pSpanTime 
				+ ", mPlayMinBufferSize=" + mPlayMinBufferSize;
	}
}
