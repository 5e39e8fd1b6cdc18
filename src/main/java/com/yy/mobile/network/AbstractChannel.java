/*
 * Holds a server address, the handler for a channel's events and a per-channel id; subclasses
 * supply connect, close and send.
 */
package com.yy.mobile.network;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 传输通道的基类：一个通道连向一个服务器地址，收到的数据和事件交给ILinkHandler
 */
public abstract class AbstractChannel {
	/** 阻塞读的超时时间(ms) */
	public static int UDP_TIMEOUT = 3000;

	/**
	 * Shared and incremented atomically, so ids start at 1 and differ across threads.
	 */
	private static final AtomicInteger sConnIdGen = new AtomicInteger(0);

	protected InetSocketAddress mSockAddr;
	protected ILinkHandler mLinkHandler;
	/** 每个通道一个编号，只用于日志 */
	protected int mConnId;

	public AbstractChannel(InetSocketAddress addr, ILinkHandler linkHandler) {
		mSockAddr = addr;
		mLinkHandler = linkHandler;
		mConnId = sConnIdGen.incrementAndGet();
	}

	public abstract boolean connect();

	public abstract void close();

	public abstract boolean sendData(ByteBuffer data);
}
