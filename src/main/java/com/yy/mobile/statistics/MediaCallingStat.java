/*
 * A per-call snapshot of connection, device, codec and loss-bucket counters that callers fill
 * through public fields, written as short-tag/int entries. Twenty-one entries are always written.
 * Four more (echo delay, volume adjust, AEC delay, AEC error) are written only when their
 * condition holds. size() subtracts 6 bytes for each of those that is skipped, so it matches what
 * marshall() actually writes.
 */
package com.yy.mobile.statistics;

import com.duowan.mobile.protocol.Marshallable;

import java.nio.ByteBuffer;

public class MediaCallingStat implements Marshallable{
	/**
	 * 150 is the maximum: 25 entries of 6 bytes, reached when all four optional entries are
	 * present.
	 */
	public static final int SIZE = 150;

	public int connectorNum;
	public int playerNum;
	public int netType;
	public int processMem;
	public int processCPU;
	public int codec;
	public int linkCount;
	public int linkLossCount;
	public int playLossStatic1;
	public int playLossStatic2;
	public int playLossStatic3;
	public int playLossStatic4;
	public int playLossStatic5;
	public int playLossStatic6;
	public int linkLossStatic1;
	public int linkLossStatic2;
	public int linkLossStatic3;
	public int linkLossStatic4;
	public int linkLossStatic5;
	public int linkLossStatic6;
	public int echoDelay = 0;
	/**
	 * The default of 5 is written even if never set, since this entry is always included.
	 */
	public int peerNetType = 5;
	public int volumnAdjustStat = 0;
	public int webrtcAecDelay = 0;
	public int webrtcAecErr = 0;

	@Override
	public int size() {
		int size = SIZE;
		// optional entries (6 bytes each) are left out of marshall()
		if(echoDelay <= 0)
			size -= 6;
		// Each condition here must be the exact negation of the matching one in marshall(). With
		// all defaults, echoDelay 0, volumnAdjustStat 0 and webrtcAecErr 0 are skipped while
		// webrtcAecDelay 0 is written (>= 0), giving 150 - 18 = 132.
		if(volumnAdjustStat == 0)
			size -= 6;
		// Only a negative AEC delay is left out, so a delay of 0 still counts toward the size.
		if(webrtcAecDelay < 0)
			size -= 6;
		if(webrtcAecErr == 0)
			size -= 6;
		return size;
	}
	@Override
	public ByteBuffer marshall(ByteBuffer bb) {
		bb.putShort((short)133);
		bb.putInt(connectorNum);
		bb.putShort((short)132);
		bb.putInt(playerNum);
		bb.putShort((short)67);
		bb.putInt(netType);
		bb.putShort((short)62);
		bb.putInt(processMem);
		bb.putShort((short)61);
		bb.putInt(processCPU);
		bb.putShort((short)110);
		bb.putInt(codec);

		bb.putShort((short)113);
		bb.putInt(linkCount);
		bb.putShort((short)114);
		bb.putInt(linkLossCount);

		bb.putShort((short)118);
		bb.putInt(playLossStatic1);
		bb.putShort((short)119);
		bb.putInt(playLossStatic2);
		bb.putShort((short)120);
		bb.putInt(playLossStatic3);
		bb.putShort((short)121);
		bb.putInt(playLossStatic4);
		bb.putShort((short)122);
		bb.putInt(playLossStatic5);
		bb.putShort((short)123);
		bb.putInt(playLossStatic6);

		bb.putShort((short)125);
		bb.putInt(linkLossStatic1);
		bb.putShort((short)126);
		bb.putInt(linkLossStatic2);
		bb.putShort((short)127);
		bb.putInt(linkLossStatic3);
		bb.putShort((short)128);
		bb.putInt(linkLossStatic4);
		bb.putShort((short)129);
		bb.putInt(linkLossStatic5);
		bb.putShort((short)130);
		bb.putInt(linkLossStatic6);

		// Every optional entry that is written shifts the later entries by 6 bytes.
		if(echoDelay > 0){
			bb.putShort((short)134);
			bb.putInt(echoDelay);
		}
		if(volumnAdjustStat != 0){
			bb.putShort((short)156);
			bb.putInt(volumnAdjustStat);
		}
		if(webrtcAecDelay >= 0){
			bb.putShort((short)157);
			bb.putInt(webrtcAecDelay);
		}
		if(webrtcAecErr != 0){
			bb.putShort((short)158);
			bb.putInt(webrtcAecErr);
		}
		// peerNetType always comes last, after whichever optional entries were written, so its
		// offset varies from 120 to 144.
		bb.putShort((short)137);
		bb.putInt(peerNetType);
		
		return bb;
	}
	@Override
	public void unmarshall(ByteBuffer bb) {
	}

	@Override
	public String toString() {
		return "[MediaCallingStat] connectorNum=" + connectorNum + ", playerNum=" + playerNum + ", netType=" + netType + ", processMem=" + processMem + ", processCPU=" + processCPU
				+ ", codec=" + codec + ", linkCount=" + linkCount + ", linkLossCount=" + linkLossCount + 
				", playLossStatic1=" + playLossStatic1 + ", playLossStatic2=" + playLossStatic2 + ", playLossStatic3=" + playLossStatic3 + 
				", playLossStatic4=" + playLossStatic4 + ", playLossStatic5=" + playLossStatic5 + ", playLossStatic5+=" + playLossStatic6 + 
				", linkLossStatic1=" + linkLossStatic1 + ", linkLossStatic2=" + linkLossStatic2 + ", linkLossStatic3=" + linkLossStatic3 + 
				", linkLossStatic4=" + linkLossStatic4 + ", linkLossStatic5=" + linkLossStatic5 + ", linkLossStatic5+=" + linkLossStatic6 +
				", echoDelay=" + echoDelay;
	}
}
