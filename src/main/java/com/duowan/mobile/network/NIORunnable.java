/*
 * Contract for channels driven by a periodic loop, where onInterval returns the wait in ms before
 * the next call.
 */
package com.duowan.mobile.network;

import java.net.InetSocketAddress;
import java.nio.channels.SelectableChannel;

public interface NIORunnable {
    public static final int LOOP_INTERVAL_MIN = 2;
    public static final int LOOP_INTERVAL_MAX = 5;

    public void onRead();
    public SelectableChannel channel();
    public InetSocketAddress address();
    public boolean isBlocking();
    public int onInterval();
}
