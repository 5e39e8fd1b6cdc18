package com.yy.mobile.conn;

/**
 * Callbacks a MediaLink raises about login, disconnect and first response.
 */
public interface IConnectListener {

    public void onLoginSuccess(MediaLink link);

    /**
     * @param fatal whether it's a fatal error
     */
    public void onLoginFailed(MediaLink link, boolean fatal);

    public void onDisconnected(MediaLink link);
    
    public void onFirstResponse(MediaLink link);
}
