package com.duowan.mobile.env;

import android.os.Process;

import com.duowan.mobile.codec.IVideoDecoder;
import com.duowan.mobile.jitter.IVideoJitterBuffer;
import com.duowan.mobile.jitter.SortCache;
import com.duowan.mobile.jitter.VideoJitterBuffer;
import com.duowan.mobile.jitter.VideoJitterBuffer.Data;
import com.duowan.mobile.jitter.VideoJitterBuffer.OnDataAvailable;
import com.duowan.mobile.jitter.VideoJitterBuffer.OnFrameDropListener;
import com.duowan.mobile.stat.PlayStat;
import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.utils.FrameWriter;

import java.util.LinkedList;

public class VideoPlayThreadImpl extends Thread implements OnDataAvailable {

    private final SortCache mCache;

    private final IVideoJitterBuffer mJitter;

    private IVideoDecoder mDecoder;

    private final OnFrameDropListener mOnFrameDropListener;

    private Object mCond = new Object();

    public volatile boolean mQuit = false;

    private int mLastPlaySeq = -1;

    private int mPlayFrames = 0;

    private int mLossFrames = 0;

    private int mSkipFrames = 0;

    private LinkedList<Data> mCachedData;

	private FrameWriter mFrameWriter = null;

	private long mDecodeTimeTotal = 0;

	private int mFirstCapTime = -1;

	private int mFirstPlayTime = -1;

	private int mPlayDelay = 0;

	private int mPlayTimes = 0;

	private int mAvgPlayDelay = 0;

    private LinkedList<Data> mTempCachedData;

    public int getPlayDelay() {
    	// Averages the delay since the previous call and resets it, e.g. a total of 300 over 3
    	// plays returns 100; with no plays it returns 0.
    	mAvgPlayDelay = (mPlayTimes == 0) ? 0 : (mPlayDelay / mPlayTimes);
    	mPlayDelay = 0;
		mPlayTimes = 0;
		return mAvgPlayDelay;
	}

	public void setResendController(IVideoPlayNotifier resendController) {
		// do nothing
    }

	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        while (!mQuit) {
            Data data;
            // Keeps polling until an entry has no frame or has a nonzero wait, so that
            // back-to-back ready frames are gathered in one pass.
            do {
                data = mJitter.poll();
                if (data.frame != null) {
                	// 如果是I帧
                	if (data.frame.frameType == 1) {
                		for (Data d: mCachedData) {
                			if (d.frame != null) {
                				// 缓存里的缓存全部在这里丢弃掉
                				if (mOnFrameDropListener != null) {
                					mSkipFrames++;
                					Log.d("yy-player", "recv IFrame, skip cached data frame seq = "+d.frame.frameSeq);
                					mOnFrameDropListener.onDrop(d.frame);
                				}
                			}
                		}
                		mCachedData.clear();
                	}
                	Log.d("yy-player", "recv frame, put to cache data "+"wait = "+data.wait+",stat = "+data.state+",frame type = "+data.frame.frameType +",frame seq = "+data.frame.frameSeq+",timestamp = "+data.frame.timestamp);
                } else {
                	Log.d("yy-player", "recv null frame, "+"wait = "+data.wait+",stat = "+data.state);
                }
            	// 空帧且缓存非空时停止收集
            	if (data.frame == null && !mCachedData.isEmpty()){
            		break;
            	}
           		mCachedData.add(data);
            } while (data.frame != null && data.wait == 0);

            // Never null, because the loop above always leaves an entry; the wait used below comes
            // from this entry, not from the last one polled.
            data = mCachedData.poll();

            if (data.frame != null && data.play) {

            	//判断一下lastplayseq是否为-1(初始值)，方便重置
            	
                if (data.frame.frameSeq != (mLastPlaySeq + 1) && mLastPlaySeq != -1) {
                    mLossFrames += (data.frame.frameSeq - mLastPlaySeq - 1);
                }
                
                if (mLastPlaySeq == -1 && data.frame.frameType != 1) {
					// 如果不是当前帧应该是I帧，也就是加入队列的时间不是I帧，那么判断为不是一轮，继续跳过
					Log.d("yy-player", "skip frame before the first I frame");
                } else {
                	mLastPlaySeq = data.frame.frameSeq;

					int pos = data.frame.payload.position();
					// Holds a byte count rather than an end index, e.g. position 4 and limit 104
					// give 100 bytes.
					int limit = data.frame.payload.limit() - pos;
					mPlayFrames++;

					if (mFrameWriter != null && mFrameWriter.getStatus()) {
						mFrameWriter.saveFrame(data.frame.payload, pos, limit,
								data.frame.frameType, data.frame.frameSeq,
								data.frame.timestamp);
					}

					long beginTime = System.currentTimeMillis();
				
					mDecoder.decodeFrame(data.frame.frameType, data.frame.frameSeq, data.frame.payload, pos, limit, data.frame.timestamp, true);
				
					long playTime = System.currentTimeMillis() - beginTime;
					mDecodeTimeTotal += playTime;
					Log.d("yy-player", "play seq:" + data.frame.frameSeq + ",decodeCost=" + playTime);
				
					// The first decoded frame anchors both clocks; later frames measure how far
					// playback has fallen behind capture.
					if (mFirstCapTime == -1) {
						mFirstCapTime = data.frame.timestamp;
						mFirstPlayTime = (int)System.currentTimeMillis();
					} else {
						// E.g. the anchor has capture 1000; a frame with timestamp 1400 played 450
						// ms after the anchor adds 50 ms of delay.
						int capTimeInter = data.frame.timestamp - mFirstCapTime;
						int playTimeInter = (int)System.currentTimeMillis() - mFirstPlayTime;
						// 如果发现这个时候解码时间比采集时间还小的话
						if (playTimeInter < capTimeInter) {
							Log.e("yy-stat", "reset earliest frame.");
							mFirstCapTime = data.frame.timestamp;
							mFirstPlayTime = (int)System.currentTimeMillis();
						} else {
							mPlayDelay += (playTimeInter - capTimeInter);
							mPlayTimes++;
						}
					}
                }
            } else {
				if (data.frame != null) {
					Log.d("yy-player", "do not play seq:" + data.frame.frameSeq);
				}
			}

            // Every polled frame, whether played or not, is handed to the listener once this pass
            // is done with it.
            if (data.frame != null && mOnFrameDropListener != null) {
                mOnFrameDropListener.onDrop(data.frame);
            }
        	
            synchronized (mCond) {
                try {
                	int wait = data.wait;
                	
                	// Sleeps up to wait ms; a notify from dataArrived or stopNow ends it early. An
                	// interrupt is only logged, and the loop rechecks mQuit.
                	if (wait > 0) {
                		Log.v("yy-player", "#play wait "+wait+" ms...");
                        mCond.wait(wait);
                        Log.v("yy-player", "#play wait waken up.");
                	}
                	
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

	/**
	 * The writer is created in the constructor, so it is not null here; the status flag gates the
	 * saveFrame calls in run.
	 */
	public void setFrameWriter(boolean bStart, String framePath, String timestampPath){
		if (bStart) {
			mFrameWriter.open(framePath, timestampPath);
		} else {
			mFrameWriter.close();
		}
		mFrameWriter.setStatus(bStart);
	}

	public void dataArrived() {
        synchronized (mCond) {
            mCond.notify();
        }
    }

    /**
     * Setting mQuit and then notifying lets run finish its current pass and exit instead of
     * sleeping out the wait.
     */
    public void stopNow() {
		mFrameWriter.close();
        mQuit = true;
        synchronized (mCond) {
            mCond.notify();
        }
    }

    public void setDecoder(IVideoDecoder decoder) {
        mDecoder = decoder;
    }

    public VideoPlayThreadImpl(int uid,
                               SortCache cache,
                               IVideoJitterBuffer jitter,
                               IVideoDecoder decoder,
                               OnFrameDropListener onFrameDropListener) {

        // Masks the uid to unsigned 32 bits for the thread name, e.g. -1 becomes 4294967295.
        super("VideoPlayThread[" + ((long)uid & 0xFFFFFFFFL) + "]");
        mCache = cache;
        mJitter = jitter;
        mDecoder = decoder;
        mOnFrameDropListener = onFrameDropListener;
        mCachedData = new LinkedList<VideoJitterBuffer.Data>();
		mTempCachedData = new LinkedList<VideoJitterBuffer.Data>();
        mFrameWriter = new FrameWriter();
    }

    /**
     * Reports the jitter buffer's sequence, not mLastPlaySeq.
     */
    public int lastPlaySeq() {
        return mJitter.lastPlaySeq();
    }

    public PlayStat getStat() {

        int cache = mCache.size();
        int jitter = mJitter.size();
        int jitterLen = mJitter.jitterLen();
        int discard = mJitter.getDiscardCount() + mSkipFrames;

        Log.v("yy-stat",
                "player-stat: cache=" + cache +
                ",jitter=" + jitter +
                ",jitterLen=" + jitterLen);

        Log.v("yy-stat", "mPlayFrames = " + mPlayFrames+",mLossFrames = "+mLossFrames+",discard = "+discard+",decodeTime="+mDecodeTimeTotal);
        
        return new PlayStat(mPlayFrames,
                mLossFrames,
                discard,
                cache,
                jitter,
                jitterLen,
                mDecodeTimeTotal);
    }
}
