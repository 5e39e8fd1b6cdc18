/*
 * Connects a nonblocking SocketChannel through the NetworkLooper and passes raw reads to the
 * ILinkHandler unframed, so one read may hold part of a message or several. mStatus goes from 0 to
 * 1 in connect(), to 2 once connected and to 3 on close; data is delivered or sent only at 2.
 */
package com.yy.mobile.network;

import com.duowan.mobile.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * 非阻塞的TCP连接：连接完成、收到的字节流和错误都交给linkHandler，字节流不分包
 */
public class TCPLink extends AbstractChannel implements ILink {
	private SocketChannel mChannel;
	private ByteBuffer mReadBuf;
	private NetworkLooper mLooper;
	// 0: not connected, 1: connecting, 2: connected, 3: closed
	private int mStatus;

	public TCPLink(NetworkLooper looper, InetSocketAddress addr, ILinkHandler linkHandler) {
		super(addr, linkHandler);
		mLooper = looper;
		mReadBuf = ByteBuffer.allocate(10250);
		mStatus = 0;
	}

	@Override
	public SelectableChannel channel() {
		return mChannel;
	}

	@Override
	public InetSocketAddress address() {
		return mSockAddr;
	}

	@Override
	public boolean connect() {
		try {
			mChannel = SocketChannel.open();
			mChannel.configureBlocking(false);
			mStatus = 1;
			// An immediate connection is registered for reads and reported here; otherwise the
			// looper calls onConnected() when OP_CONNECT fires.
			if (mChannel.connect(mSockAddr)) {
				mLooper.add(this, SelectionKey.OP_READ);
				onConnected();
			} else {
				mLooper.add(this, SelectionKey.OP_CONNECT);
			}
			return true;
		} catch (IOException e) {
			Log.e("yy-network", "[TCPLink]connect fail to " + mSockAddr, e);
			close();
			return false;
		}
	}

	@Override
	public boolean onConnected() {
		try {
			// finishConnect false means still pending, which the looper treats as failure and
			// cancels the key.
			if (mChannel.isConnectionPending() && !mChannel.finishConnect())
				return false;
		} catch (IOException e) {
			Log.e("yy-network", "[TCPLink]finishConnect fail to " + mSockAddr + ", " + e.getMessage());
			onError();
			return false;
		}
		mStatus = 2;
		if (mLinkHandler != null)
			mLinkHandler.onConnected();
		return true;
	}

	@Override
	public void onRead() {
		try {
			mReadBuf.clear();
			int readLen = mChannel.read(mReadBuf);
			if (readLen <= 0) {
				// A read of 0 bytes is ignored; -1 means the server closed the stream.
				if (readLen < 0) {
					Log.e("yy-network", "server closed the connection " + mSockAddr + " connId = " + mConnId);
					onError();
				}
				return;
			}
			mReadBuf.flip();
			if (mStatus == 2 && mLinkHandler != null)
				mLinkHandler.onData(mReadBuf);
		} catch (IOException e) {
			Log.e("yy-network", "onRead exception, " + mSockAddr, e);
			onError();
		}
	}

	@Override
	public void onError() {
		Log.e("yy-network", "error happens " + mSockAddr + " connId = " + mConnId);
		// The status check means the handler hears onError only for the first failure.
		boolean wasOpen = mStatus != 3;
		close();
		if (wasOpen && mLinkHandler != null)
			mLinkHandler.onError();
	}

	@Override
	public void close() {
		if (mStatus != 3) {
			Log.i("yy-network", "close TCP channel " + mSockAddr + " connId = " + mConnId);
			try {
				if (mChannel != null)
					mChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mStatus = 3;
		}
	}

	@Override
	public boolean sendData(ByteBuffer data) {
		if (data == null || mChannel == null || mStatus != 2)
			return false;
		try {
			// a full send buffer is waited out, for a frame sent only in part would corrupt the
			// stream; if it stays full the link is dropped instead
			while (data.hasRemaining()) {
				// UDP_TIMEOUT bounds each wait: a send buffer still full after 3000 ms drops the
				// link, and the wait blocks the calling thread.
				if (mChannel.write(data) <= 0 && !writableWithin(UDP_TIMEOUT)) {
					onError();
					return false;
				}
			}
			return true;
		} catch (IOException e) {
			Log.v("yy-network", "doSend exception, " + mSockAddr + ", " + e.getMessage());
			onError();
			return false;
		}
	}

	private boolean writableWithin(int timeoutMs) throws IOException {
		Selector selector = Selector.open();
		try {
			// A temporary selector is used because the looper's selector already holds this
			// channel; closing it cancels this registration.
			mChannel.register(selector, SelectionKey.OP_WRITE);
			return selector.select(timeoutMs) > 0;
		} finally {
			selector.close();
		}
	}
}
