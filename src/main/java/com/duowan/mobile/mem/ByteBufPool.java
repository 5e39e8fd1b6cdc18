package com.duowan.mobile.mem;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Pool of direct buffers of one size. borrow() makes a new buffer when the pool is empty;
 * giveBack() keeps at most count buffers and refuses foreign sizes.
 */
public class ByteBufPool {
    private final int mSize;
    private final int mCount;
    private final ArrayDeque<ByteBuffer> mFree = new ArrayDeque<ByteBuffer>();

    public ByteBufPool(int size, int count) {
        mSize = size;
        mCount = count;
    }

    public synchronized ByteBuffer borrow() {
        ByteBuffer b = mFree.poll();
        if (b == null) {
            b = ByteBuffer.allocateDirect(mSize);
        }
        b.clear();
        return b;
    }

    public synchronized boolean giveBack(ByteBuffer b) {
        if (b == null || b.capacity() != mSize || mFree.size() >= mCount) {
            return false;
        }
        for (ByteBuffer f : mFree) {
            if (f == b) {
                return false;
            }
        }
        mFree.push(b);
        return true;
    }

    public synchronized void reset() {
        mFree.clear();
    }
}
