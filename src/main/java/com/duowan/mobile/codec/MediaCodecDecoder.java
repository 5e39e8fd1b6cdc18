/*
 * Decodes H.264 frames with an Android hardware MediaCodec into a YV12 byte buffer that is handed
 * to a callback. The constructor starts the codec and a decode thread only when a decoder name is
 * configured, and inited() reports whether that worked. Callers push compressed frames through
 * decodeFrame, which blocks until the codec has a free input buffer. VideoDecodeThread blocks on
 * codec output, converts each picture and calls the callback on its own thread. close() sends an
 * end-of-stream buffer so the thread exits, then stops and releases the codec.
 */
package com.duowan.mobile.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.duowan.mobile.util.Log;

import java.nio.ByteBuffer;

@TargetApi(16)
public class MediaCodecDecoder implements IVideoDecoder {
    private static final String MIME_TYPE = "video/avc";

    /**
     * Field initializers run before this body, so decoderName already holds the configured codec
     * name here. When it is null nothing is created and inited stays false.
     */
    public MediaCodecDecoder()
    {
        if (decoderName != null)
        {
            Log.d("yy-videoencoder", "hardware decoder name " + decoderName);
            //start decode
            try {
                decoder = MediaCodec.createByCodecName(decoderName);
                // The 640x480 size only configures the codec; the real picture size is read later
                // from the crop values of the output format.
                MediaFormat decoderFormat = MediaFormat.createVideoFormat(MIME_TYPE, 640, 480);
                decoder.configure(decoderFormat, null, null, 0);
                decoder.start();
            } catch (Exception exception) {
                Log.i("yy-videodecoder", "failed to start hardware decoder: " + decoderName + " message: " + exception.getMessage(), exception);
                if (decoder != null) {
                    decoder.release();
                    decoder = null;
                }
                // Returning here leaves inited false and no thread running, so close() does
                // nothing for this instance.
                return;
            }
            decodeInputBuffers = decoder.getInputBuffers();
            decodeOutputBuffers = decoder.getOutputBuffers();
            // Sized for one 640x480 YV12 picture: 640*480*3/2 = 460800 bytes, which is a full luma
            // plane plus two quarter-size chroma planes.
            decodedBytes = ByteBuffer.allocate(640 * 480 *3/2);

            startDecodeThread();
            inited = true;
        }
    }

    public boolean inited() {
        return inited;
    }

    @Override
    public void addDecodeCallback(IOnVideoDecodeCallBack onVideoDecodeCallBack) {
        this.onVideoDecodeCallBack = onVideoDecodeCallBack;
    }

    @Override
    public void close() {
        if(inited){            
            stopDecodeThread();
            decodedBytes = null;
            decoder.stop();
            decoder.release();
            decoder = null;
            inited = false;
        }
    }

    @Override
    public void decodeFrame(int frameType, int frameSeq, ByteBuffer buf, int offset, int length,
            int timestamp, boolean notSkipDecode) {
        if (!running) {
            Log.w("yy-videodecoder", "decoder not running");
            return;

        }
        // A timeout of -1 waits without limit, so the caller blocks until the codec frees an input
        // buffer.
        int bufIndex = decoder.dequeueInputBuffer(-1);
        decodeInputBuffers[bufIndex].clear();
        // Copies buf from its current position to its limit, but the queued size comes from
        // length. The timestamp becomes the presentation time, and frame type 1 is flagged as a
        // key frame.
        decodeInputBuffers[bufIndex].put(buf);
        decoder.queueInputBuffer(bufIndex, 0, length, timestamp, (frameType == 1) ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    }

    private void startDecodeThread() {
        videoDecodeThread = new VideoDecodeThread();
        videoDecodeThread.start();
        running = true;
    }

    private void stopDecodeThread() {
        // Cleared first so decodeFrame stops queuing frames. The empty end-of-stream buffer queued
        // next ends the thread's loop, and the join makes sure the codec is not stopped while the
        // thread still uses it.
        running = false;
        int inputBufferIndex = decoder.dequeueInputBuffer(-1);
        decodeInputBuffers[inputBufferIndex].clear();
        decoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        try {
            videoDecodeThread.join();
        } catch (InterruptedException e) {
            Log.e("yy-videodecoder", "video decode thread is interrupted unexpectedly.");
        }
        videoDecodeThread = null;
    }
	
	class VideoDecodeThread extends Thread{
		
    	public VideoDecodeThread() {
            super("Video Decode thread");
    	}
    	
    	@Override
    	public void run(){
            MediaCodec.BufferInfo outputBufferInfo = new MediaCodec.BufferInfo();
            int bufIndex = decoder.dequeueOutputBuffer(outputBufferInfo, -1);
            // The loop runs until a dequeued buffer carries the end-of-stream flag; every dequeue
            // waits without timeout.
            while ((outputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    if (bufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        Log.d("yy-videodecoder", "decoder output buffers changed");
                        decodeOutputBuffers = decoder.getOutputBuffers();
                    } else if (bufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            outputFormat = decoder.getOutputFormat();
                            Log.d("yy-videodecoder", "decoder output format changed: " + outputFormat);
                            // Crop bounds are inclusive, so crop-left 0 and crop-right 639 give a
                            // width of 640.
                            decodedWidth = outputFormat.getInteger("crop-right") - outputFormat.getInteger("crop-left") + 1;
                            decodedHeight = outputFormat.getInteger("crop-bottom") - outputFormat.getInteger("crop-top") + 1;
                    } else {
                            // Fill YV12 buffer
                            decodedBytes.clear();
                            // Resets position and limit so the conversion reads the whole output
                            // buffer, using the format captured at the last format change.
                            decodeOutputBuffers[bufIndex].clear();
                            ColorConversion.convertToYV12(outputFormat, decodeOutputBuffers[bufIndex], decodedBytes,
                                            outputBufferInfo);
                            // Show the image
                            decodedBytes.clear();
                            // decodedBytes is reused for every frame, so the callback has to copy
                            // any data it keeps before it returns.
                            if(onVideoDecodeCallBack != null){
                                onVideoDecodeCallBack.onVideoDecodeCallBack(decodedBytes, decodedWidth, decodedHeight);
                            }
                            // The output buffer goes back to the codec only after conversion and
                            // the callback are done with it.
                            decoder.releaseOutputBuffer(bufIndex, false);
                    }
                    bufIndex = decoder.dequeueOutputBuffer(outputBufferInfo, -1);
            }            
    	}
    }
	
    /**
     * Volatile because decodeFrame reads it on the caller's thread while the start and stop
     * methods write it.
     */
    volatile boolean running = false;
    private VideoDecodeThread videoDecodeThread;
    private IOnVideoDecodeCallBack onVideoDecodeCallBack = null;
    
    ByteBuffer decodedBytes = null;

    /**
     * Stay at -1 until the first output-format change reports the crop size.
     */
    int decodedWidth = -1;
    int decodedHeight = -1;
    
    /*Hardware codec*/
    String decoderName = MediaCodecConfig.getDecoderName();
    MediaCodec decoder = null;
    
    ByteBuffer[] decodeInputBuffers = null;
    ByteBuffer[] decodeOutputBuffers = null;
    
    MediaFormat outputFormat = null;
    
    boolean inited = false;
}
