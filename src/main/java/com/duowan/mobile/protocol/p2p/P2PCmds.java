/*
 * Command codes for P2P messages, written into exchange message headers.
 */
package com.duowan.mobile.protocol.p2p;

public class P2PCmds {
	
	public static final int P2P_STATS = 1;
	public static final int EXCHANGE_INFO = 2;
	public static final int EXCHANGE_INFO_ACK = 3;
	
}
