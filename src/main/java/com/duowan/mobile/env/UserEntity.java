/*
 * Receives one remote user's video packets, filters and counts them, and hands completed frames to
 * a play thread while the user is shown. pushVideo parses a packet, drops sound and repeated ones,
 * reports the rest to the resend controller and gives video ones to the sort cache. startShow
 * builds and wires the jitter buffer, decoder and play thread; stopShow detaches the buffer, stops
 * and joins the thread, then closes the decoder. countPacket's counters feed the loss getters.
 */
package com.duowan.mobile.env;

import com.duowan.mobile.codec.IVideoDecoder;
import com.duowan.mobile.codec.MediaCodecSelector;
import com.duowan.mobile.codec.VideoDecoder;
import com.duowan.mobile.codec.VideoFrame;
import com.duowan.mobile.jitter.IVideoJitterBuffer;
import com.duowan.mobile.jitter.SortCache;
import com.duowan.mobile.jitter.VideoJitterBuffer;
import com.duowan.mobile.jitter.VideoJitterBufferImpl;
import com.duowan.mobile.jitter.VideoJitterBufferImpl2;
import com.duowan.mobile.protocol.PPackVideoStreamData;
import com.duowan.mobile.stat.PlayStat;
import com.duowan.mobile.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.BitSet;

/**
 * The remote video user. Received packets are counted, reported to the resend controller, put back
 * into frames by the sort cache and, while showing, fed through the jitter buffer to the play
 * thread and its decoder. Packet seqs step by 2, so a gap of n seqs means n/2-1 lost packets.
 */
public class UserEntity implements VideoJitterBuffer.OnFrameDropListener,
        IVideoDecoder.IOnVideoDecodeCallBack {
    private static final int SEQ_STEP = 2;
    /**
     * The 16-bit seq space, 65536 values; mSeen keeps one bit per seq in it.
     */
    private static final int SEQ_WINDOW = 1 << 16;

    private final int mUid;
    private final SortCache mCache = new SortCache();
    private final DownlinkResendController mResend;
    private IVideoJitterBuffer mJitter;
    private VideoPlayThreadImpl mPlayer;
    private IVideoDecoder mDecoder;
    /**
     * Volatile so isPlaying can read it without taking the lock.
     */
    private volatile boolean mPlaying;

    /**
     * Unwrapped seqs that keep growing past 65535; -1 until the first packet arrives.
     */
    private long mFirstSeq = -1;
    private long mHighestSeq = -1;
    private final BitSet mSeen = new BitSet(SEQ_WINDOW);
    private int mLinkRecvPackets;
    private int mRestoredPackets;
    private long mValidVideoBytes;
    /** Runs of 1, 2, 3, 4 and 5 or more lost packets. */
    private final int[] mLossDist = new int[5];

    public UserEntity(int uid) {
        mUid = uid;
        mResend = new DownlinkResendController(this);
    }

    public int uid() {
        return mUid;
    }

    public synchronized void pushVideo(ByteBuffer data) {
        // Reads through a little-endian duplicate so the caller's buffer position and limit stay
        // as they were.
        ByteBuffer in = data.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        in.rewind();
        int offset = PPackVideoStreamData.getPayloadOffset(in);
        if (offset < 0 || offset > in.limit()) {
            Log.w("yy-video", "pushVideo: bad packet, len=" + in.limit());
            return;
        }
        PPackVideoStreamData pack = PPackVideoStreamData.unmarshal(in,
                ByteBuffer.allocate(in.remaining()).order(ByteOrder.LITTLE_ENDIAN));
        if (pack.isSoundPacket()) {
            return;
        }
        // Repeated or too old packets stop here, before any counter or the resend controller sees
        // them.
        if (!countPacket(pack.seq & 0xFFFF)) {
            return;
        }
        if (pack.restored) {
            mRestoredPackets++;
        }
        mResend.onRecvPacket(pack);
        // Such packets still reach the resend controller above but never the sort cache.
        if (pack.getFrameType() == VideoFrame.FRAME_NONE) {
            return;
        }
        mValidVideoBytes += pack.payload.remaining();
        VideoFrame frame = mCache.put(pack);
        // mJitter is null while not shown, so a frame completed then is not passed on.
        if (frame != null && mJitter != null) {
            mJitter.push(frame);
        }
    }

    /**
     * False for a packet seen before.
     */
    private boolean countPacket(int seq) {
        long ext;
        if (mHighestSeq < 0) {
            ext = seq;
            mFirstSeq = ext;
            mHighestSeq = ext;
        } else {
            // Signed 16-bit distance from the highest seq, in -32768..32767: with highest 65534
            // and seq 2, (2-65534+32768)&0xFFFF is 32772, minus 32768 gives 4, so ext is 65538,
            // and ext always equals seq modulo 65536.
            int diff = ((seq - (int) (mHighestSeq & 0xFFFF) + 0x8000) & 0xFFFF) - 0x8000;
            ext = mHighestSeq + diff;
            // Packets from before the first seq, or half the seq space behind, count as seen.
            if (ext < mFirstSeq || mHighestSeq - ext >= SEQ_WINDOW / 2) {
                return false;
            }
            if (ext > mHighestSeq) {
                // Going from 10 to 16 gives 6/2-1 = 2 lost packets, counted in mLossDist[1]; a run
                // of 7 goes to the last slot.
                int lost = (int) ((ext - mHighestSeq) / SEQ_STEP) - 1;
                if (lost > 0) {
                    mLossDist[Math.min(lost, mLossDist.length) - 1]++;
                }
                // Clears the bit of every seq up to the new highest, so a bit left from 65536 seqs
                // earlier does not mark a new packet as repeated.
                for (long s = mHighestSeq + 1; s <= ext; s++) {
                    mSeen.clear((int) (s & 0xFFFF));
                }
                mHighestSeq = ext;
            }
        }
        if (mSeen.get(seq)) {
            return false;
        }
        mSeen.set(seq);
        mLinkRecvPackets++;
        return true;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public synchronized void startShow() {
        if (mPlaying) {
            return;
        }
        // The jitter buffer kind follows Env.sEnableNewJitter at the moment showing starts.
        mJitter = Env.sEnableNewJitter ? new VideoJitterBufferImpl2() : new VideoJitterBufferImpl();
        mDecoder = MediaCodecSelector.selectDecoder(VideoDecoder.DecoderType_H264, this);
        mPlayer = new VideoPlayThreadImpl(mUid, mCache, mJitter, mDecoder, this);
        mPlayer.setResendController(mResend);
        // The play thread is told when data is ready, and dropped frames come back to onDrop.
        mJitter.setOnDataAvailableListener(mPlayer);
        mJitter.setOnFrameDropListener(this);
        mPlaying = true;
        mPlayer.start();
    }

    public void stopShow() {
        VideoPlayThreadImpl player;
        IVideoDecoder decoder;
        synchronized (this) {
            if (!mPlaying) {
                return;
            }
            mPlaying = false;
            player = mPlayer;
            decoder = mDecoder;
            // Clearing mJitter under the lock makes pushVideo stop feeding frames before the
            // thread is stopped.
            mJitter = null;
            mCache.clear();
        }
        // Stopping and joining run outside the lock, so pushVideo is not blocked while the thread
        // finishes.
        player.stopNow();
        try {
            player.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            decoder.close();
            // A startShow that ran while this call waited has put its own player here; its fields
            // are then kept.
            if (mPlayer == player) {
                mDecoder = null;
                mPlayer = null;
            }
        }
    }

    public void setFrameWriter(boolean enable, String framePath, String metaPath) {
        VideoPlayThreadImpl player = mPlayer;
        if (player != null) {
            player.setFrameWriter(enable, framePath, metaPath);
        }
    }

    @Override
    public void onVideoDecodeCallBack(ByteBuffer data, int width, int height) {
        Env.videoClient().notifyDrawImage(this, data, width, height);
    }

    /**
     * Frames the buffers and the player are done with give up their data.
     */
    @Override
    public void onDrop(VideoFrame frame) {
        frame.payload = null;
    }

    /**
     * Packets expected but never received on the link.
     */
    public int getPacketLoss() {
        // With first seq 100 and highest 120, 11 packets are expected; 9 received gives a loss of
        // 2.
        return getExpectPackets() - getLinkRecvPackets();
    }

    /**
     * Packets still missing after the resends were given up.
     */
    public int getPlayLossPackets() {
        return mResend.getPacketLossNum();
    }

    public synchronized int getExpectPackets() {
        return mHighestSeq < 0 ? 0 : (int) ((mHighestSeq - mFirstSeq) / SEQ_STEP) + 1;
    }

    public int getRestoredPackets() {
        return mRestoredPackets;
    }

    public int getLinkRecvPackets() {
        return mLinkRecvPackets;
    }

    public synchronized int[] getLossDist() {
        // Returns a copy so callers cannot change the counts.
        return mLossDist.clone();
    }

    public PlayStat getPlayStat() {
        VideoPlayThreadImpl player = mPlayer;
        return player == null ? null : player.getStat();
    }

    public long getValidVideoBytes() {
        return mValidVideoBytes;
    }

    public int getCurPlayFrameSeq() {
        VideoPlayThreadImpl player = mPlayer;
        return player == null ? -1 : player.lastPlaySeq();
    }
}
