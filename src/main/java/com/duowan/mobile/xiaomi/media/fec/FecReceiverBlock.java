/*
 * Holds one block of voice packets laid out in sequence order as a rowCount x colCount grid, plus
 * one XOR parity payload per row and per column. It rebuilds a single missing packet in any row or
 * column whose parity and other packets are present. onVoicePacket and onFecData store incoming
 * data by its offset from blockStartSequence, then try recovery along the affected row and column.
 * Each rebuilt packet is stored back and can make recovery possible in the crossing line, so
 * recovery cascades between recoverPacketInRow and recoverPacketInCol. reset reallocates all
 * arrays so the block can be reused with a new start sequence.
 */
package com.duowan.mobile.xiaomi.media.fec;

import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.media.MediaProto;
import com.duowan.mobile.xiaomi.media.protocol.MediaDataUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class FecReceiverBlock {

    private int rowCount, colCount;

    /**
     * Indexed by sequence offset within the block, with row = index / colCount and column = index
     * % colCount. In a 2x2 grid, offset 3 is row 1, column 1.
     */
    private byte[][] voicePacketsData = null;
    private byte[][] rowFecData = null;
    private byte[][] colFecData = null;

    // bytes of a raw packet not covered by the fec length field
    private int extraFieldLength = 4;

    /**
     * Start of the block in the halved sequence units the queue passes in. When the queue sets it,
     * it is a multiple of rowCount*colCount.
     */
    private int blockStartSequence;

    /**
     * Uri of the latest non-compact voice packet given to this block. It is written over bytes
     * 4..7 of each rebuilt non-compact packet.
     */
    private int uri;

    public FecReceiverBlock(int row, int col, int seq) {
        rowCount = row;
        colCount = col;
        blockStartSequence = seq;

        voicePacketsData = new byte[row * col][];
        rowFecData = new byte[row][];
        colFecData = new byte[col][];
    }

    public int getBlockStartSequence() {
        return blockStartSequence;
    }

    public void reset(int seq) {

        voicePacketsData = new byte[rowCount * colCount][];
        rowFecData = new byte[rowCount][];
        colFecData = new byte[colCount][];

        blockStartSequence = seq;
    }

    /**
     * Stores the packet only if its slot is inside the block and still empty, so duplicates and
     * out-of-range sequences yield nothing. A new packet can complete the row or column it sits
     * in.
     */
    public List<byte[]> onVoicePacket(boolean compact, byte[] rawPacket, int sequence) {
        if (!compact) {
            uri = MediaDataUtils.pickUri(rawPacket);
        }
        List<byte[]> ret = new ArrayList<byte[]>();
        int index = sequence - blockStartSequence;
        if (index < 0 || index >= voicePacketsData.length) {
            return ret;
        }
        if (voicePacketsData[index] == null) {
            voicePacketsData[index] = rawPacket;
            ret.addAll(recoverPacketInRow(compact, index / colCount));
            ret.addAll(recoverPacketInCol(compact, index % colCount));
        }

        return ret;
    }

    public List<byte[]> onFecData(MediaProto.VoiceFecData fecData) {
        List<byte[]> ret = new ArrayList<byte[]>();
        // FEC sequences arrive in raw units and are halved here, the same halving the queue
        // applied when it chose this block.
        int fecSequence = fecData.seq / 2 - blockStartSequence;
        if (fecSequence < 0 || fecSequence >= voicePacketsData.length) {
            return ret;
        }
        // Row parity is ignored when there is a single column, and column parity when there is a
        // single row. This matches the recovery methods, which need at least two entries in a
        // line.
        if (fecData.type == FecDataType.ROW && colCount > 1) {
            int row = fecSequence / colCount;
            // The first payload for a line is kept. A duplicate is only logged, but recovery is
            // still attempted.
            if (rowFecData[row] == null) {
                rowFecData[row] = fecData.payload;
            } else {
                Log.w("yy-fec", String.format("[Fec Receiver] received another fec packet with sequence: %d", fecData.seq));
            }

            ret.addAll(recoverPacketInRow(fecData.isCompact, row));
        } else if (fecData.type == FecDataType.COL && rowCount > 1) {
            int col = fecSequence % colCount;
            if (colFecData[col] == null) {
                colFecData[col] = fecData.payload;
            } else {
                Log.w("yy-fec", String.format("[Fec Receiver] received another fec packet with sequence: %d", fecData.seq));
            }

            ret.addAll(recoverPacketInCol(fecData.isCompact, col));
        }

        return ret;
    }

    /**
     * Needs the row's parity and exactly one empty slot: a second empty slot or no empty slot
     * returns nothing. The other packets are XORed into the parity array itself, so the stored
     * parity is used up. Once the gap is filled, the row has no empty slot and is not recovered
     * again.
     */
    private List<byte[]> recoverPacketInRow(boolean compact, int row) {
        List<byte[]> ret = new ArrayList<byte[]>();
        if (colCount < 2) {
            return ret;
        }

        byte[] recoverdRawPacketWithLength = null;
        int dataIndex = -1;
        if (rowFecData[row] != null) {
            for (int i = 0; i < colCount; i++) {
                if (voicePacketsData[row * colCount + i] == null) {
                    if (dataIndex == -1) {
                        dataIndex = i;
                    } else {
                        return ret;
                    }
                }
            }
            if (dataIndex != -1) {
                Log.d("yy-fec", String.format("[Fec Receiver] ready to recover packet with sequence %d in row", 
                        ((row * colCount + dataIndex) + blockStartSequence) * 2));
                recoverdRawPacketWithLength = rowFecData[row];
                Log.v("yy-fec", "recovered row PacketWithLength:" + recoverdRawPacketWithLength.length);

                for (int i = 0; i < colCount; i++) {
                    if (i != dataIndex) {
                        Log.v("yy-fec", "seq :" + ((blockStartSequence + row * colCount + i) * 2) + " length: " + voicePacketsData[row * colCount + i].length);
                        xorData(compact, recoverdRawPacketWithLength, voicePacketsData[row * colCount + i]);
                    }
                }
            } else {
                return ret;
            }
        } else {
            return ret;
        }

        // A parity whose length prefix does not fit yields null, and the slot stays empty.
        byte[] recoveredPacket = getRecoveredPacket(compact, recoverdRawPacketWithLength);
        if (recoveredPacket == null) {
            return ret;
        }
        voicePacketsData[row * colCount + dataIndex] = recoveredPacket;

        ret.add(recoveredPacket);
        // Filling this slot may leave a single gap in its column, so recovery continues there. The
        // mutual recursion stops because each step fills one slot, and a line with no gap returns
        // nothing.
        ret.addAll(recoverPacketInCol(compact, dataIndex));

        return ret;
    }

    /**
     * Column counterpart of recoverPacketInRow. It walks the column at stride colCount: with 3
     * columns, column 1 covers offsets 1, 4 and 7.
     */
    private List<byte[]> recoverPacketInCol(boolean compact, int col) {

        List<byte[]> ret = new ArrayList<byte[]>();
        if (rowCount < 2) {
            return ret;
        }

        byte[] recoverdRawPacketWithLength = null;
        int dataIndex = -1;
        if (colFecData[col] != null) {
            for (int i = 0; i < rowCount; i++) {
                if (voicePacketsData[i * colCount + col] == null) {
                    if (dataIndex == -1) {
                        dataIndex = i;
                    } else {
                        return ret;
                    }
                }
            }
            if (dataIndex != -1) {
                Log.d("yy-fec", String.format("[Fec Receiver] ready to recover packet with sequence %d in col", 
                        ((dataIndex * colCount + col) + blockStartSequence) * 2));
                recoverdRawPacketWithLength = colFecData[col];
                Log.v("yy-fec", "recovered col PacketWithLength:" + recoverdRawPacketWithLength.length);

                for (int i = 0; i < rowCount; i++) {
                    if (i != dataIndex) {
                        Log.v("yy-fec", "seq :" + ((blockStartSequence + i * colCount + col) * 2) + " length: " + voicePacketsData[i * colCount + col].length);
                        xorData(compact, recoverdRawPacketWithLength, voicePacketsData[i * colCount + col]);
                    }
                }
            } else {
                return ret;
            }
        } else {
            return ret;
        }

        byte[] recoveredPacket = getRecoveredPacket(compact, recoverdRawPacketWithLength);
        if (recoveredPacket == null) {
            return ret;
        }
        voicePacketsData[dataIndex * colCount + col] = recoveredPacket;

        ret.add(recoveredPacket);
        ret.addAll(recoverPacketInRow(compact, dataIndex));

        return ret;
    }

    /**
     * Adds one packet into a parity array in place. Compact packets carry their own length in
     * their first two bytes, so they are XORed byte for byte over the shorter length. Non-compact
     * parity is a 2-byte length followed by data: the packet length minus extraFieldLength is
     * XORed into the prefix, and that many leading bytes into the rest. For a 30-byte packet, 26
     * goes into the prefix and bytes 0..25 go into parity bytes 2..27.
     */
    private void xorData(boolean compact, byte[] fecData, byte[] voiceRawData) {
        if (compact) {
            int length = Math.min(voiceRawData.length, fecData.length);
            for (int i = 0; i < length; i++) {
                fecData[i] ^= voiceRawData[i];
            }
        } else {
            int length = voiceRawData.length - extraFieldLength;

            // xor the 2-byte length prefix, then the packet data
            ByteBuffer bb = ByteBuffer.allocate(2);
            bb.putShort((short) length);
            // A new ByteBuffer is already big-endian, so the prefix written above is big-endian
            // either way.
            bb.order(ByteOrder.BIG_ENDIAN);
            byte[] tempArray = bb.array();
            for (int i = 0; i < 2 && i < fecData.length; i++) {
                fecData[i] ^= tempArray[i];
            }

            int count = Math.min(length, fecData.length - 2);
            for (int i = 0; i < count; i++) {
                fecData[i + 2] ^= voiceRawData[i];
            }
        }
    }

    /**
     * Reads the 2-byte length left in the parity after every other packet has been XORed out. For
     * non-compact data the prefix is the packet size minus extraFieldLength: a prefix of 26 gives
     * a 30-byte packet, with 26 bytes copied from parity offset 2, bytes 4..7 replaced by uri and
     * bytes 26..29 left zero. For compact data the prefix is the whole packet size, and the bytes
     * are copied from offset 0.
     */
    private byte[] getRecoveredPacket(boolean compact, byte[] recoveredRawPacketWithLength) {
        if (recoveredRawPacketWithLength.length < 2) {
            return null;
        }
        ByteBuffer bb = ByteBuffer.allocate(2);
        if (!compact) {
            bb.order(ByteOrder.BIG_ENDIAN);
        }
        bb.put(recoveredRawPacketWithLength, 0, 2);
        ((Buffer) bb).position(0);

        // A negative prefix gives at most 3 for a non-compact packet and below 0 for a compact
        // one, so both branches reject it.
        int recoverPacketLength = (int) bb.getShort() + extraFieldLength;
        byte[] rawPacket;

        if (!compact) {

            // At least 8 bytes are needed so the uri fits at bytes 4..7, and the data length must
            // fit in the parity after its prefix.
            if (recoverPacketLength < 8
                    || recoverPacketLength - extraFieldLength > recoveredRawPacketWithLength.length - 2) {
                return null;
            }
            rawPacket = new byte[recoverPacketLength];
            System.arraycopy(recoveredRawPacketWithLength, 2, rawPacket, 0, recoverPacketLength - extraFieldLength);
            // restore the uri at bytes 4..7 in little-endian order
            ByteBuffer uriBuffer = ByteBuffer.allocate(4);
            uriBuffer.order(ByteOrder.LITTLE_ENDIAN);
            uriBuffer.putInt(uri);
            byte[] arr = uriBuffer.array();
            for (int index = 0; index < 4; index++) {
                rawPacket[index + 4] = arr[index];
            }
        }
        
        else
        {
            recoverPacketLength -= extraFieldLength;
            if (recoverPacketLength < 0 || recoverPacketLength > recoveredRawPacketWithLength.length) {
                return null;
            }
            rawPacket = new byte[recoverPacketLength];
            System.arraycopy(recoveredRawPacketWithLength, 0, rawPacket, 0, recoverPacketLength);
        }

        return rawPacket;
    }
}
