/*
 * Static helpers with no shared state. They convert packed int IPv4 addresses to dotted strings
 * and byte arrays, read little-endian ints, and copy a ByteBuffer's remaining bytes. They also
 * probe the device by reading the CPU entries under /sys and by asking ConnectivityManager for the
 * active network type.
 */
package com.duowan.mobile.xiaomi.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.ByteBuffer;

/**
 * IP, byte and device helpers. IPs are ints packed little-endian (byte[0] of the address in the
 * low bits), as NetworkUtil.getLocalIp packs them.
 */
public class Utils {
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_2G = 2;
    public static final int NETWORK_3G = 3;
    public static final int NETWORK_UNKNOWN = 5;

    public static String getIpString(int ip) {
        return (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 24 & 0xFF);
    }

    public static byte[] getIPArray(int ip) {
        // Same order as getIpString, with byte[0] taken from the low bits. byte4ToInt turns the
        // array back into the same int.
        return new byte[] {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
    }

    public static int byte4ToInt(byte[] b) {
        return getLittleEndianInt(b, 0);
    }

    public static int getLittleEndianInt(byte[] b, int off) {
        // Needs off+3 inside b. Each byte is masked first, so a byte of 0xFF adds 255 rather than
        // -1.
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    /** The bytes from position to limit; the buffer's position is left as it was. */
    public static byte[] toBytes(ByteBuffer buf) {
        byte[] out = new byte[buf.remaining()];
        buf.duplicate().get(out);
        return out;
    }

    /** Highest cpu0 frequency in kHz, -1 when the kernel does not say. */
    public static int getMaxCpuFreq() {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
            // A missing file, an empty file (readLine gives null) or non-numeric text all land in
            // the catch and give -1.
            return Integer.parseInt(in.readLine().trim());
        } catch (Exception e) {
            return -1;
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception e) {
            }
        }
    }

    public static boolean isSingleCpu() {
        File[] cpus = new File("/sys/devices/system/cpu").listFiles();
        int count = 0;
        if (cpus != null) {
            for (File f : cpus) {
                // Only names of cpu followed by digits count, so sibling entries such as cpufreq
                // are skipped.
                if (f.getName().matches("cpu[0-9]+"))
                    count++;
            }
        }
        // Both the sysfs count and the runtime must report at most one. An unreadable directory
        // counts 0, which leaves the decision to availableProcessors().
        return count <= 1 && Runtime.getRuntime().availableProcessors() <= 1;
    }

    public static int getMyNetworkType(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager, no active network, or a network that is not connected all
        // report NETWORK_UNKNOWN.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return NETWORK_UNKNOWN;
        if (info.getType() == ConnectivityManager.TYPE_WIFI)
            return NETWORK_WIFI;
        // Networks that are neither Wi-Fi nor mobile, such as Ethernet, also report
        // NETWORK_UNKNOWN.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE)
            return NETWORK_UNKNOWN;
        switch (info.getSubtype()) {
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_1xRTT:
        case TelephonyManager.NETWORK_TYPE_IDEN:
            return NETWORK_2G;
        // Every other mobile subtype, including ones newer than 3G, reports NETWORK_3G.
        default:
            return NETWORK_3G;
        }
    }
}
