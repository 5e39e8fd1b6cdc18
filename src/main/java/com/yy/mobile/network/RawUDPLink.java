/*
 * Wraps a nonblocking DatagramChannel bound to an ephemeral local port and read by the
 * NetworkLooper; every datagram goes to IRawLinkHandler with its source address. Before connect()
 * it can send to any address, and afterwards only to the connected peer.
 */
package com.yy.mobile.network;

import com.duowan.mobile.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

/**
 * 未连接的UDP socket，用于打洞：可以向任意地址发送，并报告每个包的来源地址；
 * 打洞成功后可以connect到对端，之后用sendData(ByteBuffer)发送
 */
public class RawUDPLink implements ILink {
	public interface IRawLinkHandler {
		void onRecv(ByteBuffer data, SocketAddress source);

		void onError();
	}

	private NetworkLooper mLooper;
	private IRawLinkHandler mHandler;
	private DatagramChannel mChannel;
	/**
	 * DatagramChannel.receive drops any part of a datagram beyond these 10250 bytes.
	 */
	private ByteBuffer mReadBuf = ByteBuffer.allocate(10250);
	private volatile boolean mClosed = false;

	public RawUDPLink(NetworkLooper looper, IRawLinkHandler handler) {
		mLooper = looper;
		mHandler = handler;
	}

	/**
	 * 绑定到一个本地的临时端口并开始接收
	 */
	public boolean open() {
		try {
			mChannel = DatagramChannel.open();
			mChannel.configureBlocking(false);
			mChannel.socket().bind(new InetSocketAddress(0));
			mLooper.add(this, SelectionKey.OP_READ);
			return true;
		} catch (IOException e) {
			Log.e("yy-network", "[RawUDPLink]open failed", e);
			return false;
		}
	}

	public InetSocketAddress localAddress() {
		if (mChannel == null)
			return new InetSocketAddress(0);
		return (InetSocketAddress) mChannel.socket().getLocalSocketAddress();
	}

	public void close() {
		mClosed = true;
		try {
			if (mChannel != null)
				mChannel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean connect(SocketAddress addr) {
		try {
			mChannel.connect(addr);
			return true;
		} catch (IOException e) {
			Log.e("yy-network", "[RawUDPLink]connect failed to " + addr, e);
			return false;
		}
	}

	public boolean isConnected() {
		return mChannel != null && mChannel.isConnected();
	}

	public boolean sendData(ByteBuffer data, SocketAddress target) {
		if (mChannel == null || target == null || data == null)
			return false;
		try {
			if (mChannel.isConnected())
				return target.equals(mChannel.getRemoteAddress()) && mChannel.write(data) > 0;
			// A nonblocking send returns 0 when the datagram could not be queued, reported as
			// false.
			return mChannel.send(data, target) > 0;
		} catch (IOException e) {
			Log.v("yy-network", "[RawUDPLink]send to " + target + " failed, " + e.getMessage());
			return false;
		}
	}

	public boolean sendData(ByteBuffer data) {
		if (!isConnected() || data == null)
			return false;
		try {
			return mChannel.write(data) > 0;
		} catch (IOException e) {
			Log.v("yy-network", "[RawUDPLink]send failed, " + e.getMessage());
			return false;
		}
	}

	@Override
	public SelectableChannel channel() {
		return mChannel;
	}

	@Override
	public InetSocketAddress address() {
		return localAddress();
	}

	@Override
	public void onRead() {
		try {
			mReadBuf.clear();
			SocketAddress source = mChannel.receive(mReadBuf);
			// receive returns null when no datagram is waiting.
			if (source == null)
				return;
			mReadBuf.flip();
			// The handler gets the shared read buffer, which the next read clears and overwrites,
			// so it must consume or copy the data before returning.
			mHandler.onRecv(mReadBuf, source);
		} catch (IOException e) {
			// an ICMP unreachable from one punch target must not end the punching
			Log.v("yy-network", "[RawUDPLink]receive failed, " + e.getMessage());
		}
	}

	@Override
	public boolean onConnected() {
		return true;
	}

	@Override
	public void onError() {
		// mClosed lets the handler hear of an error at most once; close() sets it without calling
		// the handler.
		if (!mClosed) {
			close();
			mHandler.onError();
		}
	}
}
