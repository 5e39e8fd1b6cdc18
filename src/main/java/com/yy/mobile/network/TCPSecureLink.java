/*
 * Wraps a TCP link so that, after an RSA-based key exchange, every outgoing buffer is
 * RC4-encrypted and every incoming chunk is decrypted and cut into whole protocol frames. The
 * inner handler drives a three-state machine. When the TCP link connects, it sends a freshly
 * generated RSA public key. The next data chunk is parsed as the server's RSA-encrypted RC4
 * session key, and only then is the outer handler told onConnected. After that, incoming bytes are
 * decrypted, buffered in mProtoBuf until a whole frame is present, and handed to the outer handler
 * one frame at a time through mOutBuf; sends are refused until then.
 */
package com.yy.mobile.network;

import com.duowan.mobile.util.Log;
import com.duowan.mobile.util.RC4Crypt;
import com.duowan.mobile.xiaomi.protocol.ProtoRSA;
import com.yy.mobile.protocol.IProtoHelper;
import com.yy.mobile.protocol.InvalidProtocolData;
import com.yy.mobile.protocol.PExchangeKey;
import com.yy.mobile.protocol.PExchangeKeyRes;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 定义了一个RC4加密的连接，在这个连接上传送的数据都会进行RC4加密，需要手机和服务器端都使用相同的RC4密钥
 * 对于所有从服务器传回来的数据，都会进行解密，使手机上层的协议能得到正常的解析，而所有发送到服务器的数据
 * 都会进行加密。TCPSecureLink内部使用RSA的方法维护了key的交换过程。
 */
public class TCPSecureLink extends AbstractChannel {
	/**
	 * Key exchange states held in mKeyExchangStatus; they only move forward, from not exchanged to
	 * exchanging when the request is sent, then to exchanged when a valid response is read.
	 */
	private static final int KEY_NOT_EXCHANGED = 0;
	private static final int KEY_EXCHANGING = 1;
	private static final int KEY_EXCHANGED = 2;
	
	private int mKeyExchangStatus;
	private TCPLink mLink;
	private ILinkHandler mLinkHandler;
	
	/**
	 * Receives the raw TCP link's callbacks; errors pass straight to the outer handler, but the
	 * outer onConnected is held back until the key exchange succeeds.
	 */
	private ILinkHandler mInternalLinkHandler = new ILinkHandler() {

		public void onConnected() {
			Log.i("yy-audio", "[tcp-link]onConnected!");
			if (mKeyExchangStatus == KEY_NOT_EXCHANGED) {
					// If no RSA key can be made or the request cannot be sent, the failure goes
					// through the TCP link's own error path; on success the next data is read as
					// the key response.
					if (getRC4Key() == false) {
						Log.e("yy-network", "getRC4Key failed connId = " + mConnId);
						mLink.onError();
					} else {
						mKeyExchangStatus = KEY_EXCHANGING;
					}
			}	
		}

		public void onError() {
			Log.e("yy-audio", "[tcp-link]onError!");
			mLinkHandler.onError();
		}

		public void onData(ByteBuffer data) {
			// While exchanging, the whole chunk is taken as the key response; data arriving before
			// the request is sent is dropped.
			if(mKeyExchangStatus == KEY_EXCHANGING){
				onExchangeKey(data);
				Log.i("yy-audio", "[tcp-link]on key exchange!");
			}
			else if(mKeyExchangStatus == KEY_EXCHANGED){
					// Decryption comes first because asmProto reads frame lengths from the
					// decrypted bytes.
					decrypt(data);
					asmProto(data);
			}
		}

		@Override
		public void onRelayedData(int uri, ByteBuffer data) {
		}
			
	};
	
	/**
	 * Framing state: mProtoBuf stays in write mode holding undelivered bytes, mProtoLen is the
	 * length of the frame at its head, mBytesBuf is scratch for copying one frame out, and mOutBuf
	 * holds what is passed on; frames longer than mOutBuf's 10250 bytes are rejected.
	 */
	private int mProtoLen = 0;
	private byte[] mBytesBuf = new byte[10250 * 2];
	private ByteBuffer mProtoBuf = ByteBuffer.allocate(10250 * 2);
	private ByteBuffer mOutBuf = ByteBuffer.allocate(10250);
	private static final int kExchangeKeyUriReq = 0x1104;	
	private static final int kExchangeKeyUriRes = 0x8702;	
	private RC4Crypt mCrypt = new RC4Crypt();
	private ProtoRSA rsa = null;
	
	public TCPSecureLink(NetworkLooper looper, InetSocketAddress addr, ILinkHandler linkHandler) {
		super(addr, linkHandler);
		mLink = new TCPLink(looper, addr, mInternalLinkHandler);
		mLinkHandler = linkHandler;
		mKeyExchangStatus = KEY_NOT_EXCHANGED;
	}

	@Override
	public boolean connect() {
	return mLink.connect();
	}

	public void close() {
		mLink.close();
	}

	@Override
	public boolean sendData(ByteBuffer data) {
		// Data must not go out before both ends share the RC4 key, so the send is refused rather
		// than queued.
		if(mKeyExchangStatus != KEY_EXCHANGED){
			return false;
		}
		encrypt(data);
		return mLink.sendData(data);
	}

	/**
	 * Copies the chunk into mOutBuf so readRC4Key sees it from index 0 with the limit at its
	 * length, then empties the caller's buffer.
	 */
	private void onExchangeKey(ByteBuffer buf){
		mOutBuf.clear();
		mOutBuf.put(buf);
		mOutBuf.flip();
		buf.clear();
		if(readRC4Key(mOutBuf)){
			mKeyExchangStatus = KEY_EXCHANGED;
			
			if(mLinkHandler != null){
				mLinkHandler.onConnected();
			}
		}else {
			Log.e("yy-network", "readRC4Key failed connId = " + mConnId);
			mLink.onError();
		}
	}

	private void asmProto(ByteBuffer buf){
		// Appends the decrypted chunk, then delivers as many whole frames as are buffered, leaving
		// a partial frame for the next call.
		mProtoBuf.put(buf);
		buf.clear();
		while (true) {
			if (mProtoBuf.position() >= 4) {
				mProtoBuf.order(ByteOrder.LITTLE_ENDIAN);
				int headInt = mProtoBuf.getInt(0);
				// compact header: length is stored in the upper bits of the first short
				if ((headInt & 0x80000000) != 0) {
					// Example: a first short of 0x0500 gives a length of 0x50, 80 bytes;
					// peekCompactUri reads the low four bits of the same short as the uri.
					short lenShort = mProtoBuf.getShort(0);
					mProtoLen = (lenShort >> 4);
				} else {
					mProtoLen = headInt;
				}
				// A zero, negative or oversize length means the stream can no longer be split, so
				// buffered bytes are discarded and the link is failed.
				if (mProtoLen <= 0 || mProtoLen > mOutBuf.capacity() || mProtoLen > mBytesBuf.length) {
					Log.e("yy-network", "invalid proto length " + mProtoLen + " connId = " + mConnId);
					mProtoBuf.clear();
					mProtoLen = 0;
					mLink.onError();
					return;
				}
			} else {
				break;
			}

			if (mProtoBuf.position() >= mProtoLen) {
				// Flip, get and compact remove exactly one frame and leave the rest at index 0 in
				// write mode, so the loop reads the next header there; with 30 bytes buffered and
				// a 20-byte frame, position ends at 10.
				mProtoBuf.flip();
				mProtoBuf.get(mBytesBuf, 0, mProtoLen);
				mProtoBuf.compact();
				mOutBuf.clear();
				mOutBuf.put(mBytesBuf, 0, mProtoLen);
				mOutBuf.flip();

				// mOutBuf is reused for every frame, so its contents are overwritten by the next
				// one.
				if (mLinkHandler != null) {
					mLinkHandler.onData(mOutBuf);
				}
			} else {
				break;
			}
		}
	}

	private boolean getRC4Key() {
		Log.i("yy-network", "Exchange key with server " + mSockAddr.toString());
		// Generation is tried up to five times; an exception is only logged and counts as a failed
		// try.
		for (int i = 0 ; i < 5 ; i++) {
			try {
				rsa = ProtoRSA.generate();
			} catch (Exception e) {
				Log.w("yy-network", "ProtoRSA.generate fail", e);
			}
			if (rsa != null)
				break;
		}
		if (rsa == null) {
			Log.e("yy-network", "ProtoRSA.generate fail finally");
			return false;
		}
		
		// toByteArray gives big-endian two's-complement bytes, so either value may carry a leading
		// zero byte.
		byte[] rsa_e = rsa.getPublicKey().getPublicExponent().toByteArray();
		byte[] rsa_n = rsa.getPublicKey().getModulus().toByteArray();
		
		PExchangeKey exchangeKey = new PExchangeKey(kExchangeKeyUriReq, rsa_e, rsa_n);
		ByteBuffer out = IProtoHelper.protoToByteBuffer(exchangeKey.uri, exchangeKey);
		return mLink.sendData(out);
	}
	
	private boolean readRC4Key(ByteBuffer data) {
		// The response must arrive as one complete frame in one read: its header length has to
		// equal the bytes received and its uri must be the exchange response.
		if ((IProtoHelper.peekUri(data) != kExchangeKeyUriRes) || (IProtoHelper.peekLength(data) != data.limit())) {
			Log.e("yy-network", "rc4key from media server is not valid");
			return false;
		}
		PExchangeKeyRes res = new PExchangeKeyRes();
		IProtoHelper.skipHeader(data);
		try {
			res.unmarshall(data);
		} catch (InvalidProtocolData e) {
			e.printStackTrace();
			return false;
		}
		
		// An empty session key is rejected like an undecryptable one; otherwise the decrypted
		// bytes become the RC4 key for both directions.
		if (res.encSessionKey.length > 0) {
			byte[] rc4key = rsa.decryptData(res.encSessionKey);

			if (rc4key == null) {
				Log.e("yy-network", "rc4key from media server is not valid");
				return false;
			}

			mCrypt.setKey(rc4key);
			Log.i("yy-network", "Exchange key Succeed");
			return true;
		} else {
			Log.e("yy-network", "rc4key from media server is not valid");
			return false;
		}
	}

	private boolean encrypt(ByteBuffer data) {
		if (mCrypt != null)
			return mCrypt.encrypt(data);
		else
			return false;
	}

	private boolean decrypt(ByteBuffer data) {
		if (mCrypt != null)
			return mCrypt.decrypt(data);
		else
			return false;
	}
}
