/*
 * Encoder contract: open takes codeRate, frameRate, size, maxKeyFrmIval and quality bounds, and
 * encode takes one raw image. Encoded output reaches callbacks with a key-frame flag and size,
 * while size changes go to change listeners.
 */
package com.duowan.mobile.codec;

import java.nio.ByteBuffer;

/**
 * 视频编码器接口
 */
public interface IVideoEncoder {
	void open(int codeRate, int frameRate, int width, int height, int maxKeyFrmIval, int initQuality, int maxQuality);
	void close();

	void addEncodeCallback(IOnVideoEncodeCallBack callBack);
	void addEncodeChangeListener(IOnVideoEncodeChangeListener listener);

	boolean encode(final byte[] image);
    long getVideoEncodeBytes();

	void notifySendDone();//通知上一包发送完成

	int getIFrameIVal();
	void forceSendIFrame(boolean needChangeQuality);
	void resetparams(int codeRate, int frmRate, int maxKeyFrmIval, boolean isDirectChange);
	void resetEncodeSize(int w, int h, int bitrate, int fps);
	void setRcControlMethod(int type);
	int getFrameRate();
	int getCodeRate();
    void reset();
    
    /**
     * Receives each encoded unit with its length, picture size and the current maxKeyFrmIval.
     */
    interface IOnVideoEncodeCallBack {
    	void onVideoEncodeCallBack(boolean isKeyFrame, ByteBuffer data, int len, int w, int h, int maxKeyFrmIval);
    }
    
    interface IOnVideoEncodeChangeListener {
    	void onEncodeSizeChange(int width, int height);
    }
}
