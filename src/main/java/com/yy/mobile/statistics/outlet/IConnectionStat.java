/*
 * Contract for reading per-link statistics, where packet and p2p round-trip results are written
 * into objects the caller passes in rather than returned.
 */
package com.yy.mobile.statistics.outlet;

import java.util.List;

public interface IConnectionStat {
    public static class PacketStat {
        public int sendTotal = 0;
        public int recvTotal = 0;
    }
    public List<LinkStatItem> getConnectionStat();
    public void getPacketSendRecvStat(PacketStat packetStat);
    public void getP2pRttStat(P2pPing3Stat.P2pRttResult p2pRttResult);
}
