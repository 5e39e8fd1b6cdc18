/*
 * Builds and parses the header of an XOR parity packet. packFecPacket folds each covered packet's
 * fields into one set by XOR and records its seq relative to the previous one; writeToBytes
 * serializes that header little-endian, and readFromBytes loads it back. unpackFecPacket XORs a
 * received packet's fields into a loaded header, so once every covered packet but one has been
 * applied, the remaining fields are those of the missing packet. The header is one byte per
 * covered packet after the first, followed by 10 fixed bytes.
 */
package com.duowan.mobile.fec;

import com.duowan.mobile.protocol.PPackVideoStreamData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FecOverhead {
  
    static final int MAX_FEC_PACKETS = 10;
    // one relative seq byte per referred packet after the first
    static final int FEC_ELEM_OVERHEAD = 1;
    /**
     * The fixed part is payloadLen 2, type 1, frameseq 4, codectype 1, frameindex 1 and flag 1
     * byte.
     */
    static final int FIX_FEC_OVERHEAD_OFFSET = 12 - 2;             // offset = 10
    /**
     * Size of the serialization buffer; 10 covered packets need 9 + 10 = 19 bytes.
     */
    public static final int MAX_FEC_OVERHEAD_OFFSET = 20;
    
    /**
     * startSeq is the first covered packet's seq, which the parity packet carries as its own;
     * lastSeq is the previous covered seq, used for the deltas.
     */
    short startSeq;
    int lastSeq;
    
    byte type;              // 1
    int frameseq;           // 4 bytes  frame seq
    byte codectype;         // 1 byte
    byte frameindex;        // 1 byte
    byte flag;              // 1 byte   fec related flag bits
    
    /**
     * length
     */
    short payloadLen;       // 2 bytes
    
    /**
     * store the fec packet relative seq
     */
    byte[] seqs = new byte[MAX_FEC_PACKETS]; // max 10 bytes
    
    /**
     * number of packets referred by the fec packet
     */
    int fecData;
    
    ByteBuffer mFecOverhead;

    boolean startGenFec = false;
    
    public FecOverhead() {
        mFecOverhead = ByteBuffer.allocateDirect(MAX_FEC_OVERHEAD_OFFSET);
        mFecOverhead.order(ByteOrder.LITTLE_ENDIAN);
    }
    /**
     * Five covered packets, for example, give 10 + 4 = 14 bytes.
     */
    public static int getHeadLen(int packNum) {
        return FIX_FEC_OVERHEAD_OFFSET + packNum - 1;
    }
    
    /**
     * The first call after startGenFec is cleared takes the fields as they are, and later calls
     * XOR into them. seqs[0] is always 0 and each later entry is the gap from the previous seq
     * truncated to a byte, so gaps must fit in a byte; seqs holds at most 10 packets.
     */
    void packFecPacket(PPackVideoStreamData video, short length) {
        
        // only get the fec related flag                  
        final byte fecFlag = (byte) (video.getFlag() & 0x30);
        if (!startGenFec) {
            startGenFec = true;
            this.fecData = 0;
            this.payloadLen = length;
            type = video.getFrameType();
            frameseq = video.frameSeq;
            codectype = video.codecType;
            frameindex = video.getSegmentIndex();
            flag = fecFlag;
            this.lastSeq = video.seq;
            this.startSeq = video.seq;
            
        } else {
            payloadLen ^= length;
            type ^= video.getFrameType() ;
            frameseq ^= video.frameSeq;
            codectype ^= video.codecType;
            frameindex ^= video.getSegmentIndex();
            flag ^= fecFlag;
        }
        
        seqs[fecData] = (byte) (video.seq - lastSeq);
        lastSeq = video.seq;
        fecData++;   
    }
    
    /**
     * Because x ^ x is 0, XORing in the fields of every covered packet but one leaves the missing
     * packet's fields, and payload does the same for the length.
     */
    void unpackFecPacket(PPackVideoStreamData video, int payload) {
        
        // only get the fec related flag                  
        final byte fecFlag = (byte) (video.getFlag() & 0x30);
    
        payloadLen ^= payload;
        type ^= video.getFrameType() ;
        frameseq ^= video.frameSeq;
        codectype ^= video.codecType;
        frameindex ^= video.getSegmentIndex();
        flag ^= fecFlag;
    }
    
    
    // little endian 
    void writeToBytes(byte[] dst) {
        // Writes the seq deltas of packets 2..n and then the fixed fields, exactly
        // getHeadLen(fecData) bytes at the start of dst.
        mFecOverhead.clear();
        
        for (int i = 1; i < fecData; i++) {
            mFecOverhead.put(seqs[i]);
        }
        
        mFecOverhead.putShort(payloadLen);                  //  2
        mFecOverhead.put(type);                             //  1
        mFecOverhead.putInt(frameseq);                      //  4
        mFecOverhead.put(codectype);                        //  1
        mFecOverhead.put(frameindex);                       //  1
        mFecOverhead.put(flag);                             //  1
        
        mFecOverhead.flip();
        
        int length = mFecOverhead.limit();
        mFecOverhead.get(dst, 0, length);
    }
    
    final static int READ_FRAMES = 0;
    final static int READ_FIX_PART = 1;
    final static int READ_ALL = 2;
    
    
    /**
     * READ_FRAMES reads only the deltas and sets fecData, READ_FIX_PART skips the deltas and reads
     * only the fixed fields, and READ_ALL reads both. src is rewound before and after and switched
     * to little-endian order. packNum must not exceed 10, the size of seqs.
     */
    void readFromBytes(ByteBuffer src, int packNum, int readType) {
        src.rewind();
        src.order(ByteOrder.LITTLE_ENDIAN);
        
        if ((readType == READ_FRAMES) || (readType == READ_ALL)) {
            fecData = packNum;
            seqs[0] = 0;
            for (int i = 1; i < fecData; i++) {
                seqs[i] = src.get();
            }
        } else {
            src.position((packNum - 1) * FEC_ELEM_OVERHEAD);
        }
        
        if (readType == READ_FIX_PART  || (readType == READ_ALL) ) {
            payloadLen = src.getShort();                //  2
            type = src.get();                           //  1
            frameseq = src.getInt();                    //  4
            codectype = src.get();                      //  1
            frameindex = src.get();                     //  1
            flag = src.get();                           //  1
        }
        
        src.rewind();
    }
    
    /**
     * Copies the header bytes into the internal 20-byte buffer and parses them there.
     */
    void readFromBytes(byte[] src, int packNum, int readType) {
        final int len = FecOverhead.getHeadLen(packNum);
        
        mFecOverhead.clear();
        mFecOverhead.put(src, 0, len);
        mFecOverhead.flip();

        readFromBytes(mFecOverhead, packNum, readType);
    }
}
