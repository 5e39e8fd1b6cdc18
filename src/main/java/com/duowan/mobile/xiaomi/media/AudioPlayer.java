/*
 * Receives one user's voice packets into a jitter buffer, decodes them with a native codec and
 * outputs 16 kHz PCM in one of two ways. When the SDK mixer is disabled (playing is true), play()
 * starts a worker thread that loops ReadTask and writes PCM straight into an AudioTrack. Otherwise
 * no thread or track exists, and a caller pulls 640-byte frames through peek() and poll(), each of
 * which runs a single ReadTask step when the ring queue is empty. ReadTask drives a
 * GET_NEXT/DECODE/RECOVER state machine shared with decodeNextFrameInPacket and recoverNextFrame,
 * and reports MUTE_ME, UNMUTE_ME and REMOVE_ME through IStateChange. The required order is
 * setupPlayer, then play, with putData feeding packets and release stopping the player once the
 * reference count reaches zero.
 */
package com.duowan.mobile.xiaomi.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.SparseIntArray;

import com.duowan.mobile.env.PlaybackTime;
import com.duowan.mobile.stat.IntAverage;
import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.utils.SdkConfig;
import com.yy.mobile.audio.AudioIntefaces;
import com.yy.mobile.statistics.outlet.IPlayStat;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public final class AudioPlayer {
	private static final String TAG = "yy-player";
	private static final int EMPTYFRAMEWRITECOUNT = 24;
	/**
	 * 20 ms at PLAYER_SAMPLER_RATE is 320 mono 16-bit samples, which is the 640 bytes in
	 * FRAME_SIZE below.
	 */
	private static final int MS_PER_FRAME = 20; // ms
	private final static int FRAME_SIZE = 640;
	private final static int QUEUE_SIZE = 8;
	long mActiveTimestamp = System.currentTimeMillis();
	long mLastVoiceTimestamp = System.currentTimeMillis();
	/**
	 * Counts concealment frames made in mixer mode, capped at recoverCountThreshold. Only a
	 * non-silent voice packet resets it, and once it reaches the threshold play() queues empty
	 * slots instead of synthesized audio.
	 */
	private int recoverCount;
	int mVoiceThresCount;
	int mMuteThresCount;
	private static int DEFAULT_RECOVER_COUNT_THRESHOLD = 5;
	/**
	 * Static, so setRecoverCountThreshold changes the limit for every player at once.
	 */
	private static int recoverCountThreshold = DEFAULT_RECOVER_COUNT_THRESHOLD;
	public int codec = -1;
	public int mInitDelay;
	public int mCapacity;
	int uid;
	public boolean enable = true;
	public boolean mSoundOn;
	/**
	 * Starts at 1 for the creator; release() calls stop() when the count drops to 0.
	 */
	private AtomicInteger refCount = new AtomicInteger(1);
	private AtomicInteger mDiscardCount = new AtomicInteger();
	private int mPutJitterCount = 0;
	private final static int queryPlayBufferInterval = 10;
	/**
	 * Written by ReadTask in mixer mode and returned by peek(), so STATE_NOT_PLAY there means the
	 * jitter buffer had nothing to give.
	 */
	volatile int state;

	public static final int STATE_FRAME_READY = 0;
	public static final int STATE_NOT_PLAY = 1;
	public static final int MUTE_ME = 10;
	public static final int UNMUTE_ME = 11;
	public static final int REMOVE_ME = 9;
	final Player mPlayer = new Player();
	IStateChange stateHandler;
	IJitterBuffer jb = null;
	public IntAverage mAvgJbSize = new IntAverage(25);// 25*20ms=0.5s

	public static final int PLAYER_STREAM_TYPE = AudioManager.STREAM_MUSIC;
	public static final int PLAYER_SAMPLER_RATE = 16000;
	/**
	 * Advanced by YYPlayer.write in samples per channel, e.g. 640 mono bytes add 320.
	 */
	int audioDataWritePos = 0;
	private int audioDataPlayPos = 0;
	/**
	 * Set to one and a half frames of bytes, e.g. 640 * 3 * 1 / 2 = 960 for mono.
	 */
	int minLeftBytesInBuffer = 0;

	public static long playStartTime = 0;

	private int nativePointer = 0;
	/**
	 * Decoder and concealment output buffer, 10240 bytes. play() always reads from offset 0, so
	 * each 640-byte slice is moved to the front before it is played.
	 */
	private byte result[] = new byte[FRAME_SIZE * 8 * 2];
	private byte[] mStereoData = new byte[FRAME_SIZE * 8 * 2 * 2];
	
	/*
	 * manage audio queue
	 */
	boolean playing = !SdkConfig.instance().isMixerEnabled();
	/**
	 * Holds bytes shorter than a frame that are carried into the next mixer-mode play() call;
	 * remainingLen is how many are valid.
	 */
	private byte remaining[] = new byte[FRAME_SIZE];
	private int remainingLen = 0;
	/**
	 * Ring of QUEUE_SIZE frame slots; a true emptyAudio flag makes poll() hand out a zero-length
	 * frame for that slot instead of audio.
	 */
	private byte audioQueue[][] = null;
	private boolean emptyAudio[] = null; // empty or not
	//  ______________________________________________
	//  |___|___|___|___|___|___|___|___|___|___|___ QUEUE_SIZE
	//  ^
	//  front/ rear
	private int frontPosition = 0; // front
	/**
	 * Consumer index advanced by poll(). frontPosition == endPosition is read as an empty queue.
	 */
	private int endPosition = 0; // rear
	private byte oneFrame[] = null;
	private byte emptyFrame[] = new byte[0];
	/**
	 * Set by peek() to the caller's queued amount and reset to -1 by poll(); ReadTask passes it on
	 * to jb.getFrame.
	 */
	volatile int leftBytesInBuffer = -1;
	int frameBytes = 0;
	private long timeTAG = 0;
	public static int notPlayCount = 0;
	int missingPackageCount = 0;
	int normalPackageCount = 0;
	private int discardPackageCount = 0;
	public static int playMinBufferSize = 0;
	/**
	 * Codec frames per network packet, set in initAudio. Used as the number of concealment frames
	 * for a lost packet and to derive the packet duration given to the jitter buffer.
	 */
	int framePerPackage = 0;
	public volatile boolean running = false;
	boolean voiceSplited = false;
	private int mKeepPlayerAliveCount = 0;
	/**
	 * payload is the packet being decoded and startPosition the offset of its next undecoded codec
	 * frame.
	 */
	byte[] payload = null;
	int startPosition = 0;
	int remainRecoverCount = 0;
	DecodeState decodeState = DecodeState.GET_NEXT;
	final ReadTask mReadTask = new ReadTask();
	final TimeoutTask mTimeout = new TimeoutTask();
	private MissingPacketHandlerJB mMissingPacketHandlerJB = new MissingPacketHandlerJB();
	/**
	 * Replaced by the jitter buffer's own arrays in prepareJitterBuffer; getVoiceStat reads 7
	 * entries from each.
	 */
	public static int[] playLossArray = new int[7];
	public static int[] linkLossArray = new int[7];
	IReqMissingPacket mReqMissingPacket = null;
	private WorkingThread mWorkingThread = null;
	int mWorkingThreadTid = 0;
	
	/**
	 * In direct mode run() loops until running is cleared. In mixer mode every path returns after
	 * a single step, so a peek or poll produces at most one packet's first frame or one
	 * concealment frame per call.
	 */
	private final class ReadTask implements Runnable {
		private int mEmptyVoiceRecvCount = 0;
		private int mNormalVoiceRecvCount = 0;
		private boolean mIsSpeaking = false;

		/**
		 * Starts concealment of a whole package (framePerPackage frames) but renders only the
		 * first here; run() produces the rest through its RECOVER branch. If a decode or recover
		 * is still pending, the state is only reset to GET_NEXT and nothing is rendered.
		 */
		private void writeEmptyData() {
			if (decodeState != DecodeState.GET_NEXT) {
				Log.e("yy-audio-play","illegal state in writeEmptyData. decodeState="+ decodeState);
				decodeState = DecodeState.GET_NEXT;
			} else {
				remainRecoverCount = framePerPackage;
				decodeState = DecodeState.RECOVER;
				recoverNextFrame();
			}
		}

		/**
		 * Applies hysteresis to speaking state. For example, with MuteThresMs 400 and 4 frames per
		 * package (80 ms), 5 consecutive silent or empty packets send MUTE_ME; voiced packets
		 * count toward UNMUTE_ME in the same way.
		 */
		private void vadDetectNoVoice(boolean isNoVoice) {
			if (isNoVoice) {
				mNormalVoiceRecvCount = 0;
				if (mIsSpeaking) {
					// A threshold of 0 (a millisecond value below one package) makes the first
					// silent packet switch state at once.
					if (++mEmptyVoiceRecvCount >= mMuteThresCount) {
						mIsSpeaking = false;
						if (stateHandler != null)
							stateHandler.stateChange(uid, AudioPlayer.MUTE_ME);
					}
				}
			} else {
				mEmptyVoiceRecvCount = 0;
				mLastVoiceTimestamp = System.currentTimeMillis();
				if (!mIsSpeaking) {
					if (++mNormalVoiceRecvCount >= mVoiceThresCount) {
						mIsSpeaking = true;
						if (stateHandler != null)
							stateHandler.stateChange(uid, AudioPlayer.UNMUTE_ME);
					}
				}
			}
		}

		public void run() {
			while (running) {
				// Unfinished work from the previous packet takes precedence over fetching, so
				// every frame of a multi-frame packet or concealment run is rendered before the
				// next getFrame.
				if (decodeState == DecodeState.RECOVER || decodeState == DecodeState.DECODE) {
					if (decodeState == DecodeState.RECOVER) {
						recoverNextFrame();
					} else {
						decodeNextFrameInPacket();
					}
					if (playing) {
						continue;
					} else {
						return;
					}
				}

				// Type 1 carries a packet. Type 0 is logged as a missing frame. Types 2 and 3 are
				// rendered as concealment and counted as silence. Type 4 means there is nothing to
				// play yet.
				IJitterBuffer.Data data = jb.getFrame(leftBytesInBuffer);
				// The average jitter buffer size is sampled on every 25th fetch, not on every
				// frame.
				if (++mPutJitterCount % 25 == 0) {
					mAvgJbSize.push(jb.size());
				}

				// While paused or muted, the buffer is still drained and playback times are still
				// recorded, but output is concealment and VAD sees silence.
				if (SdkConfig.instance().isPausePlayer() || SdkConfig.instance().isMutePlayer()) {
					if (data.type == 1) {
						// Only the low 32 bits of the wall clock are kept, matching the record
						// call in the voice branch.
						int playTime = (int)System.currentTimeMillis();
						PlaybackTime.DUMMY_TABLE.record(uid, data.value.timestamp, playTime);
					}
					writeEmptyData();
					vadDetectNoVoice(true);
					if (playing) {
						continue;
					} else {
						return;
					}
				}

				if (data.type == 1) {
					mSoundOn = true;
					normalPackageCount++;
					
					vadDetectNoVoice(data.value.silence);
					if (!data.value.silence) {
						recoverCount = 0;
					}
					
					int playTime = (int)System.currentTimeMillis();
					PlaybackTime.DUMMY_TABLE.record(uid, data.value.timestamp, playTime);
					// Only the packet's first codec frame is decoded now; the DECODE state makes
					// later iterations decode the rest.
					payload = data.value.payload;
					startPosition = 0;
					decodeState = DecodeState.DECODE;
					decodeNextFrameInPacket();
				} else if (data.type == 3) {
					writeEmptyData();
					vadDetectNoVoice(true);
				} else if (data.type == 2) {
					writeEmptyData();
					vadDetectNoVoice(true);
				} else if (data.type == 0) {
					Log.d(TAG, "[audioplayer]Get PJMEDIA_JB_MISSING_FRAME ");
					missingPackageCount++;
					mSoundOn = true;
					writeEmptyData();
					vadDetectNoVoice(true);
					// The decoder is reset after a missing frame, following the concealment frame
					// written just before.
					resetDecoder();
				} else if (data.type == 4) {
					// In direct mode the thread polls again after 10 ms. In mixer mode
					// STATE_NOT_PLAY is left for peek() to return.
					if (playing) {
						SystemClock.sleep(10);
						continue;
					} else {
						state = STATE_NOT_PLAY;
						return;
					}
				}
				
				if (playing) {
					continue;
				} else {
					return;
				}
			}
			
			// Reached only after running is cleared. The AECM handle created in play() is released
			// here, on the worker thread.
			if (playing) {
				releaseAecmHandle(uid);
			}
		}
	};
	
	/**
	 * Runs on the worker thread right after the ReadTask loop ends, so in direct mode it is the
	 * teardown path: release the AudioTrack, reset the jitter buffer, close the decoder and notify
	 * REMOVE_ME.
	 */
	private final class TimeoutTask implements Runnable {
		public void run() {
			Log.v(TAG, "[audioplayer]timeout for player:" + uid);
			if (mPlayer != null) {
				mPlayer.releasePlayer();
			}
			jb.reset();
			closeDecoder();
			if (stateHandler != null) {
				stateHandler.stateChange(uid, REMOVE_ME);
				Log.i(TAG, "[audioplayer]notify REMOVE_ME, uid:" + uid);
			}
		}
	};
	
	/**
	 * GET_NEXT fetches from the jitter buffer, DECODE has frames left in payload, and RECOVER has
	 * remainRecoverCount concealment frames left.
	 */
	enum DecodeState{
		GET_NEXT,DECODE,RECOVER
	}
	/**
	 * Millisecond thresholds, converted to package counts in initAudio.
	 */
	public static class VadConfig {
		public int MuteThresMs;
		public int VoiceThresMs;
	}
	
	/**
	 * Only allocates the ring queue. The jitter buffer does not exist until setupPlayer, so
	 * putData and the jb-based getters need that call first.
	 */
	public AudioPlayer(int uid) {
		this.uid = uid;
		enable = true;
		audioQueue = new byte[QUEUE_SIZE][FRAME_SIZE];
		emptyAudio = new boolean[QUEUE_SIZE];
		oneFrame = new byte[FRAME_SIZE];
		Log.i("yy-media", "Create AudioPlayer "+ uid + " for voice call");
	}

	public void acquire() {
		refCount.incrementAndGet();
	}

	public void release() {
		if (refCount.decrementAndGet() == 0) {
			Log.d(TAG, "AudioPlayer for uid "+ uid + " stop");
			stop();
		}
	}

	/**
	 * Affects all instances, including players already running.
	 */
	public static void setRecoverCountThreshold(int threshold) {
		recoverCountThreshold = threshold;
	}

	/**
	 * In direct mode the samples go to the far-end echo detector and then to the AudioTrack, and
	 * the buffered milliseconds or -1 are returned. In mixer mode the bytes are split into
	 * 640-byte ring slots and 0 is returned.
	 */
	private final int play(int len) {
		if (enable && mSoundOn && playing) {
			AudioEchoDetector.getInstance().processFar(uid, result, len);
			if (SdkConfig.instance().isUseStereoPlayer()) {
				// Each 16-bit mono sample is written to both left and right: 640 input bytes
				// become 1280 stereo bytes.
				for (int i = 0, j = 0; i < len; i += 2, j += 4) {
					mStereoData[j] = result[i];
					mStereoData[j + 1] = result[i + 1];
					mStereoData[j + 2] = result[i];
					mStereoData[j + 3] = result[i + 1];
				}
				return mPlayer.writeData(mStereoData, len * 2);
			} else {
				return mPlayer.writeData(result, len);
			}

		} else {
			if (enable && mSoundOn) {
				int pos = 0;
				// Carried bytes start the frame, and only FRAME_SIZE - remainingLen bytes are
				// taken from result, e.g. 200 carried means 440 copied.
				while (pos + FRAME_SIZE <= len) {
					int posInFrame = 0;
					if (remainingLen != 0) {
						System.arraycopy(remaining, 0, oneFrame, 0, remainingLen);
						posInFrame = remainingLen;
						remainingLen = 0;
					}
					System.arraycopy(result, pos, oneFrame, posInFrame, FRAME_SIZE - posInFrame);
					pos += FRAME_SIZE - posInFrame;
					// With the default threshold of 5, the fifth and later consecutive concealment
					// frames become empty slots.
					if (recoverCount >= recoverCountThreshold) {
						emptyAudio[frontPosition] = true;
					} else {
						emptyAudio[frontPosition] = false;
						System.arraycopy(oneFrame, 0, audioQueue[frontPosition], 0, FRAME_SIZE);
					}
					frontPosition = (frontPosition + 1) % QUEUE_SIZE;
				}
				if (pos != len) {
					remainingLen = len - pos;
					System.arraycopy(result, pos, remaining, 0, remainingLen);
				}
			} else {
				// In mixer mode, disabled or soundless audio still advances the ring with an empty
				// slot so the consumer gets one frame per step.
				if (!playing) {
					emptyAudio[frontPosition] = true;
					frontPosition = (frontPosition + 1) % QUEUE_SIZE;
				}
			}
			
			return 0;
		}
	}

	/**
	 * Stores the caller's queued amount and, only if the ring is empty, runs one ReadTask step on
	 * the caller's thread and returns the state it left.
	 */
	public int peek(int queuedFrm) {
		leftBytesInBuffer = queuedFrm;
		int size = (frontPosition - endPosition + QUEUE_SIZE) % QUEUE_SIZE;
		if (size == 0) {
			state = STATE_FRAME_READY;
			mReadTask.run();
			return state;
		}
		return STATE_FRAME_READY;
	}

	/**
	 * The returned array is the ring slot itself, so its contents stay valid only until that slot
	 * is refilled QUEUE_SIZE frames later. A zero-length array means there is no audio for this
	 * frame.
	 */
	public byte[] poll() {
		leftBytesInBuffer = -1;
		int size = (frontPosition - endPosition + QUEUE_SIZE) % QUEUE_SIZE;
		if (size == 0) {
			mReadTask.run();
			size = (frontPosition - endPosition + QUEUE_SIZE) % QUEUE_SIZE;
		}
		if (size == 0) {
			return emptyFrame;
		} else {
			if (emptyAudio[endPosition]) {
				endPosition = (endPosition + 1) % QUEUE_SIZE;
				return emptyFrame;
			} else {
				byte[] frame = audioQueue[endPosition];
				endPosition = (endPosition + 1) % QUEUE_SIZE;
				return frame;
			}
		}
	}

	public long getActiveTimestamp() {
		return mActiveTimestamp;
	}
	
	public long getLastVoiceTimestamp() {
		return mLastVoiceTimestamp;
	}
	
	public int getUid() {
		return uid;
	}

	/**
	 * The order matters: initAudio sets framePerPackage, which prepareJitterBuffer needs for the
	 * packet duration. An unknown codec makes initAudio throw, which is caught, and false is
	 * returned.
	 */
	public boolean setupPlayer(int codec, int initDelay, int capacity, boolean voiceSplitted, VadConfig vadConfig, int framenum) {
		Log.i(TAG, "[audio-play]setup player,codec:" + codec + ",voiceSplit:" + voiceSplitted + ",frameNum:" + framenum);
		this.codec = codec;
		voiceSplited = voiceSplitted;
		mInitDelay = initDelay;
		mCapacity = capacity;

		prepareDecoder(codec);
		boolean ok = false;
		try {
			mPlayer.initAudio(codec, vadConfig, framenum);
			prepareJitterBuffer();
			ok = true;
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		return ok;
	}

	/**
	 * Maps the codec payload types to native decoder arguments; any other value opens no decoder.
	 */
	public void prepareDecoder(int mCodec) {
		switch (mCodec) {
		case 97:
			openDecoder(8, 0, 8000, 1, 16, 1);//sample rate =8000
			Log.i(TAG, "[audio]decoder prepared:silk 8k(sample rate) voice");
			break;
		case 2:
			openDecoder(4, 0, 16000, 1, 16, 1);//sample rate =16000
			Log.d(TAG, "[audio]decoder prepared:silk voice higher");
			break;
		case 21:
			openDecoder(0, 20, 8000, 1, 16, 4);//sample rate =8000
			Log.d(TAG, "[audio]decoder prepared:speex mode4");
			break;
		case 23:
			openDecoder(0, 15, 8000, 1, 16, 2);//sample rate =8000
			Log.d(TAG, "[audio]decoder prepared:speex mode2");
			break;
		case 0:
			openDecoder(0, 38, 16000, 1, 16, 8);//sample rate =16000
			Log.d(TAG, "[audio]decoder prepared:speex mode8");
			break;
		default:
			break;
		}
	}

	private void prepareJitterBuffer() {
		// The last argument is the packet duration, e.g. 4 frames * 20 ms = 80 ms.
		jb = new DummyJitterBuffer(mCapacity, mInitDelay, framePerPackage * MS_PER_FRAME);
		jb.setMissingPacketHandler(mMissingPacketHandlerJB);
		playLossArray = jb.getPlayLossArray();
		linkLossArray = jb.getLinkLossArray();
	}
	
	/**
	 * Mixer mode only sets running, because frames are pulled through peek and poll. In direct
	 * mode startWorkingThread returns only after the worker has started.
	 */
	public void play() {
		running = true;
		playStartTime = SystemClock.uptimeMillis();
		if (playing) {
			createAecmHandle(uid);
			setAecmEnabled(playing);
			startWorkingThread();
		}
	}
	/**
	 * Release player, jitter buffer and decoder
	 */
	private void stop() {
		Log.d(TAG, "[audioplayer]begin stopping, uid:" + uid);
		if (playing) {
			// Clearing running ends the ReadTask loop. The join then also waits for TimeoutTask,
			// which does the teardown and the REMOVE_ME notification on the worker.
			running = false;
			if (mWorkingThread != null) {
				mWorkingThread.interrupt();
				try {
					mWorkingThread.join();
				} catch (InterruptedException e) {
					Log.w(TAG, "[audioplayer]stop interrupt:", e);
				}
				mWorkingThread = null;
			}
		} else {
			// Mixer mode has no worker thread, so teardown happens here on the caller's thread.
			jb.reset();
			closeDecoder();
			if (stateHandler != null) {
				stateHandler.stateChange(uid, REMOVE_ME);
				Log.i(TAG, "[audioplayer]notify REMOVE_ME, uid:" + uid);
			}
		}
		Log.i(TAG, "[audioplayer]stopped, uid:" + uid);
	}

	public void putData(VoiceFrame data) {
		mActiveTimestamp = System.currentTimeMillis();
		// The jitter buffer returns how many packets it dropped; the count goes into both the
		// per-interval and the cumulative counters.
		int discard = jb.putFrame(data);
		discardPackageCount += discard;
		mDiscardCount.addAndGet(discard);
	}

	public boolean setVolume(int nVol) {
		// The accepted range is -10 to 10 inclusive.
		if (nVol < -10 || nVol > 10) {
			Log.w(TAG, "[audio]Vol level " + nVol + " out of range (-10, 10)");
			return false;
		} else {
			SetVolLevel(nVol);
			return true;
		}
	}	
	
	/**
	 * Read-and-reset: each call returns the count since the previous call, as do the two getters
	 * below.
	 */
	public final int getNormalPackage() {
		int normal = normalPackageCount;
		normalPackageCount = 0;
		return normal;
	}

	public final int getMissingPackage() {
		int missing = missingPackageCount;
		missingPackageCount = 0;
		return missing;
	}

	public final int getDiscardPackage() {
		int discard = discardPackageCount;
		discardPackageCount = 0;
		return discard;
	}

	public final int getJitterLen() {
		return jb != null ? jb.size() : 0;
	}

	/**
	 * Owns the AudioTrack in direct mode and keeps an estimate of how many written samples are
	 * still waiting to play.
	 */
	private final class Player {
		private YYPlayer player;
		private int minSize = 0;

		private int _bufferedPlaySamples = 0; // The number of samples in
		// buffer that are still to be
		// played by player.
		private int _bufferedRecSamples = 0;
		private int _playPosition = 0;

		/**
		 * Does nothing once an AudioTrack exists. In mixer mode player stays null, so only the
		 * frame settings and thresholds are computed.
		 */
		public void initAudio(int codec, VadConfig vadConfig, int frameNum) {
			if (player == null) {
				_bufferedPlaySamples = 0;
				_bufferedRecSamples = 0;
				_playPosition = 0;
				int playFormat; // channel config
				int playEncoding;
				switch (codec) {
				case 2:
					playFormat = AudioFormat.CHANNEL_OUT_MONO;
					playEncoding = AudioFormat.ENCODING_PCM_16BIT;
					// Every supported codec outputs 640-byte mono frames. The frame count per
					// package comes from the caller for split voice and is 4 otherwise.
					frameBytes = FRAME_SIZE;

					if (voiceSplited) {
						framePerPackage = frameNum;
						Log.d(TAG, "[audio]AudioPlayer-[SilkEx]frameNum="+ frameNum);
					} else {
						framePerPackage = 4;
					}
					break;
				case 0:
					playFormat = AudioFormat.CHANNEL_OUT_MONO;
					playEncoding = AudioFormat.ENCODING_PCM_16BIT;
					frameBytes = FRAME_SIZE;

					if (voiceSplited) {
						framePerPackage = frameNum;
						Log.d(TAG, "[audio]AudioPlayer-[SpeexMode8 Ex]frameNum="+ frameNum);
					} else {
						framePerPackage = 4;
					}
					break;
				case 23:
					playFormat = AudioFormat.CHANNEL_OUT_MONO;
					playEncoding = AudioFormat.ENCODING_PCM_16BIT;
					frameBytes = FRAME_SIZE;

					if (voiceSplited) {
						framePerPackage = frameNum;
						Log.d(TAG, "[audio]AudioPlayer-[SpeexMode2 Ex]frameNum="+ frameNum);
					} else {
						framePerPackage = 4;
					}
					break;
				case 97:
					playFormat = AudioFormat.CHANNEL_OUT_MONO;
					playEncoding = AudioFormat.ENCODING_PCM_16BIT;
					frameBytes = FRAME_SIZE;

					if (voiceSplited) {
						framePerPackage = frameNum;
						Log.d(TAG, "[audio]AudioPlayer-[SilkEx]frameNum="+ frameNum);
					} else {
						framePerPackage = 4; // default value
					}
					break;
				default:
					Log.e(TAG, "[audio]Unknow codec: " + codec);
					throw new RuntimeException();
				}
				
				// Thresholds are floored, e.g. 80 ms packages with VoiceThresMs 100 give 1. A
				// framePerPackage of 0 would throw ArithmeticException, which setupPlayer catches
				// and turns into false.
				int kMsPerPackage = (framePerPackage * MS_PER_FRAME);
				mMuteThresCount = vadConfig.MuteThresMs / kMsPerPackage;
				mVoiceThresCount = vadConfig.VoiceThresMs / kMsPerPackage;
				
				int channels = 1;
				if (SdkConfig.instance().isUseStereoPlayer()) {
					Log.i(TAG, "[audio]### use stereo channel for audio track.");
					channels = 2;
					playFormat = AudioFormat.CHANNEL_OUT_STEREO;
				}
				
				// The buffer floor is 6 frames, which is 3840 mono bytes (120 ms). A larger system
				// minimum is rounded up to whole frames, e.g. 4200 becomes 7 * 640 = 4480.
				int biggerMinPlayBuffer = (FRAME_SIZE * 1000 * channels / 1000);
				int minPlayBuffer = (FRAME_SIZE * 1000 * 6 * channels / 1000);
				int actualMinPlayBuffer = AudioTrack.getMinBufferSize(PLAYER_SAMPLER_RATE, playFormat, playEncoding);
				// Stored per channel.
				AudioPlayer.playMinBufferSize = actualMinPlayBuffer / channels;
				if (actualMinPlayBuffer <= minPlayBuffer) {
					minSize = minPlayBuffer;
				} else { // adjust to multiples of bigger minimum buffer
					Log.e(TAG, "[audio]audio track minSize >= 120ms, actualSize="+ actualMinPlayBuffer);
					minSize = (int) (biggerMinPlayBuffer * ((actualMinPlayBuffer / biggerMinPlayBuffer) + (actualMinPlayBuffer % biggerMinPlayBuffer == 0 ? 0 : 1)));
				}
				if (playing) {
					try {
						player = new YYPlayer(PLAYER_SAMPLER_RATE, playFormat, playEncoding, minSize, AudioTrack.MODE_STREAM);
					} catch (Exception e) {
						Log.e(TAG, "[audio][YYPlayer]ctor failed,too large buffer:"+ minSize + ":" + e);
					}
		
					// The track is filled with silence before playback starts.
					player.initBuffer();
					player.play();
				} else {
					minLeftBytesInBuffer = frameBytes * 3 * channels / 2;
				}
			}
		}

		private void pause() {
			try {
				player.pause();
			} catch (Exception e) {
				Log.e(TAG, "[audio]audio track pause failed:", e);
			}
		}

		private void play() {
			try {
				if (player.getState() == AudioTrack.STATE_INITIALIZED) {
					player.play();
				}
			} catch (Exception e) {
				Log.e(TAG, "[audio]audio track play failed:", e);
			}
		}

		/**
		 * Flush, stop and release run in that order; any exception is only printed.
		 */
		private void releasePlayer() {
			try {
				player.flush();
				player.stop();
				player.release();
				Log.d("yy-stat", "[AudioPlayer]:player release");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * 
		 * @param encodedData
		 *            data to write
		 * @param len
		 *            data lenth
		 * @return buffered length of milli-seconds audio data
		 */
		private int writeData(byte[] encodedData, int len) {

			// Written samples are added, then playback-head progress since the last call is
			// subtracted. For example, writing 640 mono bytes adds 320; if the head advanced 160,
			// 160 samples remain, which is 160 * 1000 / 16000 = 10 ms.
			int written = player.write(encodedData, 0, len);
			if (written != len) {
				Log.e(TAG, "[audio-player] written error! written="+ written + ", len=" + len);
				return -1;
			}

			_bufferedPlaySamples += written >> 1; // byte to short
			int playPos = player.getPlaybackHeadPosition();
			// A head position lower than the last one restarts the baseline at 0.
			if (playPos < _playPosition) { // playout position should never go
				// back
				// Wrap around
				_playPosition = 0;
			}
			// The estimate is clamped at 0 when more was played than was tracked.
			if (playPos - _playPosition > _bufferedPlaySamples) {
				_bufferedPlaySamples = 0;
			} else {
				_bufferedPlaySamples -= (playPos - _playPosition);
			}
			_playPosition = playPos;

			return _bufferedPlaySamples * 1000 / player.getSampleRate();
		}
	};
	
	/**
	 * The fixed sizes 38, 15 and 20 bytes match the speex modes opened in prepareDecoder. SILK
	 * frames carry a length header, and unknown codecs take the rest of the payload. The result is
	 * clamped to the bytes left, so decode never reads past the payload.
	 */
	private int getNextFrameLength() {
		int length;
		int available = payload.length - startPosition;
		switch (codec) {
		case 2: // 16K silk
		case 97: // 8K silk
			// With fewer than 2 bytes left the header cannot be read, so the remaining bytes are
			// used as the frame.
			if (available < 2) {
				length = available;
				break;
			}
			byte l1 = payload[startPosition];
			byte l2 = payload[startPosition + 1];
			// Without the 0xFC marker bits in the second header byte, the rest of the payload is
			// treated as one frame.
			if ((l2 & 0xfc) != 0xfc) {
				Log.e("yy-audio-decoder",
						String.format("the silk frame length is wrong, length=%02X%02X", l2, l1));

				// assume left data as one frame
				length = payload.length - startPosition;
			} else {
				// The SILK length header is two bytes, low byte first; the low two bits of the
				// second byte are the high bits and 2 is added for the header itself, so l1=0x10,
				// l2=0xFD gives (16 | (1<<8)) + 2 = 274 bytes including the header.
				length = ((l1 & 0xff) | ((l2 & 0x3) << 8)) + 2;
			}
			break;
		case 0:
			length = 38;
			break;
		case 23:
			length = 15;
			break;
		case 21:
			length = 20;
			break;
		default:
			length = payload.length - startPosition;
		}
		if (length > available) {
			Log.e("yy-audio-decoder", "frame length exceeds payload, length=" + length + ", available=" + available);
			length = available;
		}
		return length;
	}

	/**
	 * Decodes one codec frame, which may yield several 640-byte PCM frames, each played in turn.
	 * On failure it switches to a full package of concealment; on success it moves to GET_NEXT
	 * once the payload is used up.
	 */
	void decodeNextFrameInPacket() {
		if (decodeState != DecodeState.DECODE || payload == null || startPosition >= payload.length) {
			Log.e("yy-audio-play", "illegal state in decodeNextFrameInPacket. decodeState="+ decodeState +", startPosition="+ startPosition + ",payload.length="+ (payload != null ? payload.length : 0));
			decodeState = DecodeState.GET_NEXT;
			return ;
		}

		int length = getNextFrameLength(), ret;
		ret = decode(payload, startPosition, length, result);

		int pos = 0;
		while (pos + FRAME_SIZE <= ret) {
			System.arraycopy(result, pos, result, 0, FRAME_SIZE);
			play(FRAME_SIZE);
			pos += FRAME_SIZE;
		}
		if (pos != ret) {
			Log.w("yy-audio-decoder", "decode frame length is not a multiple of FRAME_SIZE, length="
					+ ret);
		}
		// A failed decode drops the rest of the packet and conceals a whole package in its place.
		if (ret <= 0) {
			decodeState = DecodeState.RECOVER;
			remainRecoverCount = framePerPackage;
			recoverNextFrame();
		} else {
			startPosition += length;
			if (startPosition == payload.length) {
				decodeState = DecodeState.GET_NEXT;
			}
		}
	}

	/**
	 * Produces one concealment frame through the native recover call and plays it like decoded
	 * audio. In mixer mode it also counts toward recoverCount, and after remainRecoverCount frames
	 * it returns to GET_NEXT.
	 */
	void recoverNextFrame() {
		if (decodeState != DecodeState.RECOVER || remainRecoverCount <= 0) {
			Log.e("yy-audio-play", "illegal state in recoverNextFrame. decodeState="
					+ decodeState + ", remainRecoverCount=" + remainRecoverCount);
			decodeState = DecodeState.GET_NEXT;
			return ;
		}
		
		int ret = recover(1, result);
		int pos = 0;
		while (pos + FRAME_SIZE <= ret) {
			System.arraycopy(result, pos, result, 0, FRAME_SIZE);
			play(FRAME_SIZE);
			pos += FRAME_SIZE;
		}
		
		if (pos != ret)
			Log.w("yy-audio-decoder", "recover frame length is not a multiple of FRAME_SIZE, length="
					+ ret);
		
		if (!playing && recoverCount < recoverCountThreshold) {
			recoverCount++;
		}
		remainRecoverCount -= 1;
		if (remainRecoverCount == 0)
			decodeState = DecodeState.GET_NEXT;
	}
	
	private final class YYPlayer extends AudioTrack {
		private int mChannelCount;
		public YYPlayer(int sampleRateInHz, int channelConfig,
				int audioFormat, int bufferSizeInBytes, int mode)
				throws IllegalArgumentException {
			super(PLAYER_STREAM_TYPE, sampleRateInHz, channelConfig,
					audioFormat, bufferSizeInBytes, mode);
			Log.d(TAG, "[YYPlayer]ctor. buffer size=" + bufferSizeInBytes);
			mChannelCount = getChannelCount();
		}

		@Override
		public void play() throws IllegalStateException {
			super.play();
		}

		@Override
		public int write(byte[] audioData, int offsetInBytes, int sizeInBytes) {
			// Counts samples per channel, e.g. 640 stereo bytes add 640 / (2 * 2) = 160.
			audioDataWritePos += sizeInBytes / (mChannelCount * 2); // 2 byte per sample
			return super.write(audioData, offsetInBytes, sizeInBytes);
		}
		
		public void initBuffer() {
			// The track's whole native buffer, measured in frames, is filled with zero bytes so
			// playback starts from a full buffer of silence.
			int empltSize = getNativeFrameCount() * mChannelCount * 2;
			byte[] emptyData = new byte[empltSize];
			Log.d(TAG, "[audio-player]initial empty data=" + emptyData.length);
			
			minLeftBytesInBuffer = frameBytes * 3 * mChannelCount / 2;
			write(emptyData, 0, emptyData.length);
		}
	};

	/*
	 * onReq: send missing packet request
	 */
	public interface IReqMissingPacket {
		public void onReq(int seq, int uid);
	}

	/**
	 * JB missing packet handler, request some packet from remote
	 */
	private class MissingPacketHandlerJB implements IJitterBuffer.IMissingPacket {
		private final static int RETRY_TIME = 3;
		private final static int MISSING_MAP_SIZE = 20;
		private SparseIntArray missingMap = new SparseIntArray();

		/**
		 * Each sequence number is requested at most 3 times: once when first seen, then again
		 * while its count is below RETRY_TIME. Past 20 tracked entries the whole map is cleared,
		 * so old numbers start fresh.
		 */
		public void missingPacket(int seq) {
			if (missingMap.indexOfKey(seq) >= 0) {
				if (missingMap.get(seq) < RETRY_TIME) {
					int times = missingMap.get(seq);
					missingMap.put(seq, ++ times);
					if (mReqMissingPacket != null) {
						mReqMissingPacket.onReq(seq, uid);
					}
				}
			} else {
				missingMap.put(seq, 1);
				if (mReqMissingPacket != null) {
					mReqMissingPacket.onReq(seq, uid);
				}
			}
			if (missingMap.size() > MISSING_MAP_SIZE) {
				missingMap.clear();
			}
		}
	}
	
	public interface IStateChange {
		public void stateChange(int uid, int state);
	}

	public void setHandler(IStateChange stateHandler) {
		this.stateHandler = stateHandler;
	}

	public void setIReqMissingPacket(IReqMissingPacket reqMissingPacket) {
		this.mReqMissingPacket = reqMissingPacket;
	}
	
	/**
	 * Needs setupPlayer to have run first, since jb is created there.
	 */
	public void setConnectionStatusRender(AudioIntefaces.IConnectionStatusRender render) {
		jb.setConnectionStatusRender(render);
	}
	
	/**
	 * Hands off in two steps: this thread releases startSignal, then waits on doneSignal until the
	 * worker has recorded its tid and set its priority. An interrupted wait is not rethrown.
	 */
	private void startWorkingThread() {
		CountDownLatch startSignal = new CountDownLatch(1);
		CountDownLatch doneSignal = new CountDownLatch(1);
		mWorkingThread = new WorkingThread(startSignal, doneSignal);
		mWorkingThread.start();
		startSignal.countDown();
		try {
			doneSignal.await();
		} catch (Exception e) {
			assert(mWorkingThread != null);
		}
	}
	
	class WorkingThread extends Thread {
		private final CountDownLatch startSignal;
		private final CountDownLatch doneSignal;
		
		WorkingThread(CountDownLatch startSignal, CountDownLatch doneSignal) {
			super("AudioPlayer Working thread");
			this.startSignal = startSignal;
			this.doneSignal = doneSignal;
		}
		
		/**
		 * Uses Android thread priority -12 in direct mode and 0 otherwise. The thread runs the
		 * ReadTask loop until running is cleared, then TimeoutTask for teardown. If interrupted
		 * before startSignal opens, neither task runs.
		 */
		public void run() {
			try {
				mWorkingThreadTid = android.os.Process.myTid();
				int priority = playing ? -12 : 0;
				android.os.Process.setThreadPriority(priority);
				Log.i(TAG, "[audioplayer]working thread starts, set priority of thread "
						+ mWorkingThreadTid + " to " + priority);
				
				startSignal.await();
				doneSignal.countDown();
				
				mReadTask.run();
				mTimeout.run();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.v(TAG, "[audioplayer]AudioPlayer working thread exit in thread:" + mWorkingThreadTid);
		}
	};

	/**
	 * Copies the first 7 entries of each loss distribution, so vstat's arrays need at least 7
	 * slots. voiceLoss is link-loss entry 0, and jitterLen is the sampled average.
	 */
	public void getVoiceStat(IPlayStat.VoiceStat vstat) {
		int [] linkLossDist = null;
		int [] playLossDist = null;
		
		//get link voice stat
		vstat.linkVoiceRecvTotal = jb.getLinkRecvAll();
		vstat.linkVoiceRecvNormal = jb.getLinkRecvNormal();
		vstat.linkVoiceRecvDup = jb.getLinkRecvDup();
		
		//get play voice stat
		vstat.voicePlay = jb.getPlayCount();
		vstat.voiceDiscard = mDiscardCount.get();
		vstat.voiceSilenceDiscard = jb.getPlaySilenceDiscard();

		//get link loss distribution
		linkLossDist = jb.getLinkLossArray();
		if (linkLossDist != null) {
			for(int i = 0; i < 7; i++) {
				vstat.voiceLinkLossDist[i] = linkLossDist[i];		
			}
			vstat.voiceLoss = linkLossDist[0];
		} else {
			Arrays.fill(vstat.voiceLinkLossDist, 0);
			vstat.voiceLoss = 0;
		}
		
		//get play loss distribution
		playLossDist = jb.getPlayLossArray();
		if (playLossDist != null) {
			for(int i = 0; i < 7; i++) {
				vstat.voicePlayLossDist[i] = playLossDist[i];		
			}
		} else {
			Arrays.fill(vstat.voicePlayLossDist, 0);
		}
		
		//get avg jitter buffer size
		vstat.jitterLen = mAvgJbSize.avg();	
	}

	/**
	 * The AECM handle is created in play() and released when the worker's loop ends, both only in
	 * direct mode.
	 */
	synchronized native void releaseAecmHandle(int uid);
	
	private synchronized native void createAecmHandle(int uid);

	native void closeDecoder();

	native void resetDecoder();

	private native boolean openDecoder(int decoderType, int quality, int sampleRate, int enableAGC, int micGain, int enableANS);

	private native int SetVolLevel(int VolLevel);

	private native void setAecmEnabled(boolean enabled);

	/**
	 * Returns the number of PCM bytes written into result; a value of 0 or less makes
	 * decodeNextFrameInPacket switch to concealment.
	 */
	public native int decode(byte[] encodedData, int offset, int inputDataSize, byte[] result);
	
	/**
	 * Writes frameCount concealment frames into result and returns their length in bytes.
	 */
	private native int recover(int frameCount, byte[] result);
}
