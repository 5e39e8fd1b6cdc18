/*
 * Aggregate statistics contract covering voice packet counts, connection data, CPU and memory
 * usage, player statistics and p2p round-trip results. Methods that take a PacketStat, VoiceStat
 * or P2pRttResult fill the passed object instead of returning a new one, so one caller-owned
 * instance can be reused across reads.
 */
package com.yy.mobile.statistics.outlet;

import com.duowan.mobile.xiaomi.media.AudioPlayerStatsItem;

import java.util.List;

public interface IGeneralStat {

    /**
     * media层语音包发送相关统计
     */
    public int getVoicePackageSend();
    public int getVoicePackageResend();
    public int getVoicePackageSendNoDup();

    public List<LinkStatItem> getConnectionStat();
    /**
     * 记录总的媒体连接数量
     */
    public int getConnectionNum();
    public void getPacketSendRecvStat(IConnectionStat.PacketStat packetStat);

    public int getCPUUsage();
    public int getMemoryUsage();

    public int getPlayerSize();
    public List<AudioPlayerStatsItem> getAudioPlayerStat();
    public int getLastPlayerCodec();

    public void getVoiceStat(IPlayStat.VoiceStat voiceStat);

    public long getByteSendOnCallStart();
    public long getByteReceiveOnCallStart();

    public void getP2pRttStat(P2pPing3Stat.P2pRttResult p2pRttResult);
}
