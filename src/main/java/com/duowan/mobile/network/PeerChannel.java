/*
 * A peer-to-peer UDP link built on an already punched DatagramChannel, which it connects to the
 * peer so it only exchanges data with that address. onPacket() records the arrival time of every
 * packet, answers or logs keepalive traffic, drops late punch packets, and passes the rest to
 * UDPChannel. checkHeartBeat() reads that arrival time to decide between sending a keepalive and
 * declaring the link broken. reportBreak() and close() both clear mConnected, so the break is
 * reported at most once and later heartbeat checks return early.
 */
package com.duowan.mobile.network;

import com.duowan.mobile.conn.ConnMonitor;
import com.duowan.mobile.env.Env;
import com.duowan.mobile.p2p.PPeerKeepAlive;
import com.duowan.mobile.p2p.PPeerKeepAliveAck;
import com.duowan.mobile.protocol.IVProtoDataHandler;
import com.duowan.mobile.protocol.ProtoHeaders;
import com.duowan.mobile.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/**
 * UDP link straight to the peer, over the socket that P2pHolePuncher punched. Keepalives go out
 * once a second and are answered; after BREAK_TIMEOUT without any packet from the peer the link
 * is reported broken to its monitor and closed.
 */
public class PeerChannel extends UDPChannel {
    private static final long KEEP_ALIVE_INTERVAL = 1000L;
    private static final long BREAK_TIMEOUT = 10000L;

    private final ByteBuffer mSendBuf = ByteBuffer.allocate(PPeerKeepAliveAck.PKT_SIZE);
    private volatile ConnMonitor mMonitor;
    private volatile boolean mConnected;
    private long mLastRecvMs;
    private long mLastKeepAliveMs;

    public PeerChannel(DatagramChannel punched, InetSocketAddress peer) throws IOException {
        super(peer);
        mChannel = punched;
        if (!punched.isConnected()) {
            punched.connect(peer);
        }
        mConnected = true;
        // The timer starts now, not at 0; otherwise the first check would already exceed
        // BREAK_TIMEOUT and break the link at once.
        mLastRecvMs = System.currentTimeMillis();
        // The runner only registers non-blocking channels, so this is needed for reads to arrive.
        setBlockingMode(false);
    }

    public boolean isConnected() {
        return mConnected && mChannel.isOpen();
    }

    public void setConnMonitor(ConnMonitor monitor) {
        mMonitor = monitor;
    }

    /**
     * Closes the link and tells the monitor, once.
     */
    public void reportBreak() {
        if (!mConnected) {
            return;
        }
        close();
        ConnMonitor m = mMonitor;
        if (m != null) {
            m.onConnBreak(this);
        }
    }

    @Override
    public void close() {
        mConnected = false;
        // Removes the link from the network loop so its channel is no longer polled.
        Env.netRunner().setEvent(this, 0);
        if (mChannel.isOpen()) {
            closeChannel();
        }
    }

    @Override
    protected void onPacket(ByteBuffer b) {
        // Any packet, data included, counts as proof that the peer is alive.
        mLastRecvMs = System.currentTimeMillis();
        // Compact-header packets are media data and go straight to the base class. Only
        // full-header packets are checked for control URIs.
        if (!ProtoHeaders.peekCompactHeader(b)) {
            int uri = ProtoHeaders.peekUri(b);
            if (uri == IVProtoDataHandler.PP2pKeepAlive) {
                PPeerKeepAlive hb = PPeerKeepAlive.unmarshal(b);
                PPeerKeepAliveAck ack = new PPeerKeepAliveAck();
                ack.peerUid = hb.peerUid;
                // The ack carries the peer's own timestamp back unchanged, so the peer can compute
                // its round trip from the difference.
                ack.timestamp = hb.timestamp;
                ack.peerRtt = rttMS();
                // mSendBuf is shared by this reply path and the keepalive sender in
                // checkHeartBeat(), so both fill and write it under this lock.
                synchronized (mSendBuf) {
                    mSendBuf.clear();
                    ack.marshal(mSendBuf);
                    write(mSendBuf);
                }
                return;
            } else if (uri == IVProtoDataHandler.PP2pKeepAliveAck) {
                PPeerKeepAliveAck ack = PPeerKeepAliveAck.unmarshal(b);
                // Both stamps are the low 32 bits of the ms clock, so the int subtraction still
                // gives the right rtt when the clock wraps.
                Log.v("yy-p2p", "keepalive ack, p2p rtt=" + ((int) System.currentTimeMillis() - ack.timestamp));
                return;
            } else if (uri == IVProtoDataHandler.PP2pTryPunch || uri == IVProtoDataHandler.PP2pTryPunchAck) {
                // Punch packets that arrive after the link is up are swallowed and never reach the
                // base class.
                return;
            }
        }
        super.onPacket(b);
    }

    @Override
    protected void checkHeartBeat(long now) {
        if (!mConnected) {
            return;
        }
        // For example, with the last packet at 1000 ms and now at 11001 ms, the 10001 ms gap
        // exceeds 10000, so the link is broken.
        if (now - mLastRecvMs > BREAK_TIMEOUT) {
            Log.e("yy-p2p", "peer silent for " + (now - mLastRecvMs) + " ms, break " + mAddr);
            reportBreak();
            return;
        }
        // mLastKeepAliveMs starts at 0, so the first check sends a keepalive immediately.
        if (now - mLastKeepAliveMs >= KEEP_ALIVE_INTERVAL) {
            PPeerKeepAlive hb = new PPeerKeepAlive();
            hb.peerUid = Env.videoId().uid;
            hb.timestamp = (int) now;
            synchronized (mSendBuf) {
                mSendBuf.clear();
                hb.marshal(mSendBuf);
                write(mSendBuf);
            }
            mLastKeepAliveMs = now;
        }
    }
}
