/*
 * Holds the current list of media server addresses and changes it by operation code: update maps
 * 1201, 1202 and 1203 to reset, add and remove, and ignores any other code. The three mutators are
 * synchronized on this object. get returns the backing list itself, not a copy.
 */
package com.duowan.mobile.conn;

import com.duowan.mobile.xiaomi.videosdk.IPInfo;

import java.util.ArrayList;
import java.util.List;

class MSAddrs {
    private ArrayList<IPInfo> mIPs;

    private static final int OP_RESET_SERVER_LIST = 1201;
    private static final int OP_ADD_SERVER_LIST = 1202;
    private static final int OP_REMOVE_SERVER_LIST = 1203;

    public MSAddrs() {
        mIPs = new ArrayList<IPInfo>();
    }

    public final List<IPInfo> get() {
        return mIPs;
    }

    public void update(int op, List<IPInfo> ips) {
        switch (op) {
        case OP_RESET_SERVER_LIST:
            reset(ips);
            break;
        case OP_ADD_SERVER_LIST:
            add(ips);
            break;
        case OP_REMOVE_SERVER_LIST:
            remove(ips);
            break;

        default:
            break;
        }
    }

    public synchronized void  reset(List<IPInfo> ips) {
        mIPs.clear();
        // A null list counts as empty, so reset(null) just clears the addresses.
        if (ips != null) {
            mIPs.addAll(ips);
        }
    }

    public synchronized void  add(List<IPInfo> ips) {
        mIPs.addAll(ips);
    }

    public synchronized void  remove(List<IPInfo> ips) {
        for (IPInfo ip : ips) {
            // ArrayList.remove drops only the first equal element, so an address added twice needs
            // two removals.
            mIPs.remove(ip);
        }
    }
}
