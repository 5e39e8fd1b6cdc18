/*
 * Runs an Android bound service that owns one YYAudioClient and exposes it to in-process callers
 * through LocalBinder. onCreate resolves the foreground-service methods by reflection and enters
 * the foreground, loads the native media module, and initialises the static configuration. It then
 * creates the audio client and attaches the handlers that feed its events back. Most public
 * methods either forward straight to mAudioClient or write a setting into SdkConfig or
 * AudioProcessConfig. Callbacks from the client pass through the inner handlers to whichever
 * YYMedia listeners were registered last, and are dropped while those listeners are null.
 */
package com.duowan.mobile.xiaomi.media;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import com.duowan.mobile.util.CPUFeatures;
import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.utils.SdkConfig;
import com.duowan.mobile.xiaomi.utils.Utils;
import com.yy.mobile.audio.AudioIntefaces;
import com.yy.mobile.audio.YYAudioClient;
import com.yy.mobile.audio.YYSdkData;
import com.yy.mobile.audio.audioloop.AudioLoopUnit;
import com.yy.mobile.audio.cap.AudioParams;
import com.yy.mobile.audio.cap.AudioProcessConfig;
import com.yy.mobile.audio.net.IRequestMSListener;
import com.yy.mobile.util.SdkEnvironment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * A service exposes the audio layer functionalities of yy ap
 */
public class YYMediaService extends Service {

    /**
     * Returns the flag last stored by setEncoderType, and false before that method is first
     * called.
     */
    public boolean isVoiceSplited() {
        return isVoiceSplit;
    }

    /**
     * getService is package-private, so only code in this package can reach the service instance
     * through the binder.
     */
    public class LocalBinder extends Binder {
        YYMediaService getService() {
            return YYMediaService.this;
        }
    }

    public interface IConnEventListener {
        void onConnStateChange(int status);
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The reflective lookups must run first, because startForegroundCompat chooses between the
        // resolved start method and the older fallback.
        initForeground();
        startForegroundCompat();
        // A missing native library is only logged; creation continues and the configuration below
        // still runs.
        try {
    		CPUFeatures.init();
            YYMedia.initModule();
        }
        catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "### load library failed in YYMediaService!!!", e);
        }

        SdkConfig.Init();
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Stores one more than the music stream's maximum; a stream maximum of 15 is stored as 16.
        SdkConfig.instance().setMaxVolumeLevel(maxVol+1);
        YYSdkData.init(this);
        AudioParams.init();
        SdkEnvironment.CONFIG.init();

        // The client is created after the static configuration above, and the handlers are
        // attached at once so speaker and connection events reach this service.
        mAudioClient = new YYAudioClient(this);
        mAudioClient.setSpeakerChangeListener(mPlayerChangeHandler);
        mAudioClient.setConnEventListener(mConnectionEventHandler);
        Log.i(TAG, "[YYMediaService]created.");
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "[YYMediaService]destroying..");
        super.onDestroy();
        // Configuration is torn down before the client is released, and shared SDK data is
        // released last.
        SdkConfig.DeInit();
        mAudioClient.release();
        YYSdkData.release();
        Log.i(TAG, "[YYMediaService]destroyed.");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "[YYMediaService]on bind by yymedia client.");
        // Every bind receives the same LocalBinder instance.
        return mBinder;
    }

    /**
     * Speaker updates are silently dropped while no speaker listener is registered.
     */
    private void sendSpeakerList(int[] speakerList, int totalCount) {
        if (mSpeakerChangeListener != null) {
            mSpeakerChangeListener.onSpeakerChange(speakerList, totalCount);
        }

    }

    // public interface
    public void prepare(int uid, int media_sid, int sub_sid, byte[] key, int ts, int keyver){
    	// The messenger is the statistics listener held at this moment, so
    	// setMediaStatisticListener must be called before prepare for it to take effect.
    	mAudioClient.prepare(uid, media_sid, sub_sid, key, ts, keyver);
        mAudioClient.setMessenger(mMediaStatListener);
        Log.e("yy-audio", "[yyservice]set login info");
    }

    public void connect(){
        Log.e("yy-audio", "[yyservice]audio client connecting.");
        // The local network type is recorded in the shared environment, and both listeners are
        // attached before connect so any callback it triggers is delivered.
        SdkEnvironment.localNetType = Utils.getMyNetworkType(this);
        mAudioClient.setMediaAddrsRegetListener(mRequestMSListener);
        mAudioClient.setPeerConnectListener(mPeerConnectListener);
        mAudioClient.connect();
    }

    public void networkOP(int oper_code, List<IPInfo> mslist) {
        // Only codes 305 and 301 act: one replaces the media server addresses and the other
        // supplies the result of a re-get request. Any other code is logged and ignored.
        switch (oper_code) {
        case 305:
            mAudioClient.setMediaAddrs(mslist);
            Log.e("yy-audio", "[yyservice]reset media server addr:"+mslist.size());
            break;

        case 301:
            mAudioClient.setRegetMediaAddrs(mslist);
            Log.e("yy-audio", "[yyservice]reget media server addr result:"+mslist);
            break;

        default:
            Log.w(TAG, "[YYMediaService]unknown network OP:" + oper_code);
            break;
        }
    }

    public void disconnect(){
        Log.e("yy-audio", "[yyservice]audio client disconnecting.");
        mAudioClient.disconnect();
        // The shared environment is reset only after the client has disconnected.
        SdkEnvironment.reset();
    }

    public void startRecord() {
        // The device listener is attached before starting, so a recorder error reaches the status
        // listener as code 912.
        mAudioClient.setRecorderDeviceListener(mRecorderListener);
    	mAudioClient.startRecorder();
    }

    public void stopRecord() {
    	mAudioClient.stopRecorder();
    }

    public void stopStatistics() {
        mAudioClient.stopStatistics();
    }

    public void muteMe(boolean isMuted){
        // Muting only changes the SdkConfig flag; the client is not called directly.
        SdkConfig.instance().setMuted(isMuted);
    }

    public void mutePlayer(boolean isMnuted){
        SdkConfig.instance().setPlayerMuted(isMnuted);
    }

    public void pauseMedia() {
        mAudioClient.pause();
    }

    public void resumeMedia() {
        mAudioClient.resume();
    }

    public void enableAGC(boolean enable, int target_loudness) {
        mAudioClient.setAGC(enable, target_loudness);
    }
    //implement of interface end.

    public void setVolLevel(int vol) {
        mAudioClient.setVolLevel(vol);
    }

    public void changeSystemVol(int vol) {
        mAudioClient.changeSystemVol(vol);
    }

    public void setMicType(int type) {
        mAudioClient.setMicType(type);
    }

    public void setBufferSize(int maxSize, int minSize) {
        // Jitter-buffer sizes go to the client, while the delay and discard setters below only
        // write SdkConfig.
        mAudioClient.setJitterBuffer(maxSize, minSize);
    }

    public void setJBMaxDelay(int maxDelay) {
        SdkConfig.instance().setJBMaxDelay(maxDelay);
    }

    public void setJBMinDelay(int minDelay) {
        SdkConfig.instance().setJBMinDelay(minDelay);
    }

    public void setJBDiscardFrameThreshold(int threshold) {
        SdkConfig.instance().setJBDiscardFrameThreshold(threshold);
    }


    public void setStereoPlayer(boolean useStereo) {
        SdkConfig.instance().setUseStereoPlayer(useStereo);
    }

    public void setPlayerMaxCount(int maxCount) {
        SdkConfig.instance().setPlayerMaxCount(maxCount);
    }

    public boolean setEncoderType(int codecType, int sampleRate, boolean splitVoice, int sizeFramePerPack, boolean isHighQuality) {
        // The split flag is kept for isVoiceSplited. The frames-per-pack value is stored only when
        // splitting, and the method returns true whatever the arguments.
        isVoiceSplit = splitVoice;
        mAudioClient.setEncoderType(codecType, splitVoice, isHighQuality);
        if (splitVoice) {
            SdkConfig.instance().setFrameNumInVoiceEx(sizeFramePerPack);
        }
        return true;
    }

    public void setSoundTouchEffect(boolean enable, float factor) {
        AudioProcessConfig.setSoundTouchEffect(enable, factor);
    }

    public boolean setConnectionNumber(int nConnection) {
        mAudioClient.setConnectionNumber(nConnection);
        // Returns true unconditionally after forwarding.
        return true;
    }

    public void enableSendDoubleVoice(boolean enable) {
        SdkConfig.instance().setSendDoubleVoice(enable);
    }

    public void enableRecordToFile(boolean enable) {
        AudioProcessConfig.enableRecFile(enable);
    }

    public void setVadConfig(int change2mute, int change2voice){
        mAudioClient.setVadConfig(change2mute, change2voice);
    }

    public void enablePeerAliveCheck(boolean enable) {
        mAudioClient.enablePeerAliveCheck(enable);
    }

    public void startAudioLoop(AudioLoopUnit.IAudioLoopListener listener) {
        mAudioClient.startAudioLoop(listener);
    }

    public void setPeerAliveThreshold(int value) {
        SdkConfig.instance().setPeerAliveThreshold(value);
    }

    public void enableCompactVoiceHeader(boolean enable) {
        SdkConfig.instance().setChatQVoiceExHeaderZip(enable);
    }

    public void enableCompactVoiceFEC(boolean enable) {
        SdkConfig.instance().setChatQVoiceExFEC(enable);
    }

    public void enableAEC(boolean enable) {
        AudioProcessConfig.enableAecm(enable);
    }

    public void enableGroupChat(boolean enable) {
        SdkConfig.instance().setUseGroupChat(enable);
    }

    public void enableMixer(boolean enable) {
        SdkConfig.instance().setMixerEnabled(enable);
    }

    public void setAecMParam(double value) {
        AudioProcessConfig.setAecmParam(value);
    }

    public void setAecMRoutingMode(int value) {
        AudioProcessConfig.setAecmRoutingMode(value);
    }

    public void setRecoverCountThreshold(int value) {
        // A static AudioPlayer setting, so it applies regardless of this service instance.
        AudioPlayer.setRecoverCountThreshold(value);
    }

    public void setIsCaller(boolean value) {
        mAudioClient.setIsCaller(value);
    }

    public void setIsGroupCall(boolean value) {
        mAudioClient.setIsGroupCall(value);
    }

    public void enableP2p(boolean enable, boolean connectServer) {
        mAudioClient.enableP2p(enable, connectServer);
    }

    /**
     * Adapts the client's player-change callback to the registered speaker listener through
     * sendSpeakerList.
     */
    private class PlayerChangeHandler implements AudioIntefaces.IOnPlayerChange {
        @Override
        public void onChange(int[] playerList, int totalCount) {
            sendSpeakerList(playerList, totalCount);
        }
    }

    /**
     * Forwards each connection status from the client unchanged, or drops it when no status
     * listener is set.
     */
    private class ConnectionEvent implements AudioIntefaces.IOnConnectEvent {
        @Override
        public void onChange(int status) {
            if (null != mMediaConnStatusListener) {
                mMediaConnStatusListener.onMediaConnectionStatusChange(status);
            }
        }
    }

    /**
     * Each setter replaces the previous listener; passing null stops that kind of delivery.
     */
    public void setMediaReadyListener(YYMedia.OnMediaConnectionStatusListener listener) {
        mMediaConnStatusListener = listener;
    }
    public void setOnSpeakerChangeListener(YYMedia.OnSpeakerChangeListener listener) {
        this.mSpeakerChangeListener = listener;
    }
    public void setMediaStatisticListener(YYMedia.IMediaStatisticListener listener){
        this.mMediaStatListener = listener;
    }
    public int getPlayLossRate() {
    	// Scales the reported rate by 100 and truncates it, so 0.257 yields 25; the result is 0
    	// when the client has no loss-rate source.
    	AudioIntefaces.IPlayLossRate lr = mAudioClient.getPlayLossRateListener();
    	if (lr != null) {
    		return (int)(100 * lr.getPlayLossRate());
    	}
    	return 0;
    }

    public void updatePeersNetworkType(int myNetType, int hisNetType) {
        // Both shared environment fields are updated before the client is told, so they hold the
        // new types when the client acts on them.
        SdkEnvironment.localNetType = myNetType;
        SdkEnvironment.remoteNetType = hisNetType;
        mAudioClient.updatePeersNetworkType(myNetType, hisNetType);
    }

    public long getFirstVoiceRecvTs() {
        return mAudioClient.getFirstVoiceRecvTs();
    }

    public int getVoiceBrokenTime() {
        return mAudioClient.getVoiceBrokenTime();
    }

    public int getVoiceBrokenCount() {
        return mAudioClient.getVoiceBrokenCount();
    }

    // private members
    private static final Class<?>[] mSetForegroundSignature = new Class[] {
                Boolean.TYPE};
    /**
     * These parameter lists match startForeground(int, Notification), stopForeground(boolean) and
     * setForeground(boolean) for the reflective lookups in initForeground.
     */
    private static final Class<?>[] mStartForegroundSignature = new Class[] {
                Integer.TYPE, Notification.class};
    private static final Class<?>[] mStopForegroundSignature = new Class[] {
                Boolean.TYPE};

    /**
     * Null until onCreate runs; every forwarding method depends on onCreate having completed.
     */
    private YYAudioClient mAudioClient;
    private YYMedia.OnMediaConnectionStatusListener mMediaConnStatusListener;
    private YYMedia.OnSpeakerChangeListener mSpeakerChangeListener;
    private YYMedia.IMediaStatisticListener mMediaStatListener;
    private final IBinder mBinder = new LocalBinder();
    private boolean isVoiceSplit = false;

    private final PlayerChangeHandler mPlayerChangeHandler = new PlayerChangeHandler();
    private final ConnectionEvent mConnectionEventHandler = new ConnectionEvent();
    
    /**
     * Throttles re-get requests. The method is synchronized, and a call within 3000 ms of the last
     * accepted one is logged and skipped. With calls at uptime 10000, 12000 and 13001, the first
     * is accepted (10000 − 0 > 3000), the second is skipped (difference 2000) and the third is
     * accepted (3001). The timestamp advances even when no listener is registered.
     */
    private IRequestMSListener mRequestMSListener = new IRequestMSListener() {
    	private static final int MIN_REQUEST_INTERV = 3000; //3s min
    	private long mLastRequestTs = 0;
		@Override
		public synchronized void requestNewMS() {
			long currentTs = SystemClock.uptimeMillis();
			if (currentTs - mLastRequestTs > MIN_REQUEST_INTERV) {
				if (mMediaConnStatusListener != null) {
					Log.i(TAG, "[yymedia-service]send MEDIA_REGET_MS_LIST message!");
					mMediaConnStatusListener.onMediaConnectionStatusChange(920);
				}
				
				mLastRequestTs = currentTs;
			}
			else {
				Log.w(TAG, "[yymedia-service]ReGetMSAddr() already triggered before:"  + (currentTs - mLastRequestTs));
			}
		}
    };
    
	/**
	 * Reports a peer connection to the status listener as code 909.
	 */
	private AudioIntefaces.IPeerConnectListener mPeerConnectListener = new AudioIntefaces.IPeerConnectListener() {
		@Override
		public void onPeerConnected() {
            if (mMediaConnStatusListener != null) {
            	Log.i(TAG, "[yymedia-service]send MEDIA_PEER_CONNECTED message!");
                mMediaConnStatusListener.onMediaConnectionStatusChange(909);
            }
		}
	};
	
	/**
	 * Reports a recorder device error to the status listener as code 912.
	 */
	private AudioIntefaces.IRecordDeviceListener mRecorderListener = new AudioIntefaces.IRecordDeviceListener() {
		@Override
		public void onError() {
            if (mMediaConnStatusListener != null) {
                mMediaConnStatusListener.onMediaConnectionStatusChange(912);
            }
		}
	};

    private static final String TAG = "yy-media";

    /**
     * Filled by initForeground. The start and stop methods are either both resolved or both null,
     * and mSetForeground is looked up only when that pair is unavailable.
     */
    private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;
    /**
     * Argument arrays are reused on each call and overwritten before every invocation.
     */
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    /**
     * This is a wrapper around the new startForeground method, using the older
     * APIs if it is not available.
     */
    protected void startForegroundCompat() {
        if (mStartForeground != null) {
            // Uses the fixed notification id 1024 with an empty Notification.
            mStartForegroundArgs[0] = Integer.valueOf(1024);
            mStartForegroundArgs[1] = new Notification();
            invokeMethod(mStartForeground, mStartForegroundArgs);
        }
        else {
            // Fall back on the old API.
            mSetForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
        }
    }

    /**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs if it is not available.
     */
    protected void stopForegroundCompat() {
        if (mStopForeground != null) {
            // Passes true to stopForeground, or false to the older setForeground when the newer
            // method was not resolved.
            mStopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mStopForeground, mStopForegroundArgs);
        }
        else {
            // Fall back on the old API.
            mSetForegroundArgs[0] = Boolean.FALSE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
        }
    }

    private void initForeground() {
        try {
            // getClass() resolves against the runtime class, so public methods inherited from
            // Service are found. If either lookup fails, both fields are cleared.
            mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
        }
        catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStartForeground = mStopForeground = null;
            Log.e("yy-biz", "", e);

            try {
                // The older single-method API is tried only after the newer pair could not be
                // resolved.
                mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
            }
            catch (NoSuchMethodException nse) {
                Log.e("yy-biz", "", nse);
            }
        }
    }

    private void invokeMethod(Method method, Object[] args) {
        try {
            // Invokes the method on this service. Reflection failures are logged and not rethrown,
            // so callers continue as if the call succeeded.
            method.invoke(this, args);
        }
        catch (InvocationTargetException e) {
        	Log.e("yy-biz", "invokeMethod", e);
        }
        catch (IllegalAccessException e) {
        	Log.e("yy-biz", "invokeMethod", e);
        }
    }

}
