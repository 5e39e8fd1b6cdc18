package com.duowan.mobile.codec;

import java.nio.ByteBuffer;

/**
 * 视频解码器接口
 */
public interface IVideoDecoder {
	void close();
	
	void addDecodeCallback(IOnVideoDecodeCallBack callBack);
	
	void decodeFrame(int frameIndex, int frameType, ByteBuffer frameData, int frameWidth, int frameHeight, int dataLen, boolean turnFrame);

	/**
	 * Receives each decoded frame with its width and height.
	 */
	interface IOnVideoDecodeCallBack {
		void onVideoDecodeCallBack(ByteBuffer data, int width, int height);
	}
}
