/*
 * Paces outgoing video packets at a rate-controlled interval, retransmits lost ones and drops
 * packets whose group of pictures can no longer be decoded. addNewSend queues packets in
 * mWaitingList, each tagged with the GOP it belongs to. Once the pacing interval has passed,
 * getSend asks retrieveSend for a packet; retrieveSend first scans mSentList for acknowledged,
 * expired or lost entries and only then polls the waiting list. Every transmission gets a new
 * 16-bit link sequence recorded in mSentList and mLinkSeq2LinkSendInfo, and handleAck resolves
 * acks by that sequence, passing send time and loss rate to SenderSide, whose x_inst sets the
 * pacing interval. mFrameCount tells the encoder, through emptyFrameSize and notifySendDone, when
 * the queue is short enough for the next frame.
 */
package com.duowan.mobile.network.tcpfriendly;

import android.util.SparseArray;

import com.duowan.mobile.env.Env;
import com.duowan.mobile.network.ISendWindow;
import com.duowan.mobile.network.SendWindow;
import com.duowan.mobile.protocol.PPackVideoStreamData;
import com.duowan.mobile.protocol.PPackVideoStreamDataAck;
import com.duowan.mobile.util.Log;
import com.duowan.mobile.video.VideoSoundControl;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

public class SendWindowTcpFriendly implements ISendWindow
{
    /**
     * Retransmission cap checked against sendCount: a packet goes out once plus at most three
     * resends, and a loss found with sendCount already 3 drops it.
     */
    private static final int UL_SEND_LIMIT    = 3;
    /**
     * Milliseconds a packet may live after addNewSend queued it; older unacknowledged sent entries
     * are dropped and their GOP marked lost.
     */
    private static final int MAX_WAIT_SEND_TIME = 5000;
    /**
     * Milliseconds of queued data, at the current rate, below which the encoder is told it may
     * deliver the next frame.
     */
    private static final int MIN_LEFT_SEND_TIME = 100;
    
    /**
     * Static, so the 16-bit sequence space is shared by every instance; advanced by
     * nextLinkSendSeq.
     */
    public static short linkSendSeq = 0;//发送结点全局唯一id

    /**
     * Counts packets discarded without delivery: GOP-loss skips, age-outs and retry-limit drops.
     */
    private int       mNotSendCount;//(限制发送的)丢包中的包数量
    /**
     * Counts only age-outs and retry-limit drops; reported by noAckCount and reset by clear.
     */
    private int       mPopCount; //移除队列的包数量

    private SenderSide   mSender      = null;
    private ReceiverSide mReceiver    = null;
    private int sendBytes    = 0; //发包和
    private int sendPackets  = 0; //发包数
    
    /**
     * Receiver-side callbacks; within this class handleAck calls notifyFeedback for each
     * timestamped ack.
     */
    private ReceiverSide.IReceiverNotifier mReceiverNotifier = new ReceiverSide.IReceiverNotifier()
    {
        @Override
        public void notifyFeedback(int linkSeq, int lossEventRate, int x_recv)
        {
            // onFeedback runs first so that t_ipi and the encoder bandwidth below use whatever
            // x_inst it leaves.
            mSender.onFeedback(linkSeq, x_recv, lossEventRate);

            // Packet bytes times 1000 over x_inst gives milliseconds when x_inst is bytes per
            // second; for example, 1028 bytes at 102800 gives 10.
            mSender.t_ipi = lastPacketSize * 1000 / mSender.x_inst;//计算发送间隔
            mSender.dumpParams();
            
            Env.videoControl().updateBandwidth(mSender.x_inst);
            // Resetting the counters makes mSender.s in getSend an average over packets sent since
            // the latest feedback.
            sendPackets = 0;
            sendBytes   = 0;
        }

        @Override
        public void notifyPacketLossDetected(int seq)//标记检测到丢失的包
        {
            // The map shares the mSentList lock with the list, so this lookup does not race with
            // getSend or retrieveSend.
            synchronized(mSentList)
            {
                LinkSendInfo lsinfo = mLinkSeq2LinkSendInfo.get(seq);
                if(lsinfo == null)
                {
                    Log.e("yy-tcpfriendly", "notifyPacketLossDetected, can't find entry for seq=" + seq);
                }
                //只标记尚未重发且未确认的包
                else if(lsinfo.videoSendInfo.sendCount == 0 && !lsinfo.videoSendInfo.isAcked)
                {
                    Log.d("yy-tcpfriendly", "notifyPacketLossDetected, detec a packet loss, linkseq="+seq+",seq=" + (lsinfo.videoSendInfo.videoData.seq&0xffff));
                    // Only first transmissions that are still outstanding qualify; the flag lets
                    // retrieveSend resend before the RTO expires, and it is cleared when the
                    // resend is scheduled.
                    lsinfo.lossDetected = true;
                }
            }
        }
    };

    private SendWindow.RTOProvider            mRtoProvider = null;

    /**
     * One LinkSendInfo per transmission, so a resent media packet appears once per attempt, all
     * sharing one VideoSendInfo. Its monitor also guards mLinkSeq2LinkSendInfo.
     */
    private LinkedList<LinkSendInfo> mSentList = new LinkedList<LinkSendInfo>();
    /**
     * Packets not yet sent, oldest first; its monitor also guards lastGOPInfo, forceSendIFrame and
     * bytesInWaitingList.
     */
    private LinkedList<VideoSendInfo>  mWaitingList = new LinkedList<VideoSendInfo>();

    /**
     * Keyed by the unsigned 16-bit link sequence (sendSeq & 0xFFFF), the form in which acks carry
     * it.
     */
    private SparseArray<LinkSendInfo> mLinkSeq2LinkSendInfo = new SparseArray<LinkSendInfo>();

    /**
     * State of one link-level transmission. markedAsLoss stops the same transmission from
     * triggering a second resend; lossDetected requests an early resend.
     */
    class LinkSendInfo
    {
        VideoSendInfo           videoSendInfo = null;
        long            sendTime = -1;
        short           sendSeq  = -1;
        boolean         markedAsLoss = false;
        boolean         lossDetected = false;
    }
    
    /**
     * State of one media packet across all its transmissions. isAcked also marks packets dropped
     * by removeVideoPacket, and sendCount counts resends, not the first send.
     */
    class VideoSendInfo
    {
        PPackVideoStreamData videoData      = null;
        boolean      isAcked        = false;
        long         lastSendTime   = -1;
        long         putInQueueTime = -1;
        int          sendCount      = 0;
        int          pktSize        = 0;
        GOPInfo gopInfo = null;
    }
    
    /**
     * Loss flags for one GOP, shared by every packet queued after the same I-frame head.
     * Interleave1 covers P frames an odd distance from iframeSeq and interleave2 those an even
     * distance; an I-frame loss sets both.
     */
    class GOPInfo
    {
        int iframeSeq = -1;
        boolean isInterleave1Loss = false;
        boolean isInterleave2Loss = false;
    }

    /**
     * GOP that new packets join; null until the first I-frame head is queued.
     */
    private GOPInfo lastGOPInfo = null;
    private int bytesInWaitingList = 0;
    private boolean forceSendIFrame = false;

    public SendWindowTcpFriendly(SendWindow.RTOProvider rtoProvider)
    {
        mSender = new SenderSide(this);
        // Both initial rate arguments come from the encoder's initial code rate, and the resulting
        // x_inst is published at once so the encoder starts at the pacing rate.
        mSender.initParam(Env.videoControl().getInitCodeRate(), Env.videoControl().getInitCodeRate());
        Env.videoControl().updateBandwidth(mSender.x_inst);
        
        mRtoProvider = rtoProvider;
        mFrameCount.set(0);
    }

    @Override
    public void onInterval()
    {
        mSender.checkExpired();
    }

    @Override
    public void addNewSend(PPackVideoStreamData data)
    {
        VideoSendInfo info = new VideoSendInfo();
        info.videoData = data;
        // Adds a fixed 28 bytes to the payload length; this size drives pacing, so a 1000-byte
        // payload is charged as 1028.
        info.pktSize = data.data.limit() + 8 + 20;
        info.putInQueueTime = System.currentTimeMillis();

        synchronized (mWaitingList)
        {   
            // Type 1 with isFrameHead starts a new GOP; later segments of the same I-frame and the
            // following P frames share this GOPInfo until the next head.
            if (data.getFrameType() == 1 && data.isFrameHead)
            {
                lastGOPInfo = new GOPInfo();
                lastGOPInfo.iframeSeq = data.frameSeq;
                //进入新的Iframe后，停止强制发送iframe
                if(forceSendIFrame)
                {
                    // An I-frame has arrived, so the request made by checkForceSendIFrame or by
                    // the branch below is withdrawn.
                    forceSendIFrame = false;
                    Env.videoEncoder().forceSendIFrame(forceSendIFrame);
                    Log.i("yy-tcpfriendly", "addNewSend forceSendIFrame=" + forceSendIFrame);
                }
            }
            
            //还没有Iframe时，p帧抛弃，强制编码Iframe
            if(lastGOPInfo == null)
            {
                // Without a GOP the packet cannot be decoded, so its buffer is recycled here and
                // it is never queued.
                forceSendIFrame = true;
                Env.videoEncoder().forceSendIFrame(forceSendIFrame);
                Log.e("yy-tcpfriendly", "send PFrame without IFrame, force IFrame frameseq=" 
                                              + data.frameSeq
                                              + ",frametype=" + (int) data.getFrameType());
                Env.netSender().sendBufAllocator().recycle(data.data);
                return;
            }

            info.gopInfo = lastGOPInfo;
            // bytesInWaitingList is decreased in retrieveSend as each packet leaves the queue,
            // whether sent or discarded.
            mWaitingList.add(info);
            bytesInWaitingList += info.pktSize;//等待队列字节数
        }
        // Marking a frame pending makes emptyFrameSize report 0 until retrieveSend decides the
        // queue has drained enough.
        if(data.isFrameEnd)
        {
            mFrameCount.set(1);//0空帧    1有帧
            Log.d("yy-tcpfriendly", "addNewFrame frameseq=" + data.frameSeq + ",frametype=" + (int) data.getFrameType() + " to sendWindowTcpFriendly count="+mFrameCount.intValue());
        }
    }

    public static short nextLinkSendSeq()//linkSendSeq,只在分配时，调用
    {
        // Addition binds tighter than &, so this is (seq+1+0x10000)&0xFFFF cast back to short:
        // 32767 becomes -32768 and -1 becomes 0, and the first call returns 1.
        linkSendSeq = (short)(linkSendSeq+1+0x10000&0x0000FFFF);
        return linkSendSeq;
    }
    
    /**
     * Records that this packet will never arrive, so checkIfGOPLoss can drop the packets that
     * depend on it. Example: with iframeSeq 10, losing P frame 13 (distance 3, odd) sets
     * interleave1.
     */
    private void markGOPLoss(VideoSendInfo vsinfo)
    {
        PPackVideoStreamData data = vsinfo.videoData;
        GOPInfo gopInfo = vsinfo.gopInfo;
        
        int ftype = data.getFrameType();
        switch(ftype)
        {
        case 1:
        {
            gopInfo.isInterleave1Loss = true;
            gopInfo.isInterleave2Loss = true;
            Log.i("yy-tcpfriendly", "markGOPLoss iframe videoseq=" + (data.seq&0xFFFF) + ",frameseq=" + data.frameSeq + ",index=" + (int) data.getSegmentIndex());
            break;
        }
        case 2:
        {
            int iframeDiff = data.frameSeq - gopInfo.iframeSeq;
            if(iframeDiff%2 == 0)
            {
                gopInfo.isInterleave2Loss = true;
                Log.i("yy-tcpfriendly", "markGOPLoss second sequence videoseq=" + (data.seq&0xFFFF) + ",frameseq=" + data.frameSeq + ",index=" + (int) data.getSegmentIndex());
            }
            else
            {
                gopInfo.isInterleave1Loss = true;
                Log.i("yy-tcpfriendly", "markGOPLoss first sequence videoseq=" + (data.seq&0xFFFF) + ",frameseq=" + data.frameSeq + ",index=" + (int) data.getSegmentIndex());
            }

            break;
        }
        default:
            break;
        }
    }
    
    /**
     * Decides whether a packet is useless because something it depends on is lost. An I-frame
     * packet is dropped only when both flags are set, which an earlier I-frame loss does, so the
     * remaining segments of a lost I-frame are dropped too. Continuing the example, in interleave
     * mode P frame 15 (distance 5) is dropped while 14 is still sent; without interleave both are
     * dropped.
     */
    private boolean checkIfGOPLoss(VideoSendInfo vsinfo)
    {
        PPackVideoStreamData data = vsinfo.videoData;
        GOPInfo gopInfo = vsinfo.gopInfo;
        
        int ftype = data.getFrameType();
        switch(ftype)
        {
        case 1:
        {
            if(gopInfo.isInterleave1Loss && gopInfo.isInterleave2Loss)
            {
                return true;
            }
            break;
        }
        case 2:
        {
            if(data.getInterleaveMode())
            {   //交错模式，只看同一交错序列中是否有P帧丢失
                int iframeDiff = data.frameSeq - gopInfo.iframeSeq;
                if((iframeDiff%2 == 0 && gopInfo.isInterleave2Loss) || (iframeDiff%2 == 1 && gopInfo.isInterleave1Loss))
                {
                    return true;
                }
            }
            else
            {   //非交错模式，任何一个P帧丢失，都不再传输
                if(gopInfo.isInterleave1Loss || gopInfo.isInterleave2Loss)
                {
                    return true;
                }
            }

            break;
        }
        default:
            break;
        }
        
        return false;
    }
    
    /**
     * Called on every getSend, even when pacing blocks sending, so any loss in the newest GOP asks
     * the encoder for an I-frame; forceSendIFrame keeps the request from repeating until
     * addNewSend sees the next I-frame head.
     */
    private void checkForceSendIFrame()
    {
        synchronized (mWaitingList)
        {   
            GOPInfo gopInfo = lastGOPInfo;
            if(gopInfo != null && (gopInfo.isInterleave1Loss || gopInfo.isInterleave2Loss) && !forceSendIFrame)
            {
                forceSendIFrame = true;
                Env.videoEncoder().forceSendIFrame(forceSendIFrame);
                Log.i("yy-tcpfriendly", "checkForceSendIFrame forceSendIFrame=" + forceSendIFrame);
            }
        }
    }
    
    @Override
    public int emptyFrameSize()
    {
        int res = 0;
        if(VideoSoundControl.enableEncode)
        {
            // mFrameCount holds only 0 or 1 here, so this returns 1 when the encoder may deliver a
            // frame and 0 while one is pending.
            res = 1 - mFrameCount.intValue();
        }
        else
        {
            res = 0;
            Log.d("yy-biz","[SendWindowTcpFriendly.java]:p2p not ready!");
        }
        
        return res;
    }
    
    /**
     * 0 means no frame is pending, 1 means a queued frame still awaits notifySendDone; set by
     * addNewSend and retrieveSend.
     */
    private AtomicInteger mFrameCount = new AtomicInteger();
    
    //先处理已发送队列中的重传，再从等待队列中取新包
    private VideoSendInfo retrieveSend(long now)
    {
        // Read once so every entry in this pass is compared with the same RTO.
        int curRto = mRtoProvider.rto();
        synchronized (mSentList)
        {
            Iterator<LinkSendInfo> sentListIter = mSentList.iterator();
            while (sentListIter.hasNext())//遍历mSentList
            {
                LinkSendInfo lsinfo = sentListIter.next();

                // isAcked covers both acked and dropped packets, so earlier transmissions of a
                // media packet leave here once any transmission is acked.
                if (lsinfo.videoSendInfo.isAcked)//已确认的包从队列移除
                {   
                    sentListIter.remove();
                    mLinkSeq2LinkSendInfo.remove(lsinfo.sendSeq&0xFFFF);
                } 
                else 
                {
                    // Checked before age and RTO so that packets whose GOP is already broken are
                    // not resent.
                    boolean isLoss = checkIfGOPLoss(lsinfo.videoSendInfo);
                    if(isLoss)
                    {
                        Log.i("yy-tcpfriendly", "stop resending frame videoseq=" + (lsinfo.videoSendInfo.videoData.seq&0xFFFF) + 
                                                ",frameseq=" + lsinfo.videoSendInfo.videoData.frameSeq + 
                                                ",index=" + (int) lsinfo.videoSendInfo.videoData.getSegmentIndex());
                        mNotSendCount ++;
                        removeVideoPacket(lsinfo.videoSendInfo);
                        sentListIter.remove();
                        mLinkSeq2LinkSendInfo.remove(lsinfo.sendSeq&0xFFFF);
                    }
                    else if(lsinfo.videoSendInfo.putInQueueTime + MAX_WAIT_SEND_TIME < now)
                    {   //在缓冲序列中等待已超过一定的时长，则去掉
                        // Age counts from addNewSend, not from the last send: a packet queued at
                        // t=0 is dropped at the first scan after t=5000, even if it was just
                        // resent.
                        markGOPLoss(lsinfo.videoSendInfo);
                        mPopCount++;
                        mNotSendCount++;
                        
                        removeVideoPacket(lsinfo.videoSendInfo);
                        sentListIter.remove();
                        mLinkSeq2LinkSendInfo.remove(lsinfo.sendSeq&0xFFFF);
                    }
                    //超时或检测到丢包时重传
                    else if(!lsinfo.markedAsLoss)
                    {
                        // A transmission counts as lost when its RTO has passed since its own send
                        // time or the receiver reported it missing.
                        boolean isLossTimeout = (lsinfo.sendTime + curRto < now);
                        if (isLossTimeout || lsinfo.lossDetected)
                        {   
                            // Example: after the original and three resends sendCount is 3, so the
                            // next loss drops the packet and marks its GOP.
                            if(lsinfo.videoSendInfo.sendCount >= UL_SEND_LIMIT)
                            {
                                markGOPLoss(lsinfo.videoSendInfo);
                                mPopCount++;
                                mNotSendCount++;
                                
                                removeVideoPacket(lsinfo.videoSendInfo);
                                sentListIter.remove();
                                mLinkSeq2LinkSendInfo.remove(lsinfo.sendSeq&0xFFFF);
                            }
                            else
                            {
                                // The old entry stays in mSentList with markedAsLoss, so it cannot
                                // trigger another resend; getSend adds a new entry for the
                                // retransmission.
                                lsinfo.lossDetected = false;
                                lsinfo.markedAsLoss = true;
                                lsinfo.videoSendInfo.sendCount++;
                                
                                // Frame type 0 packets are counted and marked but not returned, so
                                // they are never retransmitted and wait in the list until acked or
                                // aged out.
                                if(lsinfo.videoSendInfo.videoData.getFrameType() != 0)
                                {
                                    Log.d("yy-tcpfriendly", "resend seq " + (lsinfo.videoSendInfo.videoData.seq&0xffffL) + 
                                            " frame type " + (int) lsinfo.videoSendInfo.videoData.getFrameType() + " lossDetected " + lsinfo.lossDetected);
                                    // Returning at once gives resends priority over new packets;
                                    // the rest of the list is scanned on later calls.
                                    return lsinfo.videoSendInfo;
                                }
                            }
                        }
                    }
                }
            }
        }

        synchronized (mWaitingList)
        {
            while(true)
            {
                VideoSendInfo vsinfo = mWaitingList.poll(); //从队列头获取并删除
                if(vsinfo == null)
                    break;
                
                // Queued packets of a broken GOP are discarded before their first send.
                boolean isLoss = checkIfGOPLoss(vsinfo);
                if(isLoss)
                {
                    mNotSendCount ++;
                    bytesInWaitingList -= vsinfo.pktSize;
                    Log.i("yy-tcpfriendly", "stop sending frame videoseq=" + (vsinfo.videoData.seq&0xFFFF) + 
                                            ",frameseq=" + vsinfo.videoData.frameSeq + 
                                            ",index=" + (int) vsinfo.videoData.getSegmentIndex());
                    removeVideoPacket(vsinfo);

                }
                else
                {
                    bytesInWaitingList -= vsinfo.pktSize;//缓冲序列字节数减少
                    // Remaining bytes times 1000 over x_inst estimates the milliseconds left; 5000
                    // bytes at 100000 gives 50, under 100, so the encoder is released, while 20000
                    // gives 200 and keeps the frame pending.
                    if (bytesInWaitingList * 1000 / mSender.x_inst < MIN_LEFT_SEND_TIME)//剩余数据的发送时间不足时通知编码下一帧
                    {
                        // The check on 1 makes notifySendDone fire once per pending frame.
                        if(mFrameCount.intValue() == 1)
                        {
                            mFrameCount.set(0);
                            Log.v("yy-tcpfriendly", "notifySendDone emptyframe=" + mFrameCount.intValue());
                            Env.videoEncoder().notifySendDone();//可以发送下一帧
                        }
                    }
                    else
                    {
                        mFrameCount.set(1);
                        Log.v("yy-tcpfriendly", "notifySendDone emptyframe=" + mFrameCount.intValue());
                    }
                    return vsinfo;
                }
            }
        }
        
        // Nothing was sendable, so an idle queue also releases the encoder.
        if(mFrameCount.intValue() == 1)
        {
            mFrameCount.set(0);
            Log.v("yy-tcpfriendly", "notifySendDone emptyframe=" + mFrameCount.intValue());
            Env.videoEncoder().notifySendDone();//可以发送下一帧
        }

        return null;
    }
    
    /**
     * Scheduled start of the current packet; -1 until the first getSend.
     */
    private long sendBeginTime   = -1L;
    /**
     * Milliseconds the previous packet occupies at the current rate; 5 before anything is sent.
     */
    private int waitToSend = 5;//上次发送间隔
    
    private int lastPacketSize = 0;
    
    @Override
    public SendInfo getSend()
    {
        SendInfo sendInfo = null;
        boolean canSend = false;
        long now = System.currentTimeMillis();
        // The first call may send at once and anchors the schedule at now; later calls wait for
        // waitToSend plus a 5 ms margin.
        if(sendBeginTime == -1L)
        {
            canSend = true;
            sendBeginTime = now;
        }
        else if(sendBeginTime + waitToSend + 5L <= now)
        {
            canSend = true;
        }
        
        checkForceSendIFrame();
        
        if (canSend)//如果发送间隔到了
        {
            VideoSendInfo vsinfo = retrieveSend(now);
            if (vsinfo != null)//如果成功取得待发送的数据
            {
                // The schedule advances by the previous packet's duration rather than jumping to
                // now, so after a stall several packets may go back to back until it catches up.
                // Example: a first send at 1000 moves it to 1005; a 1028-byte packet at 102800
                // sets waitToSend to 10, so the next send is allowed from 1020.
                sendBeginTime += waitToSend;

                lastPacketSize = vsinfo.pktSize;
                waitToSend = lastPacketSize * 1000 / mSender.x_inst;//发送本包时间
                
                sendBytes += lastPacketSize;
                sendPackets++;
                mSender.s = sendBytes/sendPackets;//平均包大小
                
                // Each transmission, resends included, gets a fresh link sequence, so acks and the
                // RTO identify the attempt rather than the media packet.
                LinkSendInfo lsinfo = new LinkSendInfo();
                lsinfo.videoSendInfo = vsinfo;
                lsinfo.sendTime = now;
                lsinfo.sendSeq = nextLinkSendSeq();
                // Added under the same lock that handleAck and retrieveSend use for the map.
                synchronized(mSentList)
                {
                    mSentList.add(lsinfo);
                    mLinkSeq2LinkSendInfo.put(lsinfo.sendSeq&0xFFFF, lsinfo);
                }
                
                mSender.notifyPacketSend(lsinfo.sendSeq, lastPacketSize);//记录发送
                
                sendInfo = new SendInfo();
                sendInfo.data = vsinfo.videoData;
                sendInfo.isAck = false;
                sendInfo.lastsendTime = vsinfo.lastSendTime;
                sendInfo.sendCount = vsinfo.sendCount;
                sendInfo.captureTime = vsinfo.putInQueueTime;

                // The low 16 bits of mSender.r go to the high half and the link sequence to the
                // low half, the same low-half layout that handleAck reads from an ack's stampc.
                sendInfo.cursendTime = (mSender.r << 16 & 0xFFFF0000) | (lsinfo.sendSeq&0xFFFF);

                sendInfo.linkSeq     = lsinfo.sendSeq;
                // Updated after sendInfo copied it, so sendInfo carries the previous send time.
                vsinfo.lastSendTime = now;
                Log.d("yy-tcpfriendly","getSend seq=" + (lsinfo.sendSeq&0xFFFF) + ", videoseq=" + (vsinfo.videoData.seq&0xFFFF) + ", waitInSendQueue=" + (vsinfo.sendCount == 0 ? ( now - vsinfo.putInQueueTime ) : -1L) +
                                                ", frameseq=" + vsinfo.videoData.frameSeq +  ", frametype=" + vsinfo.videoData.getFrameType() + 
                                                ", sendwindow=" + this.size() + ",t_lastSendTime=" + sendBeginTime + ",waitToSend" + waitToSend + 
                                                ", sendcount=" + vsinfo.sendCount + ",notsendcount=" + mNotSendCount);
            }
        }
        return sendInfo;
    }

    /**
     * Finishes a media packet: isAcked doubles as the done flag so later scans and acks skip it,
     * and videoData is cleared after the buffer is recycled, so callers test isAcked or null
     * before touching it again.
     */
    private void removeVideoPacket(VideoSendInfo vsinfo)
    {
        vsinfo.isAcked = true;
        Env.netSender().sendBufAllocator().recycle(vsinfo.videoData.data);
        vsinfo.videoData = null;
    }
    
    @Override
    public void updataSend(SendInfo info, long sendTime)
    {
    }

    @Override
    public void clear()
    {
        synchronized(mSentList)
        {
            mSentList.clear();
            mLinkSeq2LinkSendInfo.clear();
        }
        synchronized(mWaitingList)
        {
            // Each queued buffer is returned to the allocator before the list is emptied.
            for(VideoSendInfo vsinfo : mWaitingList)
            {
                removeVideoPacket(vsinfo);
            }
            mWaitingList.clear();
            bytesInWaitingList = 0;
        }
        // Resetting mFrameCount makes emptyFrameSize report room for a frame again.
        mFrameCount.set(0);
        mPopCount = 0;
    }

    @Override
    public int size()
    {
        int size = 0;
        // The two sizes are read under separate locks, so the sum is not a single snapshot.
        synchronized(mSentList)
        {
            size += mSentList.size();
        }

        synchronized(mWaitingList)
        {
            size += mWaitingList.size();
        }
        
        return size;
    }

    @Override
    public void setFrameCountLimit(int frameCountLimit)
    {
    }

    @Override
    public int noAckCount()
    {
        return mPopCount;
    }

    @Override
    public int handleAck(PPackVideoStreamDataAck ackData)//处理对方的确认
    {
        if(ackData.isValidTimeStamp())//报文级确认
        {//用对方传递来的信息查找原先自己的信息
            // A timestamped ack carries the acknowledged link sequence in the low 16 bits of
            // stampc.
            int linkSendSeq = ackData.stampc & 0x0000FFFF;
            
            // Only this primary ack passes ackData, so only it feeds RTT and loss rate to
            // SenderSide; the bitmap acks below just release packets.
            int retCountFrameLoss= handleAck(ackData, linkSendSeq);
            
            //recvStatus的低8位依次确认此前的8个链路包
            for(short i=1; i<=8; i++)
            {
                if((ackData.recvStatus & (1<<i-1)) != 0)
                {
                    // Bit i-1 acknowledges the sequence i below: with linkSendSeq 5, bit 0 gives 4
                    // and bit 7 gives 5+65536-8 = 65533, wrapping within 16 bits.
                    int linkSendSeqTmp = linkSendSeq+0+0x10000-i*1&0x0000FFFF;
                    handleAck(null, linkSendSeqTmp);
                }
            }
            
            return retCountFrameLoss;
        }
        else     //帧级确认
        {
            // A frame-level ack names the video sequence, so the link sequence is found by a
            // linear scan and the packet is only released.
            int mappedLinkSendSeq = findLinkSeqByVideoSeq(ackData);
    
            if(mappedLinkSendSeq != -1)
            {
                return handleAck(null, mappedLinkSendSeq);
            }
        }
        return 0;
    }
    
    private int findLinkSeqByVideoSeq(PPackVideoStreamDataAck ackData)
    {
        synchronized(mSentList)
        {
            Iterator<LinkSendInfo> sentListIter = mSentList.iterator();
            while (sentListIter.hasNext())
            {
                LinkSendInfo lsinfo = sentListIter.next();
                // videoData is null for finished packets, so those are skipped; the first match is
                // the oldest transmission still listed.
                if(lsinfo.videoSendInfo.videoData != null && lsinfo.videoSendInfo.videoData.seq == ackData.seq)
                {
                    Log.i("yy-tcpfriendly", "recv restored packet ack, videoseq=" + (ackData.seq&0xFFFF));
                    return lsinfo.sendSeq & 0x0000FFFF;
                }
            }
        }
        return -1;
    }
    
    
    /**
     * 收到linkSendSeq对应发送的确认信息
     * @param ackData 报文级确认数据，为null时只释放对应的包
     * @param linkSendSeq 链路发送序号
     * @return 距上次发送的时间
     */
    private int handleAck(PPackVideoStreamDataAck ackData, int linkSendSeq)
    {
        LinkSendInfo lsinfo;
        synchronized(mSentList)
        {
            // A sequence missing from the map was already acked or dropped, so 0 is returned and
            // the ack's timestamp is marked invalid.
            if(mLinkSeq2LinkSendInfo.indexOfKey(linkSendSeq) < 0)
            {//包已经处理过了，标记时间戳无效
                if(ackData != null)
                {
                    ackData.setInvalidTimeStamp();
                }
                return 0;
            }
            lsinfo = mLinkSeq2LinkSendInfo.get(linkSendSeq);
        }
        
        int retCountFrameLoss = 0;
        if(ackData != null)
        {
            // lastSendTime is later than this entry's sendTime only if the packet was resent after
            // this transmission; then the result is the milliseconds since that latest send,
            // otherwise 0.
            if(lsinfo.sendTime > 0 && lsinfo.videoSendInfo.lastSendTime - lsinfo.sendTime > 0)
            {
                retCountFrameLoss = (int) (System.currentTimeMillis() - lsinfo.videoSendInfo.lastSendTime);//离上次发送时间
            }

            mSender.onAck(lsinfo.sendTime, 0);//原始时间 rtt=系统时间-原始时间,报文级确认
                                
            // The high 16 bits of stampc are passed on as the loss event rate, with x_recv 0.
            int lecr = ackData.stampc >> 16 & 0x0000FFFF;
            mReceiverNotifier.notifyFeedback(linkSendSeq, lecr, 0);
            
            // Overwritten with this transmission's send time, truncated to int, for the caller's
            // RTT statistics.
            ackData.stampc = (int) lsinfo.sendTime;//原始时间,用于发送端rtt统计
        }
        
        synchronized (mSentList)
        {
            //尽早释放包资源
            mLinkSeq2LinkSendInfo.remove(linkSendSeq);
            // The map entry goes now, while the list entry waits for retrieveSend to see isAcked;
            // the test keeps a buffer from being recycled twice when another transmission of the
            // packet was already acked or the packet was dropped.
            if (!lsinfo.videoSendInfo.isAcked)
            {
                removeVideoPacket(lsinfo.videoSendInfo);//以媒体包为单位
            }
        }
        
        return retCountFrameLoss;
    }

    @Override
    public int getSleepTime()
    {
        // Same formula as waitToSend: the milliseconds the last packet takes at the current rate.
        return lastPacketSize * 1000 / mSender.x_inst;
    }
}
