/*
 * Events a channel reports upward; TCPLink passes onData only once connected.
 */
package com.yy.mobile.network;

import java.nio.ByteBuffer;

/**
 * 通道向上层（MediaLink）报告的事件
 */
public interface ILinkHandler {
	void onConnected();

	void onError();

	void onData(ByteBuffer data);

	/**
	 * 经过转发的数据，uri已经由转发方解出
	 */
	void onRelayedData(int uri, ByteBuffer data);
}
