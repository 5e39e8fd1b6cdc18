/*
 * Holds the video client's singletons for the whole process. Static fields create the client,
 * network runner, protocol assembler and parser, video control, encoder, sound control, stats
 * adapter and packet pool when the class loads, and static accessors hand them out. Static
 * initializers run in text order, so the parser handlers are registered before VIDEO_CONTROL
 * exists, and the encoder is registered with VIDEO_CONTROL only after both are created. netSender,
 * connMonitor and videoId ask the client on every call, so they follow its current connection.
 * Public static flags hold feature defaults.
 */
package com.duowan.mobile.env;

import com.duowan.mobile.codec.IVideoEncoder;
import com.duowan.mobile.codec.MediaCodecSelector;
import com.duowan.mobile.codec.QualityTester;
import com.duowan.mobile.conn.ConnMonitor;
import com.duowan.mobile.mem.ByteBufPool;
import com.duowan.mobile.network.NIORunner;
import com.duowan.mobile.network.NetSender;
import com.duowan.mobile.protocol.MediaTransmissionHandler;
import com.duowan.mobile.protocol.YYProtoAsmer;
import com.duowan.mobile.protocol.YYProtoParser;
import com.duowan.mobile.stat.ConnStatAdapter;
import com.duowan.mobile.video.VideoControl;
import com.duowan.mobile.video.VideoId;
import com.duowan.mobile.video.VideoSoundControl;
import com.duowan.mobile.video.YYVideoClient;

public class Env {
    private static YYVideoClient VIDEO_CLIENT = new YYVideoClient();
    private static NIORunner NET_RUNNER = new NIORunner();
    private static YYProtoAsmer PROTO_ASMER = new YYProtoAsmer();
    private static YYProtoParser PROTO_PARSER = new YYProtoParser();

    public static final UserEntity DUMMY_USER;

    public static boolean sVideoLoopback;
    public static boolean sEnableCongestionControl;
    public static int sCongestionMode;
    public static boolean sEnableVideoInterleave;
    public static boolean sEnableNewJitter;
    public static boolean sEnableReportRateControlStat;

    static {
        // Sends these two parser uris to the client's handler and to a MediaTransmissionHandler.
        PROTO_PARSER.addDataHandler(220162, VIDEO_CLIENT.kNotifyPkgNumHandler);
        PROTO_PARSER.addDataHandler(3584514, new MediaTransmissionHandler());
        DUMMY_USER = new UserEntity(0);
        sVideoLoopback = false;
        sEnableCongestionControl = false;
        sCongestionMode = 1;
        sEnableVideoInterleave = false;
        sEnableNewJitter = true;
        sEnableReportRateControlStat = false;
    }

    private static VideoControl VIDEO_CONTROL = new VideoControl();
    private static IVideoEncoder VIDEO_ENCODER = MediaCodecSelector.selectEncoder();

    static {
        // Must stay below the two fields it uses. Placed above them, it would run while they are
        // still null.
        VIDEO_CONTROL.registerListener(VIDEO_ENCODER);
    }

    public static ConnStatAdapter CONN_STAT_ADAPTER = new ConnStatAdapter();
    public static final ByteBufPool VIDEO_PACK_POOL = new ByteBufPool(1024+52, 60);
    /**
     * Null by default. Env itself never assigns it.
     */
    public static QualityTester VIDEO_QUALITY_TESTER = null;

    private static VideoSoundControl VIDEO_SOUND_CONTROL = new VideoSoundControl();

    public static YYVideoClient videoClient() {
        return VIDEO_CLIENT;
    }

    public static NIORunner netRunner() {
        return NET_RUNNER;
    }

    public static ConnMonitor connMonitor() {
        return VIDEO_CLIENT.connMonitor();
    }

    public static NetSender netSender() {
        // Looked up on every call, so callers such as DownlinkResendController pick up a changed
        // default sender.
        return VIDEO_CLIENT.connMgr().defaultSender();
    }

    public static VideoId videoId() {
        return VIDEO_CLIENT.videoId();
    }

    public static YYProtoAsmer protoAsmer() {
        return PROTO_ASMER;
    }

    public static YYProtoParser protoParser() {
        return PROTO_PARSER;
    }

    /**
     * Only sets the public flag, which other code may also write directly.
     */
    public static void setLoopback(boolean loop) {
        sVideoLoopback = loop;
    }

    public static boolean isLoopback() {
        return sVideoLoopback;
    }

    public static VideoControl videoControl() {
        return VIDEO_CONTROL;
    }
    public static IVideoEncoder videoEncoder() {
        return VIDEO_ENCODER;
    }

    public static VideoSoundControl videoSoundControl() {
        return VIDEO_SOUND_CONTROL;
    }




}
