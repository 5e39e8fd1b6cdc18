/*
 * Callback for reporting a broken NetSender; ConnMgr reacts by invalidating it in ChooseConn.
 */
package com.duowan.mobile.conn;

import com.duowan.mobile.network.NetSender;

public interface ConnMonitor {
    void onConnBreak(NetSender name);
}
