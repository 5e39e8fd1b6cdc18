/*
 * Wraps a locally bound media service behind a single-instance facade. Construction loads the
 * native codec and JNI libraries. bind() starts an asynchronous Android service bind, and the
 * connection callback stores the service, registers a statistics listener and then notifies the
 * caller's OnMediaServiceBoundListener. Most public methods log, pass through checkService and
 * forward to the service, so callers should wait for onMediaServiceBound before using them. The
 * service's periodic statistics update RTT, byte counters and a small ring of per-period samples
 * under statLock, which the per-second getters average. release() unbinds.
 */
package com.duowan.mobile.xiaomi.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;

import com.duowan.mobile.env.Env;
import com.duowan.mobile.util.CPUFeatures;
import com.duowan.mobile.util.Log;
import com.yy.mobile.audio.audioloop.AudioLoopUnit;
import com.yy.mobile.audio.cap.AudioParams;
import com.yy.mobile.statistics.outlet.ConnMediaStat;
import com.yy.mobile.util.SdkEnvironment;

import java.util.HashSet;
import java.util.List;

public class YYMedia {

	private static final String TAG = "yy-media";
	
	/**
	 * The static block fills these model-name sets, but this class never reads them, so callers
	 * must match them against the device model themselves.
	 */
	public static final HashSet<String> MODELS_VOICE_COMMUNICATION = new HashSet<String>();
	public static final HashSet<String> MODELS_AECM_ON_EARPHONE = new HashSet<String>();
	public static final HashSet<String> MODELS_STEREO_ONLY = new HashSet<String>();
	
	static{
		MODELS_VOICE_COMMUNICATION.add("MI-ONE Plus");
		MODELS_VOICE_COMMUNICATION.add("Galaxy Nexus");
		
		MODELS_AECM_ON_EARPHONE.add("MI 2");
		
		MODELS_STEREO_ONLY.add("MI 2");
		MODELS_STEREO_ONLY.add("MI-ONE Plus");
		MODELS_STEREO_ONLY.add("MI 1S");
	}
	
	
	
	/**
	 * Modes passed to AudioParams.changeSpeakerType, chosen from the current speakerphone state.
	 */
	public static final int EARPIECE = 0;
	public static final int LOUDSPEAKER = 1;
	
	/* =================================================================
	 * YYMedia service callback event type
	 * ===============================================================*/
	/// @brief server connectivity related event:
	public static final int MEDIA_SERVER_CONNECTED 				= 0x385;
	public static final int MEDIA_SERVER_CONNECTED_TCP			= 0x386;
	public static final int MEDIA_SERVER_CONNECTING 			= 0x387;
	public static final int MEDIA_SERVER_CONNECT_FAIL 			= 0x388;
	
	/// @brief p2p function related
	public static final int MEDIA_P2P_CONNECTED 				= 0x389;
	public static final int MEDIA_P2P_DISCONNECTED 				= 0x38A;
	
	public static final int MEDIA_PEER_CONNECTED 				= 0x38D;
	public static final int MEDIA_PEER_NOT_ALIVE 				= 0x38E;
	public static final int MEDIA_PEER_BECOME_ALIVE				= 0x38F;
	public static final int MEDIA_RECORDER_DEVICE_ERROR			= 0x390;
	
	public static final int MEDIA_REGET_MS_LIST					= 0x398;
	
	/* =================================================================
	 * a list of operations to MediaSDK server list
	 * ===============================================================*/
	
	/// replace server list
	public static final int OP_RESET_SERVER_LIST				= 0x131;
	
	/// add new addresses to server list
	public static final int OP_ADD_SERVER_LIST 					= 0x12D;
	
	/// add new address to server list
	public static final int OP_ADD_SERVER 						= 0x12E;
	
	/// remove specified address from server list
	public static final int OP_REMOVE_SERVER 					= 0x12F;
	
	
	
	/// remove specified addresses from server list
	public static final int OP_REMOVE_SERVER_LIST 				= 0x130;
	
	/**
	 * Default slot count of the statistics ring, so the per-second rates average the last 3
	 * samples.
	 */
	private static final int DEFAULT_STAT_INTERVAL = 3;
	
	//================================================================
	//         network type settings
	//================================================================
	public static final int NETWORK_WIFI = 1;
	public static final int NETWORK_2G = 2;
	public static final int NETWORK_3G = 3;
	public static final int NETWORK_UNKNOWN = 5;
	/**
	 * Static and mutable, so every instance shares it. It starts at 0, which matches none of the
	 * NETWORK_* values, and this class never reads it.
	 */
	public static int netType = 0;
	
	//================================================================
	//         class instance variables
	//================================================================
	private Context mContext = null;
	private YYMediaService mServiceImpl;
	private OnMediaServiceBoundListener mListener;
	private OnPeriodNotifyVoiceResentListener mOnPeriodNotifyVoiceResentListener;
	/**
	 * Running totals added in onNewStat under statLock, and zeroed by connect().
	 */
	private long totalBytesRead = 0, totalBytesWrite = 0;
	
	/**
	 * One ring slot holding a single statistics period. The per-second getters scale by 1000, so
	 * they take timespan as milliseconds.
	 */
	static class MediaStat{
		public long timespan = 0;
		public int bytesRead = 0;
		public int bytesWrite = 0;
	}
	/**
	 * Slots stay null until their first sample. Indexing by statIndex modulo statInterval requires
	 * stats.length to equal statInterval, which holds at start (3 and 3) and after connect()
	 * reallocates.
	 */
	private MediaStat[] stats = new MediaStat[3];
	/**
	 * Next slot to write. Once the ring has wrapped, it is also the oldest slot. It is only
	 * touched under statLock.
	 */
	private Integer statIndex = 0;
	private final Object statLock = new Object();
	
	/**
	 * Static, so enabling debug on any instance makes checkService throw for every instance.
	 */
	private static boolean sIsDebug = false;
	
	private int statInterval = DEFAULT_STAT_INTERVAL;

	/**
	 * Handed to AudioEchoDetector by enableAEC. A positive echo report calls enableAEC(true),
	 * which stops detection and, because enable is true, does not restart it.
	 */
	private AudioEchoDetector.IAudioEchoDetectResultListener mEchoResultListener = new AudioEchoDetector.IAudioEchoDetectResultListener() {

		@Override
		public void reportEcho(int echo) {
			if (echo > 0) {
				Log.e(TAG, "enable AEC");
				enableAEC(true);
			}
		}
	};
	
	//================================================================
	//         static methods
	//================================================================
	
	/**
	 * Normally APP should call this API before new YYMedia(...)
	 * It will load needed jnis
	 */
	public static void initModule() {
		// architecture 1 supports neon
		if (CPUFeatures.getCpuArch() == 1) {
			// Each branch loads a matching pair, codec first, so both libraries always come from
			// the same variant.
			System.loadLibrary("yycodec");
			System.loadLibrary("yyjni");
			Log.i(TAG, "#### neon yycodec and yyjni loaded");
		} else {
			System.loadLibrary("yycodec_noneon");
			System.loadLibrary("yyjni_noneon");
			Log.i(TAG, "#### no-neon yycodec and yyjni loaded");
		}
	}

	{
		// Runs on every construction, before the constructor body. CPUFeatures.init is called
		// ahead of the architecture check in initModule. A link failure is only logged, so
		// construction still completes.
		try {
			CPUFeatures.init();
			initModule();
		} catch(UnsatisfiedLinkError ex) {
			Log.e(TAG, "### load library failed in YYVideo()!!!", ex);
		}
	}
	
	//================================================================
	//         constructors and deconstructors
	//================================================================
	
	public YYMedia(Context context) {
		mContext = context;
		// Static field, so each new instance overwrites the files directory for the whole process.
		SdkEnvironment.appFilesDir = context.getFilesDir().getPath();
		Log.i(TAG, "[YYMediaAPI]create instance @"+System.currentTimeMillis());
		Log.i(TAG, "[YYMediaAPI]SDK Version:"+getVersion());
		Log.i(TAG, "[YYMediaAPI]SDK Version Code:"+getVersionCode());
		Log.i(TAG, "[YYMediaAPI]SDK Version Tag:"+getVersionTag());
	}
	
	public Context context() {
		return mContext;
	}
	////////////////////////////////////////////////////////////////
	//                 YYMedia related methods
	//--------------------------------------------------------------

	public static String getVersion() {
		return "1.0.1";
	}

	public static int getVersionCode() {
		return 65537;
	}

	public static String getVersionTag() {
		return "dev";
	}
	
	public static void enableDebug(boolean isDebug) {
		sIsDebug = isDebug;
	}

	/**
	 * Same pattern as most API methods: if the service is unbound, the call is dropped with an
	 * error log, or throws when debug is on.
	 */
	public void setIsCaller(boolean isCaller) {
		Log.d(TAG, "[YYMediaAPI]:setIsCaller = " + isCaller);
		if (!checkService()) return;
		mServiceImpl.setIsCaller(isCaller);
	}

	public void setIsGroupCall(boolean isGroupCall) {
		Log.d(TAG, "[YYMediaAPI]:setIsGroupCall = " + isGroupCall);
		if (!checkService()) return;
		mServiceImpl.setIsGroupCall(isGroupCall);
	}
	
	/**
	 * @param l listener notified once the service is bound
	 */
	public void bind(OnMediaServiceBoundListener l) {
		// The listener is stored before binding so that serviceBound can find it. bindService
		// returns at once, and the service arrives later in onServiceConnected.
		mListener = l;
		doBindService();
	}
	
	/**
	 * Called only after mServiceImpl and mIsBound are set, so the listener can use any API method
	 * inside its callback.
	 */
	private void serviceBound() {
		if (mListener != null) {
			mListener.onMediaServiceBound();
			Log.d(TAG, "MediaSDK service connected");
		} else {
			Log.d(TAG, "MediaSDK service connected but no listener to handle it");
		}
	}

	/**
	 * The LocalBinder cast only works when the service runs in this process. The statistics
	 * handler is registered before the listener is told, so no early sample is missed.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		    // Called when the connection with the service is established
		    public void onServiceConnected(ComponentName className, IBinder service) {
		    	Log.i(TAG, "[YYMedia]connected with yymedia service.");
		    	YYMediaService.LocalBinder binder  = (YYMediaService.LocalBinder)service;
		        mServiceImpl  = binder.getService();
		    	mIsBound      = true;
				mServiceImpl.setMediaStatisticListener(mStatisticHandler);
				serviceBound();
		    }

		    // Called when the connection with the service disconnects unexpectedly
		    public void onServiceDisconnected(ComponentName className) {
		    	Log.i(TAG, "[YYMedia]disconnected with yymedia service.");
		    	mIsBound      = false;
				// Both fields are cleared, so every guarded method turns into a no-op until a new
				// connection arrives.
				mServiceImpl  = null;
		    }
		};

	/**
	 * Same test as checkService, but it never logs or throws.
	 */
	public boolean IsServiceOK() {
		return mIsBound && mServiceImpl != null;
	}
	
	/**
	 * 检测Service是否被bind了；没有bind时返回false，调用者不再调用service
	 */
	private boolean checkService(){
		// Returns false when unbound. In debug mode it throws IllegalStateException instead, which
		// stops the caller.
		if(!mIsBound || mServiceImpl == null){
			Log.e(TAG,"[yymedia-svc]service haven't been bound!");
			if(sIsDebug){
				throw new IllegalStateException("YYMediaService haven't been bound!");
			}
			return false;
		}
		return true;
	}
	
	/**
	 * @param uid
	 * @param sid
	 * @param subSid
	 */
	public void prepare(int uid, int sid, int subSid, byte[] cookie, int timestamp, int cookiekeyver) {
		Log.d(TAG, "[YYMediaAPI]prepare:" + uid + "," + sid);
		// Uses a plain check rather than checkService, so an unbound call returns silently even in
		// debug mode.
		if (!mIsBound || mServiceImpl == null) {
			return;
		}
		mServiceImpl.prepare(uid, sid, subSid, cookie, timestamp, cookiekeyver);
	}

	/**
	 *  Resets the statistics and asks the bound service to connect.
	 */
	public void connect() {
		Log.d(TAG, "[YYMediaAPI]connect");
		// Statistics are reset even when the service is unbound. The ring is reallocated at
		// statInterval length, dropping old samples. RTT goes back to -1, so getRTT reports -1
		// until the next sample.
		stats = new MediaStat[statInterval];
		statIndex = 0;
		totalBytesRead = 0;
		totalBytesWrite = 0;
		rttMS = -1;
		rttRS = -1;
		bytesRead = 0;
		bytesWrite = 0;
		
		if (!mIsBound || mServiceImpl == null) {
			return;
		}
		mServiceImpl.connect();
	}
	
	/**
	 * @param oper
	 * @param mediaServerList
	 * {@hide}
	 */
	public void networkOP(int oper, List<IPInfo> mediaServerList) {
		// size() is called before the service check, so a null list throws NullPointerException
		// even when unbound.
		Log.d(TAG, "[YYMediaAPI]networkOP:" + oper + ",msList:"+mediaServerList.size());
		if (!checkService()) return;
		mServiceImpl.networkOP(oper, mediaServerList);
	}

	public void disconnect() {
		Log.d(TAG, "[YYMediaAPI]disconnect");
		// The result is ignored; it serves only for logging or the debug throw. Echo detection is
		// stopped even when unbound, and forwarding happens only if IsServiceOK.
		checkService();
		
		AudioEchoDetector.getInstance().stopDetectProcess();
		if (IsServiceOK()) mServiceImpl.disconnect();
	}

	public long getFirstVoiceRecvTs() {
		// Returns 0 when unbound, which callers cannot tell apart from a real zero.
		if (!checkService()) return 0;
		return mServiceImpl.getFirstVoiceRecvTs();
	}

	public int getVoiceBrokenTime() {
		if (!checkService()) return 0;
		return mServiceImpl.getVoiceBrokenTime();
	}

	public int getVoiceBrokenCount() {
		if (!checkService()) return 0;
		return mServiceImpl.getVoiceBrokenCount();
	}
	
	public void startRecord() {
		Log.d(TAG, "[YYMediaAPI]startRecord");
		if (!checkService()) return;
		mServiceImpl.startRecord();
	}


	public void stopRecord() {
		Log.d(TAG, "[YYMediaAPI]stopRecord");
		if (!checkService()) return;
		mServiceImpl.stopRecord();
	}



	public void stopStatistics() {
		Log.d(TAG, "[YYMediaAPI]stopStatistics");
		if (!checkService()) return;
		mServiceImpl.stopStatistics();
	}


	public void muteMe(boolean isMute) {
		Log.d(TAG, "[YYMediaAPI]mute me:"+isMute);
		if (!checkService()) return;
		mServiceImpl.muteMe(isMute);
	}

	public void mutePlayer(boolean isMute) {
		Log.d(TAG, "[YYMediaAPI]mute player:"+isMute);
		if (!checkService()) return;
		mServiceImpl.mutePlayer(isMute);
	}
	
	/**
	 * Stop sending voice packet to this client.
	 */
	public void pauseMedia() {
		Log.d(TAG, "[YYMediaAPI]pauseMedia, stop sending voice to me.");
		if (!checkService()) return;
		mServiceImpl.pauseMedia();
	}

	/**
	 * start sending voice packet to this client.
	 */
	public void resumeMedia() {
		Log.d(TAG, "[YYMediaAPI]resumeMedia, start sending voice to me.");
		if (!checkService()) return;
		mServiceImpl.resumeMedia();
	}

	public void enableAGC(boolean enable, int val) {
		Log.d(TAG, "[YYMediaAPI]enableAGC:"+enable+",val="+val);
		if (!checkService()) return;
		mServiceImpl.enableAGC(enable, val);
	}
	
	public void setVolLevel(int nVol) {
		Log.d(TAG, "[YYMediaAPI]setVolLevel:"+nVol);
		if (!checkService()) return;
		mServiceImpl.setVolLevel(nVol);
	}

	/**
	 * change system volume
	 * @param val volume value
	 */
	public void changeSystemVol(int val) {
		if (!checkService()) return;
		mServiceImpl.changeSystemVol(val);
	}

	public void changeSpeakerType() {
		checkService();
		// Reads the current speakerphone state instead of toggling it. For example, speakerphone
		// on gives LOUDSPEAKER (1).
		AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		boolean speakerphone = am.isSpeakerphoneOn();
		int mode = speakerphone ? LOUDSPEAKER : EARPIECE;
		AudioParams params = AudioParams.inst();
		// AudioParams.inst() may return null, in which case nothing changes. A return value of 1
		// turns AEC on through enableAEC, which also forwards to the service.
		if (params != null) {
			int ret = params.changeSpeakerType(mode);
			// 1 means AEC is required for the new speaker type
			if (ret == 1) {
				enableAEC(true);
			}
		}
	}

	public void setMicType(int micType) {
		Log.d(TAG, "[YYMediaAPI]setMicType:" + micType);
		if (!checkService()) return;
		mServiceImpl.setMicType(micType);
	}
	
	/**
	 * set buffer size.
	 */
	public void setBufferSize(int initDelay, int capacity) {
		Log.d(TAG, "[YYMediaAPI]setBufferSize:" + initDelay + "/" + capacity);
		if (!checkService()) return;
		mServiceImpl.setBufferSize(initDelay, capacity);
	}
	
	public void setStereoPlayer(boolean isStereo) {
		Log.d(TAG, "[YYMediaAPI]setStereoPlayer for device not support mono mix:" + isStereo);
		if (!checkService()) return;
		mServiceImpl.setStereoPlayer(isStereo);
	}
	
	public void setJBMaxDelay(int maxDelay) {
		Log.d(TAG, "[YYMediaAPI]setJBMaxDelay=" + maxDelay);
		if (!checkService()) return;
		mServiceImpl.setJBMaxDelay(maxDelay);
	}
	
	public void setJBMinDelay(int minDelay) {
		Log.d(TAG, "[YYMediaAPI]setJBMinDelay=" + minDelay);
		if (!checkService()) return;
		mServiceImpl.setJBMinDelay(minDelay);
	}
	
	public void setJBDiscardFrameThreshold(int discardFrameThreshold) {
		Log.d(TAG, "[YYMediaAPI]setJBDiscardFrameThreshold=" + discardFrameThreshold);
		if (!checkService()) return;
		mServiceImpl.setJBDiscardFrameThreshold(discardFrameThreshold);
	}
	
	/**
	 * @param count max count
	 */
	public void setPlayerMaxCount(int count) {
		Log.d(TAG, "[YYMediaAPI]setPlayerMaxCount=" + count);
		if (!checkService()) return;
		mServiceImpl.setPlayerMaxCount(count);
	}
	
	/**
	 * The listener goes to the service unchanged; nothing is kept here.
	 */
	public void startAudioLoop(AudioLoopUnit.IAudioLoopListener listener) {
		Log.d(TAG, "[YYMediaAPI]startAudioLoop");
		if (!checkService()) return;
		mServiceImpl.startAudioLoop(listener);
	}
	
	public void release() {
		Log.i(TAG, "[YYMediaAPI]release yymedia service.");
		// The listener is cleared before unbinding. mServiceImpl is left set, but IsServiceOK
		// turns false once doUnBindService clears mIsBound.
		mListener = null;
		doUnBindService();
	}
	
	
	// attributes
	private int rttMS = -1;
	private int rttRS = -1;
	/**
	 * Replaced wholesale with the latest stat.ipList on each sample.
	 */
	private String iplist = "";
	private int bytesRead = 0;
	private int bytesWrite = 0;
	
	//================================================================
	//         getters and setters
	//================================================================
	
	/**
	 * 往返延时
	 */
	public int getRTT(){
		// Sums only when both halves are positive. For example, 40 and 35 give 75, while 40 and -1
		// give -1.
		int ms = getRTTMS();
		int rs = getRTTRS();
		int rtt = -1;
		if (ms > 0 && rs > 0) {
			rtt = ms + rs;
		}
		return rtt;
	}
	
	/**
	 * 请求延时
	 */
	public int getRTTMS(){
		return rttMS;
	}
	
	/**
	 * 应答延时
	 */
	public int getRTTRS(){
		return rttRS;
	}
	
	/**
	 * 空闲Socket列表
	 */
	public String getIPList(){
		return iplist;
	}
	
	/**
	 * 丢包率
	 */
	public int getMissingRate(){
		Log.d(TAG, "[YYMediaAPI]getMissingRate");
		if (!checkService()) return 0;
		// Forwards the service's play loss rate, and returns 0 when unbound.
		return mServiceImpl.getPlayLossRate();
	}
	
	public int getBytesRead() {
		int result = 0;
		// Sum of stat.bytesRead since the last connect(), kept as an int, while the long total is
		// updated separately under statLock.
		result = bytesRead;
		return result;
	}
	
	public int getBytesWrite() {
		int result = 0;
		result = bytesWrite;
		return result;
	}
	
	public int getBytesReadPerSecond(){
		int result = 0;
		double timeInterval = 0;
		
		// Averages the filled slots from oldest to newest. With 3 slots, after 4 samples statIndex
		// is 1 and lastIndex is 0, so slots 1, 2, 0 are summed. For example, 3000+2000+4000 bytes
		// over 1000 ms each gives 9000*1000/3000 = 3000. After only 2 samples, null slot 2 is
		// skipped to reach slot 0. With no samples, lastIndex is null and 0 is returned.
		synchronized(statLock){
			int curIndex = statIndex;
			int lastIndex = (statIndex - 1 + statInterval) % statInterval;
			if(stats[lastIndex] != null ){
				while(stats[curIndex] == null){
					curIndex = (curIndex + 1) % statInterval;
				}
				while(curIndex != lastIndex) {
					result += stats[curIndex].bytesRead;
					timeInterval += stats[curIndex].timespan;
					curIndex = (curIndex + 1) % statInterval;
				}
				result += stats[lastIndex].bytesRead;
				timeInterval += stats[lastIndex].timespan;
				result = (int)(result * 1000/ timeInterval);
			}
		}
		return result;
	}

	public int getBytesWritePerSecond(){
		int result = 0;
		double timeInterval = 0;
		// Same ring walk as getBytesReadPerSecond, summing bytesWrite.
		synchronized(statLock){
			int curIndex = statIndex;
			int lastIndex = (statIndex - 1 + statInterval) % statInterval;
			if(stats[lastIndex] != null ){
				while(stats[curIndex] == null){
					curIndex = (curIndex + 1) % statInterval;
				}
				while(curIndex != lastIndex) {
					result += stats[curIndex].bytesWrite;
					timeInterval += stats[curIndex].timespan;
					curIndex = (curIndex + 1) % statInterval;
				}
				result += stats[lastIndex].bytesWrite;
				timeInterval += stats[lastIndex].timespan;
				result = (int)(result * 1000/ timeInterval);
			}
		}
		return result;
	}

	public long getTotalBytesRead() {
		return totalBytesRead;
	}

	public long getTotalBytesWrite(){
		return totalBytesWrite;
	}

	/**
	 * Implemented by mStatisticHandler and registered on the service in onServiceConnected.
	 */
	public interface IMediaStatisticListener{
		public void onNewStat(ConnMediaStat stat);
	}
	
	private IMediaStatisticListener mStatisticHandler = new IMediaStatisticListener() {
		@Override
		public void onNewStat(ConnMediaStat stat) {
			int rttMS = stat.rttMS;
			YYMedia.this.rttMS = rttMS;

			int rttRS = stat.rttRS;
			YYMedia.this.rttRS = rttRS;

			// Resend rate is resent/(sent - resent). For example, 110 sent and 10 resent give
			// delta 100, rate 0.1 and 10 percent. When delta is not positive, the rate stays 0 and
			// is not passed to videoControl.
			int periodSendVoice = stat.voicePeriodSendCount;
			int periodRecvResentVoice = stat.voicePeriodResendCount;
			int delta = periodSendVoice - periodRecvResentVoice;
			float resendRate = 0.0f;
			if (delta > 0) {
				resendRate = (periodRecvResentVoice * 1.0f) / delta;
				Env.videoControl().statAudioResendRate(resendRate);
			}

			// notify voice resent rate if any listener attached
			if(mOnPeriodNotifyVoiceResentListener != null) {
				int resendRatePercent = (int)(resendRate * 100);
				mOnPeriodNotifyVoiceResentListener.onPeriodNotifyVoiceResent(resendRatePercent);
			}

			bytesRead += stat.bytesRead;
			bytesWrite += stat.bytesWrite;

			// calculate BPS
			iplist = stat.ipList;
			// Shares the lock with the per-second getters, so a reader never sees a half-written
			// slot or statIndex. Slots are reused in place, and the index wraps at statInterval.
			synchronized (statLock) {
				if (stats[statIndex] == null) {
					stats[statIndex] = new MediaStat();
				}
				stats[statIndex].timespan = stat.timespan;
				stats[statIndex].bytesRead = stat.bytesRead;
				stats[statIndex].bytesWrite = stat.bytesWrite;
				
				totalBytesRead += stats[statIndex].bytesRead;
				totalBytesWrite += stats[statIndex].bytesWrite;
				statIndex = (statIndex + 1) % statInterval;
			}
		}
	};

	/**
	 * Defaults framePerPack to 2 frames when split, otherwise 4.
	 */
	public boolean setEncoderType(int type, int srate, boolean split, boolean highQuality) {
		return setEncoderType(type, srate, split, (split ? 2 : 4), highQuality);
	}

	/**
	 * Same defaults, with highQuality set to true.
	 */
	public boolean setEncoderType(int type, int srate, boolean split) {
		return setEncoderType(type, srate, split, (split ? 2 : 4), true);
	}

	/**
	 * @return false if the codec type is not supported
	 */
	public boolean setEncoderType(int codecType, int srate, boolean split,
			int framePerPack, boolean highQuality) {
		Log.i(TAG, "[YYMediaAPI]setEncoderType:codec=" + codecType + ",srate=" + srate 
				+ ",split=" + split + ",frames=" + framePerPack + ",highQ=" + highQuality);
		// Codec types outside the listed values return false without touching the service. A
		// listed type also returns false when unbound, so false does not prove the codec is
		// unsupported.
		boolean result = false;
		// supported codec types
		if (codecType == 0
				|| codecType == 23
				|| codecType == 21
				|| codecType == 2
				|| codecType == 97
				|| codecType == 5 
				|| codecType == 7) {
			if (!checkService()) return false;
			mServiceImpl.setEncoderType(codecType, srate, split, framePerPack, highQuality);
			result = true;
		}
		return result;
	}
	
	public boolean setEncoderType(int codecType, int srate, boolean split, int framePerPack) {
		return setEncoderType(codecType, srate, split, framePerPack, true);
	}
	
	public void setSoundTouchEffect (boolean enable, float val) {
		Log.d(TAG, "[YYMediaAPI]setSoundTouchEffect:"+enable+",val="+val);
		if (!checkService()) return;
		mServiceImpl.setSoundTouchEffect(enable, val);
	}
	
	/**
	 * @return false if number is outside 0..2
	 */
	public boolean setConnectionNumber(int number) {
		Log.d(TAG, "[YYMediaAPI]setConnectionNumber:" + number);
		boolean result = false;
		// Range is inclusive: 0, 1 and 2 are forwarded, while 3 or -1 return false.
		if (number <= 2 && number >= 0) {
			if (!checkService()) return false;
			mServiceImpl.setConnectionNumber(number);
			result = true;
		}
		return result;
	}
	
	public void enableSendDoubleVoice(boolean bEnable) {
		Log.d(TAG, "[YYMediaAPI]enableSendDoubleVoice:" + bEnable);
		if (!checkService()) return;
		mServiceImpl.enableSendDoubleVoice(bEnable);
	}
	
	public void enableRecordToFile(boolean bEnable) {
		Log.d(TAG, "[YYMediaAPI]enableRecordToFile:" + bEnable);
		if (!checkService()) return;
		mServiceImpl.enableRecordToFile(bEnable);
	}
	
	public void setVadConfig(int iloopMuteDetectInMs, int iloopVoiceDetectInMs) {
		Log.d(TAG, "[YYMediaAPI]setVadConfig:" + iloopMuteDetectInMs + "," +iloopVoiceDetectInMs);
		if (!checkService()) return;
		mServiceImpl.setVadConfig(iloopMuteDetectInMs, iloopVoiceDetectInMs);
	}

	public void enablePeerAliveCheck(boolean bEnable) {
		Log.d(TAG, "[YYMediaAPI]enable PeerAliveCheck:" + bEnable);
		if (!checkService()) return;
		mServiceImpl.enablePeerAliveCheck(bEnable);
	}

	public void enableCompactVoiceHeader(boolean bEnable) {
		Log.d(TAG, "[YYMediaAPI]enable CompactVoiceHeader:" + bEnable);
		if (!checkService()) return;
		mServiceImpl.enableCompactVoiceHeader(bEnable);
	}

	public void enableCompactVoiceFEC(boolean bEnable) {
		Log.d(TAG, "[YYMediaAPI]enable CompactVoiceFEC:" + bEnable);
		if (!checkService()) return;
		mServiceImpl.enableCompactVoiceFEC(bEnable);
	}

	public void enableAEC(boolean enable) {
		AudioManager audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

		// Any running detection is stopped first. It restarts only when turning AEC off with the
		// speakerphone off, arming mEchoResultListener to turn AEC back on if echo is found. These
		// detector steps run even when unbound.
		AudioEchoDetector.getInstance().stopDetectProcess();
		if (!audioMgr.isSpeakerphoneOn() && !enable) {
			AudioEchoDetector.getInstance().startDetectProcess(mEchoResultListener);
		}
		Log.d(TAG, "[YYMediaAPI]enableAEC:" + enable);
		if (!checkService()) return;
		mServiceImpl.enableAEC(enable);
	}
	
	public void enableGroupChat(boolean enable){
		Log.d(TAG, "[YYMediaAPI]enableGroupChat:"+enable);
		if (!checkService()) return;
		mServiceImpl.enableGroupChat(enable);
	}
	
	public void enableMixer(boolean mixerEnabled) {
		Log.d(TAG, "[YYMediaAPI]enableMixer(software):"+ mixerEnabled);
		if (!checkService()) return;
		mServiceImpl.enableMixer(mixerEnabled);
	}
	
	public void setAecMParam(double param){
		Log.d(TAG, "[YYMediaAPI]setAecMParam:"+ param);
		if (!checkService()) return;
		mServiceImpl.setAecMParam(param);
	}
	
	public void setAecMRoutingMode(int mode){
		Log.d(TAG, "[YYMediaAPI]setAecMRoutingMode:"+ mode);
		if (!checkService()) return;
		mServiceImpl.setAecMRoutingMode(mode);
	}
	
	/**
	 * @param threshold recover count threshold
	 */
	public void setRecoverCountThreshold(int threshold){
		Log.d(TAG, "[YYMediaAPI]setRecoverCountThreshold:"+ threshold);
		if (!checkService()) return;
		mServiceImpl.setRecoverCountThreshold(threshold);
	}
	
	/**
	 * @param threshold threshold in seconds
	 */
	public void setPeerAliveThreshold(int threshold){
		if (!checkService()) return;
		mServiceImpl.setPeerAliveThreshold(threshold);
	}
	
	
	public void setMediaReadyListener(OnMediaConnectionStatusListener listener) {
		Log.i(TAG,"[YYMediaAPI]setMediaReadyListener:"+listener);
		if (!checkService()) return;
		mServiceImpl.setMediaReadyListener(listener);
	}
	
	public void enableP2p(boolean enable, boolean sendViaBothLink) {
		if (!checkService()) return;
		mServiceImpl.enableP2p(enable, sendViaBothLink);
	}
	
	public void updatePeersNetworkType(int myNt, int peerNt) {
		// Only mServiceImpl is tested, not mIsBound. checkService runs just for its log or debug
		// throw.
		checkService();
		if (mServiceImpl != null) {
			mServiceImpl.updatePeersNetworkType(myNt, peerNt);
		}
		else {
			Log.w(TAG, "[YYMedia]updatePeersNetworkType while service is not bound.");
		}
	}
	
	public void setOnSpeakerChangeListener(OnSpeakerChangeListener listener){
		Log.i(TAG,"[YYMediaAPI]setOnSpeakerChangeListener:"+listener);
		if (!checkService()) return;
		mServiceImpl.setOnSpeakerChangeListener(listener);
	}

	/*
	 * Set period read voice resent packet rate
	 */
	public void setOnPeriodNotifyVoiceResentListener(OnPeriodNotifyVoiceResentListener listener) {
		Log.i(TAG,"[YYMediaAPI]setOnPeriodNotifyVoiceResentListener:"+listener);
		// Stored locally with no service needed. onNewStat invokes it each statistics period.
		mOnPeriodNotifyVoiceResentListener = listener;
	}
	
	
	// service instance binder
	private boolean mIsBound = false;
	private boolean mBindRequested = false;
	
	// bind and unbind
	private void doBindService() {
		Log.d(TAG, "[YYMedia]start bind yymedia service.");
	    Intent intent = new Intent(mContext, YYMediaService.class);
	    // BIND_AUTO_CREATE creates the service if needed. When bindService returns false, no
	    // callback follows and release() skips the unbind.
	    mBindRequested = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Unbinds whenever a bind was requested, even before the connection is made. mIsBound is cleared here because no disconnect
	 * callback follows an explicit unbind.
	 */
	private void doUnBindService() {
	    Log.d(TAG, "[YYMedia]start unbind yymedia service.");
	    if (mBindRequested) {
	        mContext.unbindService(mConnection);
	        mBindRequested = false;
	        mIsBound = false;
	    }
	}

	/////////////////////////////////////////////////////
	// Inner Class
	
	public interface OnMediaServiceBoundListener {
		
		/**
		 * Event callback
		 */
		public void onMediaServiceBound();
	}
	
	/**
	 * Passed unchanged to the service through setMediaReadyListener.
	 */
	public interface OnMediaConnectionStatusListener {

		/**
		 * Event callback
		 */
		public void onMediaConnectionStatusChange(int statusCode);
	}

	/**
	 * Passed unchanged to the service through setOnSpeakerChangeListener.
	 */
	public interface OnSpeakerChangeListener{
		public void onSpeakerChange(int[] speakerid, int count);
	}

	/**
	 * Receives the resend rate as a truncated integer percentage, computed in the statistics
	 * handler.
	 */
	public interface OnPeriodNotifyVoiceResentListener{
		public void onPeriodNotifyVoiceResent(int resendRate);
	}
}
