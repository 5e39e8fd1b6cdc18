/*
 * Runs a connected, non-blocking UDP channel registered with a NetworkLooper for reads. Because
 * UDP has no handshake, connect opens the channel and reports connected at once. The looper then
 * calls onRead, which passes each received datagram to the handler only while the link is
 * connected. Errors close the channel before the handler is told, and close acts only once through
 * the closed status.
 */
package com.yy.mobile.network;

import com.duowan.mobile.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

/**
 * 实现了UDP连接的建立，消息的发送和接收
 */
public class UDPLink extends AbstractChannel implements ILink {
	private DatagramChannel mChannel;
	private ByteBuffer mReadBuf;
	private NetworkLooper mLooper;
	// 0: not connected, 1: connecting, 2: connected, 3: closed
	private int mStatus;
	
	/**
	 * @param looper
	 * @param addr 初始化连接以后要连向这个服务器
	 * @param linkHandler 连接上以后的操作，由linkHandler指定
	 */
	public UDPLink(NetworkLooper looper, InetSocketAddress addr, ILinkHandler linkHandler) {
		super(addr, linkHandler);
		mLooper = looper;
		// One receive buffer is reused for every datagram; the handler gets it flipped, and the
		// next read overwrites it.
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
	public void onRead() {
		try {
			mReadBuf.clear();

			int readLen = mChannel.read(mReadBuf);
			// Any read returning zero or fewer bytes is handled as a link failure.
			if (readLen <= 0) {
				Log.e("yy-network", "readLen : " + readLen + ", genally it means server has closed the connection");
				onError();
				return;
			}
			mReadBuf.flip();
			// Datagrams received before connect completes or after close are logged and dropped.
			if (mStatus == 2) {
				if (mLinkHandler != null)
					mLinkHandler.onData(mReadBuf);
			} else {
				Log.w("yy-network", "recv data in invalid conn");
			}
		} catch (IOException e) {
			Log.e("yy-network", "onRead exception, " + mSockAddr, e);
			onError();
		}	
	}

	@Override
	public boolean onConnected() {
		mStatus = 2;
		if (mLinkHandler != null)
			mLinkHandler.onConnected();
		return true;
	}

	@Override
	public void onError() {
		Log.e("yy-network", "error happes " + mSockAddr + " connId = " + mConnId);
		close();
		if (mLinkHandler != null){
			mLinkHandler.onError();
		}
	}

	@Override
	public boolean connect() {
		try {
			mChannel = DatagramChannel.open();
			mChannel.configureBlocking(false);
			mChannel.socket().setSoTimeout(UDP_TIMEOUT);
			// The channel is registered for reads before connecting; status passes through 1 and
			// reaches 2 inside onConnected in this same call.
			mLooper.add(this, SelectionKey.OP_READ);
			
			mChannel.connect(mSockAddr);
			
			mStatus = 1;
			onConnected();
			
			return true;
		} catch (IOException e) {
			Log.e("yy-network", "[UDPLink]connect fail to " + mSockAddr, e);
			return false;
		}
	}

	@Override
	public void close() {
		// Status 3 makes repeated closes do nothing and also stops later reads from reaching the
		// handler.
		if (mStatus != 3) {
			Log.i("yy-network", "close UDP channel " + mSockAddr + 
					" connId = " + mConnId);
			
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
		try {
			if(data == null){
				return false;
			}
			if (mChannel == null) {
				Log.e("yy-network", "trying to write null channel " + mSockAddr + 
						" connId = " + mConnId);
				return false;
			}
			
			int byteWritten = mChannel.write(data);
			// Success means at least one byte was written; an I/O error fails the whole link
			// through onError.
			if (byteWritten > 0) {
				return true;
			} else {
				return false;
			}

		} catch (IOException e) {
			Log.v("yy-network", "doSend exception, " + mSockAddr + ", " + e.getMessage());
			onError();
			return false;
		}
	}
}
