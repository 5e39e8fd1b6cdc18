/*
 * Contract for wire messages; size() must equal the bytes marshall writes, since protoToByteBuffer
 * allocates exactly that.
 */
package com.yy.mobile.protocol;

import java.nio.ByteBuffer;

/** 协议解析接口*/
public interface Marshallable {
    public int size();
    public ByteBuffer marshall(ByteBuffer out);
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData;
}
