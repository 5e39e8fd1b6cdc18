/*
 * Receives FEC data and voice packets per sender uid, passes them into a per-uid FecReceiverQueue,
 * and turns each packet the queues rebuild back into a VoiceFrame for the registered handler. A
 * queue is created only when FEC data arrives from a uid, so voice packets from a uid with no
 * queue are ignored. onFecData and onVoicePacket are synchronized on the singleton, so queue
 * lookup, creation and cleanup do not interleave. Recovered bytes are decoded either with the
 * fixed compact layout read by parseChatQualityVoiceExFEC or by the uri found in the packet.
 * setVoiceDataHandler has to be called before anything is recovered.
 */
package com.duowan.mobile.xiaomi.media.fec;

import android.util.SparseArray;

import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.media.MediaProto;
import com.duowan.mobile.xiaomi.media.VoiceFrame;
import com.duowan.mobile.xiaomi.media.protocol.MediaDataUtils;
import com.yy.mobile.audio.AudioIntefaces;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;

public class FecReceiver {

    private static FecReceiver instance;
    
    /**
     * 多少秒不通信，就把队列清除掉。
     */
    public final int MAX_QUEUE_UNALIVE_TIME = 300;
    
    /** uid -> fec queue */
    private SparseArray<FecReceiverQueue> uidFecQueues;
    
    /**
     * Gets every recovered frame. The boolean it is passed is true for the Ex packet type, whether
     * that packet was compact or not.
     */
    private AudioIntefaces.IVoiceDataHandler voiceDataHandler;
    
    private FecReceiver() {
        uidFecQueues = new SparseArray<FecReceiverQueue>();
    }

    public static synchronized FecReceiver getInstance() {

        if (instance == null) {
            instance = new FecReceiver();
        }

        return instance;
    }
    
    public void setVoiceDataHandler(AudioIntefaces.IVoiceDataHandler voiceDataHandler)
    {
        this.voiceDataHandler = voiceDataHandler;
    }
    
    /**
     * Only routes to an existing queue. The sequence is passed on unchanged and is halved inside
     * the queue.
     */
    public synchronized void onVoicePacket(boolean compact, byte[] rawPacket, int sequence, int uid) {
        
        int i = uidFecQueues.indexOfKey(uid);
        
        if (i >= 0) {
            List<byte[]> recoveredPackets = uidFecQueues.valueAt(i).onVoicePacket(compact, rawPacket, sequence);
            for (byte[] recoveredPacket : recoveredPackets) {
                sendRecoveredPacketBack(compact, recoveredPacket);
            }
        }
    }

    private void sendRecoveredPacketBack(boolean compact, byte[] recoveredPacket) {

        // Compact packets carry no uri, so they are decoded with the fixed layout. A truncated
        // buffer throws BufferUnderflowException, either from a read or from the parser's length
        // checks, and the packet is then dropped.
        if (compact) {
            MediaProto.ChatQualityVoiceExRes res;
            try {
                res = parseChatQualityVoiceExFEC(recoveredPacket);
            } catch (BufferUnderflowException e) {
                Log.w("yy-fec", "[FEC]recovered Compact packet is truncated");
                return;
            }
            VoiceFrame voiceFrame = new VoiceFrame(res);
            if (voiceFrame.validate()) {
                Log.d("yy-fec", "[FEC]recovered Compact PChatQualityVoiceRes:" + res.seq);
                voiceDataHandler.onVoiceData(voiceFrame, true);
            }
        }
        else {
            // Non-compact packets are dispatched by their uri. Unknown uris, packets that fail to
            // parse and frames that fail validation produce nothing.
            int uri = MediaDataUtils.pickUri(recoveredPacket);
            switch (uri) {
                case 9730: // PChatVoice
                    MediaProto.ChatVoice chatVoice = new MediaProto.ChatVoice();
                    if (chatVoice.parse(recoveredPacket)) {
                        chatVoice.rawPacket = recoveredPacket;
                        VoiceFrame voiceFrame = new VoiceFrame(chatVoice);
                        if (voiceFrame.validate()) {
                            Log.d("yy-fec", "[FEC]recovered PChatVoice:" + chatVoice.seq);
                            voiceDataHandler.onVoiceData(voiceFrame, false);
                        }
                    }
                    break;
                case 46082: // PChatQualityVoiceRes
                    MediaProto.ChatQualityVoiceRes qualityRes = new MediaProto.ChatQualityVoiceRes();
                    if (qualityRes.parse(recoveredPacket)) {
                        qualityRes.rawPacket = recoveredPacket;
                        VoiceFrame voiceFrame = new VoiceFrame(qualityRes);
                        if (voiceFrame.validate()) {
                            Log.d("yy-fec", "[FEC]recovered PChatQualityVoiceRes:" + qualityRes.seq);
                            voiceDataHandler.onVoiceData(voiceFrame, false);
                        }
                    }
                    break;
                case 71682: // PChatQualityVoiceExRes
                    MediaProto.ChatQualityVoiceExRes qualityExRes = new MediaProto.ChatQualityVoiceExRes();
                    if (qualityExRes.parse(recoveredPacket)) {
                        qualityExRes.rawPacket = recoveredPacket;
                        VoiceFrame voiceFrame = new VoiceFrame(qualityExRes);
                        if (voiceFrame.validate()) {
                            Log.d("yy-fec", "[FEC]recovered PChatQualityVoiceExRes:" + qualityExRes.seq);
                            voiceDataHandler.onVoiceData(voiceFrame, true);
                        }
                    }
                    break;
            }
        }
    }

    public synchronized void onFecData(MediaProto.VoiceFecData fecData) {

        int index = uidFecQueues.indexOfKey(fecData.fromUid);
        // On the first FEC data from a uid, its row and column counts size the new queue, and they
        // stay fixed for that uid while the queue lives. The checks reject counts that would give
        // an empty grid or a row*col slot count above the int range.
        if (index < 0) {

            if (fecData.rowCount <= 0 || fecData.colCount <= 0
                    || (long) fecData.rowCount * fecData.colCount > Integer.MAX_VALUE) {
                return;
            }

            // Seconds since the epoch, the same unit as MAX_QUEUE_UNALIVE_TIME and the queues'
            // last-package time. Stale queues are swept only here.
            long curTs = new Date().getTime() / 1000;

            // if cannot find proper receiver for incoming packet, create a new one
            cleanupOldQueues(curTs);

            // create a fec queue with suggested row, column count
            FecReceiverQueue newQueue = new FecReceiverQueue();
            newQueue.reset(fecData.rowCount, fecData.colCount);
            newQueue.setLastPackageTime(curTs);

            uidFecQueues.put(fecData.fromUid, newQueue);

            // SparseArray keeps its keys sorted, so an insert can shift positions and the index is
            // looked up again.
            index = uidFecQueues.indexOfKey(fecData.fromUid);

        } else if (fecData.resetFlag) {

            // receive a FEC data, and with reset flag, then will clear the queue.
            uidFecQueues.valueAt(index).clear();
        }

        // If resetFlag cleared an existing queue, all its blocks were just discarded, so this FEC
        // data starts a fresh block.
        List<byte[]> recoveredPackets = uidFecQueues.valueAt(index).onFecData(fecData);
        for (byte[] recoveredPacket : recoveredPackets) {
            sendRecoveredPacketBack(fecData.isCompact, recoveredPacket);
        }
    }

    private void cleanupOldQueues(long curTs) {

        int i = uidFecQueues.size();

        // Walks backwards so that removing the entry at i does not shift the entries still to be
        // checked.
        while (--i >= 0) {

            if (uidFecQueues.valueAt(i).getLastPackageTime() + MAX_QUEUE_UNALIVE_TIME < curTs) {

                uidFecQueues.remove(uidFecQueues.keyAt(i));
            }
        }
    }
    
    /**
     * Inverse of FecSender.toChatQualityVoiceExFEC. It reads a 2-byte total length as part of a
     * 22-byte header, then one offset byte, a 2-byte length and the payload. A length that is
     * negative or larger than the remaining bytes throws BufferUnderflowException, as does any
     * read past the end.
     */
    public static MediaProto.ChatQualityVoiceExRes parseChatQualityVoiceExFEC(byte[] fecdata)
    {
        MediaProto.ChatQualityVoiceExRes ret = new MediaProto.ChatQualityVoiceExRes();

        ByteBuffer in = ByteBuffer.wrap(fecdata);
        short fcmlx = in.getShort();
        in.get(); // skipped byte
        ret.fnum = in.get();
        ret.seq = in.getInt();
        ret.stamp = in.getInt();
        ret.from = in.getInt();
        ret.ssrc = in.get();
        ret.type = in.get();
        ret.fidx = in.getInt();

        ret.foff1 = in.get();
        ret.flag |= 0xFFFFFF82;
        int len = in.getShort();
        if (len < 0 || len > in.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] fecBytes = new byte[len];
        in.get(fecBytes);
        ret.payload1 = fecBytes;

        // 没读完, 说明还有第二套数据
        if (fcmlx > in.position()) {
            ret.foff2 = in.get();
            len = in.getShort();
            if (len < 0 || len > in.remaining()) {
                throw new BufferUnderflowException();
            }
            byte[] fecBytes2 = new byte[len];
            in.get(fecBytes2);
            ret.payload2 = fecBytes2;
        }

        return ret;
    }
}
