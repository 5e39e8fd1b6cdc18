/*
 * Describes one server address as an IPv4 integer, an ISP type and separate TCP and UDP port
 * lists, with value equality and a space-separated text form. YYVideoService receives instances as
 * Serializable Bundle entries and passes the list to the video client's network operation.
 */
package com.duowan.mobile.xiaomi.videosdk;

import java.io.Serializable;
import java.util.List;

public class IPInfo implements Serializable {
	/**
	 * Zero means no fixed ISP; the other ISP constants are distinct single bits (1, 2, 4, 8, 16),
	 * so ispType can hold one of them or an OR of several.
	 */
	public static int		ISP_AUTO_DETECT	= 0;					// 自动侦测
    
	public static int		ISP_CTL			= 1;					// 电信
	public static int		ISP_CNC			= 1 << 1;			    // 网通/联通
	public static int		ISP_CNII	    = 1 << 2;			    // 长城宽带网
	public static int		ISP_EDU			= 1 << 3;				// 教育网
	public static int		ISP_WBN			= 1 << 4;				// 无线网

	private int				IP				= 0;					// IPV4
	private int				ispType			= ISP_AUTO_DETECT;
	private List<Integer>	tcpPorts		= null;					// tcp 端口列表
	private List<Integer>	udpPorts		= null;					// udp 端口列表
    /**
     * Public and left out of equals, so two entries that differ only in this count compare equal.
     */
    public int              usedCount       = 0;

	public IPInfo() {
		IP = 0;
		tcpPorts = null;
		udpPorts = null;
		usedCount = 0;
	}

	/**
	 * 设置ip 整形
	 * 
	 * @param IP
	 */
	public void setIP(int IP) {
		this.IP = IP;
	}

	/**
	 * 设置tcp 端口列表
	 * 
	 * @param tcpPorts
	 */
	public void setTcpPorts(List<Integer> tcpPorts) {
		this.tcpPorts = tcpPorts;
	}

	/**
	 * 设置udp端口列表
	 * 
	 * @param udpPorts
	 */
	public void setUdpPorts(List<Integer> udpPorts) {
		this.udpPorts = udpPorts;
	}

	/**
	 * 获取 ip 整形
	 * 
	 * @return
	 */
	public int getIP() {
		return IP;
	}

	/**
	 * 获取tcp 端口
	 * 
	 * @return
	 */
	public List<Integer> getTcpPorts() {
		return tcpPorts;
	}

	/**
	 * 获取udp 端口列表
	 * 
	 * @return
	 */
	public List<Integer> getUdpPorts() {
		return udpPorts;
	}

	/**
	 * 获取Isp 类型
	 * 
	 * @return
	 */
	public int getIspType() {
		return ispType;
	}

	/**
	 * 设置ISP 类型
	 * 
	 * @param ispType
	 */
	public void setIspType(int ispType) {
		this.ispType = ispType;
	}

	@Override
	public boolean equals(Object aThat) {
		if (this == aThat) {
			return true;
		}
		if (!(aThat instanceof IPInfo)) {
			return false;
		}
		IPInfo aInfo = (IPInfo) aThat;
		// Port lists are compared element by element in order, and two null lists count as equal.
		return ((IP == aInfo.IP) && (ispType == aInfo.ispType)
				&& (tcpPorts == null ? aInfo.tcpPorts == null : tcpPorts.equals(aInfo.tcpPorts))
				&& (udpPorts == null ? aInfo.udpPorts == null : udpPorts.equals(aInfo.udpPorts)));
	}

	@Override
	public String toString() {
		// Writes ispType, then IP, then each list as its size followed by its ports; e.g. ispType
		// 1, IP 100, TCP [80] and UDP [53, 54] give "1 100 1 80 2 53 54".
		String ret = "";
		ret += ispType + " ";
		ret += IP + " ";
		// tcp
		ret += tcpPorts.size() + " ";
		for (int index = 0; index < tcpPorts.size(); index++) {
			ret += tcpPorts.get(index) + " ";
		}
		// udp
		ret += udpPorts.size() + " ";
		for (int index = 0; index < udpPorts.size(); index++) {
			// The last UDP port gets no trailing space, so the text ends on a digit.
			if (index != udpPorts.size() - 1)
				ret += udpPorts.get(index) + " ";
			else
				ret += udpPorts.get(index);
		}

		return ret;
	}
}
