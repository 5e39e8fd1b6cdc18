/*
 * Read-only counters for voice packets sent, resent and sent without duplicates.
 */
package com.yy.mobile.statistics.outlet;

public interface INetVoiceStat {
    public int getVoiceSentCount();
    public int getVoiceResentCount();
    public int getVoiceSentNoDupCount();
}
