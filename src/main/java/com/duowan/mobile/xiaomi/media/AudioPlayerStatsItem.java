/*
 * Plain holder of one speaker's uid and its missing and normal package counts.
 */
package com.duowan.mobile.xiaomi.media;

/** Per-speaker play counters (AudioPlayUnit.getAudioPlayerStat). */
public class AudioPlayerStatsItem {
	public int uid = 0;
	public int missingPackage = 0;
	public int normalPackage = 0;
}
