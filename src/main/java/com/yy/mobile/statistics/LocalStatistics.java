/*
 * Once per second on the given Handler, reads link and audio-player stats from IGeneralStat and
 * turns cumulative byte and voice-packet counters into per-period values. It hands the results to
 * the listener as a ConnMediaStat. Missing and normal played-packet counts are pushed into two
 * IntSum objects built with size 5, and the loss rate derived from their sums is what
 * getPlayLossRate() returns. The "previous" fields carry counter baselines from one run to the
 * next, so one instance tracks a single sequence of runs. run() gathers first and reposts itself
 * only while the running flag is set.
 */
package com.yy.mobile.statistics;

import android.os.Handler;

import com.duowan.mobile.xiaomi.media.AudioPlayerStatsItem;
import com.duowan.mobile.xiaomi.media.YYMedia;
import com.duowan.mobile.xiaomi.utils.Utils;
import com.yy.mobile.audio.AudioIntefaces;
import com.yy.mobile.statistics.outlet.ConnMediaStat;
import com.yy.mobile.statistics.outlet.IGeneralStat;
import com.yy.mobile.statistics.outlet.LinkStatItem;
import com.yy.mobile.util.IntSum;

import java.util.List;

class LocalStatistics implements Runnable, AudioIntefaces.IPlayLossRate{
	private static final int TASK_INTERVAL = 1000;	//1s
	private static final int kPlayLossWindowSize = 5;
	
	private YYMedia.IMediaStatisticListener messenger = null;
	private Handler mHandler = null;
	private IGeneralStat mGeneralStat = null;

	private long mLastStatTimestamp = 0;
	private int mPreVoicePackageSend = 0;
	private int mPreVoicePackageResend = 0;
	private int mPreByteReadTotal = 0;
	private int mPreByteWriteTotal = 0;
	private boolean mIsRunning = true;

	private IntSum mPlayNormalSum = new IntSum(kPlayLossWindowSize);
	private IntSum mPlayLossSum = new IntSum(kPlayLossWindowSize);
	private float mCurPlayLossRate = 0;
	
	public LocalStatistics(Handler handler, IGeneralStat generalStat, YYMedia.IMediaStatisticListener msger) {
		mHandler = handler;
		mGeneralStat = generalStat;
		messenger = msger;
	}

	/**
	 * Clearing the flag lets an already-posted run execute once more, but that run will not
	 * repost.
	 */
	public synchronized void setRunningFlag(boolean running) {
		mIsRunning = running;
	}
	
	private void gatherStatistics() {
		long now = System.currentTimeMillis();
		long timeSpan;
		int rttMS = 0;
		int rttRS = 0;
		int byteReadPeriod = 0;
		int byteWritePeroid = 0;
		int byteReadTotal = 0;
		int byteWriteTotal = 0;
		int missPackage = 0;
		int normalPackage = 0;
		StringBuilder ipList = new StringBuilder();
		
		// The first call has no earlier timestamp, so one interval (1000 ms) is assumed as the
		// span.
		if (mLastStatTimestamp == 0) {
			timeSpan = TASK_INTERVAL;
		} else {
			timeSpan = now - mLastStatTimestamp;
		}
		mLastStatTimestamp = now;

		List<LinkStatItem> linkStatList = mGeneralStat.getConnectionStat();
		List<AudioPlayerStatsItem> audioPlayerStatList = mGeneralStat.getAudioPlayerStat();
		if (linkStatList != null && !linkStatList.isEmpty()) {
			boolean primeLinkSumed = false;
			// RTTs come only from the first item in the list, and only when positive. Byte totals
			// and the "ip:tcpPort,udpPort;" string are accumulated over all items.
			for (LinkStatItem item : linkStatList) {
				if (!primeLinkSumed) {
					if (item.rttMS > 0)
						rttMS = item.rttMS;
					if (item.rttRS > 0)
						rttRS = item.rttRS;
					primeLinkSumed = true;
				}

				byteReadTotal = (int) (byteReadTotal + (item.tcpBytesRead + item.udpBytesRead));
				byteWriteTotal = (int) (byteWriteTotal + (item.tcpBytesWrite + item.udpBytesWrite));

				ipList.append(Utils.getIpString(item.ip));
				ipList.append(":");
				ipList.append(item.tcpPort).append(",").append(item.udpPort).append(";");
			}
			
			// Turns counter deltas into bytes per second; for example, totals going from 50000 to
			// 52000 over 1000 ms give 2000*1000/1000 = 2000. The baselines only advance when the
			// link list is non-empty.
			byteReadPeriod = (byteReadTotal - mPreByteReadTotal) * 1000 / (int) timeSpan;
			byteWritePeroid = (byteWriteTotal - mPreByteWriteTotal) * 1000 / (int) timeSpan;
			mPreByteReadTotal = byteReadTotal;
			mPreByteWriteTotal = byteWriteTotal;

			// If either delta is negative (a counter dropped or wrapped), both rates are reported
			// as 0.
			if (byteReadPeriod < 0 || byteWritePeroid < 0) {
				byteReadPeriod = 0;
				byteWritePeroid = 0;
			}
		}

		if (audioPlayerStatList != null && !audioPlayerStatList.isEmpty()) {
			for (AudioPlayerStatsItem item : audioPlayerStatList) {
				missPackage += item.missingPackage;
				normalPackage += item.normalPackage;
			}
		}
		//msg-packages
		int voicePeroidSend = mGeneralStat.getVoicePackageSend() - mPreVoicePackageSend;
		// The baseline is re-read from the getter, so the next period's count is measured from
		// this call's value.
		mPreVoicePackageSend = mGeneralStat.getVoicePackageSend();
		int voicePeroidResend = mGeneralStat.getVoicePackageResend() - mPreVoicePackageResend;
		mPreVoicePackageResend = mGeneralStat.getVoicePackageResend();
		//play-loss-count
		mPlayNormalSum.push(normalPackage);
		mPlayLossSum.push(missPackage);
		int lossPlayNum = mPlayLossSum.getSum();
		int totalPlayNum = mPlayNormalSum.getSum() + mPlayLossSum.getSum();
		// With nothing counted in either sum the previous rate is kept; for example, 2 lost and 98
		// normal gives 2/100 = 0.02.
		if (totalPlayNum > 0) {
			mCurPlayLossRate = (float) lossPlayNum / (float) totalPlayNum;
		}

		//callback
		ConnMediaStat msg = new ConnMediaStat();
		msg.timespan = timeSpan;
		msg.rttMS = rttMS;
		msg.rttRS = rttRS;
		msg.bytesRead = byteReadPeriod;
		msg.bytesWrite = byteWritePeroid;
		msg.ipList = ipList.toString();
		msg.voicePeriodSendCount = voicePeroidSend;
		msg.voicePeriodResendCount = voicePeroidResend;
		// The listener is optional: without it the stats are still computed and the baselines
		// still advance, but nothing is delivered.
		if (messenger != null)
			messenger.onNewStat(msg);
	}

	@Override
	public void run() {
		gatherStatistics();
		if (mIsRunning) {
			mHandler.postDelayed(this, TASK_INTERVAL);
		}
	}

	@Override
	public float getPlayLossRate() {
		// This stays 0 until some played or missing packet has been counted.
		return mCurPlayLossRate;
	}
}
