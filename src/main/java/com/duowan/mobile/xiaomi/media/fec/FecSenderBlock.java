/*
 * Builds XOR parity (FEC) packets for one block of sent voice packets, laid out as a rowCount ×
 * colCount grid in row-major order. FecSenderQueue picks the block for a sequence and calls
 * onVoicePacketSent. The block stores the packet in its slot. Once every slot of that packet's row
 * or column is filled, it XORs them into a VoiceFecData of type ROW or COL. The slot array keeps
 * its contents between calls until reset replaces it, so one block object can be reused for a
 * later range of sequences.
 */
package com.duowan.mobile.xiaomi.media.fec;

import com.duowan.mobile.xiaomi.media.MediaProto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class FecSenderBlock {
    private int rowCount;
    private int colCount;
    /**
     * Start of the block in halved sequence units (sequence / 2); when set by FecSenderQueue it is
     * a multiple of rowCount * colCount.
     */
    private int blockStartSequence;
    /**
     * One slot per packet, indexed row * colCount + col; null means that packet has not been
     * stored yet.
     */
    private byte[][] voicePackets;

    /**
     * 获取这个Block的Sequence下标
     */
    public int getBlockStartSequence() {
        return blockStartSequence;
    }

    public FecSenderBlock(int rowCount, int colCount, int blockStartSequence) {
        this.rowCount = rowCount;
        this.colCount = colCount;
        this.blockStartSequence = blockStartSequence;
        voicePackets = new byte[rowCount * colCount][];
    }

    /**
     * 重置Block内所有的数据，重新设置startSequence
     */
    public void reset(int newStartSequence) {
        this.blockStartSequence = newStartSequence;
        // A fresh array rather than clearing in place, so packets from the previous range can
        // never complete a row or column in the new one.
        this.voicePackets = new byte[rowCount * colCount][];
    }

    /**
     * 当网络发送成功一个sequence， 存储这个Voice的数据到本Block的缓存中，
     * 然后判断如果行或列收集齐了Voice包，则生成对应的FecData
     */
    public List<MediaProto.VoiceFecData> onVoicePacketSent(boolean isCompact, byte[] rawPacket, int uid, int sequence) {
        List<MediaProto.VoiceFecData> result = new ArrayList<MediaProto.VoiceFecData>();
        // Wire sequences step by 2, so halve before offsetting: with rowCount 2, colCount 3 and
        // start 6, sequence 14 gives index 1 (row 0, col 1). The halved sequence must lie in
        // [start, start + rowCount * colCount) or the array access throws.
        int index = sequence / 2 - blockStartSequence;
        // 前提必须要确保我们没发过这个包
        if (voicePackets[index] == null) {
            voicePackets[index] = rawPacket;
            // With a single column a row holds one packet, whose XOR is just that packet, so row
            // parity is built only when colCount > 1.
            if (colCount > 1) {
                int row = index / colCount;
                // Longest packet in the row; the XOR treats shorter packets as zero-padded to this
                // length.
                int maxLen = 0;
                // 先判断是否一行FecData的所有数据都已经收集齐了
                int i = 0;
                for (; i < colCount; i++) {
                    if (voicePackets[colCount * row + i] == null) {
                        break;
                    }
                    maxLen = Math.max(maxLen, voicePackets[colCount * row + i].length);
                }
                // 如果一行FecData所有数据都收齐了，则进行数据混合计算
                if (i == colCount) {
                    byte[] fecPayload;
                    if (isCompact) {
                        fecPayload = new byte[maxLen];
                    } else {
                        // 预留两个字节存放每个包长度的异或值
                        fecPayload = new byte[maxLen + 2];
                    }
                    for (i = 0; i < colCount; i++) {
                        int num = 0;
                        int currentIndex = colCount * row + i;
                        if (!isCompact) {
                            // Each packet length is XORed in as two big-endian bytes, so XORing
                            // the other lengths back out yields the missing one; lengths above
                            // 65535 keep only their low 16 bits.
                            byte[] len16Bytes = toBigEndianArray(voicePackets[currentIndex].length);
                            fecPayload[0] ^= len16Bytes[0];
                            fecPayload[1] ^= len16Bytes[1];
                            // In non-compact payloads the packet bytes start after the two length
                            // bytes.
                            num = 2;
                        }
                        for (int k = 0; k < voicePackets[currentIndex].length; k++) {
                            fecPayload[num + k] ^= voicePackets[currentIndex][k];
                        }
                    }
                    // 生成Row的FecData
                    MediaProto.VoiceFecData fecData = createCommon();
                    fecData.payload = fecPayload;
                    // 发包标识为本行最后一个包的seq
                    fecData.seq = 2 * (blockStartSequence + row * colCount + colCount - 1);
                    fecData.fromUid = uid;
                    fecData.type = FecDataType.ROW;
                    fecData.isCompact = isCompact;
                    result.add(fecData);
                }
            }
            // Column parity repeats the same steps down column index % colCount, and is skipped
            // when a column would hold only one packet.
            if (rowCount > 1) {
                int col = index % colCount;
                int maxLen = 0;
                // 先判断是否一列FecData的所有数据都已经收集齐了
                int i = 0;
                for (; i < rowCount; i++) {
                    if (voicePackets[colCount * i + col] == null) {
                        break;
                    }
                    maxLen = Math.max(maxLen, voicePackets[colCount * i + col].length);
                }
                // 如果一列FecData所有数据都收齐了，则进行数据混合计算
                if (i == rowCount) {
                    byte[] fecPayload;
                    if (isCompact) {
                        fecPayload = new byte[maxLen];
                    } else {
                        // 预留两个字节存放每个包长度的异或值
                        fecPayload = new byte[maxLen + 2];
                    }
                    for (i = 0; i < rowCount; i++) {
                        int num = 0;
                        int currentIndex = colCount * i + col;
                        if (!isCompact) {
                            byte[] len16Bytes = toBigEndianArray(voicePackets[currentIndex].length);
                            fecPayload[0] ^= len16Bytes[0];
                            fecPayload[1] ^= len16Bytes[1];
                            num = 2;
                        }
                        for (int k = 0; k < voicePackets[currentIndex].length; k++) {
                            fecPayload[num + k] ^= voicePackets[currentIndex][k];
                        }
                    }
                    // 生成Col的FecData
                    MediaProto.VoiceFecData fecData = createCommon();
                    fecData.payload = fecPayload;
                    // 发包的标识为本列最后一个包的seq
                    fecData.seq = 2 * (blockStartSequence + (rowCount - 1) * colCount + col);
                    fecData.fromUid = uid;
                    // Col的FecData
                    fecData.type = FecDataType.COL;
                    fecData.isCompact = isCompact;
                    result.add(fecData);
                }
            }
        }
        // Empty when the slot was already filled or nothing was completed; it holds both a ROW and
        // a COL entry when this packet completes both.
        return result;
    }

    /**
     * Fills the fields shared by row and column FEC packets; callers then set payload, seq,
     * sender, type and compact flag.
     */
    private MediaProto.VoiceFecData createCommon() {
        MediaProto.VoiceFecData fecData = new MediaProto.VoiceFecData();
        fecData.rowCount = rowCount;
        fecData.colCount = colCount;
        fecData.resetFlag = false;
        return fecData;
    }

    /**
     * 将数据转为Big-Endian的byte表述
     */
    private byte[] toBigEndianArray(int original) {
        // ByteBuffer starts big-endian, so the array is high byte then low byte; the short cast
        // drops any bits above 16.
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.putShort((short) original);
        bb.order(ByteOrder.BIG_ENDIAN);
        byte[] lengthBytes = bb.array();
        return lengthBytes;
    }
}
