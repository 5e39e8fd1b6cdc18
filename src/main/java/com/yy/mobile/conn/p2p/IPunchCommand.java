/*
 * Base for commands the puncher's one-second timer runs; clearing the valid flag makes the timer
 * remove it.
 */
package com.yy.mobile.conn.p2p;

/**
 * Abstract punch commands.
 */
public abstract class IPunchCommand {
    
    protected volatile boolean mIsValid = true;
    
    public abstract void execute(P2pPuncher puncher);
    
    public boolean isValid() {
        return mIsValid;
    }
    
    public void setValid(boolean valid) {
        mIsValid = valid;
    }
}
