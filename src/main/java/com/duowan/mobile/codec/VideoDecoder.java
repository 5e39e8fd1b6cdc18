/*
 * Wraps a native video decoder whose type is chosen at construction. Each decodeFrame call hands a
 * slice of encoded bytes to native code, which fills one direct output buffer that is reused for
 * every frame. On a positive result the buffer is bounded to one frame at 1.5 bytes per pixel. It
 * then goes first to the global quality tester, when one is set, and then to the callback when
 * playback is wanted. Non-positive results are logged through printErrInfo, and close releases the
 * native decoder.
 */
package com.duowan.mobile.codec;

import com.duowan.mobile.env.Env;
import com.duowan.mobile.util.Log;

import java.nio.ByteBuffer;

/**
 *@hide
 */
public class VideoDecoder implements IVideoDecoder{
    static public final int DecoderBufSize = 461824;
    static public final int DecoderType_H264 = 0;
    static public final int DecoderType_VP8 = 1;
	static public final int DecoderType_H264HW = 2;
    
    public static final int FrameType_I = 0;
    public static final int FrameType_P = 1;
    public static final int FrameType_B = 2;
	
	public static final int DECODE_ERR_UNKNOWN   = -1;		//未知错误
	public static final int DECODE_ERR_TYPE      = -2;		//解码端类型
	public static final int DECODE_ERR_NOCODEC_X264 = -3;	//未设置x264解码器
	public static final int DECODE_ERR_NOCODEC_VP8 = -4;	//未设置vp8解码器
	public static final int DECODE_ERR_DECODEX264= -5;		//解码失败,x264
	public static final int DECODE_ERR_DECODEVP8 = -6;		//解码失败,vp8
	public static final int DECODE_ERR_BUF = -7;			//解码缓冲区太小
	
	
    private native boolean openDecoder(int nDecoderType);
    private native boolean closeDecoder();
    private native int decodeFrame(int frameType, ByteBuffer encodedBytes, int encodePos, int encodedLen, ByteBuffer decodedBytes);
    private int nativePointer = 0;
    
    private ByteBuffer decodedBytes;
    private int decodedWidth = -1;
    private int decodedHeight = -1;
    
    IOnVideoDecodeCallBack mIOnVideoDecodeCallBack = null;
    
        
	public VideoDecoder(IOnVideoDecodeCallBack decodecb, int decoderType)
	{
		// Allocated once and reused, so the callback receives the same object every time and the
		// next decode replaces its contents.
		decodedBytes = ByteBuffer.allocateDirect(DecoderBufSize);

		mIOnVideoDecodeCallBack = decodecb;

		// A failed open is only logged; the constructor still completes.
		boolean isSuc =openDecoder(decoderType);
		if(!isSuc)
		{
		Log.e("yy-videodecoder", "openDecoder fail ===> encoderType: " + decoderType);
		}
	}

	@Override
	public void addDecodeCallback(IOnVideoDecodeCallBack callback) {
		mIOnVideoDecodeCallBack = callback;
	}

	@Override
	public void close() {
		closeDecoder();
	}

	@Override
	public void decodeFrame(int frameType, int frameSeq, ByteBuffer data, int curpos, int len, int timestamp, boolean shouldPlay) {
		int size = 0;	
		// A positive ret means success; zero and the negative DECODE_ERR codes are failures.
		int ret = decodeFrame(frameType, data, curpos, len, decodedBytes);
		if(ret > 0)
		{
			Log.v("yy-videodecoder", "decodeFrame suc ===> ret: " + ret);
			// Width × height × 1.5 bytes: a full luma plane plus two quarter-size planes. For
			// example, 320x240 gives 115200.
			size = decodedWidth * decodedHeight * 3 / 2;
			if (size > DecoderBufSize) {
				Log.e("yy-videodecoder", "decodedWidth=" + decodedWidth + ", decodedHeight=" + decodedHeight);
			}
			// Setting the limit and then rewinding exposes exactly bytes 0 to size to every
			// consumer.
			decodedBytes.limit(size);
			decodedBytes.rewind();
			
			if (Env.VIDEO_QUALITY_TESTER != null) {
				// The tester rewinds after reading, so the callback below still starts at position
				// 0.
				Env.VIDEO_QUALITY_TESTER.onRecvFrame(decodedBytes, frameType, frameSeq);
			}
			
			// The tester scores every decoded frame, but only frames flagged shouldPlay reach the
			// callback.
			if (mIOnVideoDecodeCallBack != null && shouldPlay) {
				Log.v("yy-videodecoder", "decodeFrame suc ===> size: " + size);
				mIOnVideoDecodeCallBack.onVideoDecodeCallBack(decodedBytes, decodedWidth, decodedHeight);
			}
		}else{
			printErrInfo(ret);
		}
	}

	/**
	 * Maps each known error code, and 0, to its own log line. Any other value falls through to the
	 * last branch.
	 */
	private void printErrInfo(int err)
	{
		if(err ==DECODE_ERR_UNKNOWN){
			Log.e("yy-videodecoder", "decodeFrame fail ===> reason: unknown but in native");
		}else if(err ==DECODE_ERR_TYPE)
		{
			Log.e("yy-videodecoder", "decodeFrame fail ===> reason: decode type error");
				
		}else if(err ==DECODE_ERR_NOCODEC_X264)
		{
			Log.e("yy-videodecoder", "decodeFrame fail ===> reason: has not set x264 codec ,maybe not rec i frame");
		
		}else if(err ==DECODE_ERR_NOCODEC_VP8)
		{
			Log.e("yy-videodecoder", "decodeFrame fail ===> reason: has not set vp8 codec ,maybe not rec i frame");

		}else if(err ==DECODE_ERR_DECODEX264)
		{
			Log.e("yy-videodecoder", "decodeFrame fail ===> reason: decode in x264 error");

		}else if(err ==DECODE_ERR_DECODEVP8)
		{
			Log.e("yy-videodecoder", "decodeFrame fail ===> reason: decode in vp8 error");

		}else if(err ==DECODE_ERR_BUF)
		{
			Log.e("yy-videodecoder", "decodeFrame fail ===> reason: decode buf is too big");

		}else if(err ==0){
			Log.e("yy-videodecoder", "decodeFrame fail ===> reason: size is 0");
		}else{
			Log.e("yy-videodecoder", "decodeFrame fail ===> reason: sorry unknow err type");
		}
	}

}
