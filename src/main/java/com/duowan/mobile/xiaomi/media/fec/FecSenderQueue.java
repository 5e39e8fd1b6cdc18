/*
 * Keeps a small fixed set of FecSenderBlock objects, three by default, so several consecutive
 * blocks can be filling at once. onVoicePacketSent halves the wire sequence, finds or allocates
 * the block covering it, and returns whatever FEC packets that block produces. reset must run
 * before the first packet, because blocks is null until then.
 */
package com.duowan.mobile.xiaomi.media.fec;

import com.duowan.mobile.xiaomi.media.MediaProto;

import java.util.List;

public class FecSenderQueue {
    public static final int DEFAULT_BLOCK_COUNT = 3;
    private FecSenderBlock[] blocks;
    private int colCount, rowCount;
    private int blocksCount;

    public void reset(int rowCount, int colCount, int blocksCount) {
        this.rowCount = rowCount;
        this.colCount = colCount;
        this.blocksCount = blocksCount;
        // Discards all existing blocks; the new geometry applies to every later packet.
        blocks = new FecSenderBlock[blocksCount];
    }

    public void reset(int rowCount, int colCount) {
        reset(rowCount, colCount, DEFAULT_BLOCK_COUNT);
    }

    /**
     * 当收到Sender发送的数据包后，我们存储这个数据包的信息，并判断是否会有FecData产生
     */
    public List<MediaProto.VoiceFecData> onVoicePacketSent(boolean isCompact, byte[] rawPacket, int uid, int sequence) {
        FecSenderBlock block = getBlock(sequence / 2);
        List<MediaProto.VoiceFecData> result = block.onVoicePacketSent(isCompact, rawPacket, uid, sequence);
        return result;
    }

    private FecSenderBlock getBlock(int sequence) {
        // Rounds down to the block boundary: with rowCount 2 and colCount 3, sequence 7 gives 7 -
        // 1 = 6.
        int startSequence = sequence - (sequence % (rowCount * colCount));
        int oldestBlockIndex = -1;
        int oldestSequence = Integer.MAX_VALUE;
        int emptyIndex = -1;
        // One pass looks for a block already covering this range while recording the first empty
        // slot and the block with the smallest start.
        for (int i = 0; i < blocks.length; i++) {
            if (blocks[i] != null) {
                if (blocks[i].getBlockStartSequence() == startSequence) {
                    return blocks[i];
                } else if (blocks[i].getBlockStartSequence() < oldestSequence) {
                    oldestSequence = blocks[i].getBlockStartSequence();
                    oldestBlockIndex = i;
                }
            } else {
                if (emptyIndex == -1) {
                    emptyIndex = i;
                }
            }
        }
        // Empty slots are filled before any block is recycled; when all are in use, the block with
        // the lowest start is reset and its unfinished packets are dropped.
        if (emptyIndex != -1) {
            blocks[emptyIndex] = new FecSenderBlock(rowCount, colCount, startSequence);
            return blocks[emptyIndex];
        } else {
            blocks[oldestBlockIndex].reset(startSequence);
            return blocks[oldestBlockIndex];
        }
    }

    /**
     * Keeps the array length, so later packets allocate new blocks without another reset.
     */
    public void clear() {
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = null;
        }
    }
}
