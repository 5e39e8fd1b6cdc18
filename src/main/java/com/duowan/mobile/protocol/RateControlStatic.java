/*
 * Wraps a Marshallable stats payload in a fixed little-endian header; size() adds 18 header bytes
 * to the payload size, and marshall writes the header and then the payload.
 */
package com.duowan.mobile.protocol;

import com.duowan.mobile.env.Env;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RateControlStatic<T extends Marshallable> {
	// uint32_t size + uint32_t uri + uint16_t = 10 + 4(uid) + 4(count)
	public T stats;

	public int size() {
		return stats.size() + 10 + 8;
	}

	public ByteBuffer marshall(ByteBuffer bb) {
		ByteBuffer pktBuf = bb;
		int size = size();
		// A buffer limit smaller than size() yields null, not a partial packet.
		if (pktBuf.limit() < size) {
			pktBuf = null;
		} else {
			pktBuf.clear();
			pktBuf.order(ByteOrder.LITTLE_ENDIAN);
			pktBuf.putInt(size); // length
			pktBuf.putInt(222722);
			pktBuf.putShort((short) 200);
			pktBuf.putInt(Env.videoId().uid); // videoUid
			pktBuf.putInt(stats.size() / 6);
			stats.marshall(pktBuf);
			pktBuf.flip();
		}
		return pktBuf;
	}
}
