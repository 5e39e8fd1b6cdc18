/*
 * Passes each outgoing voice packet to a FecSenderQueue kept per destination uid. Every FEC
 * payload that queue returns is stamped with the current sid, serialized and sent through the data
 * source. Queues are created on first use with a 2x2 grid. toChatQualityVoiceExFEC builds the
 * compact layout that FecReceiver.parseChatQualityVoiceExFEC reads back.
 */
package com.duowan.mobile.xiaomi.media.fec;

import android.util.SparseArray;

import com.duowan.mobile.xiaomi.media.MediaProto;
import com.yy.mobile.audio.IDataSource;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

public class FecSender {

    public final static int DEFAULT_ROW_COUNT = 2;
    public final static int DEFAULT_COL_COUNT = 2;

    private int rowCount = DEFAULT_ROW_COUNT;
    private int colCount = DEFAULT_COL_COUNT;

    private IDataSource mDataSender;
    private int mSid;

    private SparseArray<FecSenderQueue> uidSenderQueues = new SparseArray<FecSenderQueue>();

    public void setDataSource(IDataSource dataSender) {
        mDataSender = dataSender;
    }

    public void setSid(int sid) {

        mSid = sid;
    }

    public void onVoicePacketSent(boolean isCompact, byte[] rawPacket, int to, int seq) {

        // SparseArray may shift entries when a key is inserted, so the index is looked up again
        // after put.
        int index = uidSenderQueues.indexOfKey(to);

        if (index < 0) {
            FecSenderQueue dstQueue = new FecSenderQueue();
            dstQueue.reset(rowCount, colCount);

            uidSenderQueues.put(to, dstQueue);
            index = uidSenderQueues.indexOfKey(to);
        }

        FecSenderQueue queue = uidSenderQueues.valueAt(index);
        List<MediaProto.VoiceFecData> list = queue.onVoicePacketSent(isCompact, rawPacket, to, seq);

        // With no data source set, the FEC data is produced and discarded, although the queue has
        // still recorded the packet.
        if(mDataSender!= null)
        {
            for (MediaProto.VoiceFecData fecData : list) {
                fecData.sid = mSid;

                byte[] message = MediaProto.toVoiceFecDataPacket(fecData.isCompact, fecData.rowCount, fecData.colCount, fecData.fromUid, fecData.seq, fecData.sid, fecData.type, fecData.resetFlag,
                        fecData.payload);
                mDataSender.send(ByteBuffer.wrap(message));
            }
        }
    }
    
    /**
     * The header is 22 bytes: a 2-byte total length, a zero byte, fnum, seq, stamp, from, ssrc,
     * type and fidx, which 19 plus the 3 added below cover. Each payload set adds 1 offset byte, 2
     * length bytes and its data, and the second set is added only when fnum exceeds 1. A 10-byte
     * first payload alone gives 35. The receiver compares this total with its read position to
     * find a second set.
     */
    public static byte[] toChatQualityVoiceExFEC(byte fnum, int seq,
            int stamp, int from, byte ssrc, byte type, int fidx, byte foff1,
            byte[] payload1, int payload1Len,
            byte foff2, byte[] payload2, int payload2Len) {
        int capacity = 19;
        if (payload1Len > 0) {
            capacity += (1 + 2 + payload1Len);
        }

        if (payload2Len > 0 && fnum > 1) {
            capacity += (1 + 2 + payload2Len );
        }
        
        capacity += 3;
        
        ByteBuffer bb = ByteBuffer.allocate(capacity);
        
        bb.putShort((short) capacity); // FCMLX
        bb.put((byte)0);    // default value
        bb.put(fnum);   // fnum
        bb.putInt(seq);
        bb.putInt(stamp);
        bb.putInt(from);
        bb.put(ssrc);
        bb.put(type);
        bb.putInt(fidx);
        
        if(payload1Len >0)
        {
            bb.put(foff1);
            bb.putShort((short)payload1Len);
            bb.put(payload1, 0, payload1Len);

        }
        if(payload2Len >0 && fnum > 1)
        {
            bb.put(foff2);
            bb.putShort((short)payload2Len);
            bb.put(payload2, 0, payload2Len);
        }
        
        ((Buffer) bb).rewind();
        return bb.array();
        
    }
}
