/*
 * Buffers incoming video frames and paces their release to a player thread. push drops frames at
 * or before the last played sequence and stores the rest in a sparse list. Once the span of
 * buffered timestamps exceeds a target delay, push switches from empty to play; the target is the
 * round-trip timeout scaled by rtoCount. poll then returns one frame per call with a suggested
 * wait, tracks sequence gaps with odd/even interleave flags to decide whether each frame may be
 * shown, and records stall durations. A gap raises rtoCount by 0.5 up to 4, and each 10 gap-free
 * seconds lower it by 0.25 down to 1.
 */
package com.duowan.mobile.jitter;

import com.duowan.mobile.codec.VideoFrame;
import com.duowan.mobile.env.Env;
import com.duowan.mobile.util.Log;

import java.util.LinkedList;

public class VideoJitterBufferImpl implements IVideoJitterBuffer {
    private static final long JITTER_ADJ_TIME = 10000;// 毫秒
    private static final int MIN_BUFFER_MS = 500;
    private static final int MAX_BUFFER_MS = 5000;
    private static final int RTO_COUNT_MAX = 4;
    private static final int RTO_COUNT_MIN = 1;
    private static final double RTO_DELTA_INCREASE = 0.5;
    private static final double RTO_DELTA_DECREASE = 0.25;

    public static final int STATE_EMPTY = 0;
    public static final int STATE_PLAY = 2;

    private VideoJitterBuffer.OnDataAvailable mDataAvailListener;
    private VideoJitterBuffer.OnFrameDropListener mFrameDropListener;

    private long mLostStartTs; // 卡顿开始时间
    private int mStuckTimes = 0;
    private int mStuckTime = 0;
    private int mAvgStuckTime = 0;

    private SparseFrameList mFrameList = new SparseFrameList(100);

    private int mState = STATE_EMPTY;
    private long mLastPlayTS = 0;
    private int mLastCapTS = 0; // 上一帧的发送端捕捉时间戳，用于计算帧间隔
    private int mLastPlaySeq = -1;
    /**
     * Multiplier applied to totalRTO to get the target buffer length; kept within [RTO_COUNT_MIN,
     * RTO_COUNT_MAX].
     */
    private double rtoCount = 1;
    /**
     * Set when poll sees a sequence gap and cleared by the next I-frame; while set, returned
     * frames carry play=false unless an interleave chain still holds.
     */
    private boolean mIsLostingFrame = false;
    /**
     * Seq1 tracks the odd-numbered reference chain and Seq2 the even one, matching the parity
     * checks in poll.
     */
    private boolean mInterleaveSeq1Available = false;
    private boolean mInterleaveSeq2Available = false;
    /**
     * Start of the current gap-free period, used to decide when rtoCount may shrink.
     */
    private long continiusPickTs;

    @Override
    public void setOnFrameDropListener(VideoJitterBuffer.OnFrameDropListener listener) {
        this.mFrameDropListener = listener;
        mFrameList.setOnFrameDropListener(listener);
    }

    @Override
    public void setOnDataAvailableListener(VideoJitterBuffer.OnDataAvailable listener) {
        this.mDataAvailListener = listener;
    }

    @Override
    public synchronized boolean push(VideoFrame vf) {
        // A value of -1 means there is no reference sequence yet, so every frame is accepted.
        if (mLastPlaySeq != -1 && vf.frameSeq <= mLastPlaySeq) {// 迟到的帧，丢弃掉
            Log.w("yy-jitter", "[jitter]drop late frame.seq=" + vf.frameSeq + ",last seq=" + mLastPlaySeq);
            if (mFrameDropListener != null) {
                mFrameDropListener.onDrop(vf);
            }
            return false;
        }
        int curRTO = totalRTO();
        if (mState == STATE_EMPTY) {
            if (!mFrameList.put(vf))
                return false;
            // poll(false) reads the head without removing it; poll later removes the head with
            // poll(true).
            VideoFrame first = mFrameList.poll(false);
            VideoFrame last = mFrameList.tail();
            int duration = last.timestamp - first.timestamp;
            // Example: rtoCount 1 and totalRTO 300 give 300, which is clamped to 500, so playback
            // starts once the buffered timestamps span more than 500.
            if (duration > getBufDelay(curRTO)) {
                mState = STATE_PLAY;
                continiusPickTs = System.currentTimeMillis();
                if (mDataAvailListener != null)
                    mDataAvailListener.dataArrived();
            }
        } else if (mState == STATE_PLAY) {
            return mFrameList.put(vf);
        }
        return true;
    }

    @Override
    public synchronized int getAvgStuckTime() {
        // Integer average over the stalls since the last call, and the counters are then reset;
        // e.g. 3 stalls totalling 1000 ms give 333.
        mAvgStuckTime = mStuckTimes == 0 ? 0 : mStuckTime / mStuckTimes;
        mStuckTime = 0;
        mStuckTimes = 0;
        return mAvgStuckTime;
    }

    @Override
    public synchronized VideoJitterBuffer.Data poll() {
        VideoJitterBuffer.Data data = new VideoJitterBuffer.Data();
        int curRTO = totalRTO();
        if (mState == STATE_EMPTY) {
            // 播放空的状态
            data.state = STATE_EMPTY;
            data.wait = 1000;
            return data;
        }
        if (mState == STATE_PLAY) {
            // 正在播放状态
            VideoFrame curFrame = mFrameList.poll(false);
            // An empty list sends the buffer back to empty, so push must refill it past the target
            // delay before play resumes.
            if (curFrame == null) {
                data.frame = null;
                data.wait = 1000;
                mState = STATE_EMPTY;
                Log.d("yy-jitter", "[poll]switch to empty state.");
                return data;
            }

            // Skipping more than one sequence number breaks both chains; skipping exactly one
            // breaks only the skipped frame's parity. E.g. last 4, current 6: frame 5 is lost, so
            // the odd chain is cleared.
            if (curFrame.frameSeq > mLastPlaySeq + 2 || (curFrame.frameSeq == mLastPlaySeq + 2 && !curFrame.frameIsRefInterleave)) {
                mInterleaveSeq2Available = false;
                mInterleaveSeq1Available = false;
            } else if (curFrame.frameSeq == mLastPlaySeq + 2 && curFrame.frameIsRefInterleave) {
                if (curFrame.frameSeq % 2 == 1) {
                    mInterleaveSeq2Available = false;
                } else {
                    mInterleaveSeq1Available = false;
                }
            }

            // i帧卡顿的计算
            if (curFrame.frameType == 1) {// I帧
                // A stall ends at the first I-frame after a loss only when neither chain survived;
                // the I-frame itself restores both chains.
                if (mIsLostingFrame && !mInterleaveSeq1Available && !mInterleaveSeq2Available) {
                    long now = System.currentTimeMillis();
                    Log.d("yy-jitter", "[pull]got first i-frame after loss! seq=" + curFrame.frameSeq + " jitter_len="
                            + mFrameList.getEffSize());

                    long stuckTime = now - mLostStartTs;
                    mStuckTime += stuckTime;
                    mStuckTimes++;
                    Log.v("yy-jitter", "[pull]stuck ms:" + stuckTime);
                }
                mIsLostingFrame = false;
                mInterleaveSeq1Available = true;
                mInterleaveSeq2Available = true;
            }

            // 是否卡了
            if (!mIsLostingFrame && curFrame.frameType != 1 && curFrame.frameSeq != mLastPlaySeq + 1 && mLastPlaySeq != -1) {
                Log.w("yy-jitter", "[pull]frame discrete:" + mLastPlaySeq + "->" + curFrame.frameSeq + ", jitter_len=" + mFrameList.getEffSize());
                mIsLostingFrame = true;

                if (curFrame.frameSeq <= mLastPlaySeq + 2 && curFrame.frameIsRefInterleave) {
                    if (curFrame.frameSeq % 2 == 1) {
                        mInterleaveSeq2Available = false;
                    } else {
                        mInterleaveSeq1Available = false;
                    }
                } else {
                    mInterleaveSeq2Available = false;
                    mInterleaveSeq1Available = false;
                }

                if (curFrame.frameSeq <= mLastPlaySeq + 2 && curFrame.frameIsRefInterleave) {
                    if (curFrame.frameSeq % 2 == 1) {
                        mInterleaveSeq2Available = false;
                    } else {
                        mInterleaveSeq1Available = false;
                    }
                } else {
                    mInterleaveSeq2Available = false;
                    mInterleaveSeq1Available = false;
                }

                long currentTS = System.currentTimeMillis();
                mLostStartTs = currentTS;
                // With mLastPlaySeq at -1, the play branch below is taken for this frame, whatever
                // the timing.
                mLastPlaySeq = -1;

                continiusPickTs = currentTS; // 丢包后重置增长基准
                // Example: starting from 1, six gaps reach the cap of 4.
                rtoCount += RTO_DELTA_INCREASE;
                if (rtoCount > RTO_COUNT_MAX)
                    rtoCount = RTO_COUNT_MAX;
                Log.d("yy-jitter", "##increase buffer to " + rtoCount);
            }

            // 是否需要下一帧（加速）
            long currentTS = System.currentTimeMillis();
            boolean isFull = false;
            // The buffer counts as full when the span from the current head to the tail exceeds
            // the target delay; a full buffer is then drained with wait 0.
            VideoFrame last = mFrameList.tail();
            if (last != null) {
                int duration = last.timestamp - curFrame.timestamp;
                int bufDelay = getBufDelay(curRTO);
                if (duration > bufDelay) {
                    isFull = true;
                }
                Log.d("yy-jitter", "duration=" + duration + ",bufdelay=" + bufDelay);
            }

            // This is the capture interval since the last played frame minus the wall time since
            // it was played. E.g. frames 66 apart with 40 ms elapsed give 26, so no frame is
            // returned and the caller waits 26 ms.
            int videoGap = (int) (curFrame.timestamp - mLastCapTS - (currentTS - mLastPlayTS));
            if (isFull || videoGap <= 10 || mLastPlaySeq == -1) {// 如果视频播放小于发送间隔，播放或者刚从丢包恢复则播放
                data.state = STATE_PLAY;
                // Removes the head, which is curFrame.
                data.frame = mFrameList.poll(true); // do playing...
                data.wait = 50;
                data.play = !mIsLostingFrame;
                // During a loss, a frame that references the interleave chain of its own parity is
                // still shown if that chain is intact.
                if (mIsLostingFrame && curFrame.frameIsRefInterleave //
                        && ((curFrame.frameSeq % 2 == 1 && mInterleaveSeq1Available) || (curFrame.frameSeq % 2 == 0 && mInterleaveSeq2Available))) {
                    data.play = true;
                }
                if (isFull)
                    data.wait = 0;

                Log.v("yy-jitter", "normal played: " + curFrame.frameSeq + ",wait=" + data.wait);
                mLastPlayTS = System.currentTimeMillis();
                mLastCapTS = curFrame.timestamp;
                mLastPlaySeq = curFrame.frameSeq;

                // Each JITTER_ADJ_TIME of gap-free playing lowers rtoCount one step and restarts
                // the period.
                if (mLastPlayTS - continiusPickTs > JITTER_ADJ_TIME) { // 连续JITTER_ADJ_TIME时间没有丢包，则逐渐降低RTO buffer
                    rtoCount -= RTO_DELTA_DECREASE;
                    if (rtoCount < RTO_COUNT_MIN)
                        rtoCount = RTO_COUNT_MIN;
                    continiusPickTs = mLastPlayTS;
                    Log.d("yy-jitter", "##decrease buffer to " + rtoCount);
                }
            } else {
                data.state = STATE_PLAY; // 还是播放状态
                data.frame = null; // 空帧
                data.wait = videoGap;
            }
        } else {
            throw new IllegalStateException();
        }
        return data;
    }

    /**
     * remote rto + local rto
     */
    private int totalRTO() {
        // In P2P mode only the local value counts; otherwise remote plus local, or double the
        // local value when remote is not positive. E.g. local 120 with remote 0 gives 240.
        int remoteRto = Env.videoControl().getRemoteRto();
        int localRto = Env.netSender().rto();
        if (Env.videoClient().isEnableP2pPacket()) {
            return localRto;
        }
        return (remoteRto <= 0) ? (localRto * 2) : (remoteRto + localRto);
    }

    /**
     * buffer range: [500ms, 5000ms]
     */
    private int getBufDelay(int totalRto) {
        // Example: 1.5 × 400 gives 600, which lies inside the range and is kept.
        int delay = (int) (rtoCount * totalRto);
        if (delay < MIN_BUFFER_MS) {
            delay = MIN_BUFFER_MS;
        } else if (delay > MAX_BUFFER_MS) {
            delay = MAX_BUFFER_MS;
        }
        return delay;
    }

    @Override
    public void resetSeq() {
        // Clears the reference sequence, so push accepts any sequence and poll treats the next
        // frame as a fresh start.
        mLastPlaySeq = -1;
    }

    @Override
    public int lastPlaySeq() {
        return mLastPlaySeq;
    }

    @Override
    public synchronized int size() {
        return mFrameList.getEffSize();
    }

    @Override
    public void poll(LinkedList<VideoJitterBuffer.Data> pollDatas) {
        pollDatas.add(poll());
    }

    @Override
    public synchronized int jitterLen() {
        // Timestamp span from head to tail, or 0 when fewer than two effective frames are
        // buffered.
        return mFrameList.getEffSize() > 1 ? mFrameList.tail().timestamp - mFrameList.poll(false).timestamp : 0;
    }

    @Override
    public int getDiscardCount() {
        return 0;
    }
}
