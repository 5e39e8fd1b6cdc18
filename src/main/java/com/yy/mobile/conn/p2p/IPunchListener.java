package com.yy.mobile.conn.p2p;

/**
 * Holepunching listener.
 *
 */
public interface IPunchListener {
    /**
     * Event when punch start.
     * 
     * @param puncher
     */
    public void onPunchStarted(P2pPuncher puncher);
    
    /**
     * Event when holepunching succeed.
     * 
     * @param puncher
     */
    public void onPunchSucceed(P2pPuncher puncher);
    
    /**
     * Event when holepunching failed.
     * 
     * @param puncher
     */
    public void onPunchFailed(P2pPuncher puncher);
}
