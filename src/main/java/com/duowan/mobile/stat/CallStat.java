/*
 * Serializes five call-level counters as a 30-byte tagged record and formats them as text for
 * logging.
 */
package com.duowan.mobile.stat;

import com.duowan.mobile.protocol.Marshallable;

import java.nio.ByteBuffer;

public class CallStat implements Marshallable {

	/**
	 * Five entries of a 2-byte tag plus a 4-byte value, so 5 × 6 = 30.
	 */
	public static final int SIZE = 30;

	public int sendBytes;
	public int recvBytes;
	public int callTime;
	public int connectTime ;
	public int p2pLastTime;
	
    @Override
    public int size() {
        return SIZE;
    }

    // each value is preceded by its field tag
    @Override
    public ByteBuffer marshall(ByteBuffer in) {
        in.putShort((short) 63);
        in.putInt(sendBytes);
        in.putShort((short) 64);
        in.putInt(recvBytes);
        in.putShort((short) 65);
        in.putInt(callTime);
        in.putShort((short) 66);
        in.putInt(connectTime);
        // The last tag is 95 rather than 67, so the tags are not a simple running sequence and
        // must be kept exactly as written.
        in.putShort((short) 95);
        in.putInt(p2pLastTime);
        return in;
    }

    @Override
    public void unmarshall(ByteBuffer out) {

    }

	@Override
	public String toString() {
		return "[CallStat] sendBytes=" + sendBytes + ", recvBytes=" + recvBytes
				+ ", callTime=" + callTime + ", connectTime=" + connectTime
				+ ", p2pLastTime=" + p2pLastTime;
	}
    
    

}
