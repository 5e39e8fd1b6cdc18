package com.yy.mobile.conn.p2p;

/**
 * on P2P connected or disconnected listener.
 */
public interface IP2pConnListener {
    /**
     * Callbacks for the direct link coming up or going down.
     */
    public void onP2pConnected();
    public void onP2pDisconnected();
}
