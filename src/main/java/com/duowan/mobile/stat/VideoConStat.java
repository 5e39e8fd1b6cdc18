/*
 * Holds one reporting step's video link counters and writes them as a flat run of tag-value
 * entries, so it can be added as a part of a StatToMS report. Callers fill the public fields,
 * size() gives the fixed byte count to reserve, and marshall() appends every entry at the buffer's
 * position.
 */
package com.duowan.mobile.stat;

import com.duowan.mobile.protocol.Marshallable;

import java.nio.ByteBuffer;

/**
 * Video link figures for one reporting step, sent to the media server as tagged entries (a 2-byte
 * tag and a 4-byte int each), like its audio twin AudioConStat, whose tags the shared fields keep.
 */
public class VideoConStat implements Marshallable {
    /**
     * 32 entries of 6 bytes each (a 2-byte tag plus a 4-byte int) make 192 bytes. marshall writes
     * exactly that many, so adding or dropping an entry must change this figure.
     */
    public static final int SIZE = 32 * 6;

    public int sendCodeRate;
    public int recvCodeRate;
    public int pktSendTotal;
    public int pktRecvTotal;
    public int pktDataSendNoDup;
    public int pktDataSendAll;
    public int pktDataRecvNoDup;
    public int pktDataRecvAll;
    public int pktDataSendFec;
    public int pktDataSendNoAck;
    public int pktDataRecvLost;
    public int pktDataRecvPlayed;
    public int pktDataRecvRestored;
    public int pktDataRecvLinkLost;
    public int sendFecCodeRate;
    public int recvFecCodeRate;
    public int captureRate;
    public int frameRate;
    public int configFrameRate;
    public int configVideoCodeRate;
    public int avgSendQueueLen;
    public int maxSendQueueLen;
    public int avgSendWaitTime;
    public int maxSendWaitTime;
    public int avgRto;
    public int maxRto;
    public int minRto;
    /**
     * Five buckets, each sent under its own tag from 17 to 21. The array must hold at least 5 ints
     * or marshall throws ArrayIndexOutOfBoundsException.
     */
    public int[] pktDataRecvLinkLostDist = new int[5];

    @Override
    public int size() {
        // Fixed, whatever the field values are, because every entry is always written.
        return SIZE;
    }

    @Override
    public ByteBuffer marshall(ByteBuffer bb) {
        // Entries go out in this fixed order, not in tag order. Values follow the buffer's byte
        // order, which is big-endian unless the caller set another. The buffer needs SIZE bytes
        // remaining; otherwise a BufferOverflowException is thrown partway, with the earlier
        // entries already written.
        bb.putShort((short) 33);
        bb.putInt(sendCodeRate);
        bb.putShort((short) 34);
        bb.putInt(recvCodeRate);
        bb.putShort((short) 1);
        bb.putInt(pktSendTotal);
        bb.putShort((short) 4);
        bb.putInt(pktRecvTotal);
        bb.putShort((short) 5);
        bb.putInt(pktDataSendNoDup);
        bb.putShort((short) 6);
        bb.putInt(pktDataSendAll);
        bb.putShort((short) 11);
        bb.putInt(pktDataRecvNoDup);
        bb.putShort((short) 12);
        bb.putInt(pktDataRecvAll);
        bb.putShort((short) 7);
        bb.putInt(pktDataSendFec);
        bb.putShort((short) 8);
        bb.putInt(pktDataSendNoAck);
        bb.putShort((short) 13);
        bb.putInt(pktDataRecvLost);
        bb.putShort((short) 14);
        bb.putInt(pktDataRecvPlayed);
        bb.putShort((short) 15);
        bb.putInt(pktDataRecvRestored);
        bb.putShort((short) 16);
        bb.putInt(pktDataRecvLinkLost);
        bb.putShort((short) 17);
        bb.putInt(pktDataRecvLinkLostDist[0]);
        bb.putShort((short) 18);
        bb.putInt(pktDataRecvLinkLostDist[1]);
        bb.putShort((short) 19);
        bb.putInt(pktDataRecvLinkLostDist[2]);
        bb.putShort((short) 20);
        bb.putInt(pktDataRecvLinkLostDist[3]);
        bb.putShort((short) 21);
        bb.putInt(pktDataRecvLinkLostDist[4]);
        bb.putShort((short) 35);
        bb.putInt(sendFecCodeRate);
        bb.putShort((short) 36);
        bb.putInt(recvFecCodeRate);
        bb.putShort((short) 37);
        bb.putInt(captureRate);
        bb.putShort((short) 38);
        bb.putInt(frameRate);
        bb.putShort((short) 39);
        bb.putInt(configFrameRate);
        bb.putShort((short) 42);
        bb.putInt(configVideoCodeRate);
        bb.putShort((short) 43);
        bb.putInt(avgSendQueueLen);
        bb.putShort((short) 44);
        bb.putInt(maxSendQueueLen);
        bb.putShort((short) 45);
        bb.putInt(avgSendWaitTime);
        bb.putShort((short) 46);
        bb.putInt(maxSendWaitTime);
        bb.putShort((short) 47);
        bb.putInt(avgRto);
        bb.putShort((short) 48);
        bb.putInt(maxRto);
        bb.putShort((short) 49);
        bb.putInt(minRto);
        return bb;
    }

    @Override
    public void unmarshall(ByteBuffer bb) {
    }
}
