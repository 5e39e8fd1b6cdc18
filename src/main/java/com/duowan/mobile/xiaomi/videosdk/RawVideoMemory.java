/*
 * Hands raw video frames from a producer to a reader through a process-wide pair of byte arrays
 * reached with inst(). pushData copies each frame into a slot and marks it as the newest. popData
 * returns that slot's array itself and pins it until finishedReading. pushData steers writes away
 * from the pinned slot, so the array the reader holds is not written while pinned.
 */
package com.duowan.mobile.xiaomi.videosdk;

import com.duowan.mobile.util.Log;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class RawVideoMemory {

    private final static int    BUF_COUNT   = 2;
    
    private int                 mBufSize;
    private byte[][]            mRawBuffer;
    private int                 mWriteIndex;
    
    private int                 mReadIndex;
    /**
     * Volatile because finishedReading clears it without taking the lock that the other methods
     * hold.
     */
    private volatile int        mLastReadIndex;

    private static final RawVideoMemory   gBuffer = new RawVideoMemory();
    
    public synchronized void reset() {
        // A size of -1 never equals a ByteBuffer limit, so the next push reallocates.
        mBufSize        = -1;
        if(mRawBuffer != null) {
            for(int i = 0; i < mRawBuffer.length; i++) {
                // The pinned slot is left as is, because the reader may still be using it.
                if(i != mLastReadIndex) {
                    Arrays.fill(mRawBuffer[i], (byte)0);
                }
            }
        }
        
        mReadIndex      = -1;
        mWriteIndex     = 0;
        mLastReadIndex  = -1;
    }
    
    private RawVideoMemory() {
        reset();
    }
    
    public synchronized void pushData(ByteBuffer data) {
        if(data.limit() != mBufSize) {
            Log.i("yy-memory","[RawVideoMemory]size changed: new="+data.limit()+", old="+mBufSize);
            // size changed, reallocation
            mBufSize = data.limit();
            // Both slots are sized to the limit, so after rewind data.get fills a slot exactly,
            // from position 0.
            final int[] dimensions = {BUF_COUNT, mBufSize};
            mRawBuffer = (byte[][]) Array.newInstance(byte.class, dimensions);
        }
        
        // never overwrite the buffer that is currently being read
        if(mWriteIndex == mLastReadIndex) {
            // Moves to the other slot: with slot 0 pinned, (0 + 2 - 1) % 2 = 1.
            mWriteIndex = (mWriteIndex + BUF_COUNT - 1) % BUF_COUNT;
        }
        
        data.rewind();
        data.get(mRawBuffer[mWriteIndex]);
        
        mReadIndex      = mWriteIndex;
        mWriteIndex     = (mWriteIndex + 1) % BUF_COUNT;
    }

    public synchronized byte[] popData() {
        byte[] data = null;
        
        if(mReadIndex >= 0 && mReadIndex < BUF_COUNT) {
            mLastReadIndex = mReadIndex;
            data = mRawBuffer[mReadIndex];
        }
        
        return data;
    }
    
    public void finishedReading() {
        mLastReadIndex = -1;
    }
    
    public static RawVideoMemory inst() {
        return gBuffer;
    }
    
    public synchronized void release() {
        mBufSize = -1;
        mRawBuffer = null;
        mReadIndex = -1;
    }
}
