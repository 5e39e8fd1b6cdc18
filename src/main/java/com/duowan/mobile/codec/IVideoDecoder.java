/*
 * Decoder contract: compressed frames go in through decodeFrame, and decoded pictures come back to
 * registered callbacks with width and height.
 */
package com.duowan.mobile.codec;

import java.nio.ByteBuffer;

/**
 * 视频解码器接口
 */
public interface IVideoDecoder {
	void close();
	
	void addDecodeCallback(IOnVideoDecodeCallBack callBack);
	
	void decodeFrame(int frameType, int frameSeq, ByteBuffer buf, int offset, int length, int timestamp, boolean shouldPlay);

	interface IOnVideoDecodeCallBack {
		void onVideoDecodeCallBack(ByteBuffer data, int width, int height);
	}
}
