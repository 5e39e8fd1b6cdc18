/*
 * Collects call statistics on its own handler thread and answers IGeneralStat queries by passing
 * them to the connection, play and net-voice sources given to the constructor. start() creates the
 * thread and schedules the local, remote and CPU/memory tasks. For a callee outside group chat, it
 * also schedules a burst of fake p2pPing3 packets that probe the peer until kP2pPing3Responser
 * sees a reply. The first reply marks the call connected, records byte totals and makes a caller
 * send three ack pings. kNotifyPkgNumHandler turns server packet counts into loss reports sent
 * through the data source. setUidSid and setIsCaller must run before start(), which reads them
 * when building tasks.
 */
package com.yy.mobile.statistics;

import android.os.Handler;
import android.os.HandlerThread;

import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.media.AudioPlayer;
import com.duowan.mobile.xiaomi.media.AudioPlayerStatsItem;
import com.duowan.mobile.xiaomi.media.MediaProto;
import com.duowan.mobile.xiaomi.media.YYMedia;
import com.duowan.mobile.xiaomi.utils.SdkConfig;
import com.yy.mobile.audio.AudioIntefaces;
import com.yy.mobile.audio.IDataSource;
import com.yy.mobile.conn.IPeerResponseListener;
import com.yy.mobile.protocol.UriDataHandler;
import com.yy.mobile.statistics.outlet.IConnectionStat;
import com.yy.mobile.statistics.outlet.IGeneralStat;
import com.yy.mobile.statistics.outlet.INetVoiceStat;
import com.yy.mobile.statistics.outlet.IPlayStat;
import com.yy.mobile.statistics.outlet.LinkStatItem;
import com.yy.mobile.statistics.outlet.P2pPing3Stat;

import java.nio.ByteBuffer;
import java.util.List;

public class StatisticsUnit implements IGeneralStat {
	// stat constants 
	private static final String STATISTICS_THREAD_NAME = "statistics thread";
	/**
	 * Delay in ms before each task is first posted by start(); the local task waits 1 s, the
	 * remote one 60 s.
	 */
	private static final int LOCAL_INTERVAL = 1 * 1000;
	private static final int REMOTE_INTERVAL = 60 * 1000;
    private static final int CPUUSAGE_INTERVAL = 2500;
    /**
     * Gap between sniffer pings; with the 20-try cap in mP2pPing3SnifferTask this gives about 4
     * seconds of probing.
     */
    private static final int P2PPING3_SNIFFER_INTERVAL = 200;
    
	// handler and thread
	private Handler mStatHandler;
	private HandlerThread mHandlerThread;

	// stat tasks
	private LocalStatistics mLocalStatistics = null;
	private RemoteStatistics mRemoteStatistics = null;
    private CPUMemoryStatistics mCpuMemoryStatistics = null;
    
    // stat outlets
    private IConnectionStat mConnectionStat = null;
    private INetVoiceStat mNetVoiceState = null;
    private IPlayStat mPlayStat = null;

    private IDataSource mDataSource = null;
    
    // media params
	private int mUid = -1;
	private int mSid = -1;
	private boolean mIsCaller = false;
	private boolean mIsGroupCall = false;
	private int mConnectionNumber = 1;
	
	// sniffer params
	private boolean mCallConnected = false;
	/**
	 * Counts retries of the sniffer task; stop() sets it back to 0, reset() does not.
	 */
	private int mSnifferTimes = 0;
	
	// call stat event listener
    private YYMedia.IMediaStatisticListener messenger;
    
    /**
     * Byte totals taken when the peer first answers; they stay 0 until then and are returned by
     * getByteSendOnCallStart and getByteReceiveOnCallStart.
     */
    private long mBytesReadWhenCallConnected = 0;
	private long mBytesWriteWhenCallConnected = 0;
	
	/**
	 * Created only by onStartConnect; while it is null, onCallStart, onP2pConnected and
	 * onP2pDisconnected do nothing.
	 */
	private MediaCallOverStat mCallOverStat = null;
    
	/**
	 * Written under the lock in start() and stop(), and read by the sniffer task on the handler
	 * thread to decide whether to post again.
	 */
	private boolean mIsRunning = false;
	
	/**
	 * Last cumulative counts seen, used to turn running totals into per-notification deltas;
	 * kFrontEndSvrListener sets them back to zero.
	 */
	private int mLastServerSendCount = 0;
	private int mLastClientRecvCount = 0;
	
	private AudioIntefaces.IPeerConnectListener mPeerConnListener = null;
	
    /**
     * notify voice package statistic
     */
    public final UriDataHandler kNotifyPkgNumHandler = new UriDataHandler() {
        @Override
        public void onData(int uri, ByteBuffer data, boolean needDecode) {
            // Any other uri is ignored.
            if (uri == 220162) {
                MediaProto.NotifyVoicePkgNum res = new MediaProto.NotifyVoicePkgNum();
                if (res.parse(data.array())) {
                    int serverSendCount = 0;
                    // A total that did not grow gives a delta of 0, not a negative one: last 100
                    // and new 130 gives 30, while new 50 gives 0 and 50 becomes the new baseline.
                    if (res.sendCount > mLastServerSendCount) {
                    	serverSendCount = res.sendCount - mLastServerSendCount;
                    }
                    mLastServerSendCount = res.sendCount;
                    
                    IConnectionStat.PacketStat packetStat = new IConnectionStat.PacketStat();
                    // The client side comes from the connection source's total received packets,
                    // diffed the same way as the server count.
                    mConnectionStat.getPacketSendRecvStat(packetStat);
                    
                    int clientRecvCount = 0;
                    int tolalPackets = packetStat.recvTotal;
                    if (tolalPackets > mLastClientRecvCount) {
                    	clientRecvCount = tolalPackets - mLastClientRecvCount;
                    }
                    mLastClientRecvCount = tolalPackets;

                    // The cast keeps only the low 32 bits of the millisecond clock, so the
                    // sequence can be negative.
                    int sequence = (int) System.currentTimeMillis();  // current time used as sequence
                    byte[] content = MediaProto.toNotifyVoicePkgLoss(serverSendCount, clientRecvCount, sequence, mUid);
                    
                    mDataSource.send(ByteBuffer.wrap(content));
                    Log.i("yy-audio", "[stat-unit]handling NotifyVoicePkgNum, SvrSend:" + serverSendCount + ", ClientRecv:" + clientRecvCount);
                }
            }
        }
    };
    
    public IDataSource.IFrontEndSvrListener kFrontEndSvrListener = new IDataSource.IFrontEndSvrListener() {
    	@Override
    	public void onFrontEndChanged() {
    		// A new front-end server starts its counts again, so the baselines are cleared to keep
    		// deltas from being measured against the old server.
    		mLastServerSendCount = 0;
    		mLastClientRecvCount = 0;
    	}
	};
	
	public IPeerResponseListener kP2pPing3Responser = new IPeerResponseListener() {
		@Override
		public void onResponse(int remoteUid) {
			// Only the first response counts; later ones are ignored until reset() clears the
			// flag.
			if (!mCallConnected) {
				Log.i("yy-statistics", "======call connected");
				mCallConnected = true;
				
				if (null != mPeerConnListener) {
					mPeerConnListener.onPeerConnected();
				}
				
				// Expects onStartConnect to have created mCallOverStat before a peer response
				// arrives.
				mCallOverStat.onConnectTheOther();
				recordCallConnectedStat();
				
				if (mIsCaller) { // caller pings 3 times to acknowledge callee
					sendCalledConnectedAck();
				}
			}
		}
	};
	
	private Runnable mP2pPing3SnifferTask = new Runnable() {
		@Override
		public void run() {
			// Stops once connected or after 20 tries (20 × 200 ms ≈ 4 s); the immediate ping from
			// scheduleCallSnifferTask is not counted.
			if (!mCallConnected && mSnifferTimes < 20) { // retry 20 times within 4 seconds
				Log.i("yy-statistics", " callee send sniffer p2pPing3"); 
				mSnifferTimes++;
				sendFakeP2pPing3();
				
				// Posting again only while running keeps a stopped unit from queuing work onto a
				// thread that has quit.
				if (mIsRunning) {
					mStatHandler.postDelayed(mP2pPing3SnifferTask, P2PPING3_SNIFFER_INTERVAL);
				}
			}
		}
	};
    
    public StatisticsUnit(IConnectionStat connectionStat, IPlayStat playStat, 
    		IDataSource dataSource, INetVoiceStat netVoiceStat) {
    	this.mConnectionStat = connectionStat;
    	this.mPlayStat = playStat;
    	this.mDataSource = dataSource;
    	this.mNetVoiceState = netVoiceStat;
	}
    
    public Handler getStatThreadHandler() {
    	return this.mStatHandler;
    }
    
    /**
     * Sends one ping right away, then starts the retrying task one interval later.
     */
    private void scheduleCallSnifferTask() {
    	mStatHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.i("yy-statistics", " callee send sniffer p2pPing3");
				sendFakeP2pPing3();
			}
    	});

    	mStatHandler.postDelayed(mP2pPing3SnifferTask, P2PPING3_SNIFFER_INTERVAL);
    }
    
    private void sendCalledConnectedAck() {
    	Log.i("yy-statistics", "caller send ack p2pPing3");
    	for (int i = 0; i < 3; ++i) {
    		sendFakeP2pPing3();
    	}
    }
    
    /**
     * Builds a p2pPing3 with the current sid and uid and a one-entry hop list, and sends it
     * without checking the result.
     */
    private void sendFakeP2pPing3() {
		long[] hopIds = new long[1];
		int[] trackIps = new int[1];
		trackIps[0] = -1;
		
		byte[] val = MediaProto.toP2pPing3(mSid, mUid, 0, 1, hopIds, trackIps);
		mDataSource.send(ByteBuffer.wrap(val));
    }
    
    public void setUidSid(int uid, int sid) {
    	this.mUid = uid;
    	this.mSid = sid;
    }
    
    public void setIsCaller(boolean val) {
    	this.mIsCaller = val;
    }
    
    public void setIsGroupCall(boolean val) {
    	this.mIsGroupCall = val;
    }

    public void setConnectionNumber(int val) {
    	this.mConnectionNumber = val;
    }
    
	/**
	 * Synchronized with stop(); calling it while already running does nothing. mIsRunning is set
	 * before any task is posted, so the sniffer task sees it as true and keeps posting itself.
	 */
	public synchronized void start() {
    	if (!mIsRunning) {
	    	Log.i("yy-statistics", "statistics thread start begin");
	    	mHandlerThread = new HandlerThread(STATISTICS_THREAD_NAME);
	    	mHandlerThread.start();
	    	mIsRunning = true;
	
	    	mStatHandler = new Handler(mHandlerThread.getLooper());
	    	// Only a callee in a one-to-one call probes; the caller instead acks from
	    	// kP2pPing3Responser.
	    	if (!mIsCaller && !SdkConfig.instance().isUseGroupChat()) {
	        	scheduleCallSnifferTask();
	    	}
	    	
	    	mLocalStatistics = new LocalStatistics(mStatHandler, this, this.messenger);
	    	mRemoteStatistics = new RemoteStatistics(mUid, mStatHandler, this, mDataSource);
	    	mCpuMemoryStatistics = new CPUMemoryStatistics(mStatHandler);
	    	// All three tasks run one at a time on the statistics thread after their first delays.
	    	mStatHandler.postDelayed(mLocalStatistics, LOCAL_INTERVAL);
	    	mStatHandler.postDelayed(mRemoteStatistics.mTaskEveryMinute, REMOTE_INTERVAL);
	    	mStatHandler.postDelayed(mCpuMemoryStatistics, CPUUSAGE_INTERVAL);
	    	
	    	Log.i("yy-statistics", "statistics thread start end");
    	}
    }
    
    /**
     * Closes the call-over stats in a fixed order: P2P disconnect, player stop, call stop, and
     * then the remote report. It then drops every pending callback, including the sniffer, and
     * quits the thread. A later start() builds a new thread and handler.
     */
    public synchronized void stop() {
    	if (mIsRunning) {
	    	Log.i("yy-statistics", "statistics thread stop begin");
	    	mIsRunning = false;
	    	
	    	mPeerConnListener = null;
	    	
	    	// small-grained statistics
	    	mSnifferTimes = 0;
	    	mLocalStatistics.setRunningFlag(false);
	    	mCpuMemoryStatistics.setRunningFlag(false);
	    	
	    	// large-grained statistics
	    	if (null != mCallOverStat) {
	    		mCallOverStat.onP2pDisconnected();
	    		mCallOverStat.onPlayerStop();
	    		mCallOverStat.onCallStop();
	    		mRemoteStatistics.stop(mCallOverStat);
	    	}
	    	
	        mStatHandler.removeCallbacksAndMessages(null);
	    	mHandlerThread.quit();
			Log.i("yy-statistics", "statistics thread stop end");
    	}
    }
    
    /**
     * Clears the static AudioPlayer counters and the connected flag, so the next call's first peer
     * response runs the connect steps again.
     */
    public void reset() { // reset for each call
    	AudioPlayer.playStartTime = 0;
    	AudioPlayer.notPlayCount = 0;
    	mCallConnected = false;
    }
    
    public void setMessenger(YYMedia.IMediaStatisticListener messenger) {
        this.messenger = messenger;
    }
    
    public void setPeerConnectListener(AudioIntefaces.IPeerConnectListener val) {
    	mPeerConnListener = val;
    }
    
	@Override
	public int getPlayerSize() {
		return mPlayStat.getPlayerSize();
	}
	
	@Override
	public int getLastPlayerCodec() {
		return mPlayStat.getLastPlayerCodec();
	}
	
	@Override
	public List<AudioPlayerStatsItem> getAudioPlayerStat() {
		return mPlayStat.getAudioPlayerStat();
	}

	@Override
	public int getVoicePackageResend() {
		return mNetVoiceState.getVoiceResentCount();
	}
	
	@Override
	public int getVoicePackageSend() {
		return mNetVoiceState.getVoiceSentCount();
	}
	
	@Override
	public int getVoicePackageSendNoDup() {
		return mNetVoiceState.getVoiceSentNoDupCount();
	}
	
	@Override
	public List<LinkStatItem> getConnectionStat() {
		return mConnectionStat.getConnectionStat();
	}
	
	@Override
	public void getPacketSendRecvStat(IConnectionStat.PacketStat outStat) {
		mConnectionStat.getPacketSendRecvStat(outStat);
	}
	
	/**
	 * Uses the CPU/memory task built in start(), so it needs start() to have run.
	 */
	@Override
	public int getCPUUsage() {
		return mCpuMemoryStatistics.getCPUUsage();
	}

	@Override
	public int getMemoryUsage() {
		return mCpuMemoryStatistics.getMemoryUsage();
	}

	@Override
	public void getP2pRttStat(P2pPing3Stat.P2pRttResult outResult) {
		mConnectionStat.getP2pRttStat(outResult);
	}
	
	private void recordCallConnectedStat() {
		List<LinkStatItem> connectionInfo = mConnectionStat.getConnectionStat();
		
		this.mBytesReadWhenCallConnected = getByteReceiveTotal(connectionInfo); // udp + tcp
		this.mBytesWriteWhenCallConnected = getByteSendTotal(connectionInfo);
	}
	
	/**
	 * Sums UDP and TCP bytes over all links; an empty list gives 0.
	 */
	static long getByteSendTotal(List<LinkStatItem> connectionInfo) {
		long byteSent = 0;
		for (LinkStatItem item : connectionInfo) {
			byteSent += item.udpBytesWrite + item.tcpBytesWrite;
		}
		
		return byteSent;
	}
	
	static long getByteReceiveTotal(List<LinkStatItem> connectionInfo) {
		long byteRecv = 0;
		for (LinkStatItem item : connectionInfo) {
			byteRecv += item.udpBytesRead + item.tcpBytesRead;
		}
		
		return byteRecv;
	}

    @Override
    public int getConnectionNum() {
        return mConnectionNumber;
    }
    
	@Override
	public long getByteSendOnCallStart() {
		return this.mBytesWriteWhenCallConnected;
	}

	@Override
	public long getByteReceiveOnCallStart() {
		return this.mBytesReadWhenCallConnected;
	}
	
	// large-grained statistics methods
	public void onStartConnect() {
		Log.i("yy-statistics", "======start to connect");
    	// Later calls leave the existing object untouched, so its connect start comes from the
    	// first call.
    	if (null == mCallOverStat) { // only created once
			mCallOverStat = new MediaCallOverStat(mIsCaller, mIsGroupCall);
			mCallOverStat.onStartConnect();
    	}
	}
	
	public void onCallStart() {
    	if (null != mCallOverStat) {
    		mCallOverStat.onCallStart();
    	}
	}

	public void onP2pConnected() {
		if (null != mCallOverStat) {
			mCallOverStat.onP2pConnected();
		}
	}

	public void onP2pDisconnected() {
		if (null != mCallOverStat) {
			mCallOverStat.onP2pDisconnected();
		}
	}
	
	// play loss rate listener
	public AudioIntefaces.IPlayLossRate getPlayLossRateListener() {
		return mLocalStatistics;
	}

	@Override
	public void getVoiceStat(IPlayStat.VoiceStat voiceStat) {
		mPlayStat.getVoiceStat(voiceStat);
		
		Log.i("yy-audio", voiceStat.toString());
	}
}
