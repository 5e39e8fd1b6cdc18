/*
 * Holds one server address with its TCP and UDP port lists and hands out ports so that use is
 * spread across them. Each port list has a parallel list of use counters. getTcpPort and
 * getUdpPort pick the entry with the lowest count and increment it, unless a one-shot flag asks
 * them to repeat the previous port. The port lists must be set before any selection, reset or "all
 * used" query, because the counter lists are created only by the setters. Equality and hashCode
 * cover the address and both port lists but not the counters or ISP type, while groupCode leaves
 * out the TCP ports.
 */
package com.duowan.mobile.xiaomi.media;

import com.duowan.mobile.xiaomi.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class IPInfo implements Serializable {
	/**
	 * Apart from the auto-detect zero, the values 1, 2, 4, 8 and 16 are distinct single bits, so
	 * an OR of several still shows which ones were set.
	 */
	public static int ISP_AUTO_DETECT = 0;
	public static int ISP_CTL = 1;
	public static int ISP_CNC = 2;
	public static int ISP_CNII = 4;
	public static int ISP_EDU = 8;
	public static int ISP_WBN = 16;
	
	private int IP =0;
	private int ispType = ISP_AUTO_DETECT;
	/**
	 * Only the constructor writes this inside the class; any other change comes from outside.
	 */
	public  int usedCount =0;
	/**
	 * Entry i counts how many times the port at index i of the matching port list has been handed
	 * out since the list was set or reset.
	 */
	private List<Integer> tcpPortsUsedCount =null;
	private List<Integer> udpPortsUsedCount =null;
	private int lastUdpPort =0;
	private int lastTcpPort =0;
	/**
	 * One-shot flags: when set, the next get call returns the last port without counting it, then
	 * clears the flag.
	 */
	private boolean useLastUdpPort =false;
	private boolean useLastTcpPort =false;
	
	private List<Integer> tcpPorts;
	private List<Integer> udpPorts;

	public  IPInfo(){
		IP =0;
		tcpPorts =null;
		udpPorts =null;
		usedCount =0;
	}
	
	public void setIP(int IP){
		this.IP =IP;
	}
	
	public void setTcpPorts(List<Integer> ports){
		// The caller's list is stored as given, not copied, and the counters are sized to its
		// length at this call; a null list throws NullPointerException at size().
		this.tcpPorts =ports;
		this.tcpPortsUsedCount =new ArrayList<Integer>();
		for(int i=0;i<tcpPorts.size();i++){
			tcpPortsUsedCount.add(0);
		}
	}

	public void setUdpPorts(List<Integer> ports){
		this.udpPorts =ports;
		this.udpPortsUsedCount =new ArrayList<Integer>();
		for(int i=0;i<udpPorts.size();i++){
			udpPortsUsedCount.add(0);
		}
	}
	
	/**
	 * Keeps the counter list's length and only zeroes the counts, so setTcpPorts must have run
	 * first.
	 */
	public void resetTcpPortsUsedCount(){
		for(int i=0;i<this.tcpPortsUsedCount.size();i++){
			this.tcpPortsUsedCount.set(i, 0);
		}
	}
	
	public void resetUdpPortsUsedCount(){
		for(int i=0;i<this.udpPortsUsedCount.size();i++){
			this.udpPortsUsedCount.set(i, 0);
		}
	}
	
	// Returns the least-used port unless the last one was requested again
	public int getTcpPort(){
		// A strict "<" scan sends ties to the lowest index. For example, counts [1,0,0] pick index
		// 1 and become [1,1,0], and the next call picks index 2. The port list must be non-empty
		// for pos to leave -1.
		if(useLastTcpPort ==false){
			int minUsedCount =Integer.MAX_VALUE;
			int pos=-1;
			for(int i=0;i<tcpPorts.size();i++){
				if(tcpPortsUsedCount.get(i) <minUsedCount){
					minUsedCount =tcpPortsUsedCount.get(i);
					pos =i;
				}
			}
			tcpPortsUsedCount.set(pos, tcpPortsUsedCount.get(pos) +1);
			lastTcpPort =tcpPorts.get(pos);
			return lastTcpPort;
		}
		// Clearing the flag makes the repeat happen once only, and the counter is not raised for
		// the repeated port.
		useLastTcpPort =false;
		// If no port has been chosen since construction, lastTcpPort is still 0.
		return lastTcpPort; 
	}
	
	// Returns the least-used port unless the last one was requested again
	public int getUdpPort(){
		// Same least-used selection and one-shot repeat as getTcpPort, applied to the UDP lists.
		if(useLastUdpPort ==false){
			int minUsedCount =Integer.MAX_VALUE;
			int pos=-1;
			for(int i=0;i<udpPorts.size();i++){
				if(udpPortsUsedCount.get(i) <minUsedCount){
					minUsedCount =udpPortsUsedCount.get(i);
					pos =i;
				}
			}
			udpPortsUsedCount.set(pos, udpPortsUsedCount.get(pos) +1);
			lastUdpPort =udpPorts.get(pos);
			return lastUdpPort;
		}
		useLastUdpPort =false;
		return lastUdpPort; 
	}
	
	public void setUseLastTcpPort(boolean last){
		useLastTcpPort =last;
	}
	
	public void setUseLastUdpPort(boolean last){
		useLastUdpPort =last;
	}
	
	/**
	 * True once every UDP port has been handed out at least once since it was set or reset; an
	 * empty list also gives true.
	 */
	public boolean allUdpPortsUsed(){
		for(int i=0;i<udpPortsUsedCount.size();i++){
			if(udpPortsUsedCount.get(i) ==0){
				return false;
			}
		}
		return true;
	}
	
	public boolean allTcpPortsUsed(){
		for(int i=0;i<tcpPortsUsedCount.size();i++){
			if(tcpPortsUsedCount.get(i) ==0){
				return false;
			}
		}
		return true;
	}
	
	public int getIP(){
		return this.IP;
	}

	public List<Integer> getTcpPorts(){
		return this.tcpPorts;
	}
	
	public List<Integer> getUdpPorts(){
		return this.udpPorts;
	}

	public int getIspType() {
		return ispType;
	}

	public void setIspType(int ispType) {
		this.ispType = ispType;
	}
	
	/**
	 * Builds text such as "<ip>|Tcp Ports 80 443 Udp Ports 8000 ", with a trailing space after
	 * each port; both port lists must be non-null.
	 */
	public String getLog(){
		String result="";
		result += Utils.getIpString(IP);
		result +="|";
		result +="Tcp Ports ";
		for(int i=0;i<tcpPorts.size();i++){
			result +=tcpPorts.get(i);
			result +=" ";
		}
		result +="Udp Ports ";
		for(int i=0;i<udpPorts.size();i++){
			result +=udpPorts.get(i);
			result +=" ";
		}
		return result;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + IP;
		result = prime * result + ((tcpPorts == null) ? 0 : tcpPorts.hashCode());
		result = prime * result + ((udpPorts == null) ? 0 : udpPorts.hashCode());
		return result;
	}
	
	/**
	 * Leaves out the TCP ports, so two entries that differ only in TCP ports get the same code.
	 */
	public int groupCode() {
		int result = 1;
		result = 31 * result + IP;
		result = 31 * result + ((udpPorts == null) ? 0 : udpPorts.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		IPInfo other = (IPInfo) obj;
		if (IP != other.IP)
			return false;
		if (tcpPorts == null) {
			if (other.tcpPorts != null)
				return false;
		} else if (!tcpPorts.equals(other.tcpPorts))
			return false;
		if (udpPorts == null) {
			if (other.udpPorts != null)
				return false;
		} else if (!udpPorts.equals(other.udpPorts))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb =new StringBuilder();
		sb.append("[MS:"); sb.append(Utils.getIpString(IP));
		sb.append(",tcp ports:"); sb.append(tcpPorts.toString());
		sb.append(",udp ports:"); sb.append(udpPorts.toString());
		sb.append("]");
		return sb.toString();
	}
}
