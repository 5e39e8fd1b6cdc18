/*
 * Keeps the punched hole alive and judges its quality once a try-punch ack has picked the peer.
 * The puncher's timer calls execute each second. On every second call it fails the punch if five
 * keepalives in a row went without an ack or without a keepalive from the peer; otherwise it sends
 * a keepalive. onHeartBeat answers the peer's keepalive with an ack that echoes its timestamp and
 * adds this side's media-server RTT. onHeartBeatAck turns each ack into a direct RTT sample and a
 * summed media-server RTT sample. Once ten acks and ten keepalives have arrived, execute compares
 * the two averages to declare success or failure.
 */
package com.yy.mobile.conn.p2p;

import com.duowan.mobile.p2p.PPeerKeepAlive;
import com.duowan.mobile.p2p.PPeerKeepAliveAck;
import com.duowan.mobile.stat.IntAverage;
import com.duowan.mobile.util.Log;
import com.yy.mobile.audio.net.IRttProvider;

import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class HeartBeatCmd extends IPunchCommand {
    
    /**
     * Number of acks and of received keepalives needed before each RTT comparison.
     */
    private static final int KEEP_ALIVE_WINDOW_SIZE = 10;
    private static final int KEEP_ALIVE_LOSS_COUNT = 5; 
    /**
     * A direct-path average above this many milliseconds fails the punch even when it beats the
     * server path.
     */
    private static final int P2P_RTT_THRESHOLD = 80;
    
    private int mTimerCount = 0;
    /**
     * Keepalives sent since the last ack; onHeartBeatAck resets it.
     */
    private int mSendBalance = 0;
    /**
     * Keepalives sent since the last keepalive from the peer; onHeartBeat resets it.
     */
    private int mRecvBalance = 0;
    /**
     * Acks and received keepalives since the last passing comparison, both cleared after it.
     */
    private int mAckCount = 0;
    private int mRecvCount = 0;
    
    /**
     * One 40-byte buffer serves both keepalives and acks; each send clears and remarshals it.
     */
    private ByteBuffer mSendBuf;
    private SocketAddress mTargetAddr;
    private IntAverage mP2pRtt;
    private IntAverage mTotalMSRtt;
    private IRttProvider mRttMsProvider;
    
    public HeartBeatCmd(SocketAddress targetAddr, IRttProvider rttProvider) {
        mTargetAddr = targetAddr;
        mSendBuf = ByteBuffer.allocate(40);
        mP2pRtt = new IntAverage(6);
        mTotalMSRtt = new IntAverage(6);
        mRttMsProvider = rttProvider;
    }
    
    @Override
    public void execute(P2pPuncher puncher) {
        // runs on every second timer tick
        if (++mTimerCount % 2 == 0) {
            boolean stateOk = true;
            // Balances of 4 and 2 pass, but a fifth unanswered send brings mSendBalance to 5 and
            // the next even tick fails, roughly ten seconds of silence.
            if (mSendBalance < KEEP_ALIVE_LOSS_COUNT && mRecvBalance < KEEP_ALIVE_LOSS_COUNT) {
                stateOk = true;
            } else {
                stateOk = false;
            }

            if (!stateOk) {
                puncher.punchFail();
                Log.e("yy-p2p", "[p2p]punch failed due to beartbeat not balance.");
            } else {
                if (mAckCount >= KEEP_ALIVE_WINDOW_SIZE && mRecvCount >= KEEP_ALIVE_WINDOW_SIZE) {
                    /* compare p2p channel's RTT with media server channel's RTT */
                    int p2pRttAvg = mP2pRtt.avg();
                    int normalRtt = mTotalMSRtt.avg(); // RTT(me to MS) + RTT(peer to MS)
                    Log.i("yy-p2p", "[p2p]punch comparing two link's RTT, p2p:" + p2pRttAvg + " <=> svr:" + normalRtt);
                    // A direct average of 40 against a server sum of 70 passes, 40 against 35
                    // fails, and 90 fails even against 200.
                    if (p2pRttAvg >= normalRtt || p2pRttAvg > P2P_RTT_THRESHOLD) {
                        Log.e("yy-p2p", "[p2p]punch failed due to channel quality not good.");
                        puncher.punchFail();
                        // Returning skips the keepalive, since punchFail has already stopped the
                        // puncher.
                        return;
                    } else {
                        // Later passing comparisons keep the link without notifying the listener
                        // again.
                        if (!puncher.isP2pModeStarted()) {
                            puncher.punchSucceed();
                        }
                        // Clearing makes the next comparison wait for ten fresh acks and
                        // keepalives.
                        mAckCount = 0;
                        mRecvCount = 0;
                    }
                }
                
                PPeerKeepAlive hb = new PPeerKeepAlive();
                hb.peerUid = puncher.uid();
                // Truncated to int; a difference of two truncated values still gives the right
                // elapsed time across a wrap.
                hb.timestamp = (int) System.currentTimeMillis();
                ((Buffer) mSendBuf).clear();
                hb.marshal(mSendBuf);
                puncher.sendData(mSendBuf, mTargetAddr);
                Log.i("yy-p2p", "[p2p]send keepalive, to " + mTargetAddr);
                // Each send raises both balances, while an ack and a peer keepalive each lower
                // only their own.
                mSendBalance++;
                mRecvBalance++;
            }
        }
    }

    public void onHeartBeat(P2pPuncher puncher, ByteBuffer data, SocketAddress srcAddr) {
        PPeerKeepAlive hb = PPeerKeepAlive.unmarshal(data);
        mRecvCount++;
        mRecvBalance = 0;
        Log.v("yy-p2p", "[p2p]recv keepalive, from:" + srcAddr);
        
        PPeerKeepAliveAck ack = new PPeerKeepAliveAck();
        ack.peerUid = hb.peerUid;
        // The timestamp goes back unchanged so the sender measures RTT against its own clock, with
        // no clock agreement needed.
        ack.timestamp = hb.timestamp;
        ack.peerRtt = mRttMsProvider.getLatestRttMS();
        ((Buffer) mSendBuf).clear();
        ack.marshal(mSendBuf);
        puncher.sendData(mSendBuf, srcAddr);
    }

    /**
     * Compute two link's RTT.
     */
    public void onHeartBeatAck(P2pPuncher puncher, ByteBuffer data, SocketAddress srcAddr) {
        PPeerKeepAliveAck ack = PPeerKeepAliveAck.unmarshal(data);
        mSendBalance = 0;
        mAckCount++;
        int now = (int) System.currentTimeMillis();
        // A keepalive stamped 1000 whose ack arrives at 1045 gives a 45 ms sample.
        int p2pRtt = now - ack.timestamp;
        mP2pRtt.push(p2pRtt);
        int myMSRtt = mRttMsProvider.getLatestRttMS();
        int hisMSRtt = ack.peerRtt;
        Log.v("yy-p2p", "[p2p]recv keepalive ack,from:" + srcAddr
                    + ",hisRtt:" + hisMSRtt
                    + ",myRtt:" + myMSRtt
                    + ",p2pRtt:" + p2pRtt);
        // Only pairs where both RTTs are positive are summed, so absent measurements do not drag
        // the server average down.
        if (myMSRtt > 0 && hisMSRtt > 0) {
            mTotalMSRtt.push(myMSRtt + hisMSRtt);
        }
    }
    
    public int latestRTT() {
        return mP2pRtt.last();
    }

}
