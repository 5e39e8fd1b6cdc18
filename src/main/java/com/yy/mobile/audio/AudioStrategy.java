/*
 * Periodically checks playback loss while a peer-to-peer link is up and, when loss is high, tells
 * the audio client to send over both links or to close p2p, depending on both sides' network
 * types. start posts kCheckTask on the given handler every five seconds, and stop removes it; both
 * hold the object lock, which the task also takes before reposting. Network types, p2p status and
 * the loss provider are set from outside and read by the check on the handler's thread.
 */
package com.yy.mobile.audio;

import android.os.Handler;

import com.duowan.mobile.util.Log;

public class AudioStrategy {
    private IAudioClient mAudioClient;
    private int mMyNetworkType, mHisNetworkType;
    /**
     * Volatile because onP2pConnected and the check task may run on different threads.
     */
    private volatile boolean mIsInP2pMode;
    private AudioIntefaces.IPlayLossRate mPlayLossRateProvider;
    private Handler mTaskHandler;
    private boolean mIsStarted;
    public static final int CHECK_INTERVAL = 5 * 1000;
    /**
     * The check runs outside the lock; reposting happens only if still started, so a stop during a
     * check prevents the next run.
     */
    public final Runnable kCheckTask = new Runnable() {
        @Override
        public void run() {
            checkP2pQuality();
            synchronized (AudioStrategy.this) {
                if (mIsStarted && mTaskHandler != null) {
                    mTaskHandler.postDelayed(kCheckTask, CHECK_INTERVAL);
                }
            }
        }
    };

    public AudioStrategy(IAudioClient audioClient) {
        mAudioClient = audioClient;
        // Both start at 5, not 1, so before updatePeersNetworkType a high loss closes p2p instead
        // of using both links.
        mMyNetworkType = 5;
        mHisNetworkType = 5;
        mIsInP2pMode = false;
        mPlayLossRateProvider = null;
        mTaskHandler = null;
        mIsStarted = false;
    }

    /**
     * A second start while running is ignored and keeps the first handler.
     */
    public synchronized void start(Handler handler) {
        if (!mIsStarted) {
            mTaskHandler = handler;
            mTaskHandler.postDelayed(kCheckTask, CHECK_INTERVAL);
            mIsStarted = true;
        }
    }

    public synchronized void stop() {
        if (mIsStarted) {
            if (mTaskHandler != null) {
                mTaskHandler.removeCallbacks(kCheckTask);
            }
            mIsStarted = false;
        }
    }

    public void updatePeersNetworkType(int myType, int hisType) {
        mMyNetworkType = myType;
        mHisNetworkType = hisType;
    }

    public void onP2pConnected(boolean status) {
        mIsInP2pMode = status;
    }

    public void setPlayLossRateProvider(AudioIntefaces.IPlayLossRate provider) {
        mPlayLossRateProvider = provider;
    }

    /**
     * Nothing happens unless p2p is on and a provider is set; a loss of 0.04 leaves the link as
     * is, while 0.05 switches it.
     */
    private void checkP2pQuality() {
        if (mIsInP2pMode) {
            if (mPlayLossRateProvider != null) {
                float playLoss = mPlayLossRateProvider.getPlayLossRate();
                if (playLoss >= AudioIntefaces.IPlayLossRate.kPlayLossHigh) {
                    // 丢包率大于等于5%，使用服务器链路。
                    if (mMyNetworkType == 1 && mHisNetworkType == 1) {
                        // 双方在wifi网络情况下，允许同时使用服务器链路与p2p发送
                        Log.e("yy-p2p","[p2p]send both via server & p2p due to loss rate high:"+playLoss);
                        mAudioClient.enableP2p(true, true);
                    } else {
                        // 任一方不在wifi网络
                        Log.e("yy-p2p","[p2p]close p2p due to loss rate high:"+playLoss);
                        mAudioClient.enableP2p(false, false);
                    }
                }
            }
        }
    }
}
