/*
 * Builds the call statistics and sends them as binary packets over the data source. Once something
 * posts mTaskEveryMinute on the handler, that task runs sendMinuteStat and posts itself again
 * every 60 s. It keeps going until stop clears mIsRunning and removes the pending post. The minute
 * task keeps the previous byte totals and sample time between runs, so each minute's rates cover
 * only the bytes moved since the last run. Every report, including the final one from stop, goes
 * through send, which writes a little-endian header followed by the marshalled entries.
 */
package com.yy.mobile.statistics;

import android.os.Handler;

import com.duowan.mobile.protocol.Marshallable;
import com.duowan.mobile.util.Log;
import com.yy.mobile.audio.IDataSource;
import com.yy.mobile.statistics.outlet.IConnectionStat;
import com.yy.mobile.statistics.outlet.IGeneralStat;
import com.yy.mobile.statistics.outlet.IPlayStat;
import com.yy.mobile.statistics.outlet.LinkStatItem;
import com.yy.mobile.statistics.outlet.P2pPing3Stat;
import com.yy.mobile.util.SdkEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Sends the call statistics to the media server: every minute a MediaCallingStat and an
 * AudioConStat, and a MediaCallOverStat when the call stops. Each goes as a rate-control
 * statistic packet: header, uid, entry count, then the 6-byte tagged entries.
 */
class RemoteStatistics {
	private static final String TAG = "yy-statistics";
	/**
	 * Milliseconds between minute reports; the rate span itself is measured from the clock, not
	 * taken from this.
	 */
	private static final int TASK_INTERVAL = 60 * 1000;
	private static final int URI_RATE_CONTROL_STATIC = 222722;
	/**
	 * The length int, the URI int and the short come to 4 + 4 + 2 = 10 bytes; send adds 8 more for
	 * the uid and the entry count.
	 */
	private static final int HEAD_LEN = 10;

	private final int mUid;
	private final Handler mHandler;
	private final IGeneralStat mGeneralStat;
	private final IDataSource mDataSource;
	/**
	 * Read by the handler task, so a stop on another thread is seen by the next run.
	 */
	private volatile boolean mIsRunning = true;

	private long mLastTaskTime = System.currentTimeMillis();
	/**
	 * -1 means no earlier sample yet, so the first minute sends no code rates.
	 */
	private long mPreBytesRead = -1;
	private long mPreBytesWrite = -1;

	final Runnable mTaskEveryMinute = new Runnable() {
		@Override
		public void run() {
			// removeCallbacks only drops a pending post, so a run that has already started checks
			// the flag and does not post itself again.
			if (!mIsRunning) {
				return;
			}
			sendMinuteStat();
			mHandler.postDelayed(this, TASK_INTERVAL);
		}
	};

	RemoteStatistics(int uid, Handler handler, IGeneralStat generalStat, IDataSource dataSource) {
		mUid = uid;
		mHandler = handler;
		mGeneralStat = generalStat;
		mDataSource = dataSource;
	}

	private void sendMinuteStat() {
		IPlayStat.VoiceStat voice = new IPlayStat.VoiceStat();
		mGeneralStat.getVoiceStat(voice);

		MediaCallingStat calling = new MediaCallingStat();
		calling.connectorNum = mGeneralStat.getConnectionNum();
		calling.playerNum = mGeneralStat.getPlayerSize();
		calling.netType = SdkEnvironment.localNetType;
		calling.peerNetType = SdkEnvironment.remoteNetType;
		calling.processMem = mGeneralStat.getMemoryUsage();
		calling.processCPU = mGeneralStat.getCPUUsage();
		calling.codec = mGeneralStat.getLastPlayerCodec();
		calling.linkCount = voice.linkVoiceRecvTotal;
		// Index 0 of the link-loss distribution is the loss count and indices 1 to 6 are the
		// buckets, so both arrays need at least seven entries.
		calling.linkLossCount = voice.voiceLinkLossDist[0];
		int[] p = voice.voicePlayLossDist, l = voice.voiceLinkLossDist;
		calling.playLossStatic1 = p[1]; calling.playLossStatic2 = p[2]; calling.playLossStatic3 = p[3];
		calling.playLossStatic4 = p[4]; calling.playLossStatic5 = p[5]; calling.playLossStatic6 = p[6];
		calling.linkLossStatic1 = l[1]; calling.linkLossStatic2 = l[2]; calling.linkLossStatic3 = l[3];
		calling.linkLossStatic4 = l[4]; calling.linkLossStatic5 = l[5]; calling.linkLossStatic6 = l[6];
		send(calling);

		List<LinkStatItem> links = mGeneralStat.getConnectionStat();
		long read = StatisticsUnit.getByteReceiveTotal(links);
		long write = StatisticsUnit.getByteSendTotal(links);
		long now = System.currentTimeMillis();
		// The floor of 1 ms keeps the divisions below from dividing by zero when two runs land in
		// the same millisecond.
		long span = Math.max(1, now - mLastTaskTime);
		AudioConStat con = new AudioConStat();
		// Rates are set only when there is an earlier sample and neither total went down;
		// otherwise they keep their default. For example, 750000 more bytes read over 60000 ms
		// gives 750000 * 8 / 60000 = 100.
		if (mPreBytesRead >= 0 && read >= mPreBytesRead && write >= mPreBytesWrite) {
			// bytes per ms * 8 = kbit/s
			con.recvCodeRate = (int) ((read - mPreBytesRead) * 8 / span);
			con.sendCodeRate = (int) ((write - mPreBytesWrite) * 8 / span);
		}
		// The baseline moves even when no rate was sent, so after a counter reset the next minute
		// measures from the new, lower totals.
		mPreBytesRead = read;
		mPreBytesWrite = write;
		mLastTaskTime = now;
		IConnectionStat.PacketStat pkts = new IConnectionStat.PacketStat();
		mGeneralStat.getPacketSendRecvStat(pkts);
		con.pktSendTotal = pkts.sendTotal;
		con.pktRecvTotal = pkts.recvTotal;
		con.pktDataSendNoDup = mGeneralStat.getVoicePackageSendNoDup();
		con.pktDataSendAll = mGeneralStat.getVoicePackageSend();
		con.pktDataRecvNoDup = voice.linkVoiceRecvNormal;
		con.pktDataRecvAll = voice.linkVoiceRecvTotal;
		P2pPing3Stat.P2pRttResult rtt = new P2pPing3Stat.P2pRttResult();
		mGeneralStat.getP2pRttStat(rtt);
		con.maxTotalRtt = rtt.maxRtt; con.minTotalRtt = rtt.minRtt; con.avgTotalRtt = rtt.avgRtt;
		con.maxRttClientToMs = rtt.maxRttClientToMs; con.maxRttMsToMs = rtt.maxRttMsToMs;
		con.maxRttMsToRelay = rtt.maxRttMsToRelay; con.maxRttRelayToMs = rtt.maxRttRelayToMs;
		con.maxRttMsToClient = rtt.maxRttMsToClient;
		con.minRttClientToMs = rtt.minRttClientToMs; con.minRttMsToMs = rtt.minRttMsToMs;
		con.minRttMsToRelay = rtt.minRttMsToRelay; con.minRttRelayToMs = rtt.minRttRelayToMs;
		con.minRttMsToClient = rtt.minRttMsToClient;
		con.avgRttClientToMs = rtt.avgRttClientToMs; con.avgRttMsToMs = rtt.avgRttMsToMs;
		con.avgRttMsToRelay = rtt.avgRttMsToRelay; con.avgRttRelayToMs = rtt.avgRttRelayToMs;
		con.avgRttMsToClient = rtt.avgRttMsToClient;
		send(con);
	}

	/**
	 * Ends the minute reports and sends the call summary, with the average rates since the other
	 * party answered.
	 */
	void stop(MediaCallOverStat overStat) {
		mIsRunning = false;
		mHandler.removeCallbacks(mTaskEveryMinute);
		// A span of zero or less skips the rates and leaves them unset, which avoids a division by
		// zero.
		int span = overStat.getSpanTime();
		if (span > 0) {
			List<LinkStatItem> links = mGeneralStat.getConnectionStat();
			// Bytes counted since the call started; a negative difference is clamped to 0 before
			// the rate is computed.
			long read = StatisticsUnit.getByteReceiveTotal(links) - mGeneralStat.getByteReceiveOnCallStart();
			long write = StatisticsUnit.getByteSendTotal(links) - mGeneralStat.getByteSendOnCallStart();
			overStat.setReadCodeRate((int) (Math.max(0, read) * 8 / span));
			overStat.setWriteCodeRate((int) (Math.max(0, write) * 8 / span));
		}
		send(overStat);
	}

	private void send(Marshallable stat) {
		// With no connection the report is dropped, not queued.
		if (!mDataSource.isConnected()) {
			return;
		}
		// The buffer is sized to exactly the header, the uid, the count and the entries.
		ByteBuffer bb = ByteBuffer.allocate(HEAD_LEN + 8 + stat.size());
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// The first field is the whole packet length, including these 4 bytes.
		bb.putInt(bb.capacity());
		bb.putInt(URI_RATE_CONTROL_STATIC);
		bb.putShort((short) 200);
		bb.putInt(mUid);
		// The entry count assumes 6 bytes per entry; integer division drops any remainder.
		bb.putInt(stat.size() / 6);
		stat.marshall(bb);
		// The flip sets the limit to the bytes written and the position to 0, so the data source
		// reads the packet from its start.
		bb.flip();
		mDataSource.send(bb);
		Log.i(TAG, "[remote-stat]sent " + stat);
	}
}
