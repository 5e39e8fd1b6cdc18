/*
 * Wraps one TCP or UDP channel to a media server and turns its callbacks into link-level events.
 * The constructor builds the channel for the chosen transport and passes itself as the channel's
 * handler, so connect, data and error events come back here. Each inbound packet is counted and
 * has its uri resolved. It then goes to a per-uri handler registered by the subclass, or else to
 * one shared extra handler. Subclasses supply login, keepalive and RTT logic through the abstract
 * methods, and close() shuts the channel before letting the subclass cancel its timers.
 */
package com.yy.mobile.conn;

import android.util.SparseArray;

import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.utils.SdkConfig;
import com.duowan.mobile.xiaomi.utils.Utils;
import com.yy.mobile.audio.net.ILastRttListener;
import com.yy.mobile.network.AbstractChannel;
import com.yy.mobile.network.ILinkHandler;
import com.yy.mobile.network.NetworkLooper;
import com.yy.mobile.network.TCPSecureLink;
import com.yy.mobile.network.TimerTask;
import com.yy.mobile.network.UDPLink;
import com.yy.mobile.protocol.IProtoHelper;
import com.yy.mobile.statistics.outlet.P2pPing3Stat;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The base class for UDP/TCP media link, e.g. certain connection to media groups.
 */
public abstract class MediaLink implements ILinkHandler {
    /**
     * No-op listener for callers that must pass a response listener but ignore replies.
     */
    public static final IPeerResponseListener kDummyResponseListener = new IPeerResponseListener() {
        @Override
        public void onResponse(int uid) {}
    };

    protected static final String TAG = "yy-audio";

    /**
     * IP header length in bytes.
     */
    public static final int TCP_IP_HEADER_LENGTH = 40;
    /**
     * Added once per packet to the byte counters, so a 100-byte UDP payload counts as 128 bytes
     * and the same payload over TCP counts as 140.
     */
    public static final int UDP_IP_HEADER_LENGTH = 28;

    public final int kIP;
    public final int kPort;
    public final boolean kIsTcp;
    public final String kInfo;
    public final int kGroupCode;

    protected NetworkLooper mLooper;
    protected SparseArray<ILinkDataHandler> mPreDataHandlers;
    protected ILinkDataHandler mExtDataHandler;
    protected ILastRttListener mLastRttListener;
    private AbstractChannel mChannel;
    protected IConnectListener mConnListener;
    /**
     * Reset to zero by every received packet; subclasses increment it on each keepalive tick to
     * detect silence.
     */
    protected AtomicInteger mPingCount;

    private long mBytesRead = 0;
    private long mBytesWrite = 0;
    private int mPktsRecv = 0;
    private AtomicInteger mPktsSend = new AtomicInteger(0);

    private boolean dropLink = false;
    private long lastCheckTs = 0;

    public MediaLink(NetworkLooper looper, int groupCode, int ip, int port, boolean isTcp,
            IConnectListener listener) {
        mLooper = looper;
        kIsTcp = isTcp;
        kIP = ip;
        kPort = port;
        kGroupCode = groupCode;

        // The kInfo label built from this address identifies the link in log lines.
        final InetSocketAddress kSockAddr = new InetSocketAddress(Utils.getIpString(ip), port);
        if (isTcp) {
            mChannel = new TCPSecureLink(mLooper, kSockAddr, this);
            kInfo = "[TCP]" + kSockAddr.toString();
        } else {
            mChannel = new UDPLink(mLooper, kSockAddr, this);
            kInfo = "[UDP]" + kSockAddr.toString();
        }
        mConnListener = listener;
        mPingCount = new AtomicInteger(0);
        mPreDataHandlers = new SparseArray<ILinkDataHandler>();
    }

    public boolean connect() {
        return mChannel.connect();
    }

    public void close() {
        // Subclass cleanup runs after the channel is closed, so pending login or ping timers are
        // cancelled too.
        mChannel.close();
        handleCloseEvent();
    }

    public long addrKey() {
        // The address is masked to unsigned before packing so a negative int does not spill into
        // the port bits; for example, ip 0x0A000001 with port 8080 gives 0x00001F900A000001.
        return (long) (kIP & 0xFFFFFFFFL) | (((long) kPort) << 32);
    }

    public boolean isTcp() {
        return kIsTcp;
    }

    public long bytesRead() {
        return mBytesRead;
    }

    public long bytesWrite() {
        return mBytesWrite;
    }

    public int pktsRecv() {
        return mPktsRecv;
    }

    public int pktsSend() {
        return mPktsSend.get();
    }

    @Override
    public void onConnected() {
        handleConnectedEvent();
    }

    @Override
    public void onError() {
        // The disconnect callback is queued on the looper as a zero-delay task rather than called
        // inside the channel's error callback.
        mLooper.addTask(new TimerTask(0) {

            @Override
            public void onTimeout() {
                Log.e(TAG, "[medialink]on error!!!, notify disconnect:" + kInfo);
                mConnListener.onDisconnected(MediaLink.this);
            }
        });
    }

    @Override
    public void onData(ByteBuffer bb) {
        // Any inbound packet counts as proof of life and clears the count of unanswered pings.
        mPingCount.set(0);
        if (kIsTcp) {
            mBytesRead += (bb.limit() + TCP_IP_HEADER_LENGTH);
        } else {
            mBytesRead += (bb.limit() + UDP_IP_HEADER_LENGTH);
            mPktsRecv++;
        }

        int uri = IProtoHelper.peekUri(bb);
        boolean iscompact = IProtoHelper.peekCompactHeader(bb);
        // A compact header carries its own uri, which replaces the peeked one; a packet whose
        // compact uri is unknown is dropped.
        if (iscompact) {
            uri = handleCompactUri(bb);
            if (uri == -1) {
                Log.e(TAG, "[medialink]drop compact header packet with unknown uri=" + IProtoHelper.peekCompactUri(bb));
                return;
            }
        }
        // Per-uri handlers take priority over the extra handler, and a packet with neither is
        // ignored.
        ILinkDataHandler preHandler = mPreDataHandlers.get(uri);
        if (preHandler != null) {
            preHandler.onLinkData(uri, bb, MediaLink.this);
        } else if (mExtDataHandler != null) {
            mExtDataHandler.onLinkData(uri, bb, MediaLink.this);
        }
    }

    @Override
    public void onRelayedData(int uri, ByteBuffer bb) {
        if (mExtDataHandler != null) {
            mExtDataHandler.onLinkData(uri, bb, MediaLink.this);
        }
    }

    private int handleCompactUri(ByteBuffer buf) {
        int uri = -1;
        // Compact uri 4 is accepted only while the SdkConfig flag is on, and 2 is always accepted;
        // any other value yields -1.
        if (IProtoHelper.peekCompactUri(buf) == 4) {
            // channel chat voice compact
            SdkConfig cfg = SdkConfig.instance();
            if (cfg.isChatQVoiceExHeaderZip()) {
                uri = 4;
            }
        } else if (IProtoHelper.peekCompactUri(buf) == 2) {
            uri = 2;
        }
        return uri;
    }

    protected void regUriHandler(int uri, ILinkDataHandler handler) {
        mPreDataHandlers.put(uri, handler);
    }

    public void setExtraDataHandler(ILinkDataHandler handler) {
        mExtDataHandler = handler;
    }

    public void setLastRttListener(ILastRttListener listener) {
        mLastRttListener = listener;
    }

    public boolean send(ByteBuffer data) {
        // The counters grow even when the channel reports that the send failed.
        boolean ret = mChannel.sendData(data);
        if (kIsTcp) {
            mBytesWrite += (data.limit() + TCP_IP_HEADER_LENGTH);
        } else {
            mBytesWrite += (data.limit() + UDP_IP_HEADER_LENGTH);
            mPktsSend.incrementAndGet();
        }
        return ret;
    }

    public abstract boolean isLogined();

    public abstract void handleConnectedEvent();

    public abstract void handleCloseEvent();

    public abstract int getRttMS();
    
    public abstract int getRTTRS();

    public abstract int getLatestRttMS();

    public abstract void checkConnection();

    public abstract void login();

    public abstract void logout(boolean isKeepAlive);

    public abstract void startSlave();

    public abstract void getP2pRttStat(P2pPing3Stat.P2pRttResult res);
}
