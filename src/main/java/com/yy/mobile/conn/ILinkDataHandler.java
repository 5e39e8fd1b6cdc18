/*
 * Receives each dispatched packet with its uri and the link it came from.
 */
package com.yy.mobile.conn;

import java.nio.ByteBuffer;

public interface ILinkDataHandler {

    public void onLinkData(int uri, ByteBuffer data, MediaLink link);
}
