/*
 * Plain data holder for one media connection's statistics: time span, two round-trip values
 * starting at -1, byte counts and per-period voice send counts.
 */
package com.yy.mobile.statistics.outlet;

/**
* 两个终端之间的媒体连接统计
*
*/
public final class ConnMediaStat {
    public String ipList;
    //电话时间统计
    public long timespan = 0;
    // rtt相关数据
    public int rttMS = -1;
    public int rttRS = -1;
    // 媒体发送字节数和接收字节数
    public int bytesRead = 0;
    public int bytesWrite = 0;
    //周期内sendvoice数据和
    public int voicePeriodSendCount = 0;
    public int voicePeriodResendCount = 0;
}
