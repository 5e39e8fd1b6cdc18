/*
 * Lazily starts one shared "daemon" HandlerThread and creates one shared "timer" Timer. Both
 * accessors are synchronized, so concurrent first calls still start or create each only once.
 */
package com.duowan.mobile.env;

import android.os.HandlerThread;
import android.os.Looper;

import java.util.Timer;

public class Daemon {
    private static HandlerThread sHT = new HandlerThread("daemon");
    private static boolean sStarted = false;
    private static Timer sTimer = null;

    public static synchronized Looper looper() {
        if (!sStarted) {
            sHT.start();
            sStarted = true;
        }

        return sHT.getLooper();
    }

    public static synchronized Timer timer() {
        if (sTimer == null) {
            sTimer = new Timer("timer");
        }
        return sTimer;
    }
}
