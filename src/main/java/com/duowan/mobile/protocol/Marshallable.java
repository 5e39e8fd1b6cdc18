/*
 * Contract for a packet body. size() must equal the bytes marshall writes, because callers copy it
 * into length fields.
 */
package com.duowan.mobile.protocol;

import java.nio.ByteBuffer;

public interface Marshallable {

    int size();

    ByteBuffer marshall(ByteBuffer buf);

    void unmarshall(ByteBuffer buf);
}
