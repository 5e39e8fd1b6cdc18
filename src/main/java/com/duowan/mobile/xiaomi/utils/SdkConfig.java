/*
 * Process-wide holder of audio, jitter-buffer and VoiceEx options, read and changed through
 * getters and setters. Init must be called before instance(), which otherwise throws
 * IllegalStateException. DeInit restores defaults on the same object and does not drop it.
 * setDefaultValues sets most options but leaves mMixerEnabled and mIsPlayerMuted as they are.
 */
package com.duowan.mobile.xiaomi.utils;

public final class SdkConfig {
    /**
     * Null until Init; each Init replaces it with a new object, so settings made earlier are lost.
     */
    private static SdkConfig sInstance;

    private boolean mChatQVoiceExFEC = false;
    private boolean mSendDoubleVoice = false;
    private boolean mMixerEnabled = false;
    private boolean mIsMuted;
    private boolean mIsPlayerMuted;
    private boolean mUseStereoPlayer;
    private boolean mUseGroupChat;
    private int mJBMaxDelay;
    private int mJBMinDelay;
    private int mPlayerMaxCount;
    private int mJBDiscardFrameThreshold;
    private int mFrameNumInVoiceEx;
    private boolean mPeerAliveEnabled = false;
    private int mPeerAliveThreshold;
    private int mMaxVolumeLevel;
    private boolean mChatQVoiceExHeaderZip;

    /**
     * Do Init
     */
    private SdkConfig() {
        setDefaultValues();
    }

    /**
     * mMixerEnabled and mIsPlayerMuted are not set here, so DeInit leaves their current values in
     * place; the frame count of 2 passes setFrameNumInVoiceEx's check.
     */
    private void setDefaultValues() {
        setUseStereoPlayer(false);
        setUseGroupChat(false);
        setMuted(false);

        setJBMaxDelay(1000);
        setJBMinDelay(80);
        setJBDiscardFrameThreshold(10);
        setPlayerMaxCount(5);

        setFrameNumInVoiceEx(2);
        setPeerAliveEnabled(false);
        setChatQVoiceExHeaderZip(false);
        setChatQVoiceExFEC(false);
        setSendDoubleVoice(false);

        setPeerAliveThreshold(10);

        setMaxVolumeLevel(1);
    }

    public static SdkConfig instance() {
        if (null == sInstance) {
            throw new IllegalStateException("SdkConfig not initialized yet!");
        }
        return sInstance;
    }

    public static void Init() {
        // The constructor already applies defaults, so the call below only repeats them.
        sInstance = new SdkConfig();
        // Do basic init
        sInstance.setDefaultValues();
    }

    /**
     * Needs a prior Init, otherwise sInstance is null and this throws NullPointerException;
     * instance() keeps working afterwards.
     */
    public static void DeInit() {
        // Do basic de-init
        sInstance.setDefaultValues();
    }

    /*************************************************
     //ChatRoom config for VoiceEx
     **************************************************/
    // 是否启用立体声，右声道可以播放其它音频
    public boolean isUseStereoPlayer() {
        return mUseStereoPlayer;
    }

    public void setUseStereoPlayer(boolean useStereoPlayer) {
        this.mUseStereoPlayer = useStereoPlayer;
    }

    // 是否开启群聊模式
    public boolean isUseGroupChat() {
        return mUseGroupChat;
    }

    public void setUseGroupChat(boolean useGroupChat) {
        this.mUseGroupChat = useGroupChat;
    }

    /**
     * 是否暂停播放其它人声音 群聊时并且没有麦上就不播放他人的声音
     */
    public boolean isPausePlayer() {
        // True only in group-chat mode while isMuted is set; muting outside group chat does not
        // make this true.
        return mUseGroupChat && mIsMuted;
    }

    /**
     * 播放器是否被静音
     */
    public boolean isMutePlayer() {
        return mIsPlayerMuted;
    }

    public void setPlayerMuted(boolean muted) {
        this.mIsPlayerMuted = muted;
    }

    /**
     * 是否被禁麦
     */
    public boolean isMuted() {
        return mIsMuted;
    }

    public void setMuted(boolean isMuted) {
        this.mIsMuted = isMuted;
    }

    // JitterBuffer最大延时，每个播放器的最大延时不会超过这个值
    public int getJBMaxDelay() {
        return mJBMaxDelay;
    }

    /**
     * Stored without range checks; the defaults are 1000 here and 80 for the minimum.
     */
    public void setJBMaxDelay(int maxDelay) {
        this.mJBMaxDelay = maxDelay;
    }

    public int getJBMinDelay() {
        return mJBMinDelay;
    }

    // JitterBuffer最小延时，每个播放器的最小延时不会小于这个值
    public void setJBMinDelay(int minDelay) {
        this.mJBMinDelay = minDelay;
    }

    // 最大Player数量
    public int getPlayerMaxCount() {
        return mPlayerMaxCount;
    }

    // JitterBuffer当前帧与最大帧相差超过多少将触发丢帧
    public void setJBDiscardFrameThreshold(int frameThreshold) {
        this.mJBDiscardFrameThreshold = frameThreshold;
    }

    public int getJBDiscardFrameThreshold() {
        return mJBDiscardFrameThreshold;
    }

    public void setPlayerMaxCount(int playerMaxCount) {
        this.mPlayerMaxCount = playerMaxCount;
    }

    // VoiceEx：帧发送个数
    public int getFrameNumInVoiceEx() {
        return mFrameNumInVoiceEx;
    }

    // VoiceEx：帧发送个数(1~2)
    public void setFrameNumInVoiceEx(int frameNum) {
        // Simple Validation
        if (frameNum != 1 && frameNum != 2) {
            throw new IllegalArgumentException("FrameNumInVoiceEx ONLY could be 1 or 2!");
        }
        this.mFrameNumInVoiceEx = frameNum;
    }

    public boolean isMixerEnabled() {
        return mMixerEnabled;
    }

    /**
     * Starts false from its field initializer and is not reset by DeInit.
     */
    public void setMixerEnabled(boolean enable) {
        this.mMixerEnabled = enable;
    }

    /*****************************************************
     //AudioEx Option
     ****************************************************/
    // 是否启用HeaderZip
    public void setChatQVoiceExHeaderZip(boolean enable) {
        mChatQVoiceExHeaderZip = enable;
    }

    public boolean isChatQVoiceExHeaderZip() {
        return mChatQVoiceExHeaderZip;
    }

    // 是否启用FEC
    public void setChatQVoiceExFEC(boolean enable) {
        mChatQVoiceExFEC = enable;
    }

    public boolean isChatQVoiceExFEC() {
        return mChatQVoiceExFEC;
    }

    /**
     * 判断对方心跳间隔时间
     */
    public boolean isPeerAliveEnabled() {
        return mPeerAliveEnabled;
    }

    public void setPeerAliveEnabled(boolean mPeerAliveEnabled) {
        this.mPeerAliveEnabled = mPeerAliveEnabled;
    }

    /**
     * 双帧发送
     */
    public boolean isSendDoubleVoice() {
        return mSendDoubleVoice;
    }

    public void setSendDoubleVoice(boolean isSendDouble){
        this.mSendDoubleVoice = isSendDouble;
    }

    public int getPeerAliveThreshold() {
        return mPeerAliveThreshold;
    }

    public void setPeerAliveThreshold(int peerAliveThreshold) {
        // Stored as given; the default from setDefaultValues is 10.
        this.mPeerAliveThreshold = peerAliveThreshold;
    }

    public int getMaxVolumeLevel() {
        return mMaxVolumeLevel;
    }

    public void setMaxVolumeLevel(int maxVolumeLevel) {
        // Stored without range checks; the default is 1.
        this.mMaxVolumeLevel = maxVolumeLevel;
    }
}
