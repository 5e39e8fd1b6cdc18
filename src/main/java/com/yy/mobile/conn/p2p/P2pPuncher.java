/*
 * Drives UDP hole punching to a peer over one raw UDP link opened by startPunch, then keeps the
 * chosen hole alive. A one-second TimerTask on the NetworkLooper runs each valid command in
 * mTimerCommands and reschedules itself while started. Commands report back through punchFail,
 * punchSucceed, sendData and the state getters. Incoming datagrams reach onRecv, which routes
 * try-punch, try-punch ack, heartbeat and heartbeat ack messages by URI and hands compact or
 * unknown traffic to the external handler; the server's forwarded punch request arrives through
 * onData. The first accepted try-punch ack fixes mPeerAddr and starts the heartbeat, whose RTT
 * checks decide the outcome, and stopPunch invalidates the commands, closes the link and clears
 * the state so startPunch can run again.
 */
package com.yy.mobile.conn.p2p;

import android.text.TextUtils;

import com.duowan.mobile.p2p.PP2pPunchReqForward;
import com.duowan.mobile.p2p.PTryPunch;
import com.duowan.mobile.p2p.PTryPunchAck;
import com.duowan.mobile.protocol.ProtoHeaders;
import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.utils.Utils;
import com.yy.mobile.audio.net.IRttProvider;
import com.yy.mobile.conn.ILinkDataHandler;
import com.yy.mobile.network.NetworkLooper;
import com.yy.mobile.network.RawUDPLink;
import com.yy.mobile.network.TimerTask;
import com.yy.mobile.protocol.IProtoHelper;
import com.yy.mobile.protocol.UriDataHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Iterator;

/**
 * NAT Holepuncher making P2P holepunching simply.
 *
 * Below are the steps how it works:
 * 
 * step1. local send pp2p.req to media server, request holepunching punch;
 * step2. server forward pp2p.req to peer; 
 * step3. peer receive forwarded pp2p.req; 
 * step4. peer send pp2p.try_punch to local;
 * step5. local receive pp2p.try_punch, reply pp2p.try_punch_ack; peer reply pp2p.try_punch_ack to local;
 * step6. local/peer stop sending pp2p.try_punch,switch to p2p mode; start pp2p.keepalive; 
 *
 */
public class P2pPuncher implements RawUDPLink.IRawLinkHandler, UriDataHandler {
    
    private static final String TAG = "yy-p2p";
    
    public static final boolean ENABLE_ONLY_IN_INTRANET = true;

    /** Interval: 1 sec */
    private static final int PUNCH_TIMER_INTERV = 1000; 
    /**
     * Added to each datagram's payload size in the byte counters for the 20-byte IPv4 and 8-byte
     * UDP headers, so a 100-byte payload counts as 128.
     */
    private static final int UDP_IP_HEADER_LENGTH = 28;
    
    /**
     * Set once a forwarded punch request has been handled, so repeated forwards add no further
     * commands.
     */
    private boolean mIsPunchStarted = false;
    /**
     * Set by any received try-punch; RequestPunchCmd stops sending once it is true.
     */
    private boolean mIsTryPunchRecv = false;
    /**
     * Set by the first accepted try-punch ack; each TryPunchCmd stops once it is true and
     * onTryPunch adds no back-punch.
     */
    private boolean mIsTryPunchAckRecv = false;
    /**
     * Set by punchSucceed; latestRTT reports zero until then and HeartBeatCmd uses it to notify
     * success only once.
     */
    private boolean mIsP2pModeStarted = false;
    private int mPktsRecv = 0;
    private int mPktsSend = 0;
    private long mBytesRead = 0;
    private long mBytesWrite = 0;
    
    private NetworkLooper mLooper;
    private IPunchListener mPunchListener;
    private ILinkDataHandler mExtDataHandler;
    private int mUid;
    private int mSid;
    private short mLocalUdpPort;
    private SocketAddress mMediaAddr;
    private SocketAddress mPeerAddr;
    private RawUDPLink mPunchLink;
    private ByteBuffer mSendBuf;
    /**
     * Cleared by stopPunch; the timer callback reads it to decide whether to reschedule.
     */
    private volatile boolean mIsStarted;
    private TimerTask mTimerTask;
    private HeartBeatCmd mHeartbeatCmd;
    /**
     * Commands run on each tick; adding one already present has no effect and iteration order is
     * not defined.
     */
    private HashSet<IPunchCommand> mTimerCommands;
    private IRttProvider mRttMsProvider;
    
    private IPunchCommand mRequestPunchCmd;
    private IPunchCommand mPunchPublicCmd;
    private IPunchCommand mPunchLocalCmd;
    private IPunchCommand mPunchBackCmd;
    
    public P2pPuncher(NetworkLooper looper, int uid, int sid, IPunchListener listener) {
        mLooper = looper;
        mUid = uid;
        mSid = sid;
        mPunchListener = listener;
        mIsStarted = false;
        // Reused for every try-punch ack; each use clears and remarshals it.
        mSendBuf = ByteBuffer.allocate(10250);
        mTimerCommands = new HashSet<IPunchCommand>();
    }
    
    public boolean isTryPunchRecv() {
        return mIsTryPunchRecv;
    }
    
    public boolean isTryPunchAckRecv() {
        return mIsTryPunchAckRecv;
    }
    
    public boolean isP2pModeStarted() {
        return mIsP2pModeStarted;
    }
    
    public int uid() {
        return mUid;
    }
    
    public int sid() {
        return mSid;
    }
    
    public short localPort() {
        return mLocalUdpPort;
    }
    
    public SocketAddress mediaSvrAddr() {
        return mMediaAddr;
    }
    
    public SocketAddress peerAddr() {
        return mPeerAddr;
    }
    
    /**
     * With isCaller false no request is queued here; it is queued once the server's forward
     * arrives in onData. A second call while started only logs.
     */
    public void startPunch(SocketAddress msAddr, final boolean isCaller) {
        if (mIsStarted) {
            Log.w(TAG, "[p2p]puncher already started.");
        } else {
            mMediaAddr = msAddr;
            mPunchLink = new RawUDPLink(mLooper, this);
            mPunchLink.open();
            // Stored as a short, so ports above 32767 turn negative; readers mask with 0xFFFF,
            // e.g. 50000 is stored as -15536 and masks back to 50000.
            mLocalUdpPort = (short) mPunchLink.localAddress().getPort();
            mIsStarted = true;
            mTimerCommands.clear();
            // The timer starts with an empty set; commands join it as the protocol advances.
            scheduleTimerTasks();
            /**
             * send pp2p.req to media server.
             */
            mRequestPunchCmd = new RequestPunchCmd();
            if (isCaller) {
                requestPunch();
            }
            mPunchListener.onPunchStarted(this);
        }
    }
    
    public void stopPunch() {
        // Commands are only flagged invalid, never removed here, so this may run from a command
        // inside the timer's iteration; the timer drops them when it next meets them.
        mIsStarted = false;
        if (mRequestPunchCmd != null) {
            mRequestPunchCmd.setValid(false);
        }
        if (mPunchPublicCmd != null) {
            mPunchPublicCmd.setValid(false);
        }
        if (mPunchLocalCmd != null) {
            mPunchLocalCmd.setValid(false);
        }
        if (mPunchBackCmd != null) {
            mPunchBackCmd.setValid(false);
            // Cleared so onTryPunch can create a fresh back-punch after a restart; the other
            // command fields keep their invalid objects until replaced.
            mPunchBackCmd = null;
        }
        if (mHeartbeatCmd != null) {
            mHeartbeatCmd.setValid(false);
        }
        if (mPunchLink != null) {
            // With the link null both sendData methods send nothing, so a command still running
            // afterwards emits no packets.
            mPunchLink.close();
            mPunchLink = null;
            mMediaAddr = null;
        }
        if (mTimerTask != null) {
            mLooper.removeTask(mTimerTask);
        }
        mIsPunchStarted = false;
        mIsTryPunchRecv = false;
        mIsTryPunchAckRecv = false;
        mIsP2pModeStarted = false;
        mPeerAddr = null;
    }
    
    public boolean isStarted() {
        return mIsStarted;
    }
    
    @Override
    public void onRecv(ByteBuffer data, SocketAddress source) {
        mPktsRecv++;
        // Every datagram is counted, including ones later ignored.
        mBytesRead += data.limit() + UDP_IP_HEADER_LENGTH;

        /* step5. recv pp2p.try_punch/pp2p.try_punch_ack from peer. */
        if (!ProtoHeaders.peekCompactHeader(data)) {
            int p2pUri = ProtoHeaders.peekUri(data);
            switch (p2pUri) {
            case 5377026:
                Log.i(TAG, "[HolePuncher]##TryPunch received:" + source);
                onTryPunch(data, source);
                break;
            case 5377282:
                Log.i(TAG, "[HolePuncher]##TryPunchAck received:" + source);
                onTryPunchAck(data, source);
                break;
            case 5377538:
                // Heartbeat traffic is dropped until an accepted try-punch ack has created
                // mHeartbeatCmd.
                if (mHeartbeatCmd != null) {
                    mHeartbeatCmd.onHeartBeat(this, data, source);
                }
                break;
            case 5377794:
                if (mHeartbeatCmd != null) {
                    mHeartbeatCmd.onHeartBeatAck(this, data, source);
                }
                break;
            default:
                if (mExtDataHandler != null) {
                    mExtDataHandler.onLinkData(p2pUri, data, null);
                } else {
                    Log.e(TAG, "[HolePuncher]unknown p2p msg, uri=" + p2pUri);
                }
                break;
            }
        } else {
            int compactUri = IProtoHelper.peekCompactUri(data);
            if (mExtDataHandler != null) {
                mExtDataHandler.onLinkData(compactUri, data, null);
            } else {
                Log.e(TAG, "[HolePuncher]unknown compact p2p msg, uri=" + compactUri);
            }
        }
    }

    @Override
    public void onError() {
        Log.e("yy-audio", "[p2p-puncher]raw UDP link error, stop punch.");
        // Stopping first means the listener sees a fully reset puncher.
        stopPunch();
        mPunchListener.onPunchFailed(this);
    }
    
    /**
     * Set punch failed, stop punch and notify listener this fail.
     */
    public void punchFail() {
        Log.e(TAG, "[p2p]#### punch failed.");
        stopPunch();
        mPunchListener.onPunchFailed(this);
    }

    /**
     * Set punch success, and notify listener this success.
     */
    public void punchSucceed() {
        Log.e(TAG, "[p2p]#### punch succeed, peer addr:" + mPeerAddr);
        mIsP2pModeStarted = true;
        // Connecting lets the address-less sendData work, which sends nothing before this; it
        // relies on mPunchLink and mPeerAddr being set, as they are when HeartBeatCmd calls it.
        mPunchLink.connect(mPeerAddr);
        mPunchListener.onPunchSucceed(this);
    }
    
    /**
     * Send data to the given address.
     */
    public boolean sendData(ByteBuffer data, SocketAddress targetAddr) {
        boolean sended = false;
        if (mPunchLink != null) {
            mPktsSend++;
            // Counters grow whenever a link exists, even when the send reports false.
            mBytesWrite += data.limit() + UDP_IP_HEADER_LENGTH;
            sended = mPunchLink.sendData(data, targetAddr);
        }
        return sended;
    }
    
    public boolean sendData(ByteBuffer data) {
    	boolean sended = false;
    	if(mPunchLink != null && mPunchLink.isConnected()) {
    		mPktsSend++;
    		mBytesWrite += data.limit() + UDP_IP_HEADER_LENGTH;
    		sended = mPunchLink.sendData(data);
    	}
    	return sended;
    }
    
    private void scheduleTimerTasks() {
        // Each timeout adds a new task, giving a repeating one-second tick.
        mTimerTask = new TimerTask(PUNCH_TIMER_INTERV) {
            @Override
            public void onTimeout() {
                Iterator<IPunchCommand> iter = mTimerCommands.iterator();
                while (iter.hasNext()) {
                    IPunchCommand cmd = iter.next();
                    if (cmd.isValid()) {
                        cmd.execute(P2pPuncher.this);
                    } else {
                        // Removal goes through the iterator so the loop can go on over the
                        // remaining commands.
                        iter.remove();
                    }
                }
                // The identity check keeps a task left from an earlier start from running
                // alongside the new chain after stopPunch and startPunch.
                if (mIsStarted && mTimerTask == this) {
                    scheduleTimerTasks();
                }
            }
        };
        mLooper.addTask(mTimerTask);
    }
    
    private boolean isSameInetAddress(SocketAddress lhs, SocketAddress rhs) {
        if (lhs instanceof InetSocketAddress && rhs instanceof InetSocketAddress) {
            InetSocketAddress addrLhs = (InetSocketAddress) lhs;
            InetSocketAddress addrRhs = (InetSocketAddress) rhs;
            if (TextUtils.equals(addrLhs.getAddress().getHostAddress(), addrRhs.getAddress().getHostAddress())
                    && addrLhs.getPort() == addrRhs.getPort()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Try punch message received, reply.
     */
    private void onTryPunch(ByteBuffer data, SocketAddress srcAddr) {
        PTryPunch punch = PTryPunch.unmarshal(data);
        // Set before the peer filter, so even an ignored try-punch stops RequestPunchCmd.
        mIsTryPunchRecv = true;
        /* once a peer is chosen, TryPunch from any other hole is ignored */
        if (mPeerAddr != null && !isSameInetAddress(srcAddr, mPeerAddr)) {
            Log.e(TAG, "[p2p]ignore TryPunch msg from second hole:" + srcAddr + ",cur peer=" + mPeerAddr);
            return;
        }
        
        PTryPunchAck ack = new PTryPunchAck();
        // The ack carries this side's uid and echoes the sender's uid and seq; the sender drops
        // acks whose uid differs from its own.
        ack.peerUid = mUid;
        ack.uid = punch.uid;
        ack.seq = punch.seq;
        ((Buffer) mSendBuf).clear();
        ack.marshal(mSendBuf);
        sendData(mSendBuf, srcAddr);

        /* punch back to the sender while no pp2p.try_punch_ack has been received yet */
        if (!mIsTryPunchAckRecv && mPunchBackCmd == null) {
            mPunchBackCmd = new TryPunchCmd(srcAddr);
            mTimerCommands.add(mPunchBackCmd);
        }
    }
    
    /**
     * Received pp2p.try_punch_ack reply pp2p.try_punch by local host.
     */
    private void onTryPunchAck(ByteBuffer data, SocketAddress srcAddr) {
        PTryPunchAck ack = PTryPunchAck.unmarshal(data);
        /* the ack echoes the uid carried by our own pp2p.try_punch */
        if (ack.uid != mUid) {
            Log.w(TAG, "[p2p]ignore TryPunchAck with unexpected uid:" + ack.uid + ", from:" + srcAddr);
            return;
        }
        // The first valid ack fixes the peer and starts heartbeats; later acks from that address
        // change nothing and ones from other addresses are only logged.
        if (mPeerAddr == null) {
            Log.i(TAG, "[p2p]on punch connected, connected peer:" + srcAddr);
            mPeerAddr = srcAddr;
            mIsTryPunchAckRecv = true;
            // The heartbeat keeps the RTT provider set at this moment; a later setRttProvider call
            // does not reach it.
            mHeartbeatCmd = new HeartBeatCmd(srcAddr, mRttMsProvider);
            mTimerCommands.add(mHeartbeatCmd);
        } else if (!srcAddr.equals(mPeerAddr)) {
            Log.w(TAG, "[p2p]on punch connected, ignore other peer:" + srcAddr);
        }
    }
    
    /* ------------------------ UriDataHandler relative method ------------------------*/
    
    @Override
    public void onData(int uri, ByteBuffer data, boolean hasHead) {
        switch (uri) {
        /* step3. recv pp2p.req forward from media server, then execute TryPunch command.
         */
        case 5376770:
            PP2pPunchReqForward msg = PP2pPunchReqForward.unmarshal(data);
            // Only the first forward creates commands until stopPunch clears the flag.
            if (!mIsPunchStarted) {
                // Ports arrive as signed values and are masked into 0 to 65535.
                InetSocketAddress localAddr = new InetSocketAddress(Utils.getIpString(msg.local_ip), 
                        (msg.local_port & 0xFFFF));
                InetSocketAddress publicAddr = new InetSocketAddress(Utils.getIpString(msg.public_ip), 
                        (msg.public_port & 0xFFFF));
                Log.i(TAG, "[p2p]recv punch request forward:" + localAddr + "," + publicAddr);
                /**
                 * Only the peer's local address is punched; the public address command is
                 * created but not scheduled.
                 */
                mPunchLocalCmd = new TryPunchCmd(localAddr);
                mPunchPublicCmd = new TryPunchCmd(publicAddr);
                mTimerCommands.add(mPunchLocalCmd);
                // The callee also starts sending requests; for a caller the command is already
                // queued, so this adds nothing.
                requestPunch();
                mIsPunchStarted = true;
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * step1. local send pp2p.req to media server, request holepunching punch.
     */
    private void requestPunch() {
        // Since mTimerCommands is a set, a second call while the command is queued has no effect;
        // it relies on startPunch having created mRequestPunchCmd.
        mTimerCommands.add(mRequestPunchCmd);
    }
    
    /* ------------------------ Getter and Setters ------------------------*/
    public void setExtraDataHandler(ILinkDataHandler h) {
        mExtDataHandler = h;
    }
    
    public void setRttProvider(IRttProvider provider) {
        mRttMsProvider = provider;
    }
    
    public int pktsRecv() {
        return mPktsRecv;
    }
    
    public int pktsSend() {
        return mPktsSend;
    }
    
    public long bytesRead() {
        return mBytesRead;
    }
    
    public long bytesWrite() {
        return mBytesWrite;
    }
    
    public int latestRTT() {
        // The direct RTT is reported only after success; before that, or without a heartbeat, zero
        // is returned.
        if (mIsP2pModeStarted && mHeartbeatCmd != null) {
            return mHeartbeatCmd.latestRTT();
        } else {
            return 0; // no p2p link in use
        }
    }

}
