/*
 * Wires the media connection, playback, capture, statistics, network watcher and p2p strategy
 * units into one call client and drives them through a call. The constructor builds the units
 * around one MediaClient, which acts as their connection, data source and task scheduler; prepare
 * hands login data to them, connect registers packet handlers and starts connecting, and
 * disconnect stops and resets them. Connection state callbacks arrive in onStateChange, which
 * forwards event codes to the connection event listener and, on the first logged-in state of a
 * session, starts statistics, the loss strategy and a system volume sync on the statistics thread.
 */
package com.yy.mobile.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;

import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.media.IPInfo;
import com.duowan.mobile.xiaomi.media.YYMedia;
import com.duowan.mobile.xiaomi.utils.SdkConfig;
import com.yy.mobile.audio.audioloop.AudioLoopUnit;
import com.yy.mobile.audio.cap.AudioCaptureUnit;
import com.yy.mobile.audio.cap.AudioParams;
import com.yy.mobile.audio.net.AudioNetAdapter;
import com.yy.mobile.audio.net.IRequestMSListener;
import com.yy.mobile.audio.net.MediaClient;
import com.yy.mobile.audio.render.AudioPlayUnit;
import com.yy.mobile.conn.ConnDebugTool;
import com.yy.mobile.conn.IMediaNetworkListener;
import com.yy.mobile.conn.LoginInfo;
import com.yy.mobile.conn.TimeoutConstants;
import com.yy.mobile.statistics.StatisticsUnit;
import com.yy.mobile.util.SdkEnvironment;

import java.util.List;

/**
 * 负责连接音频服务与播放音频
 */
public class YYAudioClient implements IAudioClient, IMediaNetworkListener {

    private static final String TAG = "yy-audio";
    /**
     * Guards the one-time work in onMSLoginedOnce; connect and disconnect reset it so each session
     * starts statistics again, and changeSystemVol posts nothing while it is false.
     */
    private boolean mLoginedOnce=false;
    private LoginInfo mLoginInfo;
    private static final int DELAY_SYSTEM_VOLUMN_CHANGE = 500;
    private Context mContext;
    private AudioNetAdapter mNetAdapter;
    private AudioPlayUnit mPlayUnit;
    private AudioCaptureUnit mCapUnit;
    private StatisticsUnit mStatUnit;
    private AudioLoopUnit mAudioLoopUnit;
    private MediaClient mMediaClient;
    private NetStateListener mNetStateListener;
    private AudioStrategy mAudioStrategy;

    private AudioIntefaces.IOnConnectEvent mConnEventListener;
    /**
     * Last connection state from onStateChange; the p2p states 4 and 5 are not stored, so it keeps
     * the server link state.
     */
    private volatile int mMediaState;
    /**
     * Runs on the statistics thread and reads the current music stream volume from AudioManager,
     * ignoring the value passed to changeSystemVol; it skips the update if AudioParams.inst()
     * returns null.
     */
    private Runnable changeSystemVolTask = new Runnable() {
        @Override
        public void run() {
            AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
            int currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            AudioParams params = AudioParams.inst();
            if (params != null){
                params.changeSystemVol(currentVol);
            }
        }
    };

    public YYAudioClient(Context context) {
        mContext = context;
        mMediaClient = new MediaClient(this);
        mPlayUnit = new AudioPlayUnit();
        mCapUnit= new AudioCaptureUnit();

        mMediaState = 0;
        // The adapter and statistics unit take the MediaClient and play unit just built, and the
        // strategy gets this client so its loss checks can call enableP2p.
        mNetAdapter = new AudioNetAdapter(mMediaClient, mPlayUnit, mMediaClient.kTaskScheduler);
        mStatUnit = new StatisticsUnit(mMediaClient, mPlayUnit, mMediaClient, mNetAdapter);
        mNetStateListener = new NetStateListener(mContext, mMediaClient.kTaskScheduler);
        mAudioStrategy = new AudioStrategy(this);

        mCapUnit.init();
        // The MediaClient serves as the play unit's data source, and kConnRttRender supplies its
        // max RTT.
        mPlayUnit.init(mMediaClient, mMediaClient.kConnRttRender);
    }

    /**
     * Releases only the capture unit; playback and network units are stopped by disconnect, not
     * here.
     */
    public void release(){
        mCapUnit.release();
    }

    public void setSpeakerChangeListener(AudioIntefaces.IOnPlayerChange speakerListener) {
        mPlayUnit.setSpeakerChangeListener(speakerListener);
    }

    public void setRecorderDeviceListener(
            AudioIntefaces.IRecordDeviceListener listener) {
        mCapUnit.setRecordDeviceListener(listener);
    }

    public void setConnEventListener(AudioIntefaces.IOnConnectEvent connEventListener) {
        mConnEventListener = connEventListener;
        // The net adapter also gets this listener, so events can come from it as well as from
        // onStateChange.
        mNetAdapter.setEventSender(connEventListener);
    }

    public void setPeerConnectListener(AudioIntefaces.IPeerConnectListener listener) {
        mStatUnit.setPeerConnectListener(listener);
    }

    // 设置登陆用户信息
    @Override
    public void prepare(int uid, int appid, int assid, byte[] authCookie, int scookie, int cookeiKeyVer) {
        // A new LoginInfo per call; appid is stored as sid and assid as subSid, and the uid and
        // sid pair is passed to the adapter, statistics and play unit.
        mLoginInfo = new LoginInfo();
        mLoginInfo.uid = uid;
        mLoginInfo.sid = appid;
        mLoginInfo.subSid = assid;
        mLoginInfo.cookie = authCookie;
        mLoginInfo.timestamp=scookie;
        mLoginInfo.cookieKeyVer=cookeiKeyVer;
        mMediaClient.setLoginInfo(mLoginInfo);
        mNetAdapter.setUidSid(mLoginInfo.uid, mLoginInfo.sid);
        mPlayUnit.setUid(uid);
        mStatUnit.setUidSid(mLoginInfo.uid, mLoginInfo.sid);
    }

    @Override
    public void setMediaAddrs(List<IPInfo> msAddrs) {
        mMediaClient.setMediaAddrs(msAddrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void connect() {

        // Loads saved audio parameters; disconnect calls storeAudioParams on the same instance.
        AudioParams params = AudioParams.inst();
        params.loadParams();

        // Stereo is taken from the SDK environment only while it is off, so a true setting made
        // earlier is never turned off here.
        if (!SdkConfig.instance().isUseStereoPlayer()) {
            SdkConfig.instance().setUseStereoPlayer(SdkEnvironment.CONFIG.audioUseStereo);
            Log.i("yy-video", "### use stereo:" + SdkConfig.instance().isUseStereoPlayer());
        }

        // The voice communication mic source needs API 11, hence the version check and TargetApi.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && SdkEnvironment.CONFIG.audioUseVoiceComm) {
            Log.i("yy-video", "### use mic: voice communication !!!");
                setMicType(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        }

        TimeoutConstants.reset(mContext);
        ConnDebugTool.kInst.start();

        mPlayUnit.start();

        // Starting a fresh session: statistics and strategy start again on the next logged-in
        // state.
        mLoginedOnce = false;
        mMediaState = 0;

        // These ten URIs all feed the adapter's voice handler; disconnect removes every
        // registration through clearUriHandlers.
        mMediaClient.regUriHandler(46082, mNetAdapter.kVoiceDataHandler);
        mMediaClient.regUriHandler(71682, mNetAdapter.kVoiceDataHandler);
        mMediaClient.regUriHandler(2, mNetAdapter.kVoiceDataHandler);
        mMediaClient.regUriHandler(4, mNetAdapter.kVoiceDataHandler);
        mMediaClient.regUriHandler(0x4902, mNetAdapter.kVoiceDataHandler);
        mMediaClient.regUriHandler(41218, mNetAdapter.kVoiceDataHandler);
        mMediaClient.regUriHandler(45826, mNetAdapter.kVoiceDataHandler);
        mMediaClient.regUriHandler(71426, mNetAdapter.kVoiceDataHandler);
        mMediaClient.regUriHandler(22530, mNetAdapter.kVoiceDataHandler);
        mMediaClient.regUriHandler(1, mNetAdapter.kVoiceDataHandler);
        // 接受参数配置回来的包
        mMediaClient.regUriHandler(256456, mNetAdapter.kConfigDataHandler);
        // Registered before mMediaClient.connect, so packets arriving as soon as the link is up
        // already have handlers.
        mMediaClient.regUriHandler(220162, mStatUnit.kNotifyPkgNumHandler);
        mMediaClient.setP2pConnListener(mNetAdapter);
        mMediaClient.addFrontEndSvrListener(mNetAdapter);
        mMediaClient.addFrontEndSvrListener(mStatUnit.kFrontEndSvrListener);
        mNetAdapter.setPeerResponseListener(mStatUnit.kP2pPing3Responser);
        mStatUnit.onStartConnect();
        mMediaClient.connect();
        // Starts peer alive checking here only if it was enabled before connecting;
        // enablePeerAliveCheck covers enabling it later.
        if (SdkConfig.instance().isPeerAliveEnabled()) {
            mNetAdapter.startPeerAliveCheck();
        }
        // Started after the connection attempt, and it ignores its first notice.
        mNetStateListener.start();
    }

    /** 关闭服务连接，取消监听器 */
    @Override
    public void disconnect() {
        // Saves current audio parameters for the next connect's loadParams.
        AudioParams.inst().storeAudioParams();
        mMediaClient.clearUriHandlers();
        mStatUnit.stop();
        // Removes the strategy's pending loss check from the statistics thread handler.
        mAudioStrategy.stop();
        mCapUnit.stop();
        mPlayUnit.stop();
        mStatUnit.reset();
        mMediaClient.disconnect();
        mNetAdapter.setPeerResponseListener(null);
        mNetAdapter.reset();
        mMediaState = 0;
        mNetStateListener.stop();
        ConnDebugTool.kInst.stop();

        mLoginedOnce = false;
    }

    @Override
    public void setConnectionNumber(int connCnt) {
        Log.i(TAG, "[audio-client]setConnectionNumber,number=" + connCnt);
        mMediaClient.setConnectionNumber(connCnt);
        mStatUnit.setConnectionNumber(connCnt);
    }

    @Override
    public void pause() {
        mPlayUnit.pause();
    }

    @Override
    public void resume() {
        mPlayUnit.resume();
    }

    @Override
    public void stopStatistics() {
        mStatUnit.stop();
        mPlayUnit.checkLastVoiceBroken();
    }

    /**
     * Runs on the first state 2 or 3 of a session; the strategy's checks then run on the
     * statistics thread, and the volume reset can post now that mLoginedOnce is true.
     */
    private void onMSLoginedOnce() {
        if (!mLoginedOnce) {
            mLoginedOnce = true;
            // 开始语音统计
            mStatUnit.start();
            mAudioStrategy.start(mStatUnit.getStatThreadHandler());
            // 重置一下系统声音
            changeSystemVol(-1);
        }
    }

    @Override
    public void onStateChange(int newState) {
        Log.i(TAG, "[audio-client]media network change:" + newState);
        // States 4 and 5 report p2p changes and do not overwrite mMediaState; every other value,
        // including unknown ones, is stored.
        boolean udpateState = true;
        switch (newState) {
        // Event codes go to the listener unchanged; without a listener only the notice is skipped.
        case 0:
            if (mConnEventListener != null) {
                mConnEventListener.onChange(904);
            }
            break;
        case 1:
            if (mConnEventListener != null) {
                mConnEventListener.onChange(903);
            }
            break;
        case 2:
            onMSLoginedOnce();
            if (mConnEventListener != null) {
                mConnEventListener.onChange(901);
            }
            break;
        case 3:
            onMSLoginedOnce();
            if (mConnEventListener != null) {
                mConnEventListener.onChange(902);
            }
            break;
        case 4:
            udpateState = false;
            if (mConnEventListener != null) {
                mConnEventListener.onChange(905);
            }
            // The p2p state also goes to statistics and to the strategy, which only checks loss
            // while it is true.
            mStatUnit.onP2pConnected();
            mAudioStrategy.onP2pConnected(true);
            break;
        case 5:
            udpateState = false;
            if (mConnEventListener != null) {
                mConnEventListener.onChange(906);
            }
            mStatUnit.onP2pDisconnected();
            mAudioStrategy.onP2pConnected(false);
            break;
        }
        if (udpateState) {
            mMediaState = newState;
        }
    }

    @Override
    public void setMediaAddrsRegetListener(IRequestMSListener listener) {
        mMediaClient.setMediaAddrsRegetListener(listener);
        mNetStateListener.setMediaAddrsRegetListener(listener);
    }

    @Override
    public void setRegetMediaAddrs(List<IPInfo> msAddrs) {
        mMediaClient.setReGetMediaAddrs(msAddrs);
    }

    @Override
    public void startRecorder() {
        // Statistics hear of the call start every time, even if capture already runs.
        mStatUnit.onCallStart();

        // Handlers are attached before start so the first encoded frames reach the adapter;
        // repeated calls while capturing change nothing.
        if (!mCapUnit.isStarted()) {
            mCapUnit.setEncodedDataHandler(mNetAdapter.kRecordHandler);
            mCapUnit.setEncodedDataExHandler(mNetAdapter.kRecordExHandler);
            mCapUnit.start();
        }
    }

    @Override
    public void stopRecorder() {
        // Does nothing when capture is not running.
        if (mCapUnit.isStarted()) {
            mCapUnit.setEncodedDataHandler(null);
            mCapUnit.setEncodedDataExHandler(null);
            mCapUnit.stop();
        }
    }

    @Override
    public void setMicType(int micType) {
        mCapUnit.setMicType(micType);
    }

    @Override
    public void setAGC(boolean enable,int processors) {
        mCapUnit.setAGC(enable,processors);
    }

    @Override
    public void setEncoderType(int defaultCodec,
                               boolean preferVoiceVBR, boolean preferLazyWait) {
        mCapUnit.setEncoderType(defaultCodec, preferVoiceVBR, preferLazyWait);
    }

    @Override
    public void setJitterBuffer(int minDelay, int maxBufNum) {
        mPlayUnit.setJitterBuffer(minDelay, maxBufNum);
    }

    @Override
    public void setVadConfig(int vadTime, int vadMode) {
        mPlayUnit.setVadConfig(vadTime, vadMode);
    }

    @Override
    public void setVolLevel(int nVol) {
        mPlayUnit.setVolLevel(nVol);
    }

    @Override
    public void changeSystemVol(int nVol) {
        // Debounces volume changes: a new call within 500 ms cancels the pending task, so calls at
        // 0 and 300 ms give one read at 800 ms. Nothing is posted before the first login or
        // without a statistics thread.
        Handler statThreadHandler = mStatUnit.getStatThreadHandler();
        if (statThreadHandler != null && mLoginedOnce){
            statThreadHandler.removeCallbacks(changeSystemVolTask);
            statThreadHandler.postDelayed(changeSystemVolTask, DELAY_SYSTEM_VOLUMN_CHANGE);
        }
    }

    public void setMessenger(YYMedia.IMediaStatisticListener messenger) {
        mStatUnit.setMessenger(messenger);
    }

    @Override
    public void enablePeerAliveCheck(boolean enable) {
        SdkConfig.instance().setPeerAliveEnabled(enable);
        // Stores the flag for later connects and starts checking at once if the media client has
        // started; disabling only clears the flag.
        if (enable && mMediaClient.isStarted()) {
            mNetAdapter.startPeerAliveCheck();
        }
    }

    @Override
    public void setIsCaller(boolean isCaller) {
        mMediaClient.setIsCaller(isCaller);
        mStatUnit.setIsCaller(isCaller);
    }
    
    public void setIsGroupCall(boolean isGroupCall) {
        mStatUnit.setIsGroupCall(isGroupCall);
    }

    /**
     * @param enableP2P 是否启用p2p
     * @param directPeer 是否同时通过服务器链路与p2p发送
     */
    @Override
    public void enableP2p(boolean enableP2P, boolean directPeer) {
        // AudioStrategy calls this from the statistics thread when play loss is high.
        mMediaClient.enableP2p(enableP2P, directPeer);
    }

    public void startAudioLoop(AudioLoopUnit.IAudioLoopListener listener) {
        // Created once with the first listener; later listeners are ignored and the existing unit
        // runs again.
        if (mAudioLoopUnit == null) {
            mAudioLoopUnit = new AudioLoopUnit(listener);
        }
        mAudioLoopUnit.autoRun();
    }
    
    public AudioIntefaces.IPlayLossRate getPlayLossRateListener() {
        return mStatUnit.getPlayLossRateListener();
    }

    // update peers network type
    public void updatePeersNetworkType(int myType, int hisType) {
        // Only the strategy uses these types; both equal to 1 lets high loss send over both links
        // instead of closing p2p.
        mAudioStrategy.updatePeersNetworkType(myType, hisType);
    }
    
    // 首个语音包的接收时间戳
    public long getFirstVoiceRecvTs() {
        return mPlayUnit.getFirstVoiceRecvTs();
    }
    
    public int getVoiceBrokenTime() {
        return mPlayUnit.getVoiceBrokenTime();
    }
    
    public int getVoiceBrokenCount() {
        return mPlayUnit.getVoiceBrokenCount();
    }
}
