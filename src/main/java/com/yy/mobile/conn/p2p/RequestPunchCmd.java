/*
 * Sends the punch request to the media server on each timer tick until a try-punch arrives from
 * the peer. It sends at most twenty times; a received try-punch or a failed send invalidates the
 * command so the timer drops it.
 */
package com.yy.mobile.conn.p2p;

import com.duowan.mobile.p2p.PP2pPunchReq;
import com.duowan.mobile.util.Log;
import com.duowan.mobile.util.NetworkUtil;
import com.duowan.mobile.xiaomi.utils.Utils;

import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Send pp2p.req command.
 */
public class RequestPunchCmd extends IPunchCommand {
    
    private ByteBuffer mSendBuf;
    private int mRemainedCount;
    private static final int REQUEST_PUNCH_TIMES = 20;
    
    public RequestPunchCmd() {
        mRemainedCount = REQUEST_PUNCH_TIMES;
        mSendBuf = ByteBuffer.allocate(28);
    }
    
    @Override
    public void execute(P2pPuncher puncher) {
        if (!puncher.isTryPunchRecv()) {
            // After twenty sends, the next tick that still has no try-punch fails the whole punch.
            if (mRemainedCount <= 0) {
                Log.e("yy-p2p", "[p2p]punch failed due to no TryPunch recv.");
                puncher.punchFail();
            } else {
                mRemainedCount--;
                PP2pPunchReq request = new PP2pPunchReq();
                request.from_id = puncher.uid();
                request.sid = puncher.sid();
                request.to_id = (int) -1;
                request.local_ip = NetworkUtil.getLocalIp();
                request.local_port = puncher.localPort();
                ((Buffer) mSendBuf).clear();
                request.marshal(mSendBuf);
                SocketAddress targetAddr = puncher.mediaSvrAddr();
                // False comes back when the link is closed or the send fails; the command then
                // stops retrying without failing the punch.
                if (!puncher.sendData(mSendBuf, targetAddr)) {
                    Log.e("yy-p2p", "[p2p]send request punch failed.");
                    mIsValid = false;
                }
                Log.i("yy-p2p", "[p2p]send request punch, local addr=" + 
                        Utils.getIpString(request.local_ip) + ":" +
                        (request.local_port & 0xFFFF) +
                        ", target addr=" + targetAddr);
            }
        } else {
            mIsValid = false;
        }
    }

}
