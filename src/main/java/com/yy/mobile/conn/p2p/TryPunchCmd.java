/*
 * Sends try-punch messages to one address on each timer tick until any try-punch ack is received,
 * then invalidates itself.
 */
package com.yy.mobile.conn.p2p;

import com.duowan.mobile.p2p.PTryPunch;
import com.duowan.mobile.util.Log;

import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Send pp2p.try_punch command.
 *
 */
public class TryPunchCmd extends IPunchCommand {
    
    private int mRemainedCount;
    private int mCurSeq;
    private ByteBuffer mSendBuf;
    private static final int TRY_PUNCH_TIMES = 20;
    private SocketAddress mTargetAddr;
    
    public TryPunchCmd(SocketAddress targetAddr) {
        mRemainedCount = TRY_PUNCH_TIMES;
        mCurSeq = 0;
        mTargetAddr = targetAddr;
        mSendBuf = ByteBuffer.allocate(18);
    }
    
    @Override
    public void execute(P2pPuncher puncher) {
        if (!puncher.isTryPunchAckRecv()) {
            // After twenty sends, the next tick without an ack fails the punch; the ack flag is
            // shared, so one ack stops every TryPunchCmd.
            if (mRemainedCount <= 0) {
                Log.e("yy-p2p", "[p2p]punch failed due to no TryPunchAck recv.");
                puncher.punchFail();
            } else {
                mRemainedCount--;
                PTryPunch punch = new PTryPunch();
                // Sequence numbers start at zero and rise by one per send; the receiver echoes
                // them in its ack.
                punch.seq = mCurSeq++;
                punch.uid = puncher.uid();
                ((Buffer) mSendBuf).clear();
                punch.marshal(mSendBuf);
                puncher.sendData(mSendBuf, mTargetAddr);
            }
        } else {
            mIsValid = false;
        }
    }
}
