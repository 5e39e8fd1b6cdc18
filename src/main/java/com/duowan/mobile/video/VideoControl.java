/*
 * Adapts the outgoing video's code rate, frame rate, I-frame interval, FEC redundancy and send
 * window to statistics that this side and the remote peer exchange. Each periodic statSelf call
 * turns local counters into per-interval rates and loss ratios, pushes them into the mMyStat
 * average and posts the average to the peer on the Daemon looper. Each peer report passed to
 * receiveStat goes into mRecvStat and triggers onStatChange, which sets the FEC config first, then
 * runs one of two rate algorithms, then pushes the result to the encoder and the send window.
 * Connection events reset the encoder to the initial code rate and clear both averages.
 */
package com.duowan.mobile.video;

import android.os.Handler;

import com.duowan.mobile.codec.IVideoEncoder;
import com.duowan.mobile.conn.ConnMgr;
import com.duowan.mobile.env.Daemon;
import com.duowan.mobile.env.Env;
import com.duowan.mobile.fec.FecConfig;
import com.duowan.mobile.network.tcpfriendly.CalcBandwidth;
import com.duowan.mobile.protocol.PMediaTransmissionData;
import com.duowan.mobile.protocol.p2p.P2PStat;
import com.duowan.mobile.protocol.p2p.PayloadP2PCmd;
import com.duowan.mobile.stat.Average;
import com.duowan.mobile.stat.PlayStat;
import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.utils.Utils;

public class VideoControl {
    /**
     * Ratios of encoded frames per second to the achievable frame rate, checked in
     * adjustCodeRate3: below 0.4 the code rate drops one step, below 0.6 it is held at the
     * encoder's current value.
     */
    private static final float SEND_RATE_LIMIT_H = 0.6f;
    private static final float SEND_RATE_LIMIT_L = 0.4f;
    
    private static final int BASE_SEND_WINDOW_SIZE = 1;
    /**
     * Defaults for mMinCodeRate and mMaxCodeRate, which every rate algorithm clamps to and
     * setCodeRateRange replaces.
     */
    private static final int MIN_CODE_RATE = 1000;
    private static final int MAX_CODE_RATE = 2000000;
    private static final int CODE_RATE_RANGE = 40000;  // 40kbps

    /**
     * Link loss bands for adjustFecRedudancy: up to 1% is low, up to 5% is medium, anything above
     * is high.
     */
    private static final float LINK_LOSS_LIMIT_LOW = 0.01f;
    private static final float LINK_LOSS_LIMIT_HIGH = 0.05f;

    /**
     * RTO bands in the same units as P2PStat.rto; adjustFecRedudancy has no branch for values
     * strictly between 150 and 200.
     */
    private static final int RTO_LIMIT_LOW = 150;
    private static final int RTO_LIMIT_LOWER = 100;
    private static final int RTO_LIMIT_HIGH = 200;

    private static final int NORMAL_CODE_RATE_PER_FRAME = 10000;
    private static final int PER_FRAME_CHANGE_POINT = 100000;
    private static final int INC_CODE_RATE_STEP = 10000;
    private static final int DEC_CODE_RATE_STEP = 10000;
    /**
     * Decrease steps picked by how far play frame loss exceeds PLAY_FRAME_LOSS_LIMIT_H, one entry
     * per extra 10% of loss.
     */
    private static final int[] DEC_CODE_RATE_ARRAY = {40000, 60000, 100000};
    /**
     * Upper bound, in milliseconds of video, on the I-frame interval that adjustIFrameVal will
     * grow to.
     */
    static private final int MAX_IFRAME_VAR_TIME = 1000;
    /**
     * Low-code-rate enhancement needs a code rate at or below this and either several cores or a
     * max CPU frequency of at least ENHANCE_CPU_FREQ_LIMIT.
     */
    static private final int ENHANCE_CODE_RATE_LIMIT = 70000;
    static private final int ENHANCE_CPU_FREQ_LIMIT = 1000000;
    /**
     * Loss thresholds as fractions: 0.1 and above counts as high, 0.01 and below as low.
     */
    static private final float PLAY_FRAME_LOSS_LIMIT_H = 0.1f / 1.0f;
    static private final float PLAY_FRAME_LOSS_LIMIT_L = 0.01f / 1.0f;
    static private final float PLAY_PKT_LOSS_LIMIT_H = 0.1f / 1.0f;
    static private final float PLAY_PKT_LOSS_LIMIT_L = 0.01f / 1.0f;
    /**
     * Interleave mode is refused below this code rate whatever Env.sEnableVideoInterleave says.
     */
    static private final int INTERLEAVE_CODE_RATE_LIMIT = 200000;

    @SuppressWarnings("unused")
    private float mAudioResendRate;

    public static final int MIN_CAPTURE_RATE = 2;
    public static final int MAX_CAPTURE_RATE = 15;
    private static final int MIN_IFRAME_VAR = 1;
    private static final int MAX_SEND_WINDOW_SIZE = 50;

    private static final int DEF_SEND_WINDOW_SIZE = 12;
    private static final int MIN_SEND_WINDOW_SIZE = 1;


    static class CodeRateStat {
        public float playFrameRate;
        public float upResendRate;
        public float downResendRate;
        public float playPktLossRate;
        public float audioResendRate;
    }

    // normal encode input capture size is 320*240
    public static final int NORMAL_CAPTURE_SIZE = 320*240;
    /**
     * Parallel tables of 16 entries: a code rate of at least CODE_RATE[i] times
     * mCodeRateRecalParam maps to FRAME_RATE[i] frames per second, and getMaxCodeRateFromFrameRate
     * reads them the other way.
     */
    private static final int[] CODE_RATE = {10000, 20000, 30000, 40000, 50000, 100000, 120000, 
        140000, 160000, 180000, 200000, 240000, 280000, 320000, 360000, 400000};
    private static final int[] FRAME_RATE = {1, 2, 3, 4, 5, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    private int mFrameRate = 5;
    private int mCodeRate = 1000;
    private int mSendRate = 1000;
    private int mIFrameVal = 5;
    /**
     * Code rate that connection events and initVideoParams fall back to.
     */
    private int mInitCodeRate = 1000;
    private int mEncodeCount;
    private int mPlayCount;
    private int mLastEncodeCount;
    private int mLastPlayCount;
    private int mCameraCapCount;
    private int mLastCameraCapCount;
    /**
     * Camera frames per second over the last statSelf interval; adjustCodeRate3 skips its
     * encode-ratio check while this is zero.
     */
    private float mCameraCapRate = 5;
    /**
     * All stat sends are posted to this handler, so they run on the Daemon looper thread rather
     * than the caller's.
     */
    private Handler mHandler = new Handler(Daemon.looper());
    /**
     * Scales the CODE_RATE thresholds by encode size; 1.0 for 320x240, updated by the encode-size
     * listener.
     */
    private float mCodeRateRecalParam = 1.0f;

    private IVideoEncoder.IOnVideoEncodeChangeListener mEncodeChangeListener = new IVideoEncoder.IOnVideoEncodeChangeListener() {

        @Override
        public void onEncodeSizeChange(int encodeWidth, int encodeHeight) {
            int curCaptureSize = encodeWidth * encodeHeight;
            // Moves the factor half as fast as the pixel count: 640x480 gives 4 times the pixels
            // and 1 + 0.5 * 3 = 2.5, 160x120 gives 1 + 0.5 * (0.25 - 1) = 0.625. The new factor
            // only takes effect at the next frame-rate lookup.
            mCodeRateRecalParam = 1.0f + 0.5f * (curCaptureSize * 1.0f / NORMAL_CAPTURE_SIZE - 1);
            Log.i("yy-control", "onEncodeSizeChange encodeWidth " + encodeWidth + ", encodeHeight " + encodeHeight + ", new param " + mCodeRateRecalParam);
        }
    };

    private ConnMgr.OnConnChangeListener mConnChangeListener = new ConnMgr.OnConnChangeListener() {
        @Override
        public void onVSDisconnected() {
            // Every connection change except reconnecting restarts from mInitCodeRate and drops
            // the averaged stats, so adjustments wait for fresh reports.
            resetVideoParams(mInitCodeRate);
            resetStat();
            Log.e("yy-control", "onVSDisconnected, reset video param, coderate=" + mCodeRate + ",framerate=" + mFrameRate + ",iframeval=" + mIFrameVal);
        }
        
        @Override
        public void onVSConnected() {
            resetVideoParams(mInitCodeRate);
            resetStat();
            Log.e("yy-control", "onVSConnected, reset video param, coderate=" + mCodeRate + ",framerate=" + mFrameRate + ",iframeval=" + mIFrameVal);            
        }

        @Override
        public void onServerChange() {
            resetVideoParams(mInitCodeRate);
            resetStat();
            Log.e("yy-control", "onServerChange, reset video param, coderate=" + mCodeRate + ",framerate=" + mFrameRate + ",iframeval=" + mIFrameVal);                        
        }

        @Override
        public void onVSReconnecting() {
            Log.i("yy-control", "onVSReconnecting");
        }

    };

    /**
     * Kept when Utils.getMaxCpuFreq reports -1 or less.
     */
    private int mMaxCpuFreq = 800000;
    private boolean mIsSingleCpu = Utils.isSingleCpu();

    private int mMinCodeRate = MIN_CODE_RATE;
    private int mMaxCodeRate = MAX_CODE_RATE;
    private FecConfig fecConfig = new FecConfig();
    private int mSendWindowSize = DEF_SEND_WINDOW_SIZE;

    /**
     * Registers with the connection manager, so Env.videoClient() must already be available when
     * this is constructed.
     */
    public VideoControl() {
        // read the maximum cpu frequency
        int maxCpuFreq = Utils.getMaxCpuFreq();
        if (maxCpuFreq > -1) {
            mMaxCpuFreq = maxCpuFreq;
        }

        Env.videoClient().connMgr().addListener(mConnChangeListener);
        
        Log.i("yy-video", "CPU info: max freq = " + mMaxCpuFreq + ", isSingle = " + mIsSingleCpu);
    }

    /**
     * Stores the code rate that later connection resets return to, then applies it right away.
     */
    public void initVideoParams(int codeRate) {
        mInitCodeRate = codeRate;
        resetVideoParams(codeRate);
    }

    /**
     * Sets send rate equal to code rate with no FEC margin, and an I-frame interval equal to the
     * frame rate. The encoder is updated immediately, and the enhancement check reads the
     * mCodeRate just set.
     */
    public void resetVideoParams(int codeRate) {
        mCodeRate = codeRate;
        mSendRate = mCodeRate;
        mFrameRate = getFrameRateFromCodeRate2(codeRate);
        mIFrameVal = mFrameRate;
        Env.videoEncoder().resetparams(mFrameRate, mCodeRate, mIFrameVal, canEnbleLowCodeRateEnhancement());
    }

    public int getFrameRate() {
        return mFrameRate;
    }

    public int getIFrameVal() {
        return mIFrameVal;
    }

    public int getCodeRate() {
        return mCodeRate;
    }
    
    public int getInitCodeRate() {
        return mInitCodeRate;
    }
    
    public int getSendRate() {
        return mSendRate;
    }

    /**
     * Needed for mCodeRateRecalParam to track the encoder's output size; without it the factor
     * stays 1.0.
     */
    public void registerListener(IVideoEncoder videoEncoder) {
        videoEncoder.addEncodeChangeListener(mEncodeChangeListener);
    }

    // byte counters of the previous statSelf
    private long mLastPktSendVideoBytesNoDup, mLastBytesRecvVideoNoDup, mLastBytesRead;
    private int mLastLinkRealRecvCount, mLastExpectCount, mLastRealLossCount;
    /**
     * Fed by updateBandwidth; its result is multiplied by 8 wherever it is used as bits per
     * second.
     */
    private CalcBandwidth mCalBandwidth = new CalcBandwidth();

    /**
     * Three-sample averages of local and peer stats. Every reader treats a null average as no data
     * yet and returns early.
     */
    private Average<P2PStat> mMyStat = new Average<P2PStat>(3, new P2PStat(), new P2PStat());
    private Average<P2PStat> mRecvStat = new Average<P2PStat>(3, new P2PStat(), new P2PStat());

    private long mLastStatTime;
    private int mRemoteRto;

    private CodeRateStat getCodeRateStat() {
        if (mRecvStat.average() == null && mMyStat.average() == null) {
            return null;
        }

        CodeRateStat recordStat = new CodeRateStat();
        if (mRecvStat.average() == null) {
            recordStat.playFrameRate = mMyStat.average().playFrameRate;
            recordStat.upResendRate = mMyStat.average().upResendRate;
            recordStat.downResendRate = mMyStat.average().downResendRate;
            recordStat.playPktLossRate = mMyStat.average().playPktLossRate;
            recordStat.audioResendRate = mMyStat.average().audioResendRate;
        }
        else if (mMyStat.average() == null) {
            recordStat.playFrameRate = mRecvStat.average().playFrameRate;
            recordStat.upResendRate = mRecvStat.average().upResendRate;
            recordStat.downResendRate = mRecvStat.average().downResendRate;
            recordStat.playPktLossRate = mRecvStat.average().playPktLossRate;
            recordStat.audioResendRate = mRecvStat.average().audioResendRate;
        }
        else {
            recordStat.playFrameRate = mRecvStat.average().playFrameRate > mMyStat.average().playFrameRate ?
                    mRecvStat.average().playFrameRate : mMyStat.average().playFrameRate;
            recordStat.upResendRate = mRecvStat.average().upResendRate > mMyStat.average().upResendRate ?
                    mRecvStat.average().upResendRate : mMyStat.average().upResendRate;
            recordStat.downResendRate = mRecvStat.average().downResendRate > mMyStat.average().downResendRate ?
                    mRecvStat.average().downResendRate : mMyStat.average().downResendRate;
            recordStat.playPktLossRate = mRecvStat.average().playPktLossRate > mMyStat.average().playPktLossRate ?
                    mRecvStat.average().playPktLossRate : mMyStat.average().playPktLossRate;
            recordStat.audioResendRate = mRecvStat.average().audioResendRate > mMyStat.average().audioResendRate ?
                    mRecvStat.average().audioResendRate : mMyStat.average().audioResendRate;
        }
        return recordStat;
    }

    /**
     * Not validated; the clamps test the maximum first, so if min exceeds max a rate above max
     * ends at max and a rate below min ends at min.
     */
    public void setCodeRateRange(int min, int max) {
        mMinCodeRate = min;
        mMaxCodeRate = max;
    }
    
    private int getCodeRatePerFrame(int codeRate, float frameRate) {
        if (codeRate < PER_FRAME_CHANGE_POINT && codeRate >= 0) {
            return (int)(40000.0f - 0.3f * codeRate);
        }
        return NORMAL_CODE_RATE_PER_FRAME;
    }

    @SuppressWarnings("unused")
    private int getFrameRateFromCodeRate(int codeRate) {
        if (codeRate <= 0 || codeRate >= 100000) return 15;
        return codeRate * 16 / 100000 - 6;
    }
    
    /**
     * Scans from the highest entry down and returns the first whose scaled threshold the rate
     * reaches. With factor 1.0, 125000 stops at 120000 and gives 6 fps. With factor 2.5, 125000
     * first reaches 50000 * 2.5 and gives 5 fps. Anything under the lowest threshold gets 1 fps.
     */
    private int getFrameRateFromCodeRate2(int codeRate) {
        for (int i = CODE_RATE.length - 1; i >= 0; i--) {
            if (codeRate >= CODE_RATE[i] * mCodeRateRecalParam) {
                return FRAME_RATE[i];
            }
        }
        return FRAME_RATE[0];
    }
    
    /**
     * Finds the highest entry whose frame rate does not exceed frameRate and returns its scaled
     * code rate. For example, 8 fps gives 160000 times the factor. Below 1 fps it falls back to
     * the first entry.
     */
    private int getMaxCodeRateFromFrameRate(int frameRate) {
        int maxCodeRate = CODE_RATE[0];
        for (int i = FRAME_RATE.length - 1; i >= 0; i--) {
            if (frameRate >= FRAME_RATE[i]) {
                maxCodeRate = CODE_RATE[i];
                break;
            }
        }
        return (int)(maxCodeRate * mCodeRateRecalParam);
    }

    /**
     * Writes into the shared fecConfig; onStatChange runs this before the rate algorithms because
     * they read fecRedundancy from it, and pushes fecConfig to the generator afterwards.
     */
    private void adjustFecRedudancy() {
        // With FEC or P2P packets disabled, redundancy is forced to zero, so the rate algorithms
        // see no FEC overhead.
        if (!Env.videoClient().isFecEnabled() || !Env.videoClient().isEnableP2pPacket()) {
            fecConfig.fecCalType = 0;
            fecConfig.fecRedundancy = 0.0f;
            return;
        }

        P2PStat playStat = mRecvStat.average();
        P2PStat selfStat = mMyStat.average();
        if (playStat == null || selfStat == null) return;

        int rto = selfStat.rto;
        if (!Env.videoClient().isEnableP2pPacket()) rto += playStat.rto;

        Log.v("yy-control", "linklossrate = " + playStat.linkRecvLossRate + " peer2peer rto = " + rto);

        // Loads the generator's current settings first, so in the 150 to 200 RTO gap and in any
        // fields not set below the generator's values carry through.
        Env.videoClient().getFecGenerator().getConfig(fecConfig);

        // At RTO 100 or less, FEC stays off. Up to 150, it is on only when link loss exceeds 1%.
        // At 200 or more, it is always on, with 0.2 redundancy under low loss and 1.0 otherwise.
        if (rto <= RTO_LIMIT_LOWER) {
            fecConfig.fecCalType = 0;
            fecConfig.fecRedundancy = 0.0f;
        } else if (rto <= RTO_LIMIT_LOW) {
            if (playStat.linkRecvLossRate <= LINK_LOSS_LIMIT_LOW) {
                fecConfig.fecCalType = 0;
                fecConfig.fecRedundancy = 0.0f;
            } else if (playStat.linkRecvLossRate <= LINK_LOSS_LIMIT_HIGH) {
                fecConfig.fecCalType = 34;
                fecConfig.fecRedundancy = 0.2f;
            } else {
                fecConfig.fecCalType = 33;
                fecConfig.fecRedundancy = 0.5f;
            }
        } else if (rto >= RTO_LIMIT_HIGH) {
            if (playStat.linkRecvLossRate <= LINK_LOSS_LIMIT_LOW) {
                fecConfig.fecCalType = 2;
                fecConfig.fecRedundancy = 0.2f;
            } else if (playStat.linkRecvLossRate <= LINK_LOSS_LIMIT_HIGH) {
                fecConfig.fecCalType = 17;
                fecConfig.fecRedundancy = 1.0f;
            } else {
                fecConfig.fecCalType = 17;
                fecConfig.fecRedundancy = 1.0f;
            }
        }
        // The log reads the low four bits of fecCalType as the I-frame setting and the remaining
        // bits as the P-frame setting.
        Log.v("yy-control", "fec IFrame caltype = " + (fecConfig.fecCalType & 0x0F) + ", PFrame caltype = " + 
            (fecConfig.fecCalType & ~0x0F) + ", redundancy = " + fecConfig.fecRedundancy);
    }
    
    private void adjustCodeRate2() {
        P2PStat playStat = mRecvStat.average();
        P2PStat selfStat = mMyStat.average();
        if (playStat == null || selfStat == null) return;

        Log.v("yy-control", "playpacketloss = " + playStat.playPktLossRate + ", playcoderate = " + playStat.playPktCodeRate +
                ", sendcoderate = " + selfStat.sendPktCodeRate + ", recvcoderate = " + playStat.recvPktCodeRate);
        if (playStat.playPktLossRate == 1.0f || playStat.playPktCodeRate <= 0 || selfStat.sendPktCodeRate <= 0) {
            Log.e("yy-control", "invalid stat report");
            return;
        }

        int curIframeIval = Env.videoEncoder().getIFrameIVal();
        int curFrameRate = Env.videoEncoder().getFrameRate();
        int curCodeRate = Env.videoEncoder().getCodeRate();
        int curSendRate = mSendRate;

        Log.v("yy-control", "before adust: current mCodeRate=" + curCodeRate + ", mCapRate=" + curFrameRate + 
                ", mIFrameVal=" + curIframeIval + ", mSendrate=" + curSendRate);

        if (playStat.playPktLossRate >= PLAY_PKT_LOSS_LIMIT_H) {
            Log.v("yy-control", "decrease code rate");
            mCodeRate = playStat.playPktCodeRate;
            mSendRate = playStat.recvPktCodeRate;
        } else if (playStat.playPktLossRate <= PLAY_PKT_LOSS_LIMIT_L) {
            Log.v("yy-control", "increase code rate");
            if (selfStat.sendPktCodeRate < mMaxCodeRate) {
                mCodeRate = curCodeRate + INC_CODE_RATE_STEP;
                mSendRate = (int)(mCodeRate * (1.0 + fecConfig.fecRedundancy));
            }
        } 

        int discodeRate = (int)(mSendRate/(1.0+fecConfig.fecRedundancy));
        if (mCodeRate > discodeRate) {
            mCodeRate = discodeRate;
        }

        if (mCodeRate > mMaxCodeRate) {
            mCodeRate = mMaxCodeRate;
        } else if (mCodeRate < mMinCodeRate) {
            mCodeRate = mMinCodeRate;
        }
        
        mFrameRate = getFrameRateFromCodeRate2(mCodeRate);
        
        // scale the I-frame interval to the new frame rate
        if (curFrameRate > 0) {
            mIFrameVal = mFrameRate * curIframeIval / curFrameRate;
        }

        if (mIFrameVal <= 0) {
            mIFrameVal = 1;
        }

        Log.v("yy-control", "end adust: mCodeRate=" + mCodeRate + ", mCapRate=" + mFrameRate + 
                ", mIFrameVal=" + mIFrameVal + ", mSendRate=" + mSendRate);
    }
    
    /**
     * Used when congestion control is on. Each peer report raises the send rate by one step that
     * includes FEC overhead, capped at measured bandwidth. The code rate is derived from that send
     * rate, clamped, and then limited by how fast the peer can decode.
     */
    private void adjustCodeRate3ForCongestionControl() {
        P2PStat playStat = mRecvStat.average();
        P2PStat selfStat = mMyStat.average();
        if (playStat == null || selfStat == null) return;

        Log.v("yy-control", "playcoderate = " + playStat.playPktCodeRate
                 + ", sendcoderate = " + selfStat.sendPktCodeRate + ", recvcoderate = " 
                 + playStat.recvPktCodeRate + ", avgDecodeTime = " + playStat.avgDecodeTime);
        
        // Any non-positive measured rate counts as a bad report, and all parameters stay as they
        // were.
        if (playStat.playPktCodeRate <= 0 || playStat.recvPktCodeRate <= 0 || selfStat.sendPktCodeRate <= 0) {
            Log.e("yy-control", "invalid stat report");
            return;
        }

        int curIframeIval = Env.videoEncoder().getIFrameIVal();
        int curFrameRate = Env.videoEncoder().getFrameRate();
        int curCodeRate = Env.videoEncoder().getCodeRate();
        int curSendRate = mSendRate;

        Log.v("yy-control", "before adust: current mCodeRate=" + curCodeRate + ", mCapRate=" + curFrameRate + 
                ", mIFrameVal=" + curIframeIval + ", mSendrate=" + curSendRate);

        // For example, with redundancy 0.2 the step is 12000. A send rate of 200000 becomes
        // 212000, is cut to a 180000 bandwidth, and gives a code rate of 150000.
        int incStep = (int)(INC_CODE_RATE_STEP * (1.0 + fecConfig.fecRedundancy));
        mSendRate = curSendRate + incStep;

        int bandWidth = mCalBandwidth.getBandwidth()*8;
        if (mSendRate > bandWidth) {  // 防止超出最大带宽太多
            Log.v("yy-control", "decrease send rate to bandwidth=" + bandWidth);
            mSendRate = bandWidth;
        }
        mCodeRate = (int)(mSendRate/(1.0 + fecConfig.fecRedundancy));

        if (mCodeRate > mMaxCodeRate) {
            mCodeRate = mMaxCodeRate;
        } else if (mCodeRate < mMinCodeRate) {
            mCodeRate = mMinCodeRate;
        }

        mFrameRate = getFrameRateFromCodeRate2(mCodeRate);

        // 根据解码能力重新调整码率
        if (playStat.avgDecodeTime > 0) {
            // Frames per second the peer can decode, from its average milliseconds per frame. For
            // example, 125 ms gives 8; if the table chose 10 fps, it drops to 8 with that frame
            // rate's code rate. Decode times above 1000 ms give 0, raised to 1.
            int decodeFrameRate = 1000/playStat.avgDecodeTime;
            if (decodeFrameRate < 1) decodeFrameRate = 1;
            if (decodeFrameRate < mFrameRate) {
                mFrameRate = decodeFrameRate;
                mCodeRate = getMaxCodeRateFromFrameRate(mFrameRate);
                Log.v("yy-control", "decode ability is restricted mCodeRate=" + mCodeRate + ",mFrameRate=" + mFrameRate);
            }
        }

        // Recomputed from the final code rate, so the FEC margin sits on top of whatever the
        // decode limit or clamps left.
        mSendRate = (int)(mCodeRate * (1.0 + fecConfig.fecRedundancy));
        
        // one I-frame per second, or every frame at very low frame rates
        if (curFrameRate > 0) {
            // One I-frame per second of frames, or every frame at 3 fps and below; when the
            // encoder reports a zero frame rate the previous interval is kept.
            mIFrameVal = mFrameRate <= 3 ? 1 : mFrameRate;
        }

        if (mIFrameVal <= 0) {
            mIFrameVal = 1;
        }

        Log.v("yy-control", "end adust: mCodeRate=" + mCodeRate + ", mCapRate=" + mFrameRate + 
                ", mIFrameVal=" + mIFrameVal + ", mSendRate=" + mSendRate);
    }
    
    /**
     * Default algorithm, driven by the peer's packet and frame loss. High loss falls back to what
     * the peer actually played, and low loss adds one step. The result is then capped by the FEC
     * margin, frame loss and the local encode ratio before the final clamp.
     */
    private void adjustCodeRate3() {
        P2PStat playStat = mRecvStat.average();
        P2PStat selfStat = mMyStat.average();
        if (playStat == null || selfStat == null) return;

        Log.v("yy-control", "playpacketloss = " + playStat.playPktLossRate
                 + ", playcoderate = " + playStat.playPktCodeRate
                 + ", sendcoderate = " + selfStat.sendPktCodeRate 
                 + ", recvcoderate = " + playStat.recvPktCodeRate);

        // Total play loss or non-positive rates count as a bad report, and nothing changes.
        if (playStat.playPktLossRate == 1.0f || playStat.playPktCodeRate <= 0 || selfStat.sendPktCodeRate <= 0) {
            Log.e("yy-control", "invalid stat report");
            return;
        }

        int curIframeIval = Env.videoEncoder().getIFrameIVal();
        int curFrameRate = Env.videoEncoder().getFrameRate();
        int curCodeRate = Env.videoEncoder().getCodeRate();
        int curSendRate = mSendRate;

        Log.v("yy-control", "before adust: current mCodeRate=" + curCodeRate + ", mCapRate=" + curFrameRate + 
                ", mIFrameVal=" + curIframeIval + ", mSendrate=" + curSendRate);
 
        // Code rate becomes the useful video rate the peer played and send rate the total it read,
        // both as measured by the peer.
        if (playStat.playPktLossRate >= PLAY_PKT_LOSS_LIMIT_H) {
            Log.v("yy-control", "playPktLoss: decrease code rate to " + playStat.playPktCodeRate);
            mCodeRate = playStat.playPktCodeRate;
            mSendRate = playStat.recvPktCodeRate;
        } else if (playStat.playPktLossRate <= PLAY_PKT_LOSS_LIMIT_L) {
            Log.v("yy-control", "increase code rate");
            // Increases only while the measured local send rate is under the maximum; loss between
            // 1% and 10% leaves both rates untouched here.
            if (selfStat.sendPktCodeRate < mMaxCodeRate) {
                mCodeRate = curCodeRate + INC_CODE_RATE_STEP;
                mSendRate = (int)(mCodeRate * (1.0 + fecConfig.fecRedundancy));
            }
        } 

        // Keeps code rate plus FEC within the send rate. For example, a send rate of 120000 with
        // redundancy 0.2 allows at most 100000.
        int discodeRate = (int)(mSendRate/(1.0+fecConfig.fecRedundancy));
        if (mCodeRate > discodeRate) {
            Log.v("yy-control", "fecRedundance: decrease code rate to " + discodeRate);
            mCodeRate = discodeRate;
        }

        // Lowers the target from the encoder's current rate, never raising mCodeRate.
        if (playStat.playFrameLossRate >= PLAY_FRAME_LOSS_LIMIT_H) {
            // the higher the frame loss, the larger the decrease step
            int index = (int) ((playStat.playFrameLossRate - PLAY_FRAME_LOSS_LIMIT_H) * 10);
            if (index > 2) {
                index = 2;
            }
            int targetCodeRate = curCodeRate - DEC_CODE_RATE_ARRAY[index];
            if (mCodeRate > targetCodeRate) {
                Log.v("yy-control", "frameLoss: decrease code rate by " + DEC_CODE_RATE_ARRAY[index] + " to " + targetCodeRate);
                mCodeRate = targetCodeRate;
            }
        }
        
        // Compares encoded frames per second with the lower of the encoder's and camera's frame
        // rate. For example, encoder 10, camera 8 and 3 encoded gives 0.375, so the rate is cut by
        // 10000 from the encoder's current value.
        if (mCameraCapRate > 0) {
            float maxFrameRate;
            if (curFrameRate <= mCameraCapRate) {
                maxFrameRate = curFrameRate;
            } else {
                maxFrameRate = mCameraCapRate;
            }
            // A zero encoder frame rate makes this Infinity or NaN under float division, both of
            // which fail the comparisons below, so no cut applies.
            float sendRate = selfStat.encodeFrameRate * 1.0f / maxFrameRate;
            if (sendRate < SEND_RATE_LIMIT_L) {
                int targetCodeRate = curCodeRate - DEC_CODE_RATE_STEP;
                
                if (mCodeRate > targetCodeRate) {
                    Log.v("yy-control", "reduce code rate, the frame rate too low.");
                    mCodeRate = targetCodeRate;
                }
            } else if (sendRate < SEND_RATE_LIMIT_H) {
                // 不变码率
                int targetCodeRate = curCodeRate;
                if (mCodeRate > targetCodeRate) {
                    Log.v("yy-control", "keep code rate unchanged, the frame rate is not high enough.");
                    mCodeRate = targetCodeRate;
                }

            }
        }
        
        // Final clamp after every decrease, so the configured minimum wins over any target above.
        if (mCodeRate > mMaxCodeRate) {
            mCodeRate = mMaxCodeRate;
        } else if (mCodeRate < mMinCodeRate) {
            mCodeRate = mMinCodeRate;
        }
        
        // Frame rate always follows the code rate through the table, including the recalculation
        // factor.
        mFrameRate = getFrameRateFromCodeRate2(mCodeRate);
        
        // scale the I-frame interval to the new frame rate
        if (curFrameRate > 0) {
            // Keeps the interval's duration in seconds. For example, 20 frames at 10 fps becomes
            // 10 frames at 5 fps. Integer division can give 0, which is raised to 1.
            mIFrameVal = mFrameRate * curIframeIval / curFrameRate;
        }

        if (mIFrameVal <= 0) {
            mIFrameVal = 1;
        }

        Log.v("yy-control", "end adust: mCodeRate=" + mCodeRate + ", mCapRate=" + mFrameRate + 
                ", mIFrameVal=" + mIFrameVal + ", mSendRate=" + mSendRate);
    }

    /**
     * Runs after adjustCodeRate3 and nudges its interval by one frame. It shortens the interval
     * when peer frame loss is above 10% and lengthens it below 1% while it spans under one second
     * at the encoder's current frame rate. For example, at 10 fps, 9 grows to 10 and then stops.
     */
    private void adjustIFrameVal() {
        if (mRecvStat.average() == null) return;
        int curFrameRate = Env.videoEncoder().getFrameRate();
        // Skipped until the peer reports playing frames and the encoder reports a frame rate,
        // which also keeps the division below away from zero.
        if (curFrameRate <= 0 || mRecvStat.average().playFrameRate <= 0) return;
        
        float playFrameLossRate = mRecvStat.average().playFrameLossRate;
        if (playFrameLossRate > PLAY_FRAME_LOSS_LIMIT_H) {
            Log.v("yy-control", "play frameloss rate high limit " + playFrameLossRate);
            if (mIFrameVal > MIN_IFRAME_VAR) {
                --mIFrameVal;
            } else {
                Log.v("yy-control", "iframe val low limit");
            }
        } else if (playFrameLossRate < PLAY_FRAME_LOSS_LIMIT_L) {
            Log.v("yy-control", "play frameloss rate low limit " + playFrameLossRate);
            if (mIFrameVal * 1000 / curFrameRate < MAX_IFRAME_VAR_TIME) {
                ++mIFrameVal;
            } else {
                Log.v("yy-control", "iframe val high limit ");
            }
        } else {
            Log.v("yy-control", "iframe val balanced state");
        }
    }
    
    /**
     * Sizes the window to about four RTOs of frames at the chosen frame rate, plus one, within 1
     * to 50. For example, RTO 150 at 10 fps gives 150 * 4 * 10 / 1000 = 6, then 7. It does nothing
     * while the local average is empty or the client RTO is not positive.
     */
    private void adjustSendWindowSize() {
        if (mMyStat.average() == null) return;

        float sendFrameRate = mMyStat.average().encodeFrameRate;
        int rto = Env.videoClient().rto();
        if (rto > 0) {
            mSendWindowSize = (rto * 4 * mFrameRate / 1000);
            mSendWindowSize = mSendWindowSize + 1;  // round up
            if (mSendWindowSize > MAX_SEND_WINDOW_SIZE) {
                mSendWindowSize = MAX_SEND_WINDOW_SIZE;
            }
            if (mSendWindowSize < MIN_SEND_WINDOW_SIZE) {
                mSendWindowSize = MIN_SEND_WINDOW_SIZE;
            }
            Env.videoClient().setSendWindowSizeInFrame(mSendWindowSize);
            Log.d("yy-control", "setSendWindowSizeInFrame to " + mSendWindowSize + ", rto=" + rto + ", sendFrameRate=" + sendFrameRate + ", mFrameRate=" + mFrameRate);
        }
    }

    /**
     * Reads the current mCodeRate, so callers must set the new rate before asking.
     */
    private boolean canEnbleLowCodeRateEnhancement() {
        if ((!mIsSingleCpu || mMaxCpuFreq >= ENHANCE_CPU_FREQ_LIMIT) && 
                mCodeRate <= ENHANCE_CODE_RATE_LIMIT) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean canEnableInterleaveMode() {
    	if (mCodeRate < INTERLEAVE_CODE_RATE_LIMIT) {
    		return false;
    	}
    	return Env.sEnableVideoInterleave;
    }

    /**
     * Order matters: the FEC config must be settled before a rate algorithm reads its redundancy,
     * and the window size uses the mFrameRate just chosen.
     */
    private void onStatChange() {
        adjustFecRedudancy();
        if (Env.sEnableCongestionControl) {
            adjustCodeRate3ForCongestionControl();
        } else {
            adjustCodeRate3();
            adjustIFrameVal();
        }

        // Pushed on every report, so disabling FEC takes effect here with caltype 0 and zero
        // redundancy.
        Env.videoClient().getFecGenerator().setConfig(fecConfig);
        boolean enableLowCodeRateEnhancement = canEnbleLowCodeRateEnhancement();
        Env.videoEncoder().resetparams(mFrameRate, mCodeRate, mIFrameVal, enableLowCodeRateEnhancement);
        adjustSendWindowSize();

        Log.d("yy-control", "resetparams: frameRate=" + mFrameRate + 
                ", codeRate=" + mCodeRate + ", IframeVal=" + mIFrameVal + 
                ", enableLowCodeRateEnhancement=" + enableLowCodeRateEnhancement);
    }

    public int playCount() {
        return mPlayCount;
    }
    
    public void incPlayCount() {
        ++mPlayCount;
    }
    
    public void incEncodeCount() {
        ++mEncodeCount;
    }

    public int getEncodeCount() {
        return mEncodeCount;
    }
    
    public void incCameraCapCount() {
        ++mCameraCapCount;
    }
    
    public int getCameraCapCount() {
        return mCameraCapCount;
    }

    /**
     * Held until the next statSelf copies it into the outgoing stat.
     */
    public void statAudioResendRate(float audioResendRate) {
        mAudioResendRate = audioResendRate;
    }

    public void updateBandwidth(int x_inst) {
        mCalBandwidth.push(x_inst);
    }

    /**
     * Converts the bandwidth estimate from bytes to bits per second.
     */
    public int getBandwidth() {  // in bits
        return mCalBandwidth.getBandwidth() * 8;
    }

    /**
     * Clears both averages, so every adjustment returns early until new samples arrive, and zeroes
     * the send and read byte baselines.
     */
    public void resetStat() {
        mMyStat.reset();
        mRecvStat.reset();
        mLastPktSendVideoBytesNoDup = 0;
        mLastBytesRead = 0;
    }
    
    private int mLastFrameLost;
    private int mLastFrameDiscard;
    private int mLastFramePlayed;
    private long mLastDecodeFrameTime = 0;
    private int mLastAvgDecodeFrameTime = 0;

    /**
     * Meant to be called periodically. The first call, with mLastStatTime still 0, only records
     * baselines, so its rate fields keep their defaults; it is still pushed and sent. Byte rates
     * use integer division by the interval, so calls must be at least a millisecond apart.
     */
    public void statSelf(float upResendRate, float downResendRate) {
        long now = System.currentTimeMillis();

        long rawNow_pktSendVideoBytesDup = Env.CONN_STAT_ADAPTER.pktsVideoWriteBytesNoDup();
        long now_bytesRecvVideoNoDup = Env.DUMMY_USER.getValidVideoBytes();
        PlayStat fb1 = Env.DUMMY_USER.getPlayStat();
        long rawNow_bytesRead = Env.CONN_STAT_ADAPTER.bytesRead();
        
        P2PStat stat = new P2PStat();

        if (mLastStatTime != 0) {
            int interval = (int)(now - mLastStatTime);
            // Counts per interval scaled to per second. For example, 50 frames in 5000 ms is 10
            // fps, and 125000 bytes in 5000 ms is 125000 * 8 * 1000 / 5000 = 200000 bits per
            // second.
            stat.playFrameRate = (mPlayCount - mLastPlayCount) * 1000.0f / interval;
            stat.encodeFrameRate = (mEncodeCount - mLastEncodeCount) * 1000.0f / interval;

            // 记录摄像头采集帧率
            mCameraCapRate = (mCameraCapCount - mLastCameraCapCount) * 1000.0f / interval;

            long bytesPktSendVideo = rawNow_pktSendVideoBytesDup - mLastPktSendVideoBytesNoDup;
            stat.sendPktCodeRate = (int)(bytesPktSendVideo * 8 * 1000 / interval);
            long bytesRecvBytesNoDup = now_bytesRecvVideoNoDup - mLastBytesRecvVideoNoDup;
            stat.playPktCodeRate = (int)(bytesRecvBytesNoDup * 8 * 1000 / interval);
            stat.recvPktCodeRate = (int)((rawNow_bytesRead - mLastBytesRead) * 8 * 1000 / interval);
            Log.d("yy-control", "send bytes = " + rawNow_pktSendVideoBytesDup + ", last send bytes = " + mLastPktSendVideoBytesNoDup + ", send rate = " + stat.sendPktCodeRate + 
                    ", recv bytes = " + now_bytesRecvVideoNoDup + ", last recv bytes = " + mLastBytesRecvVideoNoDup + ", play pkt rate = " + stat.playPktCodeRate);
        }

        // All baselines are replaced together after the deltas, so every rate in one sample covers
        // the same interval.
        mLastStatTime = now;
        mLastEncodeCount = mEncodeCount;
        mLastCameraCapCount = mCameraCapCount;
        mLastPlayCount = mPlayCount;
        // 做下copy，一切均是绝对值，为了保证两个值都是最新的或者都是上次的，这样计算结果才不会有偏差
        mLastPktSendVideoBytesNoDup = rawNow_pktSendVideoBytesDup;
        mLastBytesRecvVideoNoDup = now_bytesRecvVideoNoDup;
        mLastBytesRead = rawNow_bytesRead;
        
        // set video codec params
        stat.codeRate = mCodeRate;
        stat.iFrameVal = mIFrameVal;
 
        // 丢包估算
        int deltaExpectCount = Env.DUMMY_USER.getExpectPackets() - mLastExpectCount;
        int deltaRealLossCount = Env.DUMMY_USER.getPlayLossPackets() - mLastRealLossCount;
        int deltaLinkRealRecvCount = Env.DUMMY_USER.getLinkRecvPackets() - mLastLinkRealRecvCount;
        int deltaLinkLossCount = deltaExpectCount -deltaLinkRealRecvCount;
        if (deltaExpectCount == 0) {
            stat.playPktLossRate = 0.0f;
            stat.linkRecvLossRate = 0.0f;
        } else {
            stat.playPktLossRate = (deltaRealLossCount * 1.0f / deltaExpectCount);
            stat.linkRecvLossRate = (deltaLinkLossCount * 1.0f / deltaExpectCount);
        }
        mLastExpectCount = Env.DUMMY_USER.getExpectPackets();
        mLastRealLossCount = Env.DUMMY_USER.getPlayLossPackets();
        mLastLinkRealRecvCount =  Env.DUMMY_USER.getLinkRecvPackets();

        // Frame baselines only move when the play stat exists, so a missing stat lengthens the
        // next interval rather than losing counts.
        if (fb1 != null) {
            int deltaFrameLoss = fb1.frameLost - mLastFrameLost;
            int deltaFrameDiscard = fb1.frameDiscard - mLastFrameDiscard;
            // Discarded frames count as lost. For example, 3 lost, 2 discarded and 45 played gives
            // 5 / 50 = 0.1.
            deltaFrameLoss += deltaFrameDiscard;
            int deltaFramePlayed = fb1.framePlayed - mLastFramePlayed;
            if (deltaFrameLoss <= 0) {
                stat.playFrameLossRate = 0.0f;
            } else {
                stat.playFrameLossRate = (deltaFrameLoss * 1.0f / (deltaFramePlayed + deltaFrameLoss));
            }

            mLastFramePlayed = fb1.framePlayed;
            mLastFrameLost = fb1.frameLost;
            mLastFrameDiscard = fb1.frameDiscard;

            int deltaDecodeTime = (int)(fb1.decodeTime - mLastDecodeFrameTime);
            if (deltaDecodeTime > 0 && deltaFramePlayed > 0) {
                // Milliseconds per played frame plus one, so the result is never 0. For example,
                // 900 ms over 45 frames gives 21. When nothing was decoded, the last average is
                // reused so the peer's decode limit does not vanish.
                stat.avgDecodeTime = deltaDecodeTime/deltaFramePlayed + 1; // 加1避免刚开始的0异常
                mLastAvgDecodeFrameTime = stat.avgDecodeTime;
            } else {
                stat.avgDecodeTime = mLastAvgDecodeFrameTime;
            }
            Log.d("yy-control", "stepDecodeTime=" + deltaDecodeTime + ",stepFramePlayed" + deltaFramePlayed + ",avgDecodeTime=" + stat.avgDecodeTime);
            mLastDecodeFrameTime = fb1.decodeTime;
        }
        
        // Negative upload rates and non-positive download rates are left at P2PStat's defaults.
        if (upResendRate >= 0) {
            stat.upResendRate = upResendRate;
        }
        
        if(downResendRate > 0) {
            stat.downResendRate = downResendRate;
        }
        
        stat.audioResendRate = mAudioResendRate;
        // RTO from the net sender, while adjustSendWindowSize reads the client's RTO instead.
        stat.rto = Env.netSender().rto();
        stat.sendWindowSize = mSendWindowSize;
        mMyStat.push(stat);
        
        // send to remote
        sendStat(-1);
    }
    
    /**
     * Each peer report drives one full adjustment, so rates change at the pace the peer sends
     * stats. mRemoteRto is updated after onStatChange has already run.
     */
    public void receiveStat(PMediaTransmissionData head, P2PStat stat) {

        mRecvStat.push(stat);

        onStatChange();
        
    	mRemoteRto = stat.rto;
        
        Log.v("yy-control", "receiveStat capture=" + stat.encodeFrameRate 
                + ", play=" + stat.playFrameRate + ", codeRate=" + stat.codeRate 
                + ", iFrameVal=" + stat.iFrameVal + ", playPktLoss=" + stat.playPktLossRate 
                + ", playFrameLoss="  + stat.playFrameLossRate + ", linkPktLoss=" + stat.linkRecvLossRate
                + ", upResend="  + stat.upResendRate + ", downResend=" + stat.downResendRate + ", audioResend="  
                + stat.audioResendRate + ", rto=" + stat.rto + ", playPktCodeRate=" + stat.playPktCodeRate
                + ", sendPktCodeRate=" + stat.sendPktCodeRate + ", recvPktCodeRate=" + stat.recvPktCodeRate
                + ", sendWindowSize=" + stat.sendWindowSize + ", avgDecodeTime=" + stat.avgDecodeTime);

    }

    /**
     * The average is read when the posted task runs, not when it is posted, so it may include
     * samples pushed in between. Nothing is sent while the average is null.
     */
    private void sendStat(final int dstUid) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                P2PStat stat = (P2PStat)mMyStat.average();
                if (stat != null) {
                    Log.v("yy-control", "sendStat capture=" + stat.encodeFrameRate 
                            + ", play=" + stat.playFrameRate + ", codeRate=" + stat.codeRate 
                            + ", iFrameVal=" + stat.iFrameVal + ", playPktLoss=" + stat.playPktLossRate 
                            + ", playFrameLoss="  + stat.playFrameLossRate + ", linkPktLoss=" + stat.linkRecvLossRate
                            + ", upResend="  + stat.upResendRate + ", downResend=" + stat.downResendRate + ", audioResend="  
                            + stat.audioResendRate + ", rto=" + stat.rto + ", playPktCodeRate=" + stat.playPktCodeRate
                            + ", sendPktCodeRate=" + stat.sendPktCodeRate + ", recvPktCodeRate=" + stat.recvPktCodeRate
                            + ", sendWindowSize=" + stat.sendWindowSize + ", avgDecodeTime=" + stat.avgDecodeTime);
                    // send to remote
                    PayloadP2PCmd<P2PStat> payload = new PayloadP2PCmd<P2PStat>();
                    payload.cmd = 1;
                    payload.payload = stat;
                    Env.protoAsmer().asmP2PCmd(payload, dstUid);
                }

            }
        });
    }
    
    /**
     * Last RTO the peer reported, or 0 before any report.
     */
    public int getRemoteRto() {
    	return mRemoteRto;
    }
}
