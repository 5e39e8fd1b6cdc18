/*
 * Encodes raw YV12 frames to H.264 with an Android hardware MediaCodec, using two worker threads.
 * encode() copies a frame into whichever of two direct buffers is being filled and wakes the input
 * thread. The input thread throttles by frame rate and by free slots in the network sender's
 * queue, swaps the filled buffer out under mFillingLock, converts it and queues it to the codec.
 * The output thread drains encoded buffers, keeps the codec configuration data and puts it in
 * front of each sync frame before calling the callback. open() must come before encode(), and
 * changes of size or rates rebuild the codec and both threads.
 */
package com.duowan.mobile.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.duowan.mobile.env.Env;
import com.duowan.mobile.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

@TargetApi(16)
public class MediaCodecEncoder implements IVideoEncoder {
    private static final String MIME_TYPE = "video/avc";
    /**
     * 640*480*3/2 = 460800 bytes, one 640x480 YV12 frame; this bounds the frames encode() can
     * take.
     */
    public static final int MAX_INPUT_SIZE = 640 * 480 * 3 /2;
    /**
     * 640*480/2 = 153600 bytes, room for one encoded frame plus any configuration data put in
     * front of it.
     */
    public static final int MAX_OUTPUT_SIZE = 640 * 480 / 2;
    
    public MediaCodecEncoder()
     {
        //###Config parameters###
        colorFormat       = MediaCodecConfig.getEncoderColorFormat();    
        encoderName       = MediaCodecConfig.getEncoderName();
        //#######################
        
        configBuffer = null; 
        
        // Nothing is allocated until open(), and running stays false, so encode() returns false
        // before then.
        inited = false;
    }
	
	@Override
	public void open(
			int encoderType, 
			int width,
			int height, 
			int picWidth, 
			int picHeight, 
			int bitrate,
			int frameRate) {
        // A second open() is ignored; size or rate changes go through resetEncodeSize or
        // resetparams.
        if(inited) {
            Log.w("yy-videoencoder", "encoder already inited.");
            return;
        }
        
        this.encWidth = width;
        this.encHeight = height;
        this.picWidth = picWidth;
        this.picHeight = picHeight;
        this.frameRate = frameRate;
        this.codeRate = bitrate;
        // Measured in seconds between key frames, the unit MediaFormat expects; resetparams
        // converts from a frame count.
        this.iFramesInterval = 1;
        
        // With no configured encoder name nothing is started and inited stays false.
        if (encoderName != null)
        {
            Log.d("yy-videoencoder", "hardware encoder name " + encoderName);
            try {
                encoder = MediaCodec.createByCodecName(encoderName);

                format = MediaFormat.createVideoFormat(MIME_TYPE, encWidth, encHeight);
                format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFramesInterval);

                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
            } catch (Exception e) {
                Log.i("yy-videodecoder", "failed to start hardware encoder: " + encoderName + " message: " + e.getMessage(), e);
                if (encoder != null) {
                    encoder.release();
                    encoder = null;
                }
                // inited stays false, so close() has nothing more to release.
                return;
            }

            encodeInputBuffers = encoder.getInputBuffers();
            encodeOutputBuffers = encoder.getOutputBuffers();
            if (onVideoEncodeChangeListener != null) {
                onVideoEncodeChangeListener.onEncodeSizeChange(encWidth, encHeight);
            }
            
            // Two equal buffers let the caller fill one while the input thread encodes the other.
            buf0    = ByteBuffer.allocateDirect(MAX_INPUT_SIZE);
            buf1    = ByteBuffer.allocateDirect(MAX_INPUT_SIZE);
            
            convertBuffer = ByteBuffer.allocateDirect(MAX_INPUT_SIZE);
            
            encodedBytes = ByteBuffer.allocate(MAX_OUTPUT_SIZE);
            
            // Threads start only after every buffer exists, since the input thread uses them from
            // its first frame.
            startEncodeThreads();
            inited = true;
        }
    }

    public boolean inited() {
        return inited;
    }
    
    @Override
    public void close() {
        if (inited) {
            // Threads stop before the codec does, because stopping the output thread queues an
            // end-of-stream buffer into the still-running codec.
            stopEncodeThreads();
            
            encoder.stop();
            encoder.release();
            encodedBytes = null;
            
            // Nulling under the lock keeps fillFree from seeing a half-cleared pair. Afterwards
            // buf0 and buf1 are both null, so fillFree's buffer choice yields null and it returns
            // without copying.
            mFillingLock.lock();
            buf0 = null;
            buf1 = null;
            bufFilling  = null;
            bufEncoding = null;   
            mFillingLock.unlock();
            
            convertBuffer = null;
        }
        inited = false;
    }

	
	@Override
	public void addEncodeCallback(IOnVideoEncodeCallBack onVideoEncodeCallBack) {
		this.onVideoEncodeCallBack = onVideoEncodeCallBack;
	}

	@Override
	public void addEncodeChangeListener(
			IOnVideoEncodeChangeListener onVideoEncodeChangeListener) {
		this.onVideoEncodeChangeListener = onVideoEncodeChangeListener;
	}

    private void notifyReady() {
        synchronized (mReadyEvent) {
            mReadyEvent.notify();
        }
    }

    @Override
    public boolean encode(byte[] buf) {
        // false means the frame was refused. true only means it was offered, since fillFree can
        // drop it once the buffers are gone.
        if (!running) {
            Log.e("yy-videoencoder", "video encode threads are not running");
            return false;
        }
        fillFree(buf);
        // Wakes the input thread now rather than at its next 100 ms poll.
        notifyReady();
        return true;
    }

    @Override
    public void resetparams(
            int frameRate, 
            int bitrate,
            int iframeIval,
            boolean preferLowBitrate) { 
        
        this.codeRate = bitrate;
        this.frameRate = frameRate;
        // iframeIval counts frames and becomes whole seconds. For example, 30 frames at 15 fps
        // gives 2, while 10 frames at 15 fps gives 0 and is raised to 1. An iframeIval of exactly
        // 1 keeps 0. frameRate must be non-zero because it divides here.
        this.iFramesInterval = iframeIval / frameRate;
        if(iFramesInterval == 0 && iframeIval != 1) {
            iFramesInterval = 1;
        }
        // The codec is rebuilt with the new values rather than adjusted in place.
        resetEncoder();
    }

	@Override
	public void setRcControlMethod(int rcControlMethod) {
		
	}
	
    @Override
    public void resetEncodeSize(int width, int height, int picWidth, int picHeight) {
        this.encWidth = width;
        this.encHeight = height;
        this.picWidth = picWidth;
        this.picHeight = picHeight;
        // The listener hears the new size before the codec is rebuilt at that size.
        if (onVideoEncodeChangeListener != null) {
            onVideoEncodeChangeListener.onEncodeSizeChange(width, height);
        }
        resetEncoder();
    }
    
    private void resetEncoder() 
    {
        try
        {
            // Both threads stop before the codec stops, for the same end-of-stream reason as in
            // close(). The new codec's input and output buffer arrays are fetched before the
            // threads restart, because the threads index into them.
            stopEncodeThreads();
            
            encoder.stop();
            encoder.release();
        
            encoder = MediaCodec.createByCodecName(encoderName);
            format = MediaFormat.createVideoFormat(MIME_TYPE, encWidth, encHeight);
        
            format.setInteger(MediaFormat.KEY_BIT_RATE, codeRate);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFramesInterval);
        
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
        
            encodeInputBuffers = encoder.getInputBuffers();
            encodeOutputBuffers = encoder.getOutputBuffers();

            startEncodeThreads();   
            
        } catch (Throwable t) {
            // Any failure releases the codec, marks the encoder closed and surfaces as an
            // unchecked throw of the original throwable.
            if (encoder != null) {
                encoder.release();
                encoder = null;
            }
            inited = false;
            throw rethrow(t);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the unchecked cast lets a checked
        // throwable escape without a throws clause. The return type lets callers write throw
        // rethrow(t) so the compiler sees the method end there.
        throw (T) thrown;
    }

    @Override
    public int getFrameRate() {
        return frameRate;
    }

    @Override
    public int getCodeRate() {
        return codeRate;
    }

    @Override
    public int getIFrameIVal() {
        // Turns seconds back into frames, so 2 seconds at 15 fps gives 30; a result of 0 is
        // reported as 1.
        int val  = iFramesInterval*frameRate;
        if(val == 0) val = 1;
        return val;
    }

    @Override
    public void notifySendDone() {
        // Lets the sender wake the input thread after sending, so a frame held back by a full
        // queue is retried at once.
        notifyReady();
    }
    
    @Override
    public long getVideoEncodeBytes() {
        return encodedBytesCount;
    }

    @Override
    public void reset() {
        // Drops any frame waiting in the filling buffer; the next fillFree picks a buffer afresh.
        clearFill();
    }

    @Override
    public void forceSendIFrame(boolean enable) {
    }
    
    private void startEncodeThreads() {
        Log.i("yy-videoencoder", "start encode threads");
        // Stopping first keeps a second pair of threads from running against the same codec.
        if (running) {
            stopEncodeThreads();
        }
        // Set before the threads start so their loops do not exit at once.
        running = true;
        videoEncodeInputThread = new VideoEncodeInputThread();
        videoEncodeInputThread.start();
        videoEncodeOutputThread = new VideoEncodeOutputThread();
        videoEncodeOutputThread.start();
    }
    
    private void stopEncodeThreads() {
        Log.i("yy-videoencoder", "stop encode threads");
        if (running) {
            running = false;
            if (videoEncodeInputThread != null) {
                // The interrupt breaks the input thread out of its wait or sleep, and it then sees
                // running false and leaves. The join gives up after 3000 ms.
                videoEncodeInputThread.interrupt();
                try {
                    videoEncodeInputThread.join(3000);
                } catch (Exception ulte) {
                    ulte.printStackTrace();
                }
                videoEncodeInputThread = null;
            }
            if (videoEncodeOutputThread != null) {
                // The input thread is stopped first so that no frame follows this empty
                // end-of-stream buffer. The output thread leaves its loop when that flag comes
                // out, and this join has no timeout.
                int inputBufferIndex = encoder.dequeueInputBuffer(-1);
                encodeInputBuffers[inputBufferIndex].clear();
                encoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                try {
                    videoEncodeOutputThread.join();
                } catch (InterruptedException e) {
                    Log.e("yy-videodecoder", "video decode thread is interrupted unexpectedly.");
                }
                videoEncodeOutputThread = null;
            }
        }
    }
	
	private class VideoEncodeInputThread extends Thread
	{
		public VideoEncodeInputThread() {
			super("Video Encode input thread");
	    }
		
		@Override
		public void run() 
		{
			while(running) {
                synchronized (mReadyEvent) {
                    try {
                        // Returns on notifyReady or after 100 ms, so running is rechecked at least
                        // that often.
                        mReadyEvent.wait(100);
                    } catch (InterruptedException ex) {
                        continue;
                    }
                }

                // While the sender has no free queue slots, the frame stays in the filling buffer
                // and is retried on a later pass.
                if(Env.netSender().queueEmptySize()<=0) {
                    Log.v("yy-send", "encode queueEmptySize <= 0");
                    continue;
                }

                long current = System.currentTimeMillis();
                if (lastEncodeTimestamp > 0) {
                    int intervl = 100;
                    if (frameRate > 0) {
                        intervl = 1000 / frameRate;
                    }
                    // Example: at frameRate 10 the interval is 100 ms. If only 30 ms have passed
                    // since the last encode, 30 < 90, so the thread sleeps 30 ms.
                    int encodeInterval = (int) (current - lastEncodeTimestamp);
                    // Sleep briefly when frames arrive faster than the frame rate allows
                    if (encodeInterval > 0 && encodeInterval < intervl - 10) {
                        try {
                            Thread.sleep(encodeInterval);
                        } catch (InterruptedException ex) {
                            continue;
                        }
                    }
                }

                // Swaps the newest filled buffer into bufEncoding, which stays null when nothing
                // was filled since the last swap.
                getEncoding();

                if (bufEncoding == null) {
                    Log.v("yy-send", "encode getEncoding return null");
                    continue;
                }

                // Records the time taken before any throttling sleep, not after it.
                lastEncodeTimestamp = current;
                Env.videoControl().incEncodeCount();
				
				// Blocks until the codec frees an input buffer. Each frame is queued with
				// presentation time 0, and its size comes from convertBuffer's limit after
				// conversion.
				int bufIndex = encoder.dequeueInputBuffer(-1);
				encodeInputBuffers[bufIndex].clear();
				convertBuffer.clear();
				ColorConversion.convertFromYV12(format, bufEncoding, convertBuffer, picWidth, picHeight);
				encodeInputBuffers[bufIndex].put(convertBuffer);
				encoder.queueInputBuffer(bufIndex, 0, convertBuffer.limit(), 0, 0);
                // Releasing bufEncoding lets fillFree choose buf0 again after a clearFill.
                clearEncoding();
			}
		}
	}

    @TargetApi(16)
    private class VideoEncodeOutputThread extends Thread {
        public VideoEncodeOutputThread() {
            super("Video Encode output thread");
        }

        @Override
        public void run() 
        {
            MediaCodec.BufferInfo outputBufferInfo = new MediaCodec.BufferInfo();

            // Every dequeue waits without timeout; the loop ends only on a buffer flagged end of
            // stream.
            int bufIndex = encoder.dequeueOutputBuffer(outputBufferInfo, -1);
            int ts;
            while ((outputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                if (bufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    Log.d("yy-videoencoder", "encode output buffer changed");
                    encodeOutputBuffers = encoder.getOutputBuffers();
                } else if (bufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Log.d("yy-videoencoder", "encode output format changed");
                } else {
                    // Wall-clock milliseconds truncated to int serve as both timestamps.
                    // encodedSeq is static, so all instances share the count, and configuration
                    // buffers advance it too.
                    ts = (int)System.currentTimeMillis();
                    ++encodedSeq;

                    // Narrows the view to exactly the bytes the codec wrote.
                    encodeOutputBuffers[bufIndex].position(outputBufferInfo.offset);
                    encodeOutputBuffers[bufIndex].limit(outputBufferInfo.offset + outputBufferInfo.size);

                    if ((outputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                        // Configuration data is kept rather than sent on its own, in a buffer
                        // whose capacity equals its size.
                        configBuffer = ByteBuffer.allocate(outputBufferInfo.size);
                        configBuffer.put(encodeOutputBuffers[bufIndex]);
                    } else if ((outputBufferInfo.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) == MediaCodec.BUFFER_FLAG_SYNC_FRAME) {
                        // clear() rewinds the stored configuration to its whole content, because
                        // its capacity equals the bytes written. This lets it be copied in front
                        // of every sync frame, which is reported as type 1; other frames are type
                        // 2.
                        configBuffer.clear();
                        encodedBytes.clear();
                        encodedBytes.put(configBuffer);
                        encodedBytes.put(encodeOutputBuffers[bufIndex]);
                        encodedBytes.flip();
                        // encodedBytes is reused for each frame, so the callback has to consume it
                        // before returning.
                        if(onVideoEncodeCallBack != null){
                            onVideoEncodeCallBack.onVideoEncodeCallBack(
                                    true, encodedBytes, 1, ts, ts, encodedSeq);
                        }
                    } else {
                        encodedBytes.clear();
                        encodedBytes.put(encodeOutputBuffers[bufIndex]);
                        encodedBytes.flip();
                        if(onVideoEncodeCallBack != null){
                            onVideoEncodeCallBack.onVideoEncodeCallBack(
                                    true, encodedBytes, 2, ts, ts, encodedSeq);
                        }
                    }
                    // Counts codec output bytes only, not the configuration copy put in front of
                    // sync frames.
                    encodedBytesCount += outputBufferInfo.size;
                    encoder.releaseOutputBuffer(bufIndex, false);
                }
                bufIndex = encoder.dequeueOutputBuffer(outputBufferInfo, -1);
            }
        }
    }

    private IOnVideoEncodeChangeListener onVideoEncodeChangeListener = null;
    private IOnVideoEncodeCallBack onVideoEncodeCallBack = null;
    
    private VideoEncodeInputThread videoEncodeInputThread = null;
    private VideoEncodeOutputThread videoEncodeOutputThread = null;
    
    volatile boolean running = false;
    /**
     * Guards buf0, buf1, bufFilling and filledCount between the thread calling encode() and the
     * input thread.
     */
    ReentrantLock mFillingLock = new ReentrantLock();
    
    Object mReadyEvent = new Object();
    
    long lastEncodeTimestamp = 0;
    long encodedBytesCount = 0;
    
    ByteBuffer buf0;
    ByteBuffer buf1;
    
    ByteBuffer convertBuffer;
    
    volatile ByteBuffer bufFilling;
    volatile ByteBuffer bufEncoding;
    ByteBuffer encodedBytes;
    
    int encodedFrameType;
    int encodedPts;
    int encodedDts;
    static int encodedSeq = 0;
    
    /**
     * Counts fills since the last swap; getEncoding swaps only when it is above zero.
     */
    volatile int filledCount;
    int encodedBytesLength;
    
    int encWidth, encHeight;    //encode size
    int picWidth, picHeight;    //picture size
    int codeRate;
    int frameRate;
    int iFramesInterval;
    
    MediaCodec  encoder;
    MediaFormat format;
    int colorFormat; 
    ByteBuffer[]    encodeInputBuffers;
    ByteBuffer[]    encodeOutputBuffers;
    
    String encoderName;
    
    ByteBuffer configBuffer;
    
    boolean inited;
    
    /**
     * Runs on the caller's thread. A frame not yet taken by the input thread is overwritten, so
     * only the newest frame gets encoded.
     */
    void fillFree(byte[] buf) {
        mFillingLock.lock();
        if(bufFilling == null) {
            // The first fill after a clearFill() starts in buf0, unless buf0 is being encoded.
            bufFilling = (bufEncoding == buf0) ? buf1 : buf0;
        }
        if(bufFilling == null) {
            mFillingLock.unlock();
            return;
        }
        bufFilling.clear();
        bufFilling.put(buf);
        bufFilling.flip();
        filledCount++;
        mFillingLock.unlock();
    }

    void clearFill() {
        mFillingLock.lock();
        filledCount = 0;
        bufFilling = null;
        mFillingLock.unlock();
    }

    void getEncoding() {
        // The unlocked null check skips the lock when nothing has been filled, and the swap itself
        // happens under the lock. Example: after buf0 is filled, bufEncoding becomes buf0 and
        // later fills go to buf1.
        if (bufFilling != null) {
            mFillingLock.lock();
            if(filledCount>0){
                bufEncoding = bufFilling;
                if(bufFilling == buf0) {
                    bufFilling = buf1;
                } else {
                    bufFilling = buf0;
                }
                filledCount = 0;               
            }
            mFillingLock.unlock();
        }
    }

    void clearEncoding() {
        // Written without the lock; the field is volatile, so fillFree sees the release.
        bufEncoding = null;
    }
}
