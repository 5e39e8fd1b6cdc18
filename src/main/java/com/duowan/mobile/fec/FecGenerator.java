package com.duowan.mobile.fec;

import com.duowan.mobile.codec.VideoFrame;
import com.duowan.mobile.env.Env;
import com.duowan.mobile.mem.ByteBufPool;
import com.duowan.mobile.mem.IAllocator;
import com.duowan.mobile.protocol.PPackVideoStreamData;
import com.duowan.mobile.util.Log;

import java.nio.ByteBuffer;

public class FecGenerator {
    /**
     * Capacity of mIndices; every caller shown fills at most 5 entries, either an M+1 run of five
     * or one side of a 5x5 grid.
     */
    public static final int MAX_FEC_REFERRED_NUM = 10;
    public static final int FEC_ROW_M_1 = 5;     // max M for M+1 fec
    /**
     * The four arrays are indexed together by rule: rule r lays FEC_VIDEO_PACKETS[r] packets out
     * as FEC_ROW[r] x FEC_COL[r] and yields FEC_FEC_PACKETS_NUM[r] = row + col parity packets,
     * e.g. rule 2 is a 3x3 grid of 9 packets with 6 parity packets.
     */
    public static final int[] FEC_VIDEO_PACKETS = { 4, 6, 9, 12, 16, 20, 25 };
    public static final int[] FEC_ROW =           { 2, 2, 3, 3, 4, 4, 5 };
    public static final int[] FEC_COL =           { 2, 3, 3, 4, 4, 5, 5 };
    public static final int[] FEC_FEC_PACKETS_NUM = { 4, 5, 6, 7, 8, 9, 10 };
    /**
     * Index of the largest rule, 25 packets in a 5x5 grid; longer backlogs are cut into 25-packet
     * groups.
     */
    public static final int MAX_FEC_RULE = 6;
    
    /**
     * Slot count of the ring; positions are wrapped with getIndex.
     */
    public static final int MAX_CAPACITY = 40;
    /**
     * Capacity of mSendPackets, which one genResult or clearCached call fills.
     */
    public static final int MAX_SEND_PACKET_NUM = 60;
    
    /**
     * Scratch list of the ring slots the next parity packet covers, filled oldest first before
     * packFecPacket2 reads it.
     */
    private int [] mIndices = new int[MAX_FEC_REFERRED_NUM];
    /**
     * Live packets occupy mVideoPacketsLength slots starting at mVideoPacketsStart; a released
     * slot has both of its references nulled.
     */
    private PacketData[] mVideoPacketsData = new PacketData[MAX_CAPACITY];
    private int mVideoPacketsStart = 0;
    private int mVideoPacketsLength = 0;
    
    /**
     * Refilled from index 0 by each genResult or clearCached; only the first mSendPacketsIndex
     * entries belong to the latest call, and later entries are left over from earlier ones.
     */
    public PPackVideoStreamData[] mSendPackets = new PPackVideoStreamData[MAX_SEND_PACKET_NUM];
    private int mSendPacketsIndex = 0;
    
    /**
     * hasSend keeps a packet that stays buffered across calls from being queued twice, and
     * needRecycle marks videoData as a copy from mPFramePacketPool that goes back to the pool when
     * the slot is released.
     */
    public class PacketData {
        PPackVideoStreamData videoPacket = null;
        ByteBuffer videoData = null;
        boolean hasSend = false;
        boolean needRecycle = false;
    }
    
    private IFrameGenerator mIFrameGenerator = new IFrameGenerator();
    private PFrameGenerator mPFrameGenerator = new PFrameGenerator();
    /**
     * Pool of 1076-byte buffers used by the P-frame path to copy packets that stay buffered after
     * their own frame's genResult call.
     */
    private final IAllocator mPFramePacketPool = new IAllocator() {
        private ByteBufPool mPktPool = new ByteBufPool(1076, 5);

        @Override
        public ByteBuffer obtain() {
            return mPktPool.borrow();
        }

        @Override
        public boolean recycle(ByteBuffer buf) {
            return mPktPool.giveBack(buf);
        }

        @Override
        public ByteBuffer reference(ByteBuffer buf) {
            return null;
        }

        @Override
        public void reset() {
            mPktPool.reset();
        }
    };
    private FecEnv mFecEnv = new FecEnv();
    /**
     * Slots are created once here and reused; afterwards only their fields change.
     */
    public FecGenerator() {
        for (int i = 0; i < MAX_CAPACITY; i++) {
            mVideoPacketsData[i] = new PacketData();
        }
    }
    
    /**
     * The generators read mFecConfig, while setConfig writes mSetFecConfig; the copy happens only
     * in setFecEnv, so a config change takes effect at the next frame boundary.
     */
    private FecConfig mFecConfig = new FecConfig();
    private FecConfig mSetFecConfig = new FecConfig();
    
    /**
     * Adding MAX_CAPACITY first keeps inputs down to -40 non-negative, so a window offset such as
     * packetIndex - mVideoPacketsStart = 3 - 38 wraps to 5.
     */
    private int getIndex(int index) {
        return (index + MAX_CAPACITY) % (MAX_CAPACITY);
    }
    
    /**
     * mByteCache holds the parity packet being built, header first and then XORed payload, and
     * mBytePos is the longest payload XORed into it so far; mNormalPacketArray receives one
     * payload at a time.
     */
    private byte[] mByteCache = new byte[1076];
    private int mBytePos = 0;
    private byte[] mNormalPacketArray = new byte[1076];
    private FecOverhead mFecOverHead = new FecOverhead();
    
    /**
     * Protects the oldest referredNum packets with one parity packet: each is stamped with
     * fecDelay (50 for a run of 5), queued if not yet sent and XORed into the parity. The parity
     * is then queued right after them and the slots are released from the front of the ring.
     */
    private void genFecMPlus1Packet(int referredNum) {
        int i;
        
        for (i = 0; i < referredNum; i++) {
            mIndices[i] = getIndex(mVideoPacketsStart + i);
            final PacketData packData = mVideoPacketsData[mIndices[i]];
            
            mVideoPacketsData[mIndices[i]].videoPacket.fecDelay = referredNum * 10;
            if (!packData.hasSend) {
                mSendPackets[mSendPacketsIndex++] = packData.videoPacket;
                packData.hasSend = true;
            }
        }
        
        final byte[] fecData = packFecPacket2(mIndices, referredNum);
        final PPackVideoStreamData fecPack = wrapFecPacket(fecData);
        
        mSendPackets[mSendPacketsIndex++] = fecPack;
        // Releasing from mVideoPacketsStart visits the same slots as mIndices, because those were
        // taken in order from the start; pooled copies go back to the pool before the references
        // are dropped.
        for (i = 0; i < referredNum; i++) {
            PacketData packData = mVideoPacketsData[mVideoPacketsStart];
            if (packData.needRecycle) {
                mPFramePacketPool.recycle(packData.videoData);
                packData.needRecycle = false;
            }
            
            packData.videoData = null;
            packData.videoPacket = null;
            mVideoPacketsStart = getIndex(mVideoPacketsStart + 1);
        }
        
        mVideoPacketsLength -= referredNum;
    }
    
    /**
     * Emits the grid parity packets that this slot completes, with the window laid out row by row,
     * col packets per row. With row 3 and col 3: offset 8 ends a row (offsets 6, 7, 8) and closes
     * a column (2, 5, 8), offset 5 only ends a row, and offset 7 only closes its column (1, 4, 7).
     */
    private void genFecMPlusNOnePacket(int packetIndex, int row, int col) {
        // offset of the packet inside the ring buffer window
        int packetOffset = getIndex(packetIndex - mVideoPacketsStart);
        
        int i;
        byte[] fecData;
        
        // The slot is last in its row, so the parity covers it and the col - 1 slots before it,
        // stored in mIndices oldest first.
        if ((packetOffset + 1) % col == 0) {
            for (i = 0; i < col; i ++) {
                mIndices[col - 1 - i] = getIndex(packetIndex - i);
            }
            
            fecData = packFecPacket2(mIndices, col);
            PPackVideoStreamData fecPack = wrapFecPacket(fecData);
            mSendPackets[mSendPacketsIndex++] = fecPack;
        }
        
        // The slot is in the last row, so the parity covers it and the slots col, 2*col, ...
        // positions back in the same column.
        if (((packetOffset / col) + 1) == row) {
            for (i = 0; i < row; i ++) {
                mIndices[row - 1 - i] = getIndex(packetIndex - i * col);
            }
            
            fecData = packFecPacket2(mIndices, row);
            PPackVideoStreamData fecPack = wrapFecPacket(fecData);
            mSendPackets[mSendPacketsIndex++] = fecPack;
        }
    }
    
    /**
     * Protects the oldest totalNum packets (at most 25 as called here) with the grid chosen by
     * getRule. For totalNum 7, rule 2 gives a 3x3 grid; mVideoPacketsLength is raised by 2 so that
     * the final subtraction of 9 removes exactly the 7 real packets. The two padding slots hold no
     * packet and are skipped.
     */
    private void genFecMPlusNPacket(int totalNum) {
        int rule = getRule(totalNum);
        int row = FEC_ROW[rule];
        int col = FEC_COL[rule];
        if (totalNum < row * col) {
            mVideoPacketsLength += (row * col) - totalNum;
        }
        
        int i;
        for (i = 0; i < row * col; i ++) {
            int packetIndex = getIndex(mVideoPacketsStart + i);
            if (mVideoPacketsData[packetIndex].videoPacket != null) {
                // The delay counts every packet of the grid including its row + col parity
                // packets, times 10; a 3x3 grid gives (9 + 3 + 3) * 10 = 150.
                mVideoPacketsData[packetIndex].videoPacket.fecDelay = (row * col + row + col) * 10;
                
                if (!mVideoPacketsData[packetIndex].hasSend) {
                    mSendPackets[mSendPacketsIndex++] = mVideoPacketsData[packetIndex].videoPacket;
                    mVideoPacketsData[packetIndex].hasSend = true;
                }
                
                // Each row or column parity is queued right after the packet that completes it, so
                // data and parity interleave in mSendPackets.
                genFecMPlusNOnePacket(packetIndex, row, col);
            }
        }
        
        // Releases all row*col slots, padding included, returning pooled copies first.
        for (i = 0; i < row * col; i ++) {
            PacketData packData = mVideoPacketsData[mVideoPacketsStart];
            if (packData.needRecycle) {
                mPFramePacketPool.recycle(packData.videoData);
                packData.needRecycle = false;
            }
            
            packData.videoData = null; 
            packData.videoPacket = null;
            mVideoPacketsStart = getIndex(mVideoPacketsStart + 1);
        }
        
        mVideoPacketsLength -= (row * col);
    }
    
    /**
     * Appends at the end of the window with no capacity check, so callers must keep fewer than 40
     * packets buffered. The slot borrows the packet's own data buffer until the P-frame path
     * replaces it with a pooled copy.
     */
    public void addPacket(PPackVideoStreamData videoPacket) {
        int index = getIndex(mVideoPacketsStart + mVideoPacketsLength);
        PacketData packData = mVideoPacketsData[index];

        packData.videoData = videoPacket.data;
        packData.videoPacket = videoPacket;
        packData.hasSend = false;
        packData.needRecycle = false;
        
        mVideoPacketsLength++;
    }
    
    /**
     * Frame type 1 runs the I-frame pass and 2 the P-frame pass; any other type logs an error and
     * leaves the output empty.
     */
    public void genResult() {
        mSendPacketsIndex = 0;
        if (mFecEnv.frameType == 1) {            // I frame
            mIFrameGenerator.genFecPacket();
        } else if (mFecEnv.frameType == 2) {     // P frame
            mPFrameGenerator.genFecPacket();
        } else {
            Log.e("yy-fec", "unknown frame type " + (int) mFecEnv.frameType);
        }
    }
    
    public void clearCached() {
        mSendPacketsIndex = 0;
        
        if (mFecEnv.frameType == 1) {
            mPFrameGenerator.genFecPacket();
        }
    }
    
    public int getSendArraySize() {
        return mSendPacketsIndex;
    }
    
    /**
     * Finds the largest threshold below slices and returns the next rule, i.e. the smallest grid
     * that holds slices. For 7: the thresholds 20, 16, 12 and 9 fail and 6 passes, giving rule 2
     * (3x3). Four or fewer slices give rule 0 (2x2).
     */
    private int getRule(int slices) {
        // max videoPackets should less than MAX_CAPACITY(40). so max rule used is 6
        for (int index = FecGenerator.FEC_VIDEO_PACKETS.length - 2; index >= 0; index --) {
            if (slices > FecGenerator.FEC_VIDEO_PACKETS[index]) {
                return index + 1;
            }
        }
        
        return 0;
    }
    
    /**
     * Must be called before getPacketNumber and genResult for a frame, since both read the frame
     * type and config set here.
     */
    public void setFecEnv(byte ssrc, VideoFrame frame) {
        mFecEnv.ssrc = ssrc;
        mFecEnv.frameType = frame.frameType;
        mFecEnv.frameSeq = frame.frameSeq;
        mFecEnv.timestamp = frame.timestamp;
        
        mSetFecConfig.copyTo(mFecConfig);
    }
    
    public void getConfig(FecConfig fecConfig) {
        mSetFecConfig.copyTo(fecConfig);
    }
    public void setConfig(FecConfig fecConfig) {
        fecConfig.copyTo(mSetFecConfig);
    }
    public int getPacketNumber(int slices) {
        if (mFecEnv.frameType == 1) {
            if ((mFecConfig.fecCalType & 2) > 0) {            // I frame M+1
                return mIFrameGenerator.onRecvMPlus1IFrame(slices);
            } else if ((mFecConfig.fecCalType & 1) > 0) {     // I frame M+N
                return mIFrameGenerator.onRecvMPlusNIFrame(slices);
            }
            
        } else if (mFecEnv.frameType == 2) {
            return mPFrameGenerator.onRecvPFrame(slices);
        }
        
        return slices;
    }
    
    /**
     * The parity packet has frame type 0, carries the seq of the first covered packet, and stores
     * the count of covered packets in its FEC field. Its marshalled length is the longest covered
     * payload plus a header sized for that count.
     */
    private PPackVideoStreamData wrapFecPacket(byte[] fecData) {
        PPackVideoStreamData fecPack = new PPackVideoStreamData();
        fecPack.ssrc = mFecEnv.ssrc;
        fecPack.setFrameType((byte) 0);
        fecPack.seq = mFecOverHead.startSeq;
        fecPack.frameSeq = 0;
        fecPack.codecType = 0;
        fecPack.setFecData((byte)mFecOverHead.fecData);
        
        if (Env.videoClient().isEnableP2pPacket()) {
            fecPack.setP2PPacket();
            fecPack.setFromUid(Env.videoId().uid);
        }
        
        if (Env.sEnableCongestionControl) {
            fecPack.setCongestionControl();
            fecPack.setTimestamp(0);
        }
                
        fecPack.data = fecPack.marshal(fecData, mBytePos + FecOverhead.getHeadLen(mFecOverHead.fecData), false, mFecEnv.timestamp);
        
        return fecPack;
    }
    
    /**
     * Skips empty slots and returns the shared mByteCache, which the next call overwrites. Shorter
     * payloads act as zero-padded: lengths 100, 80 and 120 copy bytes 0-99, then XOR 0-79, then
     * XOR 0-99 and copy 100-119, leaving mBytePos at 120.
     */
    private byte[] packFecPacket2(int[] indices, int fecReferredNum) {
        int fecIndex;
        int offset;
        byte[] fecElem;
        int length;
        int payloadOffset;
        
        mBytePos = 0;
        // Makes the next packFecPacket start a new header instead of XORing into the previous
        // parity's fields.
        mFecOverHead.startGenFec = false;
        
        offset = FecOverhead.getHeadLen(fecReferredNum);
        for (int i = 0; i < fecReferredNum; i++) {
            fecIndex = indices[i];
            if (mVideoPacketsData[fecIndex].videoPacket != null) {
                // Only the payload after the packet's own header is read, and the buffer is
                // rewound to position 0 afterwards; the payload plus this header must fit in the
                // 1076-byte arrays.
                payloadOffset = PPackVideoStreamData.getPayloadOffset(mVideoPacketsData[fecIndex].videoData);
                
                mVideoPacketsData[fecIndex].videoData.position(payloadOffset);
                length = mVideoPacketsData[fecIndex].videoData.limit() - payloadOffset;
                mVideoPacketsData[fecIndex].videoData.get(mNormalPacketArray, 0, length);
                mVideoPacketsData[fecIndex].videoData.rewind();
                
                mFecOverHead.packFecPacket(mVideoPacketsData[fecIndex].videoPacket, (short)length);

                fecElem = mNormalPacketArray;
                for (int j = 0; j < (mBytePos < length ? mBytePos : length); j++) {
                    mByteCache[j + offset] ^= fecElem[j];
                }
                // Bytes beyond the longest payload so far are copied rather than XORed; for the
                // first packet this overwrites everything an earlier parity left in the shared
                // cache.
                if (mBytePos < length) {
                    for (int j = mBytePos; j < length; j++) {
                        mByteCache[j + offset] = fecElem[j];
                    }
                    mBytePos = length;
                }
            }
        }
        mFecOverHead.writeToBytes(mByteCache); // write the final fec packet overhead to pack
        
        return mByteCache;
    }
    
    public class IFrameGenerator {
        public int onRecvMPlusNIFrame(int slices) {
            return slices;
        }
        public int onRecvMPlus1IFrame(int slices) {
            int returnSlices = slices;
            
            return returnSlices;
        }
        
        /**
         * M+1 (bit 2) takes precedence and covers runs of 5 and then the remainder, so 12 packets
         * give groups of 5, 5 and 2. M+N (bit 1) uses 25-packet grids plus one grid for the
         * remainder. With neither bit the packets are queued without parity.
         */
        public void genFecPacket() {
            if ((mFecConfig.fecCalType & 2) > 0) {
                while (mVideoPacketsLength > FecGenerator.FEC_ROW_M_1) {
                    genFecMPlus1Packet(FecGenerator.FEC_ROW_M_1);
                }
                 
                if (mVideoPacketsLength > 0) {
                    genFecMPlus1Packet(mVideoPacketsLength);
                }
                
                return;
            }
            
            if ((mFecConfig.fecCalType & 1) > 0) {
                while (mVideoPacketsLength > FEC_VIDEO_PACKETS[MAX_FEC_RULE]) {
                    genFecMPlusNPacket(FEC_VIDEO_PACKETS[MAX_FEC_RULE]);
                }
                 
                if (mVideoPacketsLength > 0) {
                    genFecMPlusNPacket(mVideoPacketsLength);
                }
                
                return;
            }
                  
            for (int i = 0; i < mVideoPacketsLength; i++) {
                PacketData packData = mVideoPacketsData[mVideoPacketsStart];
                if (!packData.hasSend) {
                    mSendPackets[mSendPacketsIndex++] = packData.videoPacket;
                    packData.hasSend = true;
                }
                
                packData.videoData = null;
                packData.videoPacket = null;
                mVideoPacketsStart = getIndex(mVideoPacketsStart + 1);
            }
            
            mVideoPacketsLength = 0;
        }
    }
    
    /**
     * The tail of the current P frame may stay buffered so that it shares parity with the next
     * frame's packets.
     */
    public class PFrameGenerator {    
        public int onRecvPFrame(int slices) {
            return slices;
        }
        
        /**
         * Sends each buffered packet now and gives its slot a pooled copy of the data, so the
         * later parity is read from that copy; rewinding the source leaves it readable.
         */
        private void genVideoDataForCurPFrame() {
            for (int i = 0; i < mVideoPacketsLength; i++) {
                int index = getIndex(mVideoPacketsStart + i);
                PacketData packData = mVideoPacketsData[index];

                if (!packData.hasSend) {
                    mSendPackets[mSendPacketsIndex++] = packData.videoPacket;
                    packData.hasSend = true;
                }
                
                packData.videoData = mPFramePacketPool.obtain();
                packData.videoData.clear();
                packData.videoData.put(packData.videoPacket.data);
                packData.videoPacket.data.rewind();
                
                packData.videoData.flip();
                packData.needRecycle = true;
            }
        }
        
        public void genFecPacket() {
            PacketData packData = null;
            
            // The loop uses >= so that a run of exactly 5 is protected at once. Fewer than 5 left
            // over wait for the next frame, unless the oldest one belongs to an earlier frame, in
            // which case all of them are protected now. For example, 3 left from frame A plus 4
            // from frame B send 5 with parity, and B's last 2 wait.
            if ((mFecConfig.fecCalType & 0x20) > 0) {        // P frame M+1
                while (mVideoPacketsLength >= FecGenerator.FEC_ROW_M_1) {
                    genFecMPlus1Packet(FecGenerator.FEC_ROW_M_1);
                }
                
                if (mVideoPacketsLength > 0) {
                    if (mVideoPacketsData[mVideoPacketsStart].videoPacket.frameSeq != mFecEnv.frameSeq) { // should gen all the packet in prev frame
                        genFecMPlus1Packet(mVideoPacketsLength);
                    } else {
                        genVideoDataForCurPFrame();
                    }
                }
                
                return;
            }
            
            // The backlog is split into 25-packet grids and the remainder is held or flushed by
            // the same frame test.
            if ((mFecConfig.fecCalType & 0x10) > 0) {        // P frame M+N
                while (mVideoPacketsLength > FEC_VIDEO_PACKETS[MAX_FEC_RULE]) {
                    genFecMPlusNPacket(FEC_VIDEO_PACKETS[MAX_FEC_RULE]);
                }
                
                if (mVideoPacketsLength > 0) {
                    if (mVideoPacketsData[mVideoPacketsStart].videoPacket.frameSeq != mFecEnv.frameSeq) { // should gen all the packet in prev frame
                        genFecMPlusNPacket(mVideoPacketsLength);
                    } else {
                        genVideoDataForCurPFrame();
                    }
                }
                
                return;
            }
            
            // With no P-frame FEC bit, every buffered packet is sent with fecDelay 0 and released,
            // and pooled copies are returned.
            for (int i = 0; i < mVideoPacketsLength; i++) {
                packData = mVideoPacketsData[mVideoPacketsStart];
                packData.videoPacket.fecDelay = 0;
                
                if (!packData.hasSend) {
                    mSendPackets[mSendPacketsIndex++] = packData.videoPacket;
                    packData.hasSend = true;
                }
                
                if (packData.needRecycle) {
                    mPFramePacketPool.recycle(packData.videoData);
                    packData.needRecycle = false;
                }
                
                packData.videoData = null;
                packData.videoPacket = null;
                mVideoPacketsStart = getIndex(mVideoPacketsStart + 1);
            }
            mVideoPacketsLength = 0;
        }
    }
    
    public class FecEnv {
        public byte ssrc;
        public byte frameType;
        public int  frameSeq;
        public int  timestamp;
    }
}
