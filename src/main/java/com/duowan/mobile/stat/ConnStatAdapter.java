/*
 * Reports connection statistics by merging the main network sender with the P2P channel when one
 * exists. Cumulative counters add the two senders' values. Queue, wait-time and RTO readings take
 * the P2P channel alone whenever it is present and fall back to the main sender otherwise. The
 * uplink and RTT readings always come from the main sender. Every method looks up the P2P channel
 * afresh, so consecutive calls can read different sources if the channel appears or goes away
 * between them.
 */
package com.duowan.mobile.stat;

import com.duowan.mobile.env.Env;
import com.duowan.mobile.network.NetSender;

public class ConnStatAdapter {

    public ConnStatAdapter() {}

    /**
     * Total bytes read across both paths, e.g. 5000 on the main sender plus 1200 on the P2P
     * channel gives 6200; without a P2P channel only the main figure is returned.
     */
    public long bytesRead() {
        long appRead = Env.netSender().bytesRead();
        NetSender p2pNetSender = Env.videoClient().p2pChannel();
        if(p2pNetSender!=null)
        {
        	appRead += p2pNetSender.bytesRead();
        }
        return appRead;
    }

    public long bytesWrite() {
        long appWrite = Env.netSender().bytesWrite();
        NetSender p2pNetSender = Env.videoClient().p2pChannel();
        if(p2pNetSender!=null)
        {
        	appWrite += p2pNetSender.bytesWrite();
        }
        return appWrite;
    }

    /**
     * Packet counts are summed in int, so a total past Integer.MAX_VALUE wraps to a negative
     * number under Java arithmetic.
     */
    public int pktsRead() {
        int appPktsRead = Env.netSender().pktsRead();
        NetSender p2pNetSender = Env.videoClient().p2pChannel();
        if(p2pNetSender!=null)
        {
        	appPktsRead += p2pNetSender.pktsRead();
        }
        return appPktsRead;
    }

    /**
     * Packets written, summed like pktsRead: the main sender's count is read first, and the P2P
     * count is added only when the channel lookup returns non-null.
     */
    public int pktsWrite() {
        int appPktsWrite = Env.netSender().pktsWrite();
        NetSender p2pNetSender = Env.videoClient().p2pChannel();
        if(p2pNetSender!=null)
        {
        	appPktsWrite += p2pNetSender.pktsWrite();
        }
        return appPktsWrite;
    }

    public int pktsVideoReadAll() {
        int videoPktsReadAll =  Env.netSender().pktsVideoReadAll();
        NetSender p2pNetSender = Env.videoClient().p2pChannel();
        if(p2pNetSender!=null)
        {
        	videoPktsReadAll += p2pNetSender.pktsVideoReadAll();
        }
        return videoPktsReadAll;
    }

    public int pktsVideoWriteAll() {
        int videoPktsWriteAll = Env.netSender().pktsVideoWriteAll();
        NetSender p2pNetSender = Env.videoClient().p2pChannel();
        if(p2pNetSender!=null)
        {
        	videoPktsWriteAll += p2pNetSender.pktsVideoWriteAll();
        }
        return videoPktsWriteAll;
    }

    /**
     * Byte totals accumulate in long, giving far more headroom than the int packet counters.
     */
    public long bytesVideoWriteAll() {
        long videoBytesWriteAll = Env.netSender().bytesVideoWriteAll();
        NetSender p2pNetSender = Env.videoClient().p2pChannel();
        if(p2pNetSender!=null)
        {
        	videoBytesWriteAll += p2pNetSender.bytesVideoWriteAll();
        }
        return videoBytesWriteAll;
    }

    public int pktsVideoReadNoDup() {
        int videoPktsReadNoDup = Env.netSender().pktsVideoReadNoDup();
        NetSender p2pNetSender = Env.videoClient().p2pChannel();
        if(p2pNetSender!=null)
        {
        	videoPktsReadNoDup += p2pNetSender.pktsVideoReadNoDup();
        }
        return videoPktsReadNoDup;
    }

    public int pktsVideoWriteNoDup() {
        int videoPktsWriteNoDup = Env.netSender().pktsVideoWriteNoDup();
        NetSender p2pNetSender = Env.videoClient().p2pChannel();
        if(p2pNetSender!=null)
        {
        	videoPktsWriteNoDup += p2pNetSender.pktsVideoWriteNoDup();
        }
        return videoPktsWriteNoDup;
    }

    /**
     * Returns a long byte total for non-duplicate video writes, summed over both senders.
     */
    public long pktsVideoWriteBytesNoDup() {
        long videoPktsWriteBytesNoDup = Env.netSender().pktsVideoWriteBytesNoDup();
        NetSender p2pNetSender = Env.videoClient().p2pChannel();
        if(p2pNetSender!=null)
        {
        	videoPktsWriteBytesNoDup += p2pNetSender.pktsVideoWriteBytesNoDup();
        }
        return videoPktsWriteBytesNoDup;
    }

    public int pktsVideoWriteNoAck() {
        int videoPktsWriteNoAck = Env.netSender().pktsVideoWriteNoAck();
        NetSender p2pNetSender = Env.videoClient().p2pChannel();
        if(p2pNetSender!=null)
        {
        	videoPktsWriteNoAck += p2pNetSender.pktsVideoWriteNoAck();
        }
        return videoPktsWriteNoAck;
    }

    /**
     * FEC packet count over both senders, accumulated in int like the other packet counters.
     */
    public int pktsVideoFec() {
        int videoPktsFec = Env.netSender().pktsVideoFec();
        NetSender p2pNetSender = Env.videoClient().p2pChannel();
        if(p2pNetSender!=null)
        {
        	videoPktsFec += p2pNetSender.pktsVideoFec();
        }
        return videoPktsFec;
    }

    public long bytesVideoFec() {
        long videoPktsFec = Env.netSender().bytesVideoFec();
        NetSender p2pNetSender = Env.videoClient().p2pChannel();
        if(p2pNetSender!=null)
        {
        	videoPktsFec += p2pNetSender.bytesVideoFec();
        }
        return videoPktsFec;
    }

    public long bytesVideoReadFec() {
    	 long videoPktsFec = Env.netSender().bytesVideoReadFec();
         NetSender p2pNetSender = Env.videoClient().p2pChannel();
         if(p2pNetSender!=null)
         {
         	videoPktsFec += p2pNetSender.bytesVideoReadFec();
         }
         return videoPktsFec;
    }

    /**
     * Not a sum: when a P2P channel is present only its queue maximum is reported and the main
     * sender's queue is ignored, e.g. P2P 12 and main 40 yields 12.
     */
    public int maxSendQueueLen() {
    	NetSender p2pNetSender = Env.videoClient().p2pChannel();
    	if(p2pNetSender!=null)
    	{
    		return p2pNetSender.maxSendQueueLen();
    	}
        return Env.netSender().maxSendQueueLen();
    }

    public int sendQueueLen() {
    	NetSender p2pNetSender = Env.videoClient().p2pChannel();
    	if(p2pNetSender!=null)
    	{
    		return p2pNetSender.sendQueueLen();
    	}
        return Env.netSender().sendQueueLen();
    }

    public int maxSendWaitTime() {
    	NetSender p2pNetSender = Env.videoClient().p2pChannel();
    	if(p2pNetSender!=null)
    	{
    		return p2pNetSender.maxSendWaitTime();
    	}
        return Env.netSender().maxSendWaitTime();
    }

    /**
     * Resets the maximum on the same sender that maxSendWaitTime reads, so a reset followed by a
     * read lines up only if the P2P channel's presence does not change in between.
     */
    public void resetMaxSendWaitTime() {
    	NetSender p2pNetSender = Env.videoClient().p2pChannel();
    	if(p2pNetSender!=null)
    	{
    		p2pNetSender.resetMaxSendWaitTime();
    		return;
    	}
        Env.netSender().resetMaxSendWaitTime();
    }

    public int sendWaitTime() {
    	NetSender p2pNetSender = Env.videoClient().p2pChannel();
    	if(p2pNetSender!=null)
    	{
    		return p2pNetSender.sendWaitTime();
    	}
        return Env.netSender().sendWaitTime();
    }

    public int maxRto() {
    	NetSender p2pNetSender = Env.videoClient().p2pChannel();
    	if(p2pNetSender!=null)
    	{
    		return p2pNetSender.maxRto();
    	}
        return Env.netSender().maxRto();
    }

    /**
     * Clears both RTO extremes on whichever sender maxRto and minRto currently read; while a P2P
     * channel exists, the main sender's extremes stay untouched.
     */
    public void resetMaxMinRto() {
    	NetSender p2pNetSender = Env.videoClient().p2pChannel();
    	if(p2pNetSender!=null)
    	{
    		p2pNetSender.resetMaxMinRto();
    		return;
    	}
        Env.netSender().resetMaxMinRto();
    }

    public int minRto() {
    	NetSender p2pNetSender = Env.videoClient().p2pChannel();
    	if(p2pNetSender!=null)
    	{
    		return p2pNetSender.minRto();
    	}
        return Env.netSender().minRto();
    }

    /**
     * Current RTO from the P2P channel if one is present, else from the main sender; the two
     * values are never blended.
     */
    public int rto() {
    	NetSender p2pNetSender = Env.videoClient().p2pChannel();
    	if(p2pNetSender!=null)
    	{
    		return p2pNetSender.rto();
    	}
        return Env.netSender().rto();
    }

    /**
     * The uplink and RTT readings below bypass the P2P channel and report only the main sender.
     */
    public int ulSend() {
        return Env.netSender().ulSend();
    }

    public int ulRecv() {
        return Env.netSender().ulRecv();
    }

    public int rttMS() {
        return Env.netSender().rttMS();
    }

    public int rttRS() {
        return Env.netSender().rttRS();
    }

}
