/*
 * Wraps one connected, non-blocking DatagramChannel to a single server address and counts the
 * packets and bytes sent and received. prepare() must run first; until then doSend returns -1 and
 * read returns null. In blocking mode read() polls once and then waits on a short-lived Selector.
 * Once setBlockingMode(false) registers OP_READ with the net runner, onRead drains every waiting
 * datagram into onPacket. receive() copies each datagram out of the shared direct buffer into a
 * buffer of its own, so a caller may keep it after the next read.
 */
package com.duowan.mobile.network;

import com.duowan.mobile.env.Env;
import com.duowan.mobile.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * UDP link to one media server port. The socket itself never blocks: in blocking mode (probe and
 * login) read() waits up to READ_TIMEOUT for a packet; otherwise the NIORunner hands each packet
 * to the beat filter and then to the protocol parser.
 */
public class UDPChannel extends ChannelBase {
    private static final int READ_TIMEOUT = 2000;
    /**
     * DatagramChannel.receive silently drops the part of a datagram that does not fit, so a packet
     * longer than this arrives cut short.
     */
    private static final int BUF_SIZE = 10250;
    private static final long HEART_BEAT_INTERVAL = 3000L;
    private static final long CHECK_BEAT_INTERVAL = 1000L;

    protected final InetSocketAddress mAddr;
    protected DatagramChannel mChannel;
    private volatile boolean mBlocking = true;
    /**
     * Shared by read() and onRead, which may run on different threads, so receive() locks it.
     */
    private final ByteBuffer mReadBuf = ByteBuffer.allocateDirect(BUF_SIZE);
    private long mBytesRead;
    private long mBytesWrite;
    private int mPktsRead;
    private int mPktsWrite;

    public UDPChannel(InetSocketAddress addr) {
        mAddr = addr;
    }

    @Override
    public boolean prepare() {
        try {
            // Only the first call opens the socket; later calls keep it. connect() makes the
            // channel accept datagrams only from mAddr and lets write() be used instead of send().
            if (mChannel == null) {
                mChannel = DatagramChannel.open();
                mChannel.configureBlocking(false);
                mChannel.connect(mAddr);
            }
            return true;
        } catch (IOException e) {
            Log.e("yy-network", "UDPChannel prepare fail " + mAddr, e);
            // close() also clears the runner event, and it leaves and closes the socket only if it
            // is still open.
            close();
            return false;
        }
    }

    @Override
    public void setBlockingMode(boolean blocking) {
        mBlocking = blocking;
        // Only leaving blocking mode registers the read event, which hands packets to onRead
        // instead of read().
        if (!blocking) {
            Env.netRunner().setEvent(this, SelectionKey.OP_READ);
        }
    }

    @Override
    public boolean isBlocking() {
        return mBlocking;
    }

    @Override
    public boolean write(ByteBuffer p) {
        // A datagram write sends all of the datagram or none of it, and returns 0 when the socket
        // buffer is full, so 0 counts as failure here.
        return doSend(p) > 0;
    }

    @Override
    protected int doSend(ByteBuffer data) {
        DatagramChannel ch = mChannel;
        if (ch == null || !ch.isOpen()) {
            return -1;
        }
        try {
            // Writing from a duplicate leaves the caller's position unchanged, so the same buffer
            // can be sent again.
            int n = ch.write(data.duplicate());
            mPktsWrite++;
            mBytesWrite += n;
            return n;
        } catch (IOException e) {
            Log.w("yy-network", "UDPChannel send fail " + mAddr + ": " + e);
            return -1;
        }
    }

    /**
     * One packet as a buffer of its own, or null.
     */
    private ByteBuffer receive() throws IOException {
        synchronized (mReadBuf) {
            mReadBuf.clear();
            // On a non-blocking channel this returns null when no datagram is waiting.
            if (mChannel.receive(mReadBuf) == null) {
                return null;
            }
            mReadBuf.flip();
            ByteBuffer b = ByteBuffer.allocate(mReadBuf.remaining()).order(ByteOrder.LITTLE_ENDIAN);
            b.put(mReadBuf);
            b.flip();
            mPktsRead++;
            mBytesRead += b.limit();
            return b;
        }
    }

    @Override
    public ByteBuffer read() {
        DatagramChannel ch = mChannel;
        if (ch == null || !ch.isOpen()) {
            return null;
        }
        try {
            ByteBuffer b = receive();
            // Not blocking: the caller gets the result at once, null included.
            if (b != null || !mBlocking) {
                return b;
            }
            // Waits up to READ_TIMEOUT (2000 ms) for one datagram; with none, select returns 0 and
            // read returns null.
            Selector sel = Selector.open();
            try {
                ch.register(sel, SelectionKey.OP_READ);
                if (sel.select(READ_TIMEOUT) > 0) {
                    b = receive();
                }
            } finally {
                sel.close();
            }
            return b;
        } catch (IOException e) {
            Log.w("yy-network", "UDPChannel read fail " + mAddr + ": " + e);
            return null;
        }
    }

    @Override
    public void onRead() {
        try {
            ByteBuffer b;
            // Drains every queued datagram for one read event, and stops early if the channel gets
            // closed.
            while (mChannel != null && mChannel.isOpen() && (b = receive()) != null) {
                onPacket(b);
            }
        } catch (IOException e) {
            Log.w("yy-network", "UDPChannel onRead fail " + mAddr + ": " + e);
        }
    }

    protected void onPacket(ByteBuffer b) {
        if (!filterPingCheckRes(b)) {
            // The filter may have read from the buffer, so the parser is set back to its first
            // byte.
            b.rewind();
            Env.protoParser().parse(b, false);
        }
    }

    /**
     * Leaves the media server, then closes the socket.
     */
    @Override
    public void close() {
        // Deregisters first, so the runner stops calling onRead on a socket that is being closed.
        Env.netRunner().setEvent(this, 0);
        DatagramChannel ch = mChannel;
        if (ch != null && ch.isOpen()) {
            // leaveUDP goes out while the socket is still open.
            leaveUDP();
            closeChannel();
        }
    }

    protected void closeChannel() {
        try {
            mChannel.close();
        } catch (IOException e) {
            Log.w("yy-network", "UDPChannel close fail " + mAddr + ": " + e);
        }
        resetStatus();
    }

    @Override
    public boolean isTcp() {
        return false;
    }

    @Override
    public InetSocketAddress address() {
        return mAddr;
    }

    @Override
    public SelectableChannel channel() {
        return mChannel;
    }

    @Override
    public long bytesRead() {
        return mBytesRead;
    }

    @Override
    public long bytesWrite() {
        return mBytesWrite;
    }

    @Override
    public int pktsRead() {
        return mPktsRead;
    }

    @Override
    public int pktsWrite() {
        return mPktsWrite;
    }

    @Override
    protected long getCheckBeatInterval() {
        return CHECK_BEAT_INTERVAL;
    }

    @Override
    protected long getHeatBeatInterval() {
        return HEART_BEAT_INTERVAL;
    }
}
