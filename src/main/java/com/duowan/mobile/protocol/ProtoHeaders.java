/*
 * Peeks little-endian header fields with absolute reads, letting a parser tell compact from
 * full-header messages and get their uri or length without consuming bytes.
 */
package com.duowan.mobile.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ProtoHeaders {

	public static boolean peekCompactHeader(ByteBuffer message) {
		message.order(ByteOrder.LITTLE_ENDIAN);
		int head = message.getInt(0);
		message.rewind();
		return (head & 0x80000000) != 0;
	}

	public static int peekCompactUri(ByteBuffer message) {
		message.order(ByteOrder.LITTLE_ENDIAN);
		short head = message.getShort(0);
		message.rewind();
		return head & 0x0F;
	}

	public static int peekUri(ByteBuffer message) {
		message.order(ByteOrder.LITTLE_ENDIAN);
		return message.getInt(4);
	}

	public static int peekCompactLength(ByteBuffer message) {
		message.order(ByteOrder.LITTLE_ENDIAN);
		short head = message.getShort(0);
		message.rewind();
		// Bits 4–15 of the first short; a short of 0x0123 gives 0x12, which is 18.
		return (head & 0xFFF0) >> 4;
	}

}
