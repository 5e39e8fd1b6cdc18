/*
 * Holds login and check timeouts as mutable statics, which reset() overwrites to suit the current
 * network type.
 */
package com.yy.mobile.conn;

import android.content.Context;

import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.utils.Utils;

public final class TimeoutConstants {

    // default timeout values
    public static int UDP_CHECK_TIMEOUT = 3000;
    public static int UDP_LOGIN_TIMEOUT = 2000;
    public static int TCP_LOGIN_TIMEOUT = 2000;

    private static void set2G() {
        Log.i(MediaLink.TAG, "reset timeout values for 2G.");
        UDP_CHECK_TIMEOUT = 5000;
        UDP_LOGIN_TIMEOUT = 5000;
        TCP_LOGIN_TIMEOUT = 5000;
    }

    private static void set3G() {
        Log.i(MediaLink.TAG, "reset timeout values for 3G.");
        UDP_CHECK_TIMEOUT = 3000;
        UDP_LOGIN_TIMEOUT = 2000;
        TCP_LOGIN_TIMEOUT = 2000;
    }

    private static void setWiFi() {
        Log.i(MediaLink.TAG, "reset timeout values for Wifi.");
        UDP_CHECK_TIMEOUT = 3000;
        UDP_LOGIN_TIMEOUT = 2000;
        TCP_LOGIN_TIMEOUT = 2000;
    }

    /**
     * Type 2 selects the larger 5000 values and type 3 selects the 3G set; any other type selects
     * the WiFi set, which matches the defaults.
     */
    public static void reset(Context ctx) {
        int netType = Utils.getMyNetworkType(ctx);
        if (netType == 2) {
            set2G();
        } else if (netType == 3) {
            set3G();
        } else {
            setWiFi();
        }
    }
}
