/*
 * Hole-punches a direct UDP path to the peer from a freshly bound, non-blocking socket on the net
 * runner. start() opens the socket; for the caller it also turns on pp2p.req to the server.
 * onPunchRequest fills mTargets with the peer's local and public addresses and turns requests on
 * for the callee as well. Once per PUNCH_INTERVAL_MS, onInterval sends the request and a numbered
 * try_punch to each target. onRead answers every try_punch and adds its source as a target; the
 * first ack carrying our uid stops punching and wraps the socket in a PeerChannel. With no such
 * ack within MAX_PUNCH_MS, the socket is closed and the punch fails.
 */
package com.duowan.mobile.p2p;

import com.duowan.mobile.env.Env;
import com.duowan.mobile.network.NIORunnable;
import com.duowan.mobile.network.PeerChannel;
import com.duowan.mobile.protocol.IVProtoDataHandler;
import com.duowan.mobile.protocol.ProtoHeaders;
import com.duowan.mobile.util.Log;
import com.duowan.mobile.util.NetworkUtil;
import com.duowan.mobile.video.VideoId;
import com.duowan.mobile.xiaomi.utils.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;

/**
 * Video twin of the audio P2pPuncher, on the video NIORunner. From a fresh UDP socket it sends
 * pp2p.req to the media server once a second (the caller at once, the callee when the forwarded
 * request comes), pp2p.try_punch to the peer's addresses from the forward, and answers each
 * try_punch with try_punch_ack. The first ack to our own try_punch hands the socket to a
 * PeerChannel; no ack within MAX_PUNCH_MS fails the punch.
 */
public class P2pHolePuncher implements NIORunnable {

    public interface IP2pPunchListener {
        void onPunchStarted(P2pHolePuncher puncher);

        void onPunchFail();

        void onPunchSucceed(PeerChannel channel);
    }

    private static final long PUNCH_INTERVAL_MS = 1000L;
    private static final long MAX_PUNCH_MS = 20000L;
    private static final int BUF_SIZE = 1500;

    private final IP2pPunchListener mListener;
    private DatagramChannel mChannel;
    private InetSocketAddress mServerAddr;
    private VideoId mVid;
    /**
     * Written by onPunchRequest and onRead and iterated by onInterval, always under its own lock;
     * addTarget skips addresses already present.
     */
    private final ArrayList<SocketAddress> mTargets = new ArrayList<SocketAddress>();
    /**
     * Volatile so that the value set by onPunchRequest is seen by onInterval on the runner.
     */
    private volatile boolean mRequesting;
    /**
     * Cleared by stop(); it gates onInterval and ends the onRead loop.
     */
    private volatile boolean mRunning;
    private long mStartMs;
    /**
     * Starts at 0, so the first onInterval after start() sends at once.
     */
    private long mLastPunchMs;
    private int mPunchSeq;
    private final ByteBuffer mRecvBuf = ByteBuffer.allocate(BUF_SIZE);
    /**
     * Reused for every outgoing message by both onInterval and onRead, so each use holds its lock.
     */
    private final ByteBuffer mSendBuf = ByteBuffer.allocate(BUF_SIZE);

    public P2pHolePuncher(IP2pPunchListener listener) {
        mListener = listener;
    }

    public void start(boolean isCaller, SocketAddress svrUdpAddr, VideoId vid) {
        try {
            mChannel = DatagramChannel.open();
            mChannel.configureBlocking(false);
            // bind(null) takes an ephemeral port on any local address; that port is reported to
            // the server in req.local_port.
            mChannel.bind(null);
        } catch (IOException e) {
            Log.e("yy-p2p", "P2pHolePuncher: open socket fail", e);
            mListener.onPunchFail();
            return;
        }
        mServerAddr = (InetSocketAddress) svrUdpAddr;
        mVid = vid;
        // The caller asks the server at once; the callee starts asking only after the forward
        // arrives in onPunchRequest.
        mRequesting = isCaller;
        mStartMs = System.currentTimeMillis();
        mRunning = true;
        // Set after mRunning, so a read event finds the onRead loop enabled.
        Env.netRunner().setEvent(this, SelectionKey.OP_READ);
        mListener.onPunchStarted(this);
    }

    /**
     * The server's forward of the peer's pp2p.req: punch its local and public addresses, and ask
     * the server to forward ours.
     */
    public void onPunchRequest(ByteBuffer pack) {
        PP2pPunchReqForward msg = PP2pPunchReqForward.unmarshal(pack);
        synchronized (mTargets) {
            // Ports arrive as signed shorts and are masked back to 0..65535; for example, 50000
            // read as -15536 becomes 50000 again.
            addTarget(new InetSocketAddress(Utils.getIpString(msg.local_ip), msg.local_port & 0xFFFF));
            addTarget(new InetSocketAddress(Utils.getIpString(msg.public_ip), msg.public_port & 0xFFFF));
        }
        Log.i("yy-p2p", "punch request forward, targets=" + mTargets);
        // From here this side keeps sending its own request, so the server forwards our addresses
        // to the peer too.
        mRequesting = true;
    }

    /**
     * Callers must hold the mTargets lock.
     */
    private void addTarget(SocketAddress addr) {
        if (!mTargets.contains(addr)) {
            mTargets.add(addr);
        }
    }

    /**
     * Stops punching; closeSocket also closes the socket (not yet handed to a PeerChannel).
     */
    public void stop(boolean closeSocket) {
        mRunning = false;
        Env.netRunner().setEvent(this, 0);
        // succeed passes false, so the socket stays open for the PeerChannel.
        if (closeSocket && mChannel != null) {
            try {
                mChannel.close();
            } catch (IOException e) {
                Log.w("yy-p2p", "P2pHolePuncher: close fail " + e);
            }
        }
    }

    private void send(ByteBuffer data, SocketAddress to) {
        try {
            // Errors are only logged, so one unreachable target does not stop the punches to the
            // others.
            mChannel.send(data, to);
        } catch (IOException e) {
            Log.w("yy-p2p", "P2pHolePuncher: send to " + to + " fail: " + e);
        }
    }

    @Override
    public int onInterval() {
        long now = System.currentTimeMillis();
        // The runner may call more often; this throttles sending to one round per second.
        if (!mRunning || now - mLastPunchMs < PUNCH_INTERVAL_MS) {
            return LOOP_INTERVAL_MAX;
        }
        mLastPunchMs = now;
        // The timeout is checked only on a due round, so with the start at 0 ms a failure is
        // reported at the first round after 20000 ms.
        if (now - mStartMs > MAX_PUNCH_MS) {
            Log.e("yy-p2p", "P2pHolePuncher: no answer from the peer, punch failed");
            stop(true);
            mListener.onPunchFail();
            return LOOP_INTERVAL_MAX;
        }
        synchronized (mSendBuf) {
            if (mRequesting) {
                PP2pPunchReq req = new PP2pPunchReq();
                req.from_id = mVid.uid;
                req.to_id = -1;
                req.sid = mVid.sid;
                req.local_ip = NetworkUtil.getLocalIp();
                // A port above 32767 becomes negative in the short but keeps its 16 bits.
                req.local_port = (short) mChannel.socket().getLocalPort();
                mSendBuf.clear();
                req.marshal(mSendBuf);
                send(mSendBuf, mServerAddr);
            }
            synchronized (mTargets) {
                for (SocketAddress target : mTargets) {
                    PTryPunch punch = new PTryPunch();
                    punch.uid = mVid.uid;
                    // The counter runs across all targets, so each try_punch gets its own seq.
                    punch.seq = ++mPunchSeq;
                    mSendBuf.clear();
                    send(punch.marshal(mSendBuf), target);
                }
            }
        }
        return LOOP_INTERVAL_MAX;
    }

    @Override
    public void onRead() {
        // Drains every waiting datagram until receive returns null or stop() clears mRunning.
        while (mRunning) {
            SocketAddress from;
            ByteBuffer b;
            try {
                mRecvBuf.clear();
                from = mChannel.receive(mRecvBuf);
                if (from == null) {
                    return;
                }
                mRecvBuf.flip();
                b = ByteBuffer.allocate(mRecvBuf.remaining()).order(ByteOrder.LITTLE_ENDIAN);
                b.put(mRecvBuf);
                b.flip();
            } catch (IOException e) {
                Log.w("yy-p2p", "P2pHolePuncher: receive fail " + e);
                return;
            }
            // Skips datagrams shorter than the 10-byte header and those peekCompactHeader flags,
            // and goes on to the next datagram.
            if (b.limit() < 10 || ProtoHeaders.peekCompactHeader(b)) {
                continue;
            }
            int uri = ProtoHeaders.peekUri(b);
            if (uri == IVProtoDataHandler.PP2pTryPunch) {
                PTryPunch punch = PTryPunch.unmarshal(b);
                PTryPunchAck ack = new PTryPunchAck();
                ack.uid = punch.uid;
                ack.seq = punch.seq;
                // uid echoes the sender's uid, so the sender can tell the ack answers its own
                // try_punch at the uid check below.
                ack.peerUid = mVid.uid;
                synchronized (mSendBuf) {
                    mSendBuf.clear();
                    send(ack.marshal(mSendBuf), from);
                }
                synchronized (mTargets) {
                    // The address a try_punch really came from becomes a target, even when it
                    // differs from the addresses in the forward.
                    addTarget(from);
                }
            } else if (uri == IVProtoDataHandler.PP2pTryPunchAck) {
                PTryPunchAck ack = PTryPunchAck.unmarshal(b);
                if (ack.uid == mVid.uid) {
                    succeed((InetSocketAddress) from);
                    // Returns because stop(false) has already run and the socket now belongs to
                    // the PeerChannel.
                    return;
                }
            }
        }
    }

    private void succeed(InetSocketAddress peer) {
        // Deregisters from the runner before the PeerChannel takes over the socket; if the
        // PeerChannel cannot be built, the socket is closed and the punch fails.
        stop(false);
        try {
            Log.i("yy-p2p", "P2pHolePuncher: punched through to " + peer);
            mListener.onPunchSucceed(new PeerChannel(mChannel, peer));
        } catch (IOException e) {
            Log.e("yy-p2p", "P2pHolePuncher: connect to " + peer + " fail", e);
            stop(true);
            mListener.onPunchFail();
        }
    }

    @Override
    public SelectableChannel channel() {
        return mChannel;
    }

    @Override
    public InetSocketAddress address() {
        return mServerAddr;
    }

    @Override
    public boolean isBlocking() {
        // Never blocking, so the runner delivers reads through onRead.
        return false;
    }
}
