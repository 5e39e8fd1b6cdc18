/*
 * Per-link statistics record holding an int ip, TCP and UDP ports, a UDP connection flag,
 * per-protocol byte counts and two round-trip values.
 */
package com.yy.mobile.statistics.outlet;

public class LinkStatItem {
	public int ip = 0;
	public int tcpPort = 0;
	// UDP
	public boolean udpConnected = false;
	public int udpPort = 0;
	// 字节数
	public long tcpBytesRead = 0;
	public long tcpBytesWrite = 0;
	public long udpBytesRead = 0;
	public long udpBytesWrite = 0;
	// rtt相关数据
	public int rttMS = 0;
	public int rttRS = 0;
}
