/*
 * Tracks which of the last 64 sequence numbers arrived, as a bitmap anchored at the newest
 * sequence seen, where bit k means mLastSeq-k arrived. push updates the bitmap and getRecvStatus
 * reads an 8-bit window of it. All distances are taken modulo 65536.
 */
package com.duowan.mobile.p2p;

public class LinkPacketRecvState {
        
    private static final int MAX_SEQ_DIFF = 1000; //最大的包序号差
    private static final int PACKET_SEQ_INCREMENT = 1; //每个包序号的增量,如果是每2个包连续，需要改成2
    
    //TODO 包序号回滚，起始序号不为0!
    private static final int SEQ_ROLL_BACK_NUM = 0xFFFF + 1; 
    private static final int SEQ_ROLL_BACK_MASK = 0xFFFF;
    
    private short mLastSeq = 0; //最近收到的最晚的序号
    private long mBitMap = 0;             //维护收到包的状态
    private boolean mInited = false;
    
    public void push(short seq) {
        if (!mInited) {
            mLastSeq = seq;
            mBitMap = 0x1;  
            mInited = true;
            return;
        }
        
        // getGap(mLastSeq, seq) is how far seq lies behind the newest. A gap of up to 1000 is
        // treated as a late or duplicate packet, so only its bit is set.
        int gap = getGap(mLastSeq, seq);
        if (gap <= MAX_SEQ_DIFF) { //同一帧前回来的帧
            int bitGap = gap / PACKET_SEQ_INCREMENT;
            if (bitGap < 64) { // < 64个包重排序
                mBitMap |= ((long)0x1 << bitGap);
                return;
            } //重排序不理解的包
            return; 
        } 
        
        // Otherwise seq is newer: mLastSeq=10 and seq=12 shift the map by 2 and set bit 0. A jump
        // of 64 or more clears all history.
        int bitGap = (getGap(seq,mLastSeq)/PACKET_SEQ_INCREMENT);
        if (bitGap >= 64) {
            mBitMap = 0x1;  
        } else {
            mBitMap <<= bitGap;
            mBitMap |= 0x1; //最新回来的包
        }
        mLastSeq = seq;
    }
    
    public byte getRecvStatus(short seq) {
        int gap = getGap(mLastSeq, seq);
        int bitGap = gap/PACKET_SEQ_INCREMENT;
        if (bitGap > MAX_SEQ_DIFF || bitGap >= 63) {
            return 0;   //未收到
        }
        
        // Returns arrival flags for seq-1 down to seq-8 in bits 0 to 7. A seq ahead of mLastSeq,
        // or 63 or more behind it, gives 0.
        long mask = (mBitMap>>>(bitGap+1)) & 0xff; //当前序号减1
        return (byte)mask;
    }
    
    private int getGap(short baseSeq, short newSeq) {
        //baseSeq = 2, newSeq = 1
        return (((int)baseSeq - (int)newSeq + SEQ_ROLL_BACK_NUM) & SEQ_ROLL_BACK_MASK);
    }
    
}
