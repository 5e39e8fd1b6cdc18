/*
 * Keeps up to blocksCount FecReceiverBlock instances for one sender. It routes each voice packet
 * or FEC payload to the block that covers its halved sequence, creating or recycling blocks as
 * sequences advance. reset has to run before any packet, because it sets the grid size and
 * allocates the block array. lastPackageTime holds the time of the latest packet in epoch seconds,
 * which FecReceiver uses for idle cleanup.
 */
package com.duowan.mobile.xiaomi.media.fec;

import com.duowan.mobile.xiaomi.media.MediaProto;

import java.util.Date;
import java.util.List;

public class FecReceiverQueue {

    public final static int DEFAULT_BLOCK_COUNT = 3;

    private FecReceiverBlock[] blocks;

    private int rowCount;
    private int colCount;

    private int blocksCount;

    private long lastPackageTime;

    public long getLastPackageTime() {
        return lastPackageTime;
    }

    public void setLastPackageTime(long lastTime) {
        lastPackageTime = lastTime;
    }

    public List<byte[]> onVoicePacket(boolean compact, byte[] rawPacket, int sequence) {
        lastPackageTime = (new Date().getTime() / 1000);

        // Integer halving maps raw sequences 24 and 25 to the same slot, 12.
        int sequenceBlock = sequence / 2;

        FecReceiverBlock block = getBlock(sequenceBlock);
        List<byte[]> ret = block.onVoicePacket(compact, rawPacket, sequenceBlock);

        return ret;
    }

    private FecReceiverBlock getBlock(int sequence) {

        // Rounds down to the block start: in a 2x2 grid, sequence 13 belongs to the block starting
        // at 12. A matching block is returned. Otherwise the first empty slot is used, or failing
        // that, the block with the smallest start sequence is reset and reused.
        int sequenceBlock = sequence - sequence % (rowCount * colCount);
        int freeBlockIndex = -1;
        int oldestBlockIndex = -1;
        int oldSequence = Integer.MAX_VALUE;

        for (int i = 0; i < blocksCount; i++) {
            if (blocks[i] != null) {
                if (blocks[i].getBlockStartSequence() == sequenceBlock) {
                    return blocks[i];
                } else if (blocks[i].getBlockStartSequence() < oldSequence) {
                    oldSequence = blocks[i].getBlockStartSequence();
                    oldestBlockIndex = i;
                }
            } else {
                if (freeBlockIndex == -1) {
                    freeBlockIndex = i;
                }
            }
        }

        FecReceiverBlock block;

        if (freeBlockIndex != -1) {
            blocks[freeBlockIndex] = new FecReceiverBlock(rowCount, colCount, sequenceBlock);
            block = blocks[freeBlockIndex];
        } else {
            blocks[oldestBlockIndex].reset(sequenceBlock);
            block = blocks[oldestBlockIndex];
        }

        return block;
    }

    /**
     * Drops all blocks but keeps the grid size and capacity, so the next packet starts a fresh
     * block.
     */
    public void clear() {

        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = null;
        }
    }

    public void reset(int row, int col, int blocks) {
        rowCount = row;
        colCount = col;
        blocksCount = blocks;
        this.blocks = new FecReceiverBlock[blocks];
    }

    public void reset(int row, int col) {
        reset(row, col, DEFAULT_BLOCK_COUNT);
    }

    public List<byte[]> onFecData(MediaProto.VoiceFecData fecData) {

        lastPackageTime = (new Date().getTime() / 1000);

        int sequenceBlock = fecData.seq / 2;

        FecReceiverBlock block = getBlock(sequenceBlock);
        List<byte[]> ret = block.onFecData(fecData);

        return ret;
    }
}
