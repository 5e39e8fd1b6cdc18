/*
 * Finds the device's first non-loopback IPv4 address by walking every network interface and each
 * of its addresses, and returns it either as text or packed into an int. parseNetAddress turns
 * such a packed int and a port back into a socket address. getLocalIp puts the first octet in the
 * low byte and parseNetAddress reads the low byte first, so the two round-trip. Failures are
 * logged or printed and come back as null or zero instead of being thrown.
 */
package com.duowan.mobile.util;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class NetworkUtil {
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String sRet = inetAddress.getHostAddress().toString();
                        if (sRet.length() < 16) {// ip v4
                            return sRet;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("yy-biz", "socket exception:", ex);
        }
        // Null when no address passes the checks or the interface list cannot be read.
        return null;
    }

    public static int getLocalIp() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                            .getNetworkInterfaces();
                    en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() &&
                            (inetAddress instanceof Inet4Address)) {
                        byte[] address = inetAddress.getAddress();
                        int ip = 0;
                        ip += address[3] << 24 & 0xFF000000;
                        ip += address[2] << 16 & 0xFF0000;
                        ip += address[1] << 8 & 0xFF00;
                        ip += address[0] & 0xFF;
                        return ip;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("yy-biz", "socket exception:", ex);
        } catch (Exception ex) {
            Log.e("yy-biz", "failed to get local ip", ex);
        }
        // Zero stands for no usable address or a failure.
        return 0;
    }

    public static SocketAddress parseNetAddress(int where, short port) {
        int len;
        byte[] value = BigInteger.valueOf(where).toByteArray();
        len = 4;
        byte[] revers = new byte[len];
        for (int i = 0; i < len; i++) {
            revers[i] = (byte) (where >>> (8 * i));
        }

        InetAddress address = null;
        SocketAddress ret = null;
        try {
            address = InetAddress.getByAddress(revers);
            // The mask makes a negative short an unsigned port, e.g. (short)-1 becomes 65535.
            ret = new InetSocketAddress(address, 0xffff & port);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        // Null if getByAddress rejected the bytes.
        return ret;
    }
}
