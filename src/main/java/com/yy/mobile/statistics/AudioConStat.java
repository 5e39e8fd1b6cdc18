/*
 * Holds audio connection counters and round-trip times that callers fill through public fields,
 * and writes them out as a flat list of entries, each a 2-byte short tag followed by a 4-byte int
 * value. The buffer it writes into comes from the caller, and size() reports the fixed byte count
 * that marshall() adds. Every field is written on each call, whether or not it was ever set.
 */
package com.yy.mobile.statistics;

import com.duowan.mobile.protocol.Marshallable;

import java.nio.ByteBuffer;

public class AudioConStat implements Marshallable{
	/**
	 * 156 is 26 entries of 6 bytes each (2-byte tag plus 4-byte int), so adding or removing an
	 * entry in marshall() means changing this value too.
	 */
	public static final int SIZE = 156;

	public int sendCodeRate;
	public int recvCodeRate;
	public int pktSendTotal;
	public int pktDataSendNoDup;
	public int pktDataSendAll;
	public int pktRecvTotal;
	public int pktDataRecvNoDup;
	public int pktDataRecvAll;

	public int maxTotalRtt;
	public int minTotalRtt;
	public int avgTotalRtt;

	/**
	 * The per-segment RTT fields start at 0 and are still written as 0 if never assigned.
	 */
	public int maxRttClientToMs = 0;
	public int maxRttMsToMs = 0;
	public int maxRttMsToRelay = 0;
	public int maxRttRelayToMs = 0;
	public int maxRttMsToClient = 0;

	public int minRttClientToMs = 0;
	public int minRttMsToMs = 0;
	public int minRttMsToRelay = 0;
	public int minRttRelayToMs = 0;
	public int minRttMsToClient = 0;

	public int avgRttClientToMs = 0;
	public int avgRttMsToMs = 0;
	public int avgRttMsToRelay = 0;
	public int avgRttRelayToMs = 0;
	public int avgRttMsToClient = 0;

	@Override
	public int size() {
		return SIZE;
	}
	@Override
	public ByteBuffer marshall(ByteBuffer bb) {
		// Entries go out in ascending tag order rather than field declaration order; for example
		// pktRecvTotal (tag 4) is written before pktDataSendNoDup (tag 5), so the tag identifies
		// each value.
		bb.putShort((short)33);
		bb.putInt(sendCodeRate);
		bb.putShort((short)34);
		bb.putInt(recvCodeRate);
		bb.putShort((short)1);
		bb.putInt(pktSendTotal);
		bb.putShort((short)4);
		bb.putInt(pktRecvTotal);
		bb.putShort((short)5);
		bb.putInt(pktDataSendNoDup);
		bb.putShort((short)6);
		bb.putInt(pktDataSendAll);
		bb.putShort((short)11);
		bb.putInt(pktDataRecvNoDup);
		bb.putShort((short)12);
		bb.putInt(pktDataRecvAll);

		bb.putShort((short)96);
		bb.putInt(maxTotalRtt);
		bb.putShort((short)97);
		bb.putInt(minTotalRtt);
		bb.putShort((short)98);
		bb.putInt(avgTotalRtt);

		// The segment RTTs use tags 141 to 155 in three blocks: five maximums, then five minimums,
		// then five averages, with the segments in the same order inside each block.
		bb.putShort((short)141);
		bb.putInt(maxRttClientToMs);
		bb.putShort((short)142);
		bb.putInt(maxRttMsToMs);
		bb.putShort((short)143);
		bb.putInt(maxRttMsToRelay);
		bb.putShort((short)144);
		bb.putInt(maxRttRelayToMs);
		bb.putShort((short)145);
		bb.putInt(maxRttMsToClient);
		bb.putShort((short)146);
		bb.putInt(minRttClientToMs);
		bb.putShort((short)147);
		bb.putInt(minRttMsToMs);
		bb.putShort((short)148);
		bb.putInt(minRttMsToRelay);
		bb.putShort((short)149);
		bb.putInt(minRttRelayToMs);
		bb.putShort((short)150);
		bb.putInt(minRttMsToClient);
		bb.putShort((short)151);
		bb.putInt(avgRttClientToMs);
		bb.putShort((short)152);
		bb.putInt(avgRttMsToMs);
		bb.putShort((short)153);
		bb.putInt(avgRttMsToRelay);
		bb.putShort((short)154);
		bb.putInt(avgRttRelayToMs);
		bb.putShort((short)155);
		bb.putInt(avgRttMsToClient);
		
		// The same buffer is returned, with its position advanced by 156 bytes; it must have at
		// least size() bytes remaining or ByteBuffer throws BufferOverflowException.
		return bb;
	}
	@Override
	public void unmarshall(ByteBuffer bb) {
	}
	@Override
	public String toString() {
		return "[AudioConStat] sendCodeRate=" + sendCodeRate + ", recvCodeRate=" + recvCodeRate + ", pktSendTotal=" + pktSendTotal
				+ ", pktDataSendNoDup=" + pktDataSendNoDup + ", pktDataSendAll=" + pktDataSendAll + ", pktRecvTotal=" + pktRecvTotal + ", pktDataRecvNoDup=" + pktDataRecvNoDup
				+ ", pktDataRecvAll=" + pktDataRecvAll + ", maxTotalRtt=" + maxTotalRtt + ", minTotalRtt=" + minTotalRtt + ", avgTotalRtt=" + avgTotalRtt;
	}
}
