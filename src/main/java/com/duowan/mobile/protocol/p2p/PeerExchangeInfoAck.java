/*
 * Header-only acknowledgement of exchange info, 10 bytes long: a length, the command code and a
 * fixed short, with no body.
 */
package com.duowan.mobile.protocol.p2p;

import com.duowan.mobile.protocol.Marshallable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PeerExchangeInfoAck implements Marshallable {
	
	public static final int SIZE = 10;
	
	@Override
	public int size() {
		return SIZE;
	}

	@Override
	public ByteBuffer marshall(ByteBuffer in) {
		in.putInt(SIZE);
		in.putInt(P2PCmds.EXCHANGE_INFO_ACK);
		in.putShort((short)0xc8);
		return in;
	}

	@Override
	public void unmarshall(ByteBuffer out) {
		// Leaves the caller's buffer in little-endian order and only advances past the header.
		out.order(ByteOrder.LITTLE_ENDIAN);
		// skip length, command and status header
		out.position(out.position()+ 4+4+2);
	}

}
