/*
 * Callback told the uid of a peer that answered.
 */
package com.yy.mobile.conn;

public interface IPeerResponseListener {

    void onResponse(int uid);
}
