/*
 * Connects the audio pipeline to the network link. Encoder callbacks wrap each frame into a voice
 * packet, send it through the data source (twice when configured), pass it to the FEC sender and
 * keep it in a sending cache. Incoming packets are dispatched by uri to the player, the FEC
 * receiver, resend handling or configuration updates. Resend requests are answered only from what
 * the send path cached. A repeating two-second timer and every packet from the peer share one
 * atomic ping counter, which drives the not-alive and alive-again events.
 */
package com.yy.mobile.audio.net;

import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.media.AudioTapeManager;
import com.duowan.mobile.xiaomi.media.MediaProto;
import com.duowan.mobile.xiaomi.media.VoiceFrame;
import com.duowan.mobile.xiaomi.media.fec.FecReceiver;
import com.duowan.mobile.xiaomi.media.fec.FecSender;
import com.duowan.mobile.xiaomi.utils.SdkConfig;
import com.yy.mobile.audio.AudioIntefaces;
import com.yy.mobile.audio.IDataSource;
import com.yy.mobile.audio.ITaskScheduler;
import com.yy.mobile.audio.cap.AudioParams;
import com.yy.mobile.conn.IPeerResponseListener;
import com.yy.mobile.conn.MediaLink;
import com.yy.mobile.conn.p2p.IP2pConnListener;
import com.yy.mobile.network.TimerTask;
import com.yy.mobile.protocol.UriDataHandler;
import com.yy.mobile.statistics.outlet.INetVoiceStat;
import com.yy.mobile.util.SdkEnvironment;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioNetAdapter implements INetVoiceStat, IP2pConnListener, IDataSource.IFrontEndSvrListener {

    private static final String TAG = "yy-audio";

    private IDataSource mDataSource;

    private AudioIntefaces.IVoiceDataHandler mPlayUnit;
    private ITaskScheduler mTaskScheduler;

    private ProtoComposer mProtoComposer;
    private AudioIntefaces.IOnConnectEvent mConnEventSender;
    /**
     * Grows by 2 on each 2000 ms peer-check tick and is swapped back to 0 by every packet from the
     * peer, so it roughly tracks the seconds since the peer was last heard.
     */
    private AtomicInteger mPeerPingCount = new AtomicInteger(0);
    private TimerTask mPeerCheckTask;

    /**
     * mVoicePacketSend counts every transmission including doubles and resends,
     * mVoicePacketSendNoDup counts each encoded frame once, and mVoicePacketResend counts only
     * answers to resend requests.
     */
    private int mVoicePacketResend = 0;
    private int mVoicePacketSend = 0;
    private int mVoicePacketSendNoDup = 0;

    /**
     * Both caches are keyed by sequence number: SendingCache keeps the finished packet for plain
     * resends, SendingCacheEx keeps the raw payloads so a packet can be recomposed later.
     */
    private SendingCache mSendingCache;
    private SendingCacheEx mSendingCacheEx;

    /**
     * Set by the p2p connect and disconnect callbacks and read on the encoder path, which only
     * fills mSendingCacheEx while it is true.
     */
    private volatile boolean mIsP2pConnected;

    private FecSender mFecSender;
    private FecReceiver mFecReceiver;

    private int mUid;

    /**
     * Never null: it starts as the dummy listener and setPeerResponseListener restores that on
     * null, so the receive path calls it without checking.
     */
    private IPeerResponseListener mPeerResponseListener = MediaLink.kDummyResponseListener;

    public void setEventSender(AudioIntefaces.IOnConnectEvent sender) {
        mConnEventSender = sender;
    }

    /**
     * FecReceiver.getInstance() returns a shared receiver, which is given this adapter's player as
     * its voice handler; the FEC sender is given the same data source used for normal sends.
     */
    public AudioNetAdapter(IDataSource source, AudioIntefaces.IVoiceDataHandler player, ITaskScheduler scheduler) {
        mDataSource = source;
        mPlayUnit = player;
        mTaskScheduler = scheduler;
        mProtoComposer = new ProtoComposer();
        mSendingCache = new SendingCache();
        mSendingCacheEx = new SendingCacheEx();
        mFecReceiver = FecReceiver.getInstance();
        mFecReceiver.setVoiceDataHandler(mPlayUnit);
        mFecSender = new FecSender();
        mFecSender.setDataSource(mDataSource);

        mIsP2pConnected = false;
    }

    /**
     * mUid is passed with every FEC submission from the two encoder handlers.
     */
    public void setUidSid(int uid, int sid) {
        mProtoComposer.setUidSid(uid, sid);
        mFecSender.setSid(sid);

        mUid = uid;
    }

    /**
     * Handles one encoded frame per call: drops it while the data source is not connected,
     * otherwise composes, sends, optionally feeds FEC and caches it under seqNum.
     */
    public final AudioTapeManager.IEncodedDataHandler kRecordHandler = new AudioTapeManager.IEncodedDataHandler() {

        @Override
        public void onData(byte[] data, int frameSize, int sampleRate, int encodeFrameSize, int seqNum,
                boolean nullFrame) {
            ByteBuffer voicePacket;

            if (!mDataSource.isConnected()) {
                Log.v(TAG, "[audio-client]ignore record data due to no connection.");
                return;
            }

            // The cast keeps only the low 32 bits of the millisecond clock, so the stamp wraps
            // about every 49.7 days.
            int captureTime = (int) System.currentTimeMillis();
            byte[] mediaPacket = mProtoComposer.toVoicePacket(frameSize, sampleRate, data, 0,
                    encodeFrameSize, seqNum, nullFrame, captureTime);

            voicePacket = ByteBuffer.wrap(mediaPacket);
            mDataSource.sendVoiceData(voicePacket);

            ++mVoicePacketSend;
            ++mVoicePacketSendNoDup;

            // The same ByteBuffer is sent again, so for one frame Send grows by 2 while SendNoDup
            // grows by 1.
            if (SdkConfig.instance().isSendDoubleVoice()) {
                mDataSource.sendVoiceData(voicePacket);
                ++mVoicePacketSend;
            }

            if (SdkConfig.instance().isChatQVoiceExFEC()) {
                // Plain packets go to FEC flagged as not compact, using the full composed bytes.
                mFecSender.onVoicePacketSent(false, mediaPacket, mUid, seqNum);
            }

            // Cached after sending so handleResendRequest can send this same buffer again for this
            // seq.
            mSendingCache.put(seqNum, voicePacket);
        }
    };

    /**
     * Variant for frames carrying two payloads, composed into a reused VoiceProto whose fields
     * each call overwrites.
     */
    public final AudioTapeManager.IEncodedDataExHandler kRecordExHandler = new AudioTapeManager.IEncodedDataExHandler() {

        // Receives the outputs of toVoiceExPacket for every frame: voicePacket, fecPacket and
        // isCompact.
        ProtoComposer.VoiceProto mVoiceCachePack = new ProtoComposer.VoiceProto();

        @Override
        public void onDataEx(byte[] payload1, int f1, byte[] payload2, int f2, int frameSize, int sampleRate,
                int seqNum, boolean nullFrame) {

            ByteBuffer voicePacket;

            if (!mDataSource.isConnected()) {
                Log.v(TAG, "[audio-client]ignore record data due to no connection.");
                return;
            }

            // Read once so the composed packet and the FEC submission below agree on whether FEC
            // is on.
            boolean fecEnabled = SdkConfig.instance().isChatQVoiceExFEC();
            int captureTime = (int) System.currentTimeMillis();
            mProtoComposer.toVoiceExPacket(payload1, f1, payload2, f2, frameSize, sampleRate, seqNum, nullFrame,
                    captureTime, fecEnabled, false, mVoiceCachePack);

            voicePacket = ByteBuffer.wrap(mVoiceCachePack.voicePacket);
            mDataSource.sendVoiceData(voicePacket);

            ++mVoicePacketSend;
            ++mVoicePacketSendNoDup;

            if (SdkConfig.instance().isSendDoubleVoice()) {
                mDataSource.sendVoiceData(voicePacket);
                ++mVoicePacketSend;
            }

            if (fecEnabled) {
                // FEC gets the separate fecPacket built by the composer, with its compact flag,
                // not the packet that was sent.
                mFecSender.onVoicePacketSent(mVoiceCachePack.isCompact, mVoiceCachePack.fecPacket, mUid, seqNum);
            }

            mSendingCache.put(seqNum, voicePacket);
            // Raw payloads are kept only when header compression is on and the p2p link is up,
            // which is the case handleResendRequestInP2pLink recomposes from.
            if (SdkConfig.instance().isChatQVoiceExHeaderZip() && mIsP2pConnected) {
                mSendingCacheEx.put(seqNum, payload1, f1, payload2, f2, frameSize, sampleRate, nullFrame, captureTime);
            }
        }
    };

    /**
     * Applies key/value call settings to the audio parameters and SdkEnvironment.CONFIG, then
     * notifies listeners and saves.
     */
    public final UriDataHandler kConfigDataHandler = new UriDataHandler() {
        @Override
        public void onData(int uri, ByteBuffer data, boolean validPack) {
            int key;
            int value;

            // Only this uri is accepted; any other returns without touching the config.
            if (uri != 256456) {
                return;
            }

            MediaProto.CallConfig config = new MediaProto.CallConfig();
            // The whole backing array is passed, whatever the buffer's position or limit.
            if (config.parse(data.array()) == false) {
                return;
            }

            // Keys and values are paired by index; for flag keys a value of 1 turns the flag on
            // and anything else turns it off, and unknown keys are only logged.
            for (int i = 0; i < config.configKeys.length; ++i) {
                key = config.configKeys[i];
                value = config.configValues[i];

                Log.i(TAG, "[net-adapter]key:" + Integer.valueOf(key) + " -> value:" + Integer.valueOf(value));

                switch (key) {

                // Keys 1 and 2 store the raw value as the AEC mode config for index 0 and index 1.
                case 1:
                    AudioParams.inst().setAecModeConfig(0, value);
                    break;

                case 2:
                    AudioParams.inst().setAecModeConfig(1, value);
                    break;

                case 3:
                    SdkEnvironment.CONFIG.audioUseStereo = (value == 1 ? true : false);
                    break;

                case 4:
                    SdkEnvironment.CONFIG.audioUseVoiceComm = (value == 1 ? true : false);
                    break;

                case 200:
                    SdkEnvironment.CONFIG.videoUseNV21 = (value == 1 ? true : false);
                    break;

                case 201:
                    SdkEnvironment.CONFIG.videoUse10sFocus = (value == 1 ? true : false);
                    break;

                case 202:
                    SdkEnvironment.CONFIG.videoUseAutoFlesh = (value == 1 ? true : false);
                    break;

                default:
                    break;

                }

            }

            // Runs after every successfully parsed packet, even when no key matched.
            SdkEnvironment.CONFIG.notifyConfigChanged();
            SdkEnvironment.CONFIG.save();
        }
    };

    /**
     * Dispatches inbound media by uri. Each voice branch parses, validates and plays the frame,
     * then, when FEC is on, feeds a copy of the packet to the FEC receiver.
     */
    public final UriDataHandler kVoiceDataHandler = new UriDataHandler() {
        @Override
        public void onData(int uri, ByteBuffer packet, boolean isP2pLink) {
            VoiceFrame voiceFrame;
            boolean packetFromPeer = false;
            int fromUid = 0;

            // Ex frames go to the player with true; the older ChatQualityVoice kinds below go with
            // false.
            if (uri == 71426 || uri == 1) {
                MediaProto.ChatQualityVoiceEx voiceEx = new MediaProto.ChatQualityVoiceEx();
                if (voiceEx.parse(packet.array())) {
                    voiceFrame = new VoiceFrame(voiceEx);
                    // An invalid frame returns at once, so it neither reaches FEC nor counts as
                    // peer activity.
                    if (!voiceFrame.validate()) {
                        return;
                    }
                    mPlayUnit.onVoiceData(voiceFrame, true);
                    if (SdkConfig.instance().isChatQVoiceExFEC()) {
                        boolean isCompact = SdkConfig.instance().isChatQVoiceExHeaderZip();
                        // In compact mode the FEC input is rebuilt from the parsed fields instead
                        // of copied from the packet.
                        if (isCompact) {
                            voiceEx.rawPacket = FecSender.toChatQualityVoiceExFEC((byte) voiceEx.fnum, voiceEx.seq,
                                    voiceEx.stamp, voiceEx.from, (byte) voiceEx.ssrc, (byte) voiceEx.type,
                                    voiceEx.fidx, (byte) voiceEx.foff1, voiceEx.payload1, voiceEx.payload1.length,
                                    (byte) voiceEx.foff2, voiceEx.payload2, voiceEx.payload2.length);
                        } else {
                            // Copies limit() bytes from index 0 so the FEC receiver holds its own
                            // array, separate from the incoming buffer.
                            int size = packet.limit();
                            voiceEx.rawPacket = new byte[size];
                            System.arraycopy(packet.array(), 0, voiceEx.rawPacket, 0, size);
                        }
                        mFecReceiver.onVoicePacket(isCompact, voiceEx.rawPacket, voiceEx.seq, voiceEx.from);
                    }
                    packetFromPeer = true;
                    fromUid = voiceEx.from;
                } else {
                    Log.e(TAG, "[net-adapter]parse PChatQualityVoiceEx failed.");
                }
            } else if (uri == 71682 || uri == 2) {
                // Same handling as the branch above, for the response form of the ex packet.
                MediaProto.ChatQualityVoiceExRes voiceExRes = new MediaProto.ChatQualityVoiceExRes();
                if (voiceExRes.parse(packet.array())) {
                    voiceFrame = new VoiceFrame(voiceExRes);
                    if (!voiceFrame.validate()) {
                        return;
                    }
                    mPlayUnit.onVoiceData(voiceFrame, true);
                    if (SdkConfig.instance().isChatQVoiceExFEC()) {
                        boolean isCompact = SdkConfig.instance().isChatQVoiceExHeaderZip();
                        if (isCompact) {
                            voiceExRes.rawPacket = FecSender.toChatQualityVoiceExFEC((byte) voiceExRes.fnum,
                                    voiceExRes.seq, voiceExRes.stamp, voiceExRes.from, (byte) voiceExRes.ssrc,
                                    (byte) voiceExRes.type, voiceExRes.fidx, (byte) voiceExRes.foff1,
                                    voiceExRes.payload1, voiceExRes.payload1.length, (byte) voiceExRes.foff2,
                                    voiceExRes.payload2, voiceExRes.payload2.length);
                        } else {
                            int size = packet.limit();
                            voiceExRes.rawPacket = new byte[size];
                            System.arraycopy(packet.array(), 0, voiceExRes.rawPacket, 0, size);
                        }
                        mFecReceiver.onVoicePacket(isCompact, voiceExRes.rawPacket, voiceExRes.seq, voiceExRes.from);
                    }

                    packetFromPeer = true;
                    fromUid = voiceExRes.from;
                } else {
                    Log.e(TAG, "[net-adapter]parse PChatQualityVoiceExRes failed.");
                }
            } else if (uri == 45826) {
                // Older plain frames always reach FEC as a raw copy flagged not compact.
                MediaProto.ChatQualityVoice voice = new MediaProto.ChatQualityVoice();
                if (voice.parse(packet.array())) {
                    voiceFrame = new VoiceFrame(voice);
                    if (!voiceFrame.validate()) {
                        return;
                    }
                    mPlayUnit.onVoiceData(voiceFrame, false);
                    if (SdkConfig.instance().isChatQVoiceExFEC()) {
                        int size = packet.limit();
                        voice.rawPacket = new byte[size];
                        System.arraycopy(packet.array(), 0, voice.rawPacket, 0, size);
                        mFecReceiver.onVoicePacket(false, voice.rawPacket, voice.seq, voice.from);
                    }

                    packetFromPeer = true;
                    fromUid = voice.from;
                }
            } else if (uri == 46082) {
                MediaProto.ChatQualityVoiceRes voiceRes = new MediaProto.ChatQualityVoiceRes();
                if (voiceRes.parse(packet.array())) {
                    voiceFrame = new VoiceFrame(voiceRes);
                    if (!voiceFrame.validate()) {
                        return;
                    }
                    mPlayUnit.onVoiceData(voiceFrame, false);
                    if (SdkConfig.instance().isChatQVoiceExFEC()) {
                        int size = packet.limit();
                        voiceRes.rawPacket = new byte[size];
                        System.arraycopy(packet.array(), 0, voiceRes.rawPacket, 0, size);
                        mFecReceiver.onVoicePacket(false, voiceRes.rawPacket, voiceRes.seq, voiceRes.from);
                    }
                    packetFromPeer = true;
                    fromUid = voiceRes.from;
                } else {
                    Log.e(TAG, "[net-adapter]parse PChatQualityVoiceRes failed.");
                }
            } else if (uri == 18690) {
                // Resend requests are answered from the caches and do not count as peer activity.
                MediaProto.ResendVoice resendVoice = new MediaProto.ResendVoice();
                if (resendVoice.parse(packet.array())) {
                    Log.d(TAG, "[net-adapter]recv resend voice request,seq=" + resendVoice.seq);
                    handleResendRequest(resendVoice.seq);
                }
            } else if (uri == 22530) {
                // Ex resend requests take the p2p path, which falls back to the plain cache when
                // header compression is off.
                MediaProto.ResendVoiceEx resendVoice = new MediaProto.ResendVoiceEx();
                if (resendVoice.parse(packet.array())) {
                    Log.d(TAG, "[net-adapter]recv resend voice EX request,seq=" + resendVoice.seq);
                    handleResendRequestInP2pLink(resendVoice.seq);
                }
            } else if (uri == 41218) {
                // A ping carries no media but still marks the peer as alive.
                MediaProto.P2pPing3 p2pPing = new MediaProto.P2pPing3();
                if (p2pPing.parse(packet.array())) {
                    Log.d(TAG, "[net-adapter]recv p2p ping3 packet from:" + p2pPing.uid);
                    packetFromPeer = true;
                    fromUid = p2pPing.uid;
                }
            } else if (uri == 4) {
                // While FEC is off, FEC data is ignored entirely, including for liveness.
                if (SdkConfig.instance().isChatQVoiceExFEC()) {
                    MediaProto.VoiceFecData fecData = new MediaProto.VoiceFecData();
                    if (fecData.parse(packet.array())) {
                        mFecReceiver.onFecData(fecData);
                        packetFromPeer = true;
                        fromUid = fecData.fromUid;
                    }
                }

            }

            // getAndSet(0) reads and clears the counter in one step. With threshold 6, a count of
            // 8 fires the alive-again event and restarts from 0, while a count of 4 is cleared
            // without an event.
            if (packetFromPeer) {
                if (SdkConfig.instance().getPeerAliveThreshold() < mPeerPingCount.getAndSet(0)) {
                    Log.e(TAG, "[net-adapter]peer become alive (again)!!!");
                    mConnEventSender.onChange(911);
                }

                mPeerResponseListener.onResponse(fromUid);
            }
        }
    };

    /**
     * Cancels the pending check before zeroing the count, so a restart does not leave an earlier
     * timer scheduled.
     */
    public void startPeerAliveCheck() {
        if (mPeerCheckTask != null) {
            mTaskScheduler.removeTask(mPeerCheckTask);
        }

        mPeerPingCount.set(0);
        scheduleNextPeerCheck();
    }

    /**
     * Each tick reschedules itself, forming a 2000 ms chain. If peer-alive checking is disabled
     * when a tick runs, the chain stops until startPeerAliveCheck is called again.
     */
    private void scheduleNextPeerCheck() {
        if (SdkConfig.instance().isPeerAliveEnabled()) {
            mPeerCheckTask = new TimerTask(2000) {
                @Override
                public void onTimeout() {
                    // With threshold 6 and no packets, the count runs 2, 4, 6, 8, so the event
                    // first fires on the fourth tick and again on every later tick until a packet
                    // clears it.
                    if (mPeerPingCount.addAndGet(2) > SdkConfig.instance().getPeerAliveThreshold()) {
                        Log.e(TAG, "[net-adapter]peer not alive!!!");
                        mConnEventSender.onChange(910);
                    }

                    scheduleNextPeerCheck();
                }
            };

            mTaskScheduler.postTask(mPeerCheckTask);
        }
    }

    /**
     * Clears the plain cache, stops the peer check and zeroes the counters; mSendingCacheEx and
     * the p2p flag are left as they are.
     */
    public void reset() {
        mSendingCache.clear();

        if (mPeerCheckTask != null) {
            mTaskScheduler.removeTask(mPeerCheckTask);
        }

        mPeerPingCount.set(0);
        mVoicePacketResend = 0;
        mVoicePacketSend = 0;
        mVoicePacketSendNoDup = 0;
    }

    /**
     * A seq missing from the cache is ignored. A hit sends the same cached ByteBuffer again and
     * counts in both Send and Resend.
     */
    private void handleResendRequest(int seq) {
        ByteBuffer packet = mSendingCache.get(seq);
        if (packet == null) {
            return;
        }

        ++mVoicePacketResend;
        ++mVoicePacketSend;
        Log.d(TAG, "[net-adapter]resending voice by req:" + seq);
        mDataSource.sendVoiceData(packet);
    }

    /**
     * With header compression on, the packet is recomposed from the cached payloads with FEC off
     * and the resend flag set, instead of resending stored bytes.
     */
    private void handleResendRequestInP2pLink(int seq) {
        if (SdkConfig.instance().isChatQVoiceExHeaderZip()) {
            SendingCacheEx.SendingFrameEx packet = mSendingCacheEx.get(seq);
            if (packet == null) {
                return;
            }

            ++mVoicePacketResend;
            ++mVoicePacketSend;
            Log.d(TAG, "[net-adapter]resending voice ex by req:" + seq);
            mProtoComposer.toVoiceExPacket(packet.data1, packet.b1Len, packet.data2, packet.b2Len, packet.codec,
                    packet.quality, packet.seq_id, packet.silence, packet.capTime, false, true, mResendVoiceCachePack);

            // release the ex frame lock.
            packet.isHold.set(false);

            ByteBuffer packetData = ByteBuffer.wrap(mResendVoiceCachePack.voicePacket);
            mDataSource.sendVoiceData(packetData);
        } else {
            handleResendRequest(seq);
        }
    }

    /**
     * Kept apart from kRecordExHandler's own VoiceProto, so composing a resend writes to different
     * fields than composing a new frame.
     */
    private ProtoComposer.VoiceProto mResendVoiceCachePack = new ProtoComposer.VoiceProto();

    /**
     * Includes doubled sends and resends since the last reset or front-end change.
     */
    @Override
    public int getVoiceSentCount() {
        return mVoicePacketSend;
    }

    /**
     * Counts only transmissions that answered a resend request.
     */
    @Override
    public int getVoiceResentCount() {
        return mVoicePacketResend;
    }

    /**
     * One per encoded frame, ignoring doubles and resends.
     */
    @Override
    public int getVoiceSentNoDupCount() {
        return mVoicePacketSendNoDup;
    }

    public void setPeerResponseListener(IPeerResponseListener responseListener) {
        if (responseListener != null) {
            mPeerResponseListener = responseListener;
        } else {
            mPeerResponseListener = MediaLink.kDummyResponseListener;
        }
    }

    @Override
    public void onP2pConnected() {
        mIsP2pConnected = true;
    }

    @Override
    public void onP2pDisconnected() {
        mIsP2pConnected = false;
    }

    /**
     * Zeroes only the send counters; the caches and the peer check keep running.
     */
    @Override
    public void onFrontEndChanged() {
        mVoicePacketResend = 0;
        mVoicePacketSend = 0;
        mVoicePacketSendNoDup = 0;
        Log.i(TAG, "MS front end changed, reset packet send stat.");
    }
}
