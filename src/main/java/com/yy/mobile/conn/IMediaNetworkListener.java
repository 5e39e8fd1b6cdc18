/*
 * Reports changes in network connection state as a single int code.
 */
package com.yy.mobile.conn;

/**
 * The listener for state change on network connection.
 */
public interface IMediaNetworkListener {

    /**
     * Codes passed to onStateChange; only the initial state is negative, marking the time before
     * any change is reported.
     */
    public final int STATE_INITIAL = -1;
    public final int STATE_DISCONNECTED = 0;
    public final int STATE_CONNECTING = 1;
    public final int STATE_CONNECTED = 2;
    public final int STATE_CONNECTED_TCP = 3;
    public final int STATE_CONNECTED_P2P = 4;
    public final int STATE_DISCONNECTED_P2P = 5;

    void onStateChange(int newState);
}
