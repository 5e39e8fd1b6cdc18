/*
 * Captures microphone audio through a Recorder, encodes it with one of six fixed Encoder
 * instances, and passes the encoded packets to registered handlers. setEncoderType chooses the
 * encoder, the record interval and the split mode while holding mRecorderGuard. It also switches
 * between two record handlers: the plain one sends full packets through IEncodedDataHandler, and
 * the split one sends one or two frames per call through IEncodedDataExHandler. borrowRecorder
 * creates the Recorder and starts it, start and stop decide whether captured data is encoded, and
 * release clears the active encoder before freeing all six. While muted with SILK codecs outside
 * group chat, canned empty frames are sent at regular intervals.
 */
package com.duowan.mobile.xiaomi.media;

import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.utils.SdkConfig;
import com.yy.mobile.audio.AudioIntefaces;
import com.yy.mobile.audio.cap.AudioProcessConfig;

public class AudioTapeManager {

    private static final String TAG = "yy-media";

    /**
     * The 80ms frame is the 20ms two-byte pattern repeated four times.
     */
    static final byte[] SILK_EMPTY_FRAME_20MS = new byte[] { 0x00, (byte)0xFC };
    static final byte[] SILK_EMPTY_FRAME_80MS = new byte[] { 0x00, (byte)0xFC, 0x00, (byte)0xFC, 0x00, (byte)0xFC, 0x00, (byte)0xFC };

    /**
     * Counts muted callbacks for the plain handler. The check is "<=", so the counter climbs
     * through 26 and the empty frame goes out on the 27th consecutive muted callback.
     */
    private static final int SILK_EMPTY_FRAME_INERTV = 25;    // 20ms * 25 = 500ms
    private static final int SILKEX_EMPTY_FRAME_INTERV = 50;  // 20ms * 50 = 1000ms

    /**
     * Sequence numbering starts here and restarts here whenever the counter overflows into
     * negative values.
     */
    private static final int     SEQ_INIT_VALUE = 20000;

    /**
     * Returned by getEncoderType when encoder is null or matches none of the six instances.
     */
    public static final int INVALID_ENCODER = -1;

    /**
     * These instances live as long as the manager. getEncoderType maps them back to type ids by
     * reference identity, so each must stay a distinct object.
     */
    private final Encoder encoderSpeexMode8 = new Encoder(0, 8, false, 16000);  // 16k
    private final Encoder encoderSpeexMode2 = new Encoder(0, 2, false, 8000);
    private final Encoder encoderSILK      = new Encoder(4, 4, false, 16000); // 16k
    private final Encoder encoderSILKEx    = new Encoder(4, 4, true, 16000);
    private final Encoder encoderSILKExLowQ = new Encoder(4, 1, true, 16000); // low quality
    private final Encoder encoderSILKEx8K   = new Encoder(8, 1, true, 8000);
    
    /**
     * Both handlers are created once. setEncoderType compares them by identity and resets
     * whichever one it switches to.
     */
    private final Recorder.IRecordDataHandler kRecordDataHandler = new OnRecordDataListener();
    private final Recorder.IRecordDataHandler kRecordDataHandlerEx = new OnRecordDataListenerEx();
   
    /**
     * Stays null until borrowRecorder or setEncoderType assigns it.
     */
    private Recorder.IRecordDataHandler mCurrentRecordHandler;
    
    private Recorder                  mRecorder = null;
    IEncodedDataHandler         mEncodedDataHandler     = null;
    IEncodedDataExHandler       mEncodedDataExHandler   = null;
    /**
     * Receives onError when the Recorder fails to build or reports a record error.
     */
    AudioIntefaces.IRecordDeviceListener mRecordDeviceListener    = null;
    
    /**
     * Read only when borrowRecorder constructs a Recorder, so a change takes effect only after the
     * recorder is returned and borrowed again.
     */
    private int                 mMicType = 1;
    
    /**
     * Not locked inside getSeqId itself. Both handlers call getSeqId while holding mRecorderGuard.
     */
    private int seq_id = SEQ_INIT_VALUE;
    
    /**
     * Written under mRecorderGuard except for started, which start and stop set without the lock.
     */
    volatile Encoder encoder;
    volatile boolean splitVoice;
    volatile boolean started;

    /**
     * Used only as a Recorder constructor argument. Every branch of setEncoderType sets it to 20.
     */
    volatile int recordInterval;
    
    public void setRecordDeviceListener(AudioIntefaces.IRecordDeviceListener listener) {
        mRecordDeviceListener = listener;
    }
    
    public void setEncodedDataHandler(IEncodedDataHandler handler) {
        mEncodedDataHandler = handler;
    }

    public void setEncodedDataExHandler(IEncodedDataExHandler handlerEx) {
        mEncodedDataExHandler = handlerEx;
    }

    /**
     * Defaults to the Speex mode-2 encoder (type 23), no split, not started, and no record handler
     * until borrowRecorder runs.
     */
    public AudioTapeManager() {
        Log.i(TAG, "[audio]AudioTapeManager created in thread " + Thread.currentThread().getId());
        started = false;
        splitVoice = false;
        recordInterval = 20;
        encoder = encoderSpeexMode2;
    }

    /**
     * The encoder is nulled under the lock first, so a callback that is running returns early
     * instead of using an encoder being released. The Recorder itself is freed only by
     * returnRecorder.
     */
    public void release() {
        Log.i(TAG, "[audio]AudioTapeManager release");
        synchronized (mRecorderGuard) {
            encoder = null;
        }
        
        encoderSpeexMode2.release();
        encoderSpeexMode8.release();
        encoderSILK.release();
        encoderSILKEx.release();
        encoderSILKExLowQ.release();
        encoderSILKEx8K.release();
    }

    /**
     * Maps type ids to encoders: 0 is Speex mode 8, 23 is Speex mode 2, 2 is SILK (the Ex high- or
     * low-quality variant when split), and 97 is SILK Ex 8K, which requires split. For example,
     * (2, true, false) selects encoderSILKExLowQ together with the Ex handler. An unknown type
     * only logs and keeps the previous encoder.
     */
    public void setEncoderType(int encoderType, boolean splitVoicePcts, boolean isHighQuailty) {
        Log.i(TAG, "AudioTapeMgr->setEncoder=" + encoderType +", split="+splitVoicePcts+",isHighQuality="+isHighQuailty);
        synchronized (mRecorderGuard) {
            switch (encoderType) {
                case 0:
                    encoder = encoderSpeexMode8;
                    recordInterval = 20;
                    splitVoice = splitVoicePcts;
                    break;
                case 23:
                    encoder = encoderSpeexMode2;
                    recordInterval = 20;
                    splitVoice = splitVoicePcts;
                    break;
                case 2:
                    if (splitVoicePcts) {
                        if (isHighQuailty) {
                            encoder = encoderSILKEx; // high quality
                        } else {
                            encoder = encoderSILKExLowQ; // low quality
                        }
                        recordInterval = 20;
                        splitVoice = true;
                    } else {
                        encoder = encoderSILK;
                        recordInterval = 20;
                        splitVoice = false;
                    }
                    break;
                case 97:
                    if (!splitVoicePcts) {
                        // Thrown before any field changes, so the encoder and the handler keep
                        // their earlier values.
                        throw new IllegalArgumentException("only SILK 8K Ex is available.");
                    }
                    encoder = encoderSILKEx8K;
                    recordInterval = 20;
                    splitVoice = true;
                    break;
                default:
                    Log.e(TAG, "AudioTapeMgr->setEncoder:unknown encoder type:" + encoderType);
                    break;
            }
            
            // 语音分割时，采用新的RecordHandler
            if (splitVoicePcts) {
                // The choice follows splitVoicePcts even when the type was unknown. reset clears
                // the Ex handler's held half-pair so frames from the previous encoder are never
                // joined with new output.
                if (mCurrentRecordHandler != kRecordDataHandlerEx) {
                    mCurrentRecordHandler = kRecordDataHandlerEx;
                    mCurrentRecordHandler.reset();
                    // With no recorder yet, borrowRecorder later picks the handler from
                    // splitVoice.
                    if (null != mRecorder) {
                        mRecorder.setRecordDataHandler(mCurrentRecordHandler);
                        Log.w(TAG, "AudioTapeMgr->switch to silkEx");
                    }
                }
            } else {
                if (mCurrentRecordHandler != kRecordDataHandler) {
                    mCurrentRecordHandler = kRecordDataHandler;
                    mCurrentRecordHandler.reset();
                    if (null != mRecorder) {
                        mRecorder.setRecordDataHandler(mCurrentRecordHandler);
                        Log.w(TAG, "AudioTapeMgr->switch from silkEx");
                    }
                }
            }
        }
    }

    public void setMicType(int micType) {
        Log.i(TAG, "Set MIC type " + micType);
        mMicType = micType;
    }

    /**
     * Reads encoder under the lock, then compares outside it. All three 16k SILK variants report
     * 2, so the split and quality choice cannot be recovered from the result. After release this
     * returns INVALID_ENCODER.
     */
    public int getEncoderType() {
        Encoder enc;
        synchronized (mRecorderGuard) {
            enc = encoder;
        }

        if (enc != null) {
            if (enc == encoderSpeexMode2) {
                return 23;
            } else if (enc == encoderSpeexMode8) {
                return 0;
            } else if (enc == encoderSILK || enc == encoderSILKEx || enc == encoderSILKExLowQ) {
                return 2;
            } else if (enc == encoderSILKEx8K) {
                return 97;
            }
        }
        return INVALID_ENCODER;
    }

    /**
     * Snapshots split mode and interval under the lock, then builds the Recorder outside it. Calls
     * made while a recorder exists do nothing. The sample rate is always 16000, even when an 8000
     * encoder is active.
     */
    public void borrowRecorder() {
        boolean currentSplitVoice;
        int currentRecordInterval;
        synchronized (mRecorderGuard) {
            currentSplitVoice = splitVoice;
            currentRecordInterval = recordInterval;
        }
        
        if (null == mRecorder) {
            try {
                mRecorder = new Recorder(16000, mMicType, currentRecordInterval);
                if (currentSplitVoice) {
                    mCurrentRecordHandler = kRecordDataHandlerEx;
                } else {
                    mCurrentRecordHandler = kRecordDataHandler;
                }
                mRecorder.setRecordDataHandler(mCurrentRecordHandler);
                mRecorder.start();
            } catch (Exception e) {
                Log.e(TAG, "##Initialize Recorder Device Failed!", e);
                returnRecorder();
                if (null != mRecordDeviceListener) {
                    mRecordDeviceListener.onError();
                }
            }
        }

    }

    /**
     * Touches mRecorder without the lock, like borrowRecorder.
     */
    public void returnRecorder() {
        if (null != mRecorder) {
            mRecorder.release();
            mRecorder = null;
        }
    }
    
    /**
     * Only flips the flag. The recorder keeps delivering data, and both handlers drop it while
     * started is false.
     */
    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    /**
     * val is only logged. Only enable reaches AudioProcessConfig.
     */
    public void setAGC(boolean enable, int val) {
        Log.i(TAG, "AudioTapeMgr->setAGC=" + enable + "," + val);
        AudioProcessConfig.enableAGC(enable);
    }

    /**
     * Only logs. Voice detection is not configured here.
     */
    public void setVoiceDetect(boolean val) {
        Log.i(TAG, "AudioTapeMgr->setVoiceDetect=" + val);
    }

    
    /**
     * Static, set to true by either handler on its first accepted callback, and never cleared in
     * this class.
     */
    public static volatile boolean sendVoice = false;
    /**
     * Guards encoder selection, handler switching and all encoder counters used inside the
     * callbacks.
     */
    Object mRecorderGuard = new Object();

    /**
     * Accumulates encoder output until packetNum reaches mFramePerPacket. It then emits the buffer
     * once and clears packetNum, silenceNum and bufIdx.
     */
    private class OnRecordDataListener implements Recorder.IRecordDataHandler {
    	
    	/**
    	 * Number of consecutive muted callbacks. Any unmuted callback resets it.
    	 */
    	private int mSilkInterv = 0;
    	
        @Override
        public void onRecordData(byte[] data, boolean isMuted, int encodeFrameNum) {
            
            synchronized (mRecorderGuard) {
                
                // check encoder
                if (encoder == null) {
                    Log.e(TAG, "encoder is not available! onRecordData()");
                    return;
                }
                
                // check status
                if (!started || !encoder.encoderReady) {
                    // Data arriving before start or while the encoder is not ready is dropped, and
                    // the mute counter does not advance.
                    return;
                }
                
                sendVoice = true;
                
                if (!isMuted) {
                    int ret = encoder.encodeData(data, encodeFrameNum);

                    // Only 200 and 201 count as a produced frame. Other codes emit nothing and
                    // leave the buffer counters alone.
                    if (ret == 200 || ret == 201) {
                        if (encoder.packetNum == encoder.mFramePerPacket) {
                            // A packet is flagged silent only when every frame in it was counted
                            // silent. With mFramePerPacket 4, that means silenceNum must be 4.
                            boolean silence = (encoder.silenceNum == encoder.mFramePerPacket);
                            if (mEncodedDataHandler != null) {
                                mEncodedDataHandler.onData(encoder.result, encoder.mCodec, encoder.mQuality, encoder.bufIdx, getSeqId(), silence);
                            }
                            
                            encoder.packetNum = 0;
                            encoder.silenceNum = 0;
                            encoder.bufIdx = 0;
                        }
                    }
                    // Any real audio restarts the empty-frame countdown.
                    mSilkInterv = 0;
                } else { // Silence or mute!
                	// 非组队模式下，SILK编码定时发送空帧
                	if ( (!SdkConfig.instance().isUseGroupChat()) && 
                			(encoder.mCodec == 4 || encoder.mCodec == 8)) {
	                	if (mSilkInterv <= SILK_EMPTY_FRAME_INERTV) {
	                		mSilkInterv++;
	                	} else {
	                		Log.i(TAG, "audio sending a 80ms empty frame.");
	                		mSilkInterv = 0;
	                		if (mEncodedDataHandler != null) {
	                			// 发送4个20ms的empty
	                			mEncodedDataHandler.onData(SILK_EMPTY_FRAME_80MS, encoder.mCodec, encoder.mQuality, SILK_EMPTY_FRAME_80MS.length, getSeqId(), true);
	                		}
	                		
	                		// Clears any partly filled packet from before the mute, so it is never
	                		// emitted later mixed with new frames.
	                		encoder.packetNum = 0;
	                        encoder.silenceNum = 0;
	                        encoder.bufIdx = 0;
	                	}
                	}
                }
            }
        }

        @Override
        public void reset() {
            // Not used
        }

        @Override
        public void onRecordError() {
            if (null != mRecordDeviceListener) {
                mRecordDeviceListener.onError();
            }
        }
    };
    
    /**
     * Steps by 2. After passing Integer.MAX_VALUE the value goes negative and restarts at 20000,
     * so the next id returned is 20000.
     */
    public int getSeqId() {
        seq_id += 2;
        if (seq_id < 0) {
            seq_id = SEQ_INIT_VALUE;
        }

        return seq_id;
    }
    
    public interface IEncodedDataHandler {
        void onData(byte[] data, int cdc, int quality, int len, int seq, boolean isSilence);
    }

    public interface IEncodedDataExHandler {
        void onDataEx(byte[] data1, int len1, byte[] data2, int len2, int cdc, int quality, int seq, boolean isSilence);
    }
    
    /**
     * Depending on SdkConfig's frame count, this either forwards each encoded frame alone or joins
     * two frames into one onDataEx call, holding the first frame in firstFrame.
     */
    private class OnRecordDataListenerEx implements Recorder.IRecordDataHandler {
        private int frameIdx = 0;
        /**
         * Sized from the current encoder's mFullPacketSize on first use. reset nulls it so the
         * next encoder gets a buffer of its own size.
         */
        private byte[] firstFrame = null;
        private int firstFrameLen = 0;
        private boolean firstSilence = false;
        private int mSilkExInterv = 0;
        
        @Override
        public void onRecordData(byte[] data, boolean isMuted, int encodeFrameNum) {
            
            synchronized (mRecorderGuard) {
                
                // check encoder
                if (encoder == null) {
                    Log.e(TAG, "encoder is not available! onRecordData()");
                    return;
                }
                
                // check status
                if (!started || !encoder.encoderReady) {
                    return;
                }
                
                sendVoice = true;
                
                if (!isMuted) {
                    // send normal data in EX interface
                    if (SdkConfig.instance().getFrameNumInVoiceEx() == 1) {
                        // Single-frame mode: silence means ret 200. The counters are cleared after
                        // every call, whatever ret is, so nothing builds up across calls.
                        int ret = encoder.encodeData(data, encodeFrameNum);
                        
                        if (ret == 201 || ret == 200) {
                            frameIdx = 0;
                            boolean isSilence = (ret == 200);
                            if (mEncodedDataExHandler != null) {
                                mEncodedDataExHandler.onDataEx(encoder.result, encoder.bufIdx, null, 0,
                                    encoder.mCodec, encoder.mQuality, getSeqId(), isSilence);
                            }
                        }
                            
                        encoder.packetNum = 0;
                        encoder.silenceNum = 0;
                        encoder.bufIdx = 0;
                    } else { // Send 2 packets in one call.
                        if (firstFrame == null) {
                            firstFrame = new byte[encoder.mFullPacketSize];
                        }
                        int ret = encoder.encodeData(data, encodeFrameNum);
                        
                        if (ret == 200 || ret == 201) {
                            // frameIdx alternates 1, 0. When frame A arrives, frameIdx becomes 1
                            // and A is copied aside. When frame B arrives, frameIdx becomes 0 and
                            // onDataEx(A, B) is sent, marked silent only if both returned 200.
                            frameIdx = (frameIdx + 1) % 2;
                            if (frameIdx != 0) {
                                // The copy is needed because encoder.result is reused and bufIdx
                                // is cleared right after.
                                System.arraycopy(encoder.result, 0, firstFrame, 0, encoder.bufIdx);
                                firstFrameLen = encoder.bufIdx;
                                firstSilence = (ret == 200);
                            } else {
                                boolean silence = (ret == 200 && firstSilence);
                                if (mEncodedDataExHandler != null) {
                                    mEncodedDataExHandler.onDataEx(firstFrame, firstFrameLen,
                                            encoder.result, encoder.bufIdx,
                                            encoder.mCodec, encoder.mQuality, getSeqId(), silence);
                                    // Cleared only when a handler is registered.
                                    firstFrameLen = 0;
                                }
                            }
                            encoder.packetNum = 0;
                            encoder.silenceNum = 0;
                            encoder.bufIdx = 0;
                        }
                    }
                    mSilkExInterv = 0;
                } else { // Silence or mute!
                	// 非组队模式下，SILK编码定时发送空帧
                	if (!SdkConfig.instance().isUseGroupChat() && 
                			(encoder.mCodec == 4 || encoder.mCodec == 8)) {
	                	// With the "<=" check, the pair of 20ms empty frames goes out on the 52nd
	                	// consecutive muted callback. The same array is passed as both halves.
	                	if (mSilkExInterv <= SILKEX_EMPTY_FRAME_INTERV) {
	                		mSilkExInterv++;
	                		
	                	} else {
	                		Log.d(TAG, "audio sending a 40ms empty frame.");
	                		mSilkExInterv = 0;
	                		if (mEncodedDataExHandler != null) {
	                			// 发送两个20ms的empty
	                			mEncodedDataExHandler.onDataEx(SILK_EMPTY_FRAME_20MS, SILK_EMPTY_FRAME_20MS.length,
	                					SILK_EMPTY_FRAME_20MS, SILK_EMPTY_FRAME_20MS.length, 
	                					encoder.mCodec, encoder.mQuality, getSeqId(), true);
	                		}
	                		
	                		encoder.packetNum = 0;
	                        encoder.silenceNum = 0;
	                        encoder.bufIdx = 0;
	                	}
                	}
                }
            }
        }

        @Override
        public void reset() {
            // Locked because onRecordData reads these fields under the same lock. setEncoderType
            // calls this while already holding the lock, which Java allows since the lock is
            // reentrant.
            synchronized (mRecorderGuard) {
                frameIdx = 0;
                firstFrame = null;
                firstFrameLen = 0;
                firstSilence = false;
            }
        }

        @Override
        public void onRecordError() {
            if (null != mRecordDeviceListener) {
                mRecordDeviceListener.onError();
            }
        }
    };
}
