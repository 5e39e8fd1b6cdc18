/*
 * Builds and parses the 14-byte exchange-info message: a length, the command code, a fixed short
 * and a 4-byte flag bitmask.
 */
package com.duowan.mobile.protocol.p2p;

import com.duowan.mobile.protocol.Marshallable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PeerExchangeInfo implements Marshallable {
	
	public static final int SIZE = 14;
	public static final int kEnableAutoFlesh = 1; 
	
	private int flag = 0;
	
	public void setEnableAutoFlesh() {
		flag |= kEnableAutoFlesh;
	}
	
	public boolean isAutoFleshEnabled() {
		return (flag & kEnableAutoFlesh) != 0;
	}

	@Override
	public int size() {
		return SIZE;
	}

	@Override
	public ByteBuffer marshall(ByteBuffer in) {
		in.putInt(SIZE);
		in.putInt(P2PCmds.EXCHANGE_INFO);
		in.putShort((short)0xc8);
		in.putInt(flag);
		return in;
	}

	@Override
	public void unmarshall(ByteBuffer out) {
		// Switches the caller's buffer to little-endian, which stays in effect after return, then
		// skips the 10-byte header without checking it.
		out.order(ByteOrder.LITTLE_ENDIAN);
		// skip length, command and status header
		out.position(out.position()+ 4+4+2);
		flag = out.getInt();
	}

}
