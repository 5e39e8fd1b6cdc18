/*
 * Fixed-capacity byte FIFO in a circular array. mHead marks the oldest byte and mRealDataSize the
 * count stored, so the write position is derived as (mHead + mRealDataSize) % capacity. When full,
 * push evicts the oldest bytes rather than refusing data, and pop is all-or-nothing. It has no
 * locking of its own, so callers must synchronize.
 */
package com.duowan.mobile.xiaomi.media;

public class RingBuffer {

    byte[] mData = null;
    int mHead = 0;             // read index
    /**
     * Bytes currently stored, from 0 to mDataSize.
     */
    int mRealDataSize = 0;
    int mDataSize = 0;

    public RingBuffer(int dataSize) {
        mDataSize = dataSize;
        mData = new byte[mDataSize];
    }

    /**
     * Also swaps in a freshly zeroed array.
     */
    public void clear() {
        mHead = 0;
        mRealDataSize = 0;
        mData = new byte[mDataSize];
    }

    /**
     * Copies copyLen bytes from srcPos, wrapping to index 0 if needed, and returns the index after
     * the last byte read; copyLen must not exceed mDataSize. E.g. capacity 10, srcPos 8, copyLen 5
     * copies 2 then 3 bytes and returns 3.
     */
    private int copyDataOut(byte[] aData, int srcPos, int copyLen) {
        int desPos = 0;

        if ((srcPos + copyLen) >= mDataSize) {
            // copy the buffer tail out first
            int partOutLen = mDataSize - srcPos;
            System.arraycopy(mData, srcPos, aData, desPos, partOutLen);
            desPos = desPos + partOutLen;
            // copy the left data
            partOutLen = copyLen - partOutLen;
            System.arraycopy(mData, 0, aData, desPos, partOutLen);
            desPos = partOutLen;
        } else {
            System.arraycopy(mData, srcPos, aData, desPos, copyLen);
            desPos = srcPos + copyLen;
        }
        return desPos;
    }

    /**
     * Mirror of copyDataOut for writing; push ignores the returned index and recomputes the tail
     * instead.
     */
    private int copyDataIn(byte[] aData, int desPos, int copyLen) {
        int srcPos = 0;
        if ((desPos + copyLen) >= mDataSize) {
            int partInLen = mDataSize - desPos;
            System.arraycopy(aData, srcPos, mData, desPos, partInLen);
            desPos = 0;
            srcPos = srcPos + partInLen;

            // copy the last pack
            partInLen = copyLen - partInLen;
            System.arraycopy(aData, srcPos, mData, desPos, partInLen);
            desPos = partInLen;
        } else {
            System.arraycopy(aData, srcPos, mData, desPos, copyLen);
            desPos = desPos + copyLen;
        }

        return desPos;
    }

    public int push(byte[] aData, int aDataLen, byte[] popData) {
        int popLen = 0;

        if (aDataLen > 0) {
            int dLen = mRealDataSize + aDataLen;
            // Evicts just enough old bytes to fit: capacity 2560 holding 2400 and pushing 640
            // drops 480 into popData, which must be that large; aDataLen must not exceed capacity.
            if (dLen > mDataSize) {
                // pop out the old data
                dLen = dLen - mDataSize;
                mHead = copyDataOut(popData, mHead, dLen);
                popLen = dLen;
                mRealDataSize = mRealDataSize - popLen;
            }

            int tail = (mHead + mRealDataSize) % mDataSize;
            copyDataIn(aData, tail, aDataLen);
            mRealDataSize = mRealDataSize + aDataLen;
        }

        return popLen;
    }

    public int pop(int aTryLen, byte[] aData) {
        int realLen = 0;

        int dLen = mRealDataSize;
        // Returns 0 and changes nothing unless at least aTryLen bytes are stored.
        if (aTryLen > 0 && dLen >= aTryLen) {
            realLen = aTryLen;

            mHead = copyDataOut(aData, mHead, realLen);
            mRealDataSize = mRealDataSize - realLen;
        }

        return realLen;
    }
};
