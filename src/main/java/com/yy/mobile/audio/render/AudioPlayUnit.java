/*
 * Plays incoming voice packets from many senders. Each sender uid gets its own AudioPlayer, kept
 * in a fixed-size slot array, and onVoiceData creates, replaces or evicts these players as packets
 * arrive. When the mixer is enabled, a dedicated thread polls every live player for one 640-byte
 * chunk per round, mixes the chunks natively and passes the result through native echo processing.
 * It then writes the result to a 16 kHz AudioTrack. The mPlayers array is its own lock, and
 * players are reference counted, so code acquires a player under the lock and releases it after
 * using it outside. start() must run before packets are accepted, and stop() tears players and the
 * thread down again.
 */
package com.yy.mobile.audio.render;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.os.SystemClock;

import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.media.AudioEchoDetector;
import com.duowan.mobile.xiaomi.media.AudioPlayer;
import com.duowan.mobile.xiaomi.media.AudioPlayerStatsItem;
import com.duowan.mobile.xiaomi.media.MediaProto;
import com.duowan.mobile.xiaomi.media.VoiceFrame;
import com.duowan.mobile.xiaomi.utils.SdkConfig;
import com.yy.mobile.audio.AudioIntefaces;
import com.yy.mobile.audio.IDataSource;
import com.yy.mobile.audio.IPlayUnit;
import com.yy.mobile.statistics.outlet.IPlayStat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AudioPlayUnit implements IPlayUnit, AudioIntefaces.IVoiceDataHandler, IPlayStat {

    private static final String TAG = "yy-audio";

    /**
     * Thresholds copied into each new AudioPlayer.VadConfig in onVoiceData, so changes made by
     * setVadConfig only reach players created afterwards.
     */
    private static class VadConfig {
        public int mMuteThresMs = 1000;
        public int mVoiceThresMs = 200;
    }

    /**
     * While mJBConfiged is false, onVoiceData uses its own defaults of 120 initial delay and 3000
     * capacity; setJitterBuffer sets the flag, and only players created afterwards see the values.
     */
    private static class JitterBufConfig {
        public int mJBInitDelay = 0;
        public int mJBCapacity = 0;
        public boolean mJBConfiged = false;
    }

    private static final int kSpeakerListMaxSize = 20;
    /**
     * Reused for every speaker callback. At most 20 uids are copied, and the listener receives the
     * array together with the count of valid entries.
     */
    private int[] mSpeakerListCache = new int[kSpeakerListMaxSize];
    int mUid;

    IDataSource mDataSource;

    private AudioIntefaces.IOnPlayerChange mSpeakerChangeListener;

    private AudioIntefaces.IConnectionStatusRender mConnStatusRender;

    /**
     * 640 bytes of 16-bit mono PCM is 320 samples, which at 16000 Hz is 20 ms of audio per chunk.
     */
    static final int chunkLength = 640; // 640 bytes == 320 pcm

    /**
     * Read from SdkConfig in start(); sizes mPlayers and the per-round arrays allocated by the mix
     * thread.
     */
    int maxPlayerCount = 0;

    /**
     * Slots may be null. The array object is also the monitor for every slot read and write, and
     * start() replaces it with a fresh array.
     */
    volatile AudioPlayer[] mPlayers = null;

    private JitterBufConfig mJitterBufConfig = new JitterBufConfig();

    private VadConfig mVadConfig = new VadConfig();

    // 是否丢弃接受到的声音包
    private volatile boolean mIsVoiceDiscarded = false;

    private volatile boolean mIsRunning = false;

    /**
     * Applied to each newly created player and pushed to live players by setVolLevel.
     */
    private int mVolumeLevel = 0;

    // 最近一个语音包所使用的编解码器支持
    private int mLastCodec = 0;

    // 语音包接收计数
    private int mVoicePacketReceive = 0;

    // 记录首个语音包收包时刻
    private long mFirstVoiceRecvTs = 0;
    // 记录上一个语音包收包时刻
    private long mLastVoiceRecvTs = 0;
    // true: 计算在下一个语音包到来后是否断流了
    // false: 不计算
    private boolean mVoiceBrokenChecking = true;
    // 上行断流次数
    private int mVoiceBrokenCount = 0;
    // 上行断流时间累计
    private int mVoiceBrokenTime = 0;

    /**
     * Zero-filled chunk, i.e. silence in 16-bit PCM, used when no player has data or mixing fails.
     */
    static final byte[] emptyFrame = new byte[chunkLength];

    /**
     * A gap longer than this many milliseconds between two received packets counts as one break in
     * the stream.
     */
    private static final int kVoiceBrokenThreshold = 5000;

    volatile MixPlayThread mixPlayThread = null;

    /**
     * Loop condition of the mix thread; stop() clears it and then joins the thread.
     */
    volatile boolean mixPlaying = false;

    int bufferSize = 0;

    byte[] mStereoData;

    /**
     * Per round, the first inputNum entries hold the non-empty chunks polled from players, packed
     * to the front.
     */
    byte[][] inChunk;

    byte[] mixChunk;

    byte[] outChunk;

    /**
     * Does nothing if a thread already exists. mixPlaying is set before start() so the new
     * thread's loop runs.
     */
    private void startMixThread() {
        if (mixPlayThread != null) {
            Log.w("yy-audio-play", "Mix player is already running");
        } else {
            mixPlaying = true;
            mixPlayThread = new MixPlayThread();
            mixPlayThread.start();
        }
    }

    class MixPlayThread extends Thread {

        MixPlayThread() {
            super("Mix Play Thread");
        }

        @Override
        public void run() {
            // Negative values raise an Android thread's scheduling priority, helping the audio
            // loop keep the track fed.
            Process.setThreadPriority(-14);
            int playerChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
            int channelCount = 1;
            // In stereo mode each mono sample is later written to both channels, so frame byte
            // sizes double.
            if (SdkConfig.instance().isUseStereoPlayer()) {
                channelCount = 2;
                playerChannelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                mStereoData = new byte[chunkLength * 2];
            }
            // 3840 bytes is 1920 mono samples, i.e. 120 ms at 16 kHz; scaled by the channel count.
            int frameLen120ms = 3840 * channelCount;
            int oneChunkSize = chunkLength * channelCount;
            int recommendMinBufSize = AudioTrack.getMinBufferSize(16000, playerChannelConfig,
                AudioFormat.ENCODING_PCM_16BIT);
            // record min buffer size in byte.
            AudioPlayer.playMinBufferSize = recommendMinBufSize / channelCount;
            int bufferSize = frameLen120ms;
            // Rounds the platform minimum up to whole chunks; e.g. a mono minimum of 4100 bytes
            // gives 6 chunks remainder 260, so 7 chunks = 4480 bytes.
            if (recommendMinBufSize > frameLen120ms) {
                Log.i(TAG, "[audio]audio track minSize >= 120ms, actualSize=" + recommendMinBufSize);
                int frameNum = recommendMinBufSize / oneChunkSize;
                int frameRem = recommendMinBufSize % oneChunkSize;
                if (frameRem != 0) {
                    frameNum++;
                }
                bufferSize = frameNum * oneChunkSize;
            }

            AudioTrack mixPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, 16000,
                playerChannelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

            // 1 is AudioTrack.STATE_INITIALIZED. On failure, incoming voice is discarded and the
            // thread reference is cleared, so a later startMixThread call can try again.
            if (mixPlayer.getState() != 1) {
                Log.e("yy-audio-play", "Failed to create AudioTrack channel=" + playerChannelConfig + ", bufferSize="
                    + bufferSize + ", minBufferSize=" + recommendMinBufSize);
                mIsVoiceDiscarded = true;
                mixPlayer.release();
                mixPlayThread = null;
                return;
            }

            //open native mix
            createNativeMixHandle();
            enableNativeMixAecm(true);
            //end open native mix

            int ByteFrameSize = 16 * mixPlayer.getChannelCount();
            // AudioTrack writes audio data to the audio sink for playback.

            int outFrameTotal = 0;
            // A player whose active timestamp is at least this old is taken out of its slot and
            // released.
            final int kPlayActiveInterval = 5000; // ms
            AudioPlayer playerSet[];
            long activeTs;
            // Sized once per thread run from maxPlayerCount; playerSet holds the players acquired
            // for the current round.
            playerSet = new AudioPlayer[maxPlayerCount];
            long lastPlayHeadPosition = 0;
            long lastPlayHeadPositionUpdateTime = System.currentTimeMillis();

            int playerToRemoveCount = 0;
            inChunk = new byte[maxPlayerCount][];
            mixChunk = new byte[chunkLength];
            final AudioPlayer[] playerToRemove = new AudioPlayer[maxPlayerCount];

            // Primes the track with a full buffer of silence before playback starts.
            mixPlayer.write(new byte[bufferSize], 0, bufferSize);
            mixPlayer.play();
            outFrameTotal += (bufferSize / 2) / channelCount; // 字节变为short计数
            mixPlayer.play();

            // A second silent buffer is queued, and processAecm is fed one silent chunk per 640
            // bytes of it; e.g. a 3840-byte buffer gives 6 calls.
            byte[] emptyAudioData = new byte[bufferSize];
            for (int i = 0; i < bufferSize; i += chunkLength) {
                processAecm(emptyFrame, emptyFrame.length);
            }
            mixPlayer.write(emptyAudioData, 0, bufferSize);
            outFrameTotal += (bufferSize / 2) / channelCount; // 字节变为short计数

            // Each iteration produces and writes exactly one 20 ms chunk.
            while (mixPlaying) {
                playerToRemoveCount = 0;
                int playerIndex = 0;
                long now = System.currentTimeMillis();

                // Under the lock, stale players are unlinked and live ones are acquired into
                // playerSet, so polling can happen outside the lock. The finally block below
                // releases each acquired player.
                synchronized (mPlayers) {
                    for (int i = 0; i < mPlayers.length; i++) {
                        if (mPlayers[i] != null) {
                            AudioPlayer player = mPlayers[i];
                            activeTs = player.getActiveTimestamp();
                            if ((now - activeTs) >= kPlayActiveInterval) {
                                playerToRemove[playerToRemoveCount] = player;
                                playerToRemoveCount++;
                                mPlayers[i] = null;
                                continue;
                            }
                            playerSet[playerIndex] = mPlayers[i];
                            playerIndex++;
                            // Acquire the player. If the player need be released here, acquire/release operation has no opposite PAIR.
                            mPlayers[i].acquire();
                        }
                    }
                }

                // Expired players are released outside the lock.
                for (int i = 0; i < playerToRemoveCount; i++) {
                    AudioPlayer player = playerToRemove[i];
                    player.release();
                }

                try {
                    // check and fill data
                    int curAudioDataPlayPos = mixPlayer.getPlaybackHeadPosition();
                    // Frames written minus frames played, i.e. what the track still has queued.
                    int leftBytesInBuffer = outFrameTotal - curAudioDataPlayPos;

                    if (curAudioDataPlayPos == lastPlayHeadPosition) {
                        // CAUTION, the head position increase time is UNKNOWN,
                        // Fix the head position, assume it increased at current moment;
                        int fixCalcLeftBytes = (int)(leftBytesInBuffer -
                            (System.currentTimeMillis() - lastPlayHeadPositionUpdateTime) * ByteFrameSize);
                    } else {
                        // Remembers when the head position last moved.
                        lastPlayHeadPosition = curAudioDataPlayPos;
                        lastPlayHeadPositionUpdateTime = System.currentTimeMillis();
                    }
                    // inputNum starts at the number of acquired players and is decremented for
                    // each one that returns an empty chunk this round.
                    int inChunkId = 0;
                    int inputNum = playerIndex;
                    for (int i = 0; i < playerIndex; i++) {
                        byte[] chunk = playerSet[i].poll();

                        // An empty array from poll means that player has no audio for this round.
                        if (chunk.length != 0) {
                            inChunk[inChunkId++] = chunk;
                        } else {
                            inputNum--;
                        }
                    }
                    
                    // Two or more inputs are mixed natively into mixChunk, a single input is
                    // passed through unchanged, and none yields silence. A failed mix also falls
                    // back to silence.
                    if (inputNum > 1) {
                        outChunk = mixChunk;
                        boolean isSuccess = mix(inputNum, chunkLength, 16000);
                        if (!isSuccess) {
                            Log.e(TAG, "mix failed");
                            outChunk = emptyFrame;
                        }
                    } else if (inputNum == 1) {
                        outChunk = inChunk[0];
                    } else {
                        outChunk = emptyFrame;
                    }

                    // Every chunk, silence included, goes through processAecm before it is
                    // written.
                    processAecm(outChunk, outChunk.length);

                    curAudioDataPlayPos = mixPlayer.getPlaybackHeadPosition();
                    leftBytesInBuffer = outFrameTotal - curAudioDataPlayPos;
                    // Logs when less than half a chunk, i.e. 320, remains queued, meaning the
                    // track is close to running dry.
                    if (leftBytesInBuffer < chunkLength * 0.5) {
                        Log.e(TAG, "[audio-player] before write,pos=" + curAudioDataPlayPos + ",sysclock=" + SystemClock.uptimeMillis() + ",leftbytes=" + leftBytesInBuffer);
                    }
                    // The echo detector always gets the mono chunk, even when the track is stereo.
                    AudioEchoDetector.getInstance().processFar(0, outChunk, outChunk.length);
                    int actualRet = 0;
                    int writeLength = outChunk.length;
                    if (SdkConfig.instance().isUseStereoPlayer()) {
                        writeLength = outChunk.length * 2;
                        // Interleaves each 2-byte mono sample into left and right; e.g. bytes
                        // (a,b) become a,b,a,b, so 640 mono bytes become 1280.
                        for (int i = 0, j = 0; i < outChunk.length; i += 2, j += 4) {
                            mStereoData[j] = outChunk[i];
                            mStereoData[j + 1] = outChunk[i + 1];
                            mStereoData[j + 2] = outChunk[i];
                            mStereoData[j + 3] = outChunk[i + 1];
                        }

                        actualRet = mixPlayer.write(mStereoData, 0, mStereoData.length);
                    } else {
                        actualRet = mixPlayer.write(outChunk, 0, outChunk.length);
                    }

                    // outFrameTotal advances only on a complete write: (1280/2)/2 = 320 frames in
                    // stereo, (640/2)/1 = 320 in mono.
                    if (actualRet != writeLength) {
                        Log.e(TAG, "[audio-player] written error! written=" + actualRet + ", len=" + writeLength);
                    } else {
                        outFrameTotal += (writeLength / 2) / channelCount; // 字节变为short计数
                    }
                } finally {
                    // Balances the acquire done under the lock, even if the round throws.
                    for (int i = 0; i < playerIndex; i++) {
                        playerSet[i].release();
                    }
                }
            }

            //stop native mix
            enableNativeMixAecm(false);
            releaseNativeMixHandle();
            //end native mix

            mixPlayer.flush();
            mixPlayer.stop();
            mixPlayer.release();
            Log.i(TAG, "stop mix player thread.");
        }
    }

    /**
     * Called with the mSpeakerUids monitor held. The same cache array is overwritten on every
     * call, so a listener must copy it to keep the values.
     */
    void sendSpeakerList() {
        if (mSpeakerChangeListener == null) {
            return;
        }
        int i = 0;
        for (Integer val : mSpeakerUids) {
            if (i < kSpeakerListMaxSize) {
                mSpeakerListCache[i++] = val.intValue();
            }
        }
        mSpeakerChangeListener.onChange(mSpeakerListCache, i);
    }

    /**
     * Requests a resend of sequence rseq from sender uid through the data source; does nothing
     * without one.
     */
    private final AudioPlayer.IReqMissingPacket kPacketMissHandler = new AudioPlayer.IReqMissingPacket() {

        @Override
        public void onReq(int rseq, int uid) {
            byte[] info = MediaProto.toResendVoicePacket(uid, rseq);

            if (mDataSource != null) {
                Log.d(TAG, "[audio-play]request missing pack:" + rseq);
                mDataSource.sendVoiceData(ByteBuffer.wrap(info));
            }
        }
    };

    /**
     * Extended form, used for players set up with isVoiceEx; it also carries this unit's own mUid
     * alongside the sender's uid.
     */
    private final AudioPlayer.IReqMissingPacket kPacketExMissHandler = new AudioPlayer.IReqMissingPacket() {

        @Override
        public void onReq(int rseq, int fromUid) {
            byte[] info = MediaProto.toResendVoiceExPacket(mUid, fromUid, 1, rseq);

            if (mDataSource != null) {
                Log.d(TAG, "[audio-play]request missing packEx:" + rseq);
                mDataSource.sendVoiceData(ByteBuffer.wrap(info));
            }
        }
    };

    /**
     * Only used to build extended resend requests.
     */
    public void setUid(int uid) {
        this.mUid = uid;
    }

    @Override
    public void init(IDataSource dataSource, AudioIntefaces.IConnectionStatusRender connRttRender) {
        this.mDataSource = dataSource;
        this.mConnStatusRender = connRttRender;
        mVolumeLevel = 0;
    }

    @Override
    public void setSpeakerChangeListener(AudioIntefaces.IOnPlayerChange speakerListener) {
        this.mSpeakerChangeListener = speakerListener;
    }

    /**
     * 开始播放
     */
    @Override
    public void start() {
        // A second start while running is ignored. Reception stats are reset and a new empty
        // player array is allocated from the configured maximum.
        if (mIsRunning) {
            Log.i(TAG + "-play", "AudioPlayUnit#start AudioPlayUnit is already running");
            return;
        }
        mVoicePacketReceive = 0;
        mFirstVoiceRecvTs = 0;
        mLastVoiceRecvTs = 0;
        mVoiceBrokenChecking = true;

        maxPlayerCount = SdkConfig.instance().getPlayerMaxCount();
        mPlayers = new AudioPlayer[maxPlayerCount];
        mIsRunning = true;
    }

    /**
     * 停止播放
     */
    @Override
    public void stop() {
        if (!mIsRunning) {
            Log.i("yy-audio-play", "AudioPlayUnit#stop AudioPlayUnit is not running");
            return;
        }
        // Flags are cleared first so that concurrent onVoiceData calls return early.
        mIsRunning = false;
        mVoiceBrokenChecking = false;
        synchronized (mPlayers) {
            for (int i = 0; i < mPlayers.length; i++) {
                if (mPlayers[i] != null) {
                    mPlayers[i].release();
                    mPlayers[i] = null;
                }
            }
        }

        // Waits for the mix thread to leave its loop; an interrupted join is ignored and the
        // reference is still cleared.
        if (SdkConfig.instance().isMixerEnabled()) {
            mixPlaying = false;
            if (mixPlayThread != null) {
                try {
                    mixPlayThread.join();
                } catch (InterruptedException ie) {
                }
                mixPlayThread = null;
            }
            enableNativeMixAecm(false);
        }
        synchronized (mSpeakerUids) {
            mSpeakerUids.clear();
        }
        mVolumeLevel = 0;
        mLastCodec = 0;
        mVoicePacketReceive = 0;
    }

    /**
     * 接收线程 接到语音包 扔给声音播放器
     */
    @Override
    public void onVoiceData(VoiceFrame packet, boolean isVoiceEx) {
        // Counting happens before the discard check, so the first-receive time and the count
        // include dropped packets.
        if (mVoicePacketReceive == 0) {
            mFirstVoiceRecvTs = SystemClock.elapsedRealtime();
        }
        mVoicePacketReceive++;
        if (mIsVoiceDiscarded || !mIsRunning) {
            return;
        }

        long now = System.currentTimeMillis();
        // mLastVoiceRecvTs 为 0 时，不计算断流
        if (mVoiceBrokenChecking && (mLastVoiceRecvTs > 0) && ((now - mLastVoiceRecvTs) > kVoiceBrokenThreshold)) {
            mVoiceBrokenCount++;
            mVoiceBrokenTime += (now - mLastVoiceRecvTs);
        }
        mLastVoiceRecvTs = now;

        int uid = packet.fromUid;

        // search the player
        AudioPlayer player = null;
        // -1 invalid value
        int oldPlayerPos = -1;
        boolean needSetupPlayer = false;
        // An existing player with an unchanged codec is acquired here. If the codec changed, its
        // slot is cleared and it is released outside the lock so a new player is built.
        synchronized (mPlayers) {
            for (int i = 0; i < mPlayers.length; i++) {
                if (mPlayers[i] != null && mPlayers[i].getUid() == uid) {
                    player = mPlayers[i];
                    oldPlayerPos = i;
                    break;
                }
            }

            if (null != player) {
                if (player.codec != packet.codecType) {
                    Log.i(TAG + "-play", "codec changed from " + player.codec + " to " + packet.codecType + " of uid " + uid);
                    needSetupPlayer = true;
                    mPlayers[oldPlayerPos] = null;
                } else {
                    player.acquire();
                }
            }
        }
        if (needSetupPlayer) {
            player.release();
            player = null;
        }
        if (player == null) {
            // find slot
            int slot = -1;
            boolean needRelease = true;
            long leastActive = 0;
            AudioPlayer leastPlayer = null;
            synchronized (mPlayers) {
                for (int i = 0; i < mPlayers.length; i++) {
                    if (mPlayers[i] == null) {
                        needRelease = false;
                        break;
                    }
                    long activeTs = mPlayers[i].getLastVoiceTimestamp();
                    if (leastActive == 0 || activeTs < leastActive) {
                        slot = i;
                        leastActive = activeTs;
                    }
                }
                if (needRelease) {
                    // When all slots are busy and even the least recently active player spoke
                    // within 5 s, the packet is dropped; e.g. now=10000 and leastActive=6000 gives
                    // 4000 < 5000.
                    if ((now - leastActive) < PLAYER_INACTIVE_TIMEOUT) {
                        return;
                    }
                    leastPlayer = mPlayers[slot];
                    mPlayers[slot] = null;
                }
            }
            if (needRelease) {
                leastPlayer.release();
            }
            player = new AudioPlayer(uid);

            int initDelay = 120;
            int capacity = 3000;
            if (mJitterBufConfig.mJBConfiged) {
                initDelay = mJitterBufConfig.mJBInitDelay;
                capacity = mJitterBufConfig.mJBCapacity;
            }

            AudioPlayer.VadConfig vadConfig = new AudioPlayer.VadConfig();
            vadConfig.MuteThresMs = mVadConfig.mMuteThresMs;
            vadConfig.VoiceThresMs = mVadConfig.mVoiceThresMs;
            // If setup fails the player is never registered and this packet is lost.
            if (!player.setupPlayer(packet.codecType, initDelay, capacity, isVoiceEx, vadConfig, packet.fnum)) {
                Log.e("yy-audio", "[audio-play]setup player failed.");
                return;
            }
            mLastCodec = packet.codecType;

            if (isVoiceEx) {
                player.setIReqMissingPacket(kPacketExMissHandler);
            } else {
                player.setIReqMissingPacket(kPacketMissHandler);
            }
            player.setHandler(kSpeakerChangeHandler);
            player.setConnectionStatusRender(mConnStatusRender);
            player.setVolume(mVolumeLevel);
            // Reference for the putData below; the matching release is the last step of this
            // method.
            player.acquire();
            int count = 0;
            boolean hasInsert = false;
            // insert to player set
            synchronized (mPlayers) {
                for (int i = 0; i < mPlayers.length; i++) {
                    if (mPlayers[i] != null) {
                        count++;
                    } else if (!hasInsert) {
                        hasInsert = true;
                        count++;
                        mPlayers[i] = player;
                    }
                }
            }
            if (!hasInsert) {
                Log.w("yy-audio-play", "There is no slot to insert the player");
                // release, since we don't use it anymore
                player.release();
            }
            if (SdkConfig.instance().isMixerEnabled()) {
                // A count of 1 means this is the only registered player, which is when the mix
                // thread is started.
                if (count == 1) { // first audio player add to player set
                    if (mixPlayThread == null) {
                        startMixThread();
                    }
                }
            }
            player.play();
            Log.d(TAG, "[audio-play]player setup for uid:" + uid);
        }
        // Hands the packet to the player's own buffer, then drops this method's reference.
        player.putData(packet);
        player.release();
    }

    /**
     * Affects only players created after this call.
     */
    @Override
    public void setJitterBuffer(int initDelay, int capacity) {
        mJitterBufConfig.mJBInitDelay = initDelay;
        mJitterBufConfig.mJBCapacity = capacity;
        mJitterBufConfig.mJBConfiged = true;
    }

    @Override
    public void setVadConfig(int muteDetectInMs, int voiceDetectInMs) {
        mVadConfig.mMuteThresMs = muteDetectInMs;
        mVadConfig.mVoiceThresMs = voiceDetectInMs;
    }

    /**
     * Stored even when stopped so later players start at this level. Live players are acquired
     * under the lock and updated outside it.
     */
    @Override
    public void setVolLevel(int nVol) {
        Log.i(TAG, "[audio-play]setVolLevel nVol=" + nVol);
        mVolumeLevel = nVol;
        if (!mIsRunning) {
            return;
        }
        int count = 0;
        AudioPlayer[] tmp = new AudioPlayer[maxPlayerCount];
        synchronized (mPlayers) {
            for (int i = 0; i < mPlayers.length; i++) {
                if (mPlayers[i] != null) {
                    mPlayers[i].acquire();
                    tmp[count++] = mPlayers[i];
                }
            }
        }
        for (int i = 0; i < count; i++) {
            tmp[i].setVolume(nVol);
            tmp[i].release();
        }
    }

    /**
     * 暂停播放语音包
     */
    @Override
    public void pause() {
        Log.w(TAG, "[audio-play]pause");
        // Only stops new packets from being accepted; players and the mix thread keep running.
        mIsVoiceDiscarded = true;
    }

    /**
     * 继续播放语音包
     */
    @Override
    public void resume() {
        Log.w(TAG, "[audio-play]resume");
        mIsVoiceDiscarded = false;
    }

    @Override
    public int getPlayerSize() {
        // Reports 0 when stopped; otherwise the number of occupied slots.
        if (!mIsRunning) {
            return 0;
        }
        int count = 0;
        synchronized (mPlayers) {
            for (int i = 0; i < mPlayers.length; i++) {
                if (mPlayers[i] != null) {
                    count++;
                }

            }
            return count;
        }
    }

    /**
     * Codec of the most recently created player, reset to 0 by stop().
     */
    @Override
    public int getLastPlayerCodec() {
        return mLastCodec;
    }

    @Override
    public List<AudioPlayerStatsItem> getAudioPlayerStat() {
        // Returns an empty list when stopped; otherwise a snapshot of each live player's uid and
        // packet counters, taken outside the lock.
        List<AudioPlayerStatsItem> list = new ArrayList<AudioPlayerStatsItem>();
        if (!mIsRunning) {
            return list;
        }
        int count = 0;
        AudioPlayer[] tmp = new AudioPlayer[maxPlayerCount];
        synchronized (mPlayers) {
            for (int i = 0; i < mPlayers.length; i++) {
                if (mPlayers[i] != null) {
                    tmp[count++] = mPlayers[i];
                    mPlayers[i].acquire();
                }
            }
        }
        for (int i = 0; i < count; i++) {
            AudioPlayer player = tmp[i];
            AudioPlayerStatsItem item = new AudioPlayerStatsItem();
            item.uid = player.getUid();
            item.missingPackage = player.getMissingPackage();
            item.normalPackage = player.getNormalPackage();
            list.add(item);
            player.release();
        }
        return list;
    }

    public long getFirstVoiceRecvTs() {
        return mFirstVoiceRecvTs;
    }

    public int getVoiceBrokenTime() {
        return mVoiceBrokenTime;
    }

    public int getVoiceBrokenCount() {
        return mVoiceBrokenCount;
    }

    /**
     * Counts a trailing gap up to now and turns off break checks in onVoiceData until the next
     * start().
     */
    public void checkLastVoiceBroken() {
        mVoiceBrokenChecking = false;
        long now = System.currentTimeMillis();
        if ((mLastVoiceRecvTs > 0) && ((now - mLastVoiceRecvTs) > kVoiceBrokenThreshold)) {
            mVoiceBrokenCount++;
            mVoiceBrokenTime += (now - mLastVoiceRecvTs);
        }
    }

    /**
     * Reads stats only from the player in slot 0; vstat stays reset when stopped or that slot is
     * empty.
     */
    @Override
    public void getVoiceStat(VoiceStat vstat) {
        vstat.reset();
        if (!mIsRunning) {
            return;
        }
        AudioPlayer player = null;
        synchronized (mPlayers) {
            player = mPlayers[0];
            if (null == player) {
                return;
            }
            player.acquire();
        }
        if (null != player) {
            player.getVoiceStat(vstat);
            player.release();
        }
    }

    // 当声音流中断超过5秒时，就认为这离开了频道
    static final int PLAYER_INACTIVE_TIMEOUT = 5000;
    static final int PLAYER_VOICE_INACTIVE_TIMEOUT = 5000; // 5s

    static final int QUERY_PLAY_BUFFER_INTERVAL = 10;// get play head interval;

    /**
     * Guarded by its own monitor, separately from mPlayers.
     */
    Set<Integer> mSpeakerUids = new HashSet<Integer>();

    private int storedSysDelay;
    private String storedSysDelayStr;

    /**
     * States 9 and 10 remove the uid and state 11 adds it; any other state is ignored. Each change
     * resends the whole list while the set's lock is held.
     */
    private final AudioPlayer.IStateChange kSpeakerChangeHandler = new AudioPlayer.IStateChange() {

        @Override
        public void stateChange(int uid, int state) {
            if (state == 9) {
                synchronized (mSpeakerUids) {
                    mSpeakerUids.remove(uid);
                    sendSpeakerList();
                }
            } else if (state == 10) {
                synchronized (mSpeakerUids) {
                    mSpeakerUids.remove(uid);
                    sendSpeakerList();
                }
            } else if (state == 11) {
                synchronized (mSpeakerUids) {
                    mSpeakerUids.add(uid);
                    sendSpeakerList();
                }
            }
        }
    };

    /**
     * Implemented in native code; mix receives only the stream count, chunk length in bytes and
     * sample rate.
     */
    native void processAecm(byte[] b, int length);

    native void createNativeMixHandle();

    native void releaseNativeMixHandle();

    native void enableNativeMixAecm(boolean enable);

    native boolean mix(int streamNum, int length, int srate);
}
