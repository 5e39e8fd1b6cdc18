/*
 * Callbacks the NetworkLooper runs on its own thread for each channel it registered.
 */
package com.yy.mobile.network;

import java.net.InetSocketAddress;
import java.nio.channels.SelectableChannel;

/**
 * NetworkLooper中注册的连接：looper在通道可读、连接完成或出错时回调
 */
public interface ILink {
	SelectableChannel channel();

	InetSocketAddress address();

	void onRead();

	/**
	 * 非阻塞连接完成时调用，返回false表示连接失败
	 */
	boolean onConnected();

	void onError();
}
