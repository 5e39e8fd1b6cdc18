/*
 * Mutable holder for the identity, timestamp and cookie fields sent at login.
 */
package com.yy.mobile.conn;

public class LoginInfo {

    public int uid = 0;
    public int sid = 0;
    public int subSid = 0;

    public byte cookie[] = null;
    public int timestamp = 0;
    public int cookieKeyVer = 0;
}
