/*
 * Holds per-period counts of voice packets sent and resent.
 */
package com.yy.mobile.statistics.outlet;

public class LinkVoiceStatItem {
    public int peroidVoiceSendCount = 0;
    public int peroidVoiceResentCount = 0;
}
