/*
 * Prefixes any Marshallable payload with a 4-byte command code. payload must already be assigned,
 * since unmarshall decodes into that existing instance.
 */
package com.duowan.mobile.protocol.p2p;

import com.duowan.mobile.protocol.Marshallable;

import java.nio.ByteBuffer;

public class PayloadP2PCmd<T extends Marshallable> implements Marshallable {
	private static final int SIZE = 4;
	public int cmd;
	public T payload;

	public int size() {
		return SIZE + payload.size();
	}

	public ByteBuffer marshall(ByteBuffer in) {
		in.putInt(cmd);
		payload.marshall(in);
		return in;
	}

	public void unmarshall(ByteBuffer out) {
		cmd = out.getInt();
		payload.unmarshall(out);
	}
}
