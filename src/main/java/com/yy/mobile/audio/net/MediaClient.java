/*
 * Connects audio to the media servers and, optionally, directly to a peer. connect() starts the
 * NetworkLooper and a ConnBizUnit over the stored addresses, login info and connection count.
 * ConnBizUnit reports link state back through onStateChange, which hooks every link's packets into
 * onLinkData and starts or stops the P2pPuncher. Incoming packets are routed by uri to registered
 * UriDataHandlers; outgoing ones leave through send and sendVoiceData over the P2P link, the
 * server links or both. disconnect() tears this down, and setters for addresses, connection count
 * and the reget listener also forward to a running ConnBizUnit.
 */
package com.yy.mobile.audio.net;

import android.util.SparseArray;

import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.media.IPInfo;
import com.duowan.mobile.xiaomi.utils.Utils;
import com.yy.mobile.audio.AudioIntefaces;
import com.yy.mobile.audio.IDataSource;
import com.yy.mobile.audio.ITaskScheduler;
import com.yy.mobile.conn.ConnBizUnit;
import com.yy.mobile.conn.ILinkDataHandler;
import com.yy.mobile.conn.IMediaNetworkListener;
import com.yy.mobile.conn.LoginInfo;
import com.yy.mobile.conn.MediaLink;
import com.yy.mobile.conn.p2p.IP2pConnListener;
import com.yy.mobile.conn.p2p.IPunchListener;
import com.yy.mobile.conn.p2p.P2pPuncher;
import com.yy.mobile.network.NetworkLooper;
import com.yy.mobile.network.TimerTask;
import com.yy.mobile.protocol.IProtoHelper;
import com.yy.mobile.protocol.UriDataHandler;
import com.yy.mobile.statistics.outlet.IConnectionStat;
import com.yy.mobile.statistics.outlet.LinkStatItem;
import com.yy.mobile.statistics.outlet.P2pPing3Stat;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The audio network hub. It owns the network looper, the server links chosen by ConnBizUnit and,
 * when enabled, the P2P link of a P2pPuncher. Packets from every link are dispatched by uri to the
 * registered UriDataHandlers; state changes go to the IMediaNetworkListener.
 */
public class MediaClient implements IDataSource, IConnectionStat, IMediaNetworkListener, ILinkDataHandler,
        IPunchListener {
    private static final String TAG = "yy-audio";
    /** Uri of a peer's punch request forwarded by the media server. */
    private static final int URI_PUNCH_REQ_FORWARD = 5376770;

    /**
     * Runs ConnBizUnit, the puncher and every posted TimerTask. Started by connect and stopped by
     * disconnect.
     */
    private final NetworkLooper mLooper = new NetworkLooper();
    private final IMediaNetworkListener mStateListener;

    /**
     * Lets other parts schedule TimerTasks on this client's looper, the thread that drives link
     * and punch state.
     */
    public final ITaskScheduler kTaskScheduler = new ITaskScheduler() {
        @Override
        public void postTask(TimerTask task) {
            mLooper.addTask(task);
        }

        @Override
        public void removeTask(TimerTask task) {
            mLooper.removeTask(task);
        }
    };

    /** The largest average RTT of the server links in use, 0 when none has one yet. */
    public final AudioIntefaces.IConnectionStatusRender kConnRttRender = new AudioIntefaces.IConnectionStatusRender() {
        @Override
        public int getMediaMaxRtt() {
            int max = 0;
            for (MediaLink link : currentLinks()) {
                max = Math.max(max, link.getRttMS());
            }
            return max;
        }
    };

    /**
     * SparseArray is not thread-safe, so every read and write synchronizes on it. Handlers are
     * registered from callers' threads and looked up for each incoming packet.
     */
    private final SparseArray<UriDataHandler> mUriHandlers = new SparseArray<UriDataHandler>();
    /**
     * Copy-on-write, so onStateChange can iterate while listeners are added from another thread.
     * addIfAbsent keeps each listener only once.
     */
    private final CopyOnWriteArrayList<IFrontEndSvrListener> mFrontEndListeners = new CopyOnWriteArrayList<IFrontEndSvrListener>();

    private LoginInfo mLoginInfo = new LoginInfo();
    private List<IPInfo> mMediaAddrs = new ArrayList<IPInfo>();
    private IRequestMSListener mRequestMSListener;
    private IP2pConnListener mP2pConnListener;
    /**
     * Only the value 2 makes sendVoiceData also send on the slave link.
     */
    private int mConnNumber = 1;
    private boolean mIsCaller = false;
    private boolean mEnableP2p = false;
    private boolean mDirectPeer = false;

    private ConnBizUnit mConnBiz;
    private P2pPuncher mPuncher;
    /**
     * Volatile because the send paths and isConnected read these from callers' threads while the
     * looper and disconnect write them.
     */
    private volatile boolean mStarted = false;
    private volatile int mMediaState = STATE_DISCONNECTED;
    private volatile boolean mP2pConnected = false;
    /**
     * addrKey of the last front link. 0 means none has been seen since connect, so the first
     * connection never counts as a front-end change.
     */
    private long mFrontEndKey = 0;

    public MediaClient(IMediaNetworkListener listener) {
        mStateListener = listener;
    }

    public void setLoginInfo(LoginInfo info) {
        mLoginInfo = info;
    }

    public synchronized void setMediaAddrs(List<IPInfo> addrs) {
        // Kept as a copy so later edits to the caller's list do not reach ConnBizUnit. connect
        // reads it when it builds one.
        mMediaAddrs = new ArrayList<IPInfo>(addrs);
        if (mConnBiz != null) {
            mConnBiz.onReSetAddress(mMediaAddrs);
        }
    }

    /**
     * While running, the new list goes to ConnBizUnit even when empty. While stopped, an empty
     * list is ignored and the previous addresses stay for the next connect.
     */
    public synchronized void setReGetMediaAddrs(List<IPInfo> addrs) {
        if (mConnBiz != null) {
            mConnBiz.onReGetAddress(new ArrayList<IPInfo>(addrs));
        } else if (!addrs.isEmpty()) {
            mMediaAddrs = new ArrayList<IPInfo>(addrs);
        }
    }

    public void setMediaAddrsRegetListener(IRequestMSListener listener) {
        mRequestMSListener = listener;
        ConnBizUnit biz = mConnBiz;
        if (biz != null) {
            biz.setMediaAddrsRegetListener(listener);
        }
    }

    public void setP2pConnListener(IP2pConnListener listener) {
        mP2pConnListener = listener;
    }

    public void addFrontEndSvrListener(IFrontEndSvrListener listener) {
        mFrontEndListeners.addIfAbsent(listener);
    }

    @Override
    public void regUriHandler(int uri, UriDataHandler handler) {
        synchronized (mUriHandlers) {
            mUriHandlers.put(uri, handler);
        }
    }

    public void clearUriHandlers() {
        synchronized (mUriHandlers) {
            mUriHandlers.clear();
        }
    }

    public void setIsCaller(boolean isCaller) {
        mIsCaller = isCaller;
    }

    public void enableP2p(boolean enable, boolean directPeer) {
        mEnableP2p = enable;
        mDirectPeer = directPeer;
        // Only the flags are set on the caller's thread. Starting or stopping the puncher runs as
        // a looper task, on the same thread as onStateChange and the punch callbacks.
        mLooper.addTask(new TimerTask(0) {
            @Override
            public void onTimeout() {
                if (mEnableP2p) {
                    startPunchIfReady();
                } else {
                    stopPunch();
                }
            }
        });
    }

    public synchronized void setConnectionNumber(int number) {
        mConnNumber = number;
        if (mConnBiz != null) {
            mConnBiz.setConnectionNumber(number);
        }
    }

    public boolean isStarted() {
        return mStarted;
    }

    public synchronized void connect() {
        if (mStarted) {
            Log.w(TAG, "[media-client]already connected, ignore connect.");
            return;
        }
        Log.i(TAG, "[media-client]connect to " + mMediaAddrs.size() + " media servers.");
        // The looper must run before ConnBizUnit is built on it. The listener, reget listener and
        // connection count are all set before start(), so the first state change already reaches
        // onStateChange.
        mLooper.start();
        mStarted = true;
        mMediaState = STATE_CONNECTING;
        // Reset so the first front link of this session is not compared with the previous
        // session's.
        mFrontEndKey = 0;
        mConnBiz = new ConnBizUnit(mLooper, mLoginInfo, mMediaAddrs);
        mConnBiz.setMediaNetworkListener(this);
        mConnBiz.setMediaAddrsRegetListener(mRequestMSListener);
        mConnBiz.setConnectionNumber(mConnNumber);
        mConnBiz.start();
    }

    public void disconnect() {
        ConnBizUnit biz;
        synchronized (this) {
            if (!mStarted) {
                return;
            }
            // The lock covers only the swap; closing runs after it is released. A second
            // disconnect returns early because mStarted is already false.
            mStarted = false;
            biz = mConnBiz;
            mConnBiz = null;
        }
        Log.i(TAG, "[media-client]disconnect.");
        // logs out on the looper, then closes every link
        biz.markClosing();
        biz.close();
        mLooper.stop();
        stopPunch();
        mMediaState = STATE_DISCONNECTED;
        mP2pConnected = false;
    }

    /* ------------------------ IMediaNetworkListener, from ConnBizUnit (looper thread) ------------------------ */

    @Override
    public void onStateChange(int newState) {
        // Callbacks still queued after disconnect are dropped, so they cannot restore a connected
        // state or restart punching.
        if (!mStarted) {
            return;
        }
        mMediaState = newState;
        if (newState == STATE_CONNECTED || newState == STATE_CONNECTED_TCP) {
            for (MediaLink link : currentLinks()) {
                // On each connected state, every current link gets this client as extra data
                // handler, which routes its packets into onLinkData.
                link.setExtraDataHandler(this);
            }
            MediaLink front = frontLink();
            long key = front == null ? 0 : front.addrKey();
            // Example: the key is A, then a reconnect picks server B, so onFrontEndChanged fires.
            // A key that stays A, or the first key after 0, fires nothing. A missing front gives
            // key 0, which differs from A and so also fires once.
            if (mFrontEndKey != 0 && key != mFrontEndKey) {
                for (IFrontEndSvrListener l : mFrontEndListeners) {
                    l.onFrontEndChanged();
                }
            }
            mFrontEndKey = key;
            if (mEnableP2p) {
                startPunchIfReady();
            }
        } else if (newState == STATE_DISCONNECTED) {
            stopPunch();
        }
        // The outer listener hears the state only after P2P has been started or stopped for it.
        mStateListener.onStateChange(newState);
    }

    /* ------------------------ ILinkDataHandler: packets of every link ------------------------ */

    @Override
    public void onLinkData(int uri, ByteBuffer data, MediaLink link) {
        UriDataHandler handler;
        synchronized (mUriHandlers) {
            handler = mUriHandlers.get(uri);
        }
        if (handler != null) {
            // Packets whose uri has no handler are dropped without notice.
            handler.onData(uri, data, IProtoHelper.peekCompactHeader(data));
        }
    }

    /* ------------------------ IDataSource ------------------------ */

    private static ByteBuffer copyOf(ByteBuffer data) {
        // Copies only position to limit, through a duplicate. The caller's buffer keeps its
        // position, and each link gets a buffer of its own to send.
        ByteBuffer copy = ByteBuffer.allocate(data.remaining());
        copy.put(data.duplicate());
        copy.flip();
        return copy;
    }

    /** Sends on the front server link: the UDP prime link, else the TCP link. */
    @Override
    public boolean send(ByteBuffer data) {
        MediaLink link = frontLink();
        return link != null && link.send(copyOf(data));
    }

    /**
     * Voice goes over P2P once it is up (and also over the server when directPeer is set), else
     * over the prime link and, with two connections, over the logged-in slave as well.
     */
    @Override
    public boolean sendVoiceData(ByteBuffer data) {
        boolean sent = false;
        P2pPuncher puncher = mPuncher;
        // Example: P2P is up and directPeer is false, so a successful P2P send returns at once. If
        // the P2P send fails, or directPeer is true, the packet also goes to the server links
        // below.
        if (mP2pConnected && puncher != null) {
            sent = puncher.sendData(copyOf(data));
            if (sent && !mDirectPeer) {
                return true;
            }
        }
        if (send(data)) {
            sent = true;
        }
        ConnBizUnit biz = mConnBiz;
        MediaLink slave = biz == null ? null : biz.slaveLink();
        // The slave is used only with two connections and once it has logged in. Its result is
        // OR-ed in, so one successful link is enough for true.
        if (mConnNumber == 2 && slave != null && slave.isLogined()) {
            sent |= slave.send(copyOf(data));
        }
        return sent;
    }

    @Override
    public boolean isConnected() {
        // A working P2P link counts as connected even while the server links are still connecting.
        return mStarted && (mMediaState == STATE_CONNECTED || mMediaState == STATE_CONNECTED_TCP || mP2pConnected);
    }

    /* ------------------------ IConnectionStat ------------------------ */

    private List<MediaLink> currentLinks() {
        List<MediaLink> links = new ArrayList<MediaLink>(3);
        ConnBizUnit biz = mConnBiz;
        if (biz != null) {
            // Order is prime, slave, TCP, with absent links skipped. The list is empty when not
            // connected, so the stat methods then report nothing.
            MediaLink[] all = { biz.primeLink(), biz.slaveLink(), biz.tcpLink() };
            for (MediaLink link : all) {
                if (link != null) {
                    links.add(link);
                }
            }
        }
        return links;
    }

    private MediaLink frontLink() {
        ConnBizUnit biz = mConnBiz;
        if (biz == null) {
            return null;
        }
        MediaLink prime = biz.primeLink();
        // The prime UDP link is preferred. TCP is used only when the prime is not logged in, and
        // null means nothing can be sent yet.
        if (prime != null && prime.isLogined()) {
            return prime;
        }
        MediaLink tcp = biz.tcpLink();
        return tcp != null && tcp.isLogined() ? tcp : null;
    }

    @Override
    public List<LinkStatItem> getConnectionStat() {
        List<LinkStatItem> items = new ArrayList<LinkStatItem>();
        for (MediaLink link : currentLinks()) {
            LinkStatItem item = new LinkStatItem();
            item.ip = link.kIP;
            // Only the TCP or the UDP fields are filled, according to the link type. udpConnected
            // reflects whether a UDP link has logged in.
            if (link.isTcp()) {
                item.tcpPort = link.kPort;
                item.tcpBytesRead = link.bytesRead();
                item.tcpBytesWrite = link.bytesWrite();
            } else {
                item.udpPort = link.kPort;
                item.udpConnected = link.isLogined();
                item.udpBytesRead = link.bytesRead();
                item.udpBytesWrite = link.bytesWrite();
            }
            item.rttMS = link.getRttMS();
            item.rttRS = link.getRTTRS();
            items.add(item);
        }
        return items;
    }

    @Override
    public void getPacketSendRecvStat(PacketStat packetStat) {
        int send = 0, recv = 0;
        for (MediaLink link : currentLinks()) {
            send += link.pktsSend();
            recv += link.pktsRecv();
        }
        P2pPuncher puncher = mPuncher;
        // P2P packet counts are added to the server links' totals, so the figures cover every
        // path.
        if (puncher != null) {
            send += puncher.pktsSend();
            recv += puncher.pktsRecv();
        }
        packetStat.sendTotal = send;
        packetStat.recvTotal = recv;
    }

    @Override
    public void getP2pRttStat(P2pPing3Stat.P2pRttResult result) {
        MediaLink link = frontLink();
        if (link != null) {
            link.getP2pRttStat(result);
        } else {
            // With no front link the result is reset rather than left with old values.
            result.reset();
        }
    }

    /* ------------------------ P2P (looper thread) ------------------------ */

    private void startPunchIfReady() {
        MediaLink front = frontLink();
        // Allows at most one puncher at a time. Punching needs a logged-in UDP front link, because
        // its server address is where startPunch is aimed.
        if (mPuncher != null || front == null || front.isTcp()) {
            return;
        }
        mPuncher = new P2pPuncher(mLooper, mLoginInfo.uid, mLoginInfo.sid, this);
        mPuncher.setExtraDataHandler(this);
        mPuncher.setRttProvider(new IRttProvider() {
            @Override
            public int getLatestRttMS() {
                MediaLink link = frontLink();
                return link == null ? 0 : link.getLatestRttMS();
            }
        });
        // Registered before startPunch so punch requests forwarded under this uri already reach
        // the puncher.
        regUriHandler(URI_PUNCH_REQ_FORWARD, mPuncher);
        // kIP is a packed int, turned into dotted form for the socket address.
        mPuncher.startPunch(new InetSocketAddress(Utils.getIpString(front.kIP), front.kPort), mIsCaller);
    }

    private void stopPunch() {
        P2pPuncher puncher = mPuncher;
        if (puncher != null) {
            // Cleared before stopPunch so callbacks from the old puncher fail the puncher !=
            // mPuncher checks.
            mPuncher = null;
            puncher.stopPunch();
            onP2pDown();
        }
    }

    private void onP2pDown() {
        // Only a link that was up reports a loss, so a punch that never succeeded produces no P2P
        // disconnect events.
        if (mP2pConnected) {
            mP2pConnected = false;
            if (mP2pConnListener != null) {
                mP2pConnListener.onP2pDisconnected();
            }
            mStateListener.onStateChange(STATE_DISCONNECTED_P2P);
        }
    }

    @Override
    public void onPunchStarted(P2pPuncher puncher) {
        // & 0xFFFF keeps the low 16 bits, so a port held in a signed short logs as 0 to 65535.
        Log.i(TAG, "[media-client]p2p punch started, local port:" + (puncher.localPort() & 0xFFFF));
    }

    @Override
    public void onPunchSucceed(P2pPuncher puncher) {
        // Ignores callbacks from a stopped or replaced puncher, and repeat successes.
        if (puncher != mPuncher || mP2pConnected) {
            return;
        }
        mP2pConnected = true;
        if (mP2pConnListener != null) {
            mP2pConnListener.onP2pConnected();
        }
        mStateListener.onStateChange(STATE_CONNECTED_P2P);
    }

    @Override
    public void onPunchFailed(P2pPuncher puncher) {
        if (puncher != mPuncher) {
            return;
        }
        Log.w(TAG, "[media-client]p2p punch failed.");
        // Dropping the failed puncher lets the next connected state or enableP2p call start a new
        // one.
        mPuncher = null;
        onP2pDown();
    }
}
