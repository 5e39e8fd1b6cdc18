/*
 * Callback that receives one packet as a ByteBuffer, with no transport flag.
 */
package com.duowan.mobile.protocol;

import java.nio.ByteBuffer;

public interface IOnCompactProtoData {

    public void onData(ByteBuffer buf);
}
