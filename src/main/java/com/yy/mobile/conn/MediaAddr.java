/*
 * Plain holder for a server endpoint, giving the int address, port and transport flag, where -1
 * means unset.
 */
package com.yy.mobile.conn;

public class MediaAddr {

    public int ip = -1;
    public int port = -1;
    public boolean isUDP = false;

    public MediaAddr(int ip, int port, boolean isUDP) {
        this.ip = ip;
        this.port = port;
        this.isUDP = isUDP;
    }
}
