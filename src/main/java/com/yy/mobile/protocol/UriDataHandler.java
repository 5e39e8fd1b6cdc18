package com.yy.mobile.protocol;

import java.nio.ByteBuffer;

/**
 * 接口UriDataHandler类型的对象都会得到onData的回调
 * 来表示在该channel中读取到了数据，经过其他层的工作之后现在可以在这个channel中进行数据处理了
 */
public interface UriDataHandler {
	/**
	 * 在该channel中读取到了数据，现在在这个channel中处理数据
	 * @param uri
	 * @param data
	 * @param isCompact 在该channel中读取到或者要发送的数据较小，以至于在发送和接收的时候都做了特殊处理，这个变量表示这块数据是否经过了特殊处理
	 */
	void onData(int uri, ByteBuffer data, boolean isCompact);
}
