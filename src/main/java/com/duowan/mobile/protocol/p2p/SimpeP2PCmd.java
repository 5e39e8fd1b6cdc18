/*
 * Marshals a bare 4-byte command code with no payload, for commands that carry nothing else.
 */
package com.duowan.mobile.protocol.p2p;

import com.duowan.mobile.protocol.Marshallable;

import java.nio.ByteBuffer;

public class SimpeP2PCmd implements Marshallable {
	public static final int SIZE = 4;
	public int cmd;
	public int size() {
		return SIZE;
	}

	public ByteBuffer marshall(ByteBuffer in) {
		in.putInt(cmd);
		return in;
	}

	public void unmarshall(ByteBuffer out) {
		cmd = out.getInt();
	}
}
