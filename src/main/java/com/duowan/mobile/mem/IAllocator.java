package com.duowan.mobile.mem;

import java.nio.ByteBuffer;

/**
 * Hands out buffers and takes them back.
 */
public interface IAllocator {
    ByteBuffer obtain();

    /**
     * False if the buffer was not taken back.
     */
    boolean recycle(ByteBuffer b);

    void reset();

    ByteBuffer reference(ByteBuffer b);
}
