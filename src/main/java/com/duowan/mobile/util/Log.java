/*
 * Wraps android.util.Log with a process-wide minimum level set by setLogLevel and an optional
 * YLogHandle that receives error messages. The v, d, i and w methods log only when both that level
 * and android.util.Log.isLoggable for the tag allow it, and return 0 otherwise. The e methods
 * check only the process-wide level, so errors skip the per-tag check. They also forward the tag,
 * message and any stack trace to the handle when one is set.
 */
package com.duowan.mobile.util;

import com.duowan.mobile.xiaomi.videosdk.YLogHandle;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Log {

    public static final String TAG_BIZ = "yy-biz";

    public static final String TAG_YYVIDEO = "yy-video";
    public static final String TAG_STATISTICS = "yy-statistics";
    public static final String TAG_NETWORK = "yy-network";
    public static final String TAG_NEWJITTER = "yy-newjitter";
    public static final String TAG_VIDEOENCODER = "yy-videoencoder";
    public static final String TAG_VIDEODECODER = "yy-videodecoder";

    public static final String TAG_MEMORY = "yy-memory";
    public static final String TAG_TCPRECV = "yy-tcprecv";
    public static final String TAG_TCPSEND = "yy-tcpsend";
    public static final String TAG_TCPFRIENDLY = "yy-tcpfriendly";
    
    public static final String TAG_AUDIO = "yy-audio";
    public static final String TAG_AUDIO_DECODER = "yy-audio-decoder";
    public static final String TAG_AUDIO_ENCODER = "yy-audio-encoder";
    public static final String TAG_AUDIO_PLAY = "yy-audio-play";
    public static final String TAG_AUDIO_RECORD = "yy-audio-record";
    public static final String TAG_AUDIO_PROCESS = "yy-audio-process";
    
    public static final String TAG_YYMEDIA = "yy-media";
    public static final String TAG_P2P = "yy-p2p";
    public static final String TAG_CONTROL = "yy-control";
    public static final String TAG_RESEND = "yy-resend";
    public static final String TAG_FEC = "yy-fec";
    public static final String TAG_JITTER = "yy-jitter";
    public static final String TAG_PLAYER = "yy-player";
    public static final String TAG_PROTO = "yy-proto";
    public static final String TAG_SEND = "yy-send";
    public static final String TAG_CONNECT = "yy-connect";
    public static final String TAG_STAT = "yy-stat";
    
    
    private static final boolean OPEN_ALL_LOG = false;
    /**
     * Lowest priority that passes. It defaults to VERBOSE, so by default only the per-tag
     * isLoggable check filters.
     */
    private static int LOG_LEVEL = android.util.Log.VERBOSE;
    private static YLogHandle LOG_HANDLE= null;
    
    /**
     * Values outside VERBOSE..ASSERT are reported as an error and leave the current level
     * unchanged.
     */
    public static void setLogLevel(int lvl) {
        if(lvl < android.util.Log.VERBOSE || lvl > android.util.Log.ASSERT) {
            Log.e(TAG_YYVIDEO, "invalid log level->"+lvl);
        }else {
            LOG_LEVEL = lvl;
        }
    }
    
    /**
     * Passing null stops forwarding error lines to a handle.
     */
    public final static void setLogHandle(YLogHandle hd) {
        LOG_HANDLE = hd;
    }
    
    /**
     * Applies the same test as v(), so callers can skip building costly verbose messages that
     * would be dropped.
     */
    public static boolean isVerboseLoggable(String tag) {
        return (LOG_LEVEL <= android.util.Log.VERBOSE) && android.util.Log.isLoggable(tag, android.util.Log.VERBOSE);
    }
    
    public static int v(String tag, String message) {
        // Returns what android.util.Log returns, or 0 when the message is filtered out.
        return (LOG_LEVEL <= android.util.Log.VERBOSE) && android.util.Log.isLoggable(tag, android.util.Log.VERBOSE) ? android.util.Log.v(tag, message) : 0;
    }
    
    public static int v(String tag, String message, Throwable tr) {
        return (LOG_LEVEL <= android.util.Log.VERBOSE) && android.util.Log.isLoggable(tag, android.util.Log.VERBOSE) ? android.util.Log.v(tag, message, tr) : 0;
    }
    
    public static int i(String tag, String message) {
        return (LOG_LEVEL <= android.util.Log.INFO) && android.util.Log.isLoggable(tag, android.util.Log.INFO) ? android.util.Log.i(tag, message) : 0;
    }
    
    public static int i(String tag, String message, Throwable tr) {
        return (LOG_LEVEL <= android.util.Log.INFO) && android.util.Log.isLoggable(tag, android.util.Log.INFO) ? android.util.Log.i(tag, message, tr) : 0;
    }
    
    public static int d(String tag, String message) {
        return (LOG_LEVEL <= android.util.Log.DEBUG) && android.util.Log.isLoggable(tag, android.util.Log.DEBUG) ? android.util.Log.d(tag, message) : 0;
    }
    
    public static int d(String tag, String message, Throwable tr) {
        return (LOG_LEVEL <= android.util.Log.DEBUG) && android.util.Log.isLoggable(tag, android.util.Log.DEBUG) ? android.util.Log.d(tag, message, tr) : 0;
    }
    
    public static int w(String tag, String message) {
        return (LOG_LEVEL <= android.util.Log.WARN) && android.util.Log.isLoggable(tag, android.util.Log.WARN) ? android.util.Log.w(tag, message) : 0;
    }
    
    public static int w(String tag, String message, Throwable tr) {
        return (LOG_LEVEL <= android.util.Log.WARN) && android.util.Log.isLoggable(tag, android.util.Log.WARN) ? android.util.Log.w(tag, message, tr) : 0;
    }
    
    public static int e(String tag, String message) {
        // Only the process-wide level gates errors; the tag's isLoggable setting is not consulted.
        if(LOG_LEVEL <= android.util.Log.ERROR){
            if(LOG_HANDLE != null){
                // The handle gets "tag:message" as one string, written before the message goes to
                // android.util.Log.
                LOG_HANDLE.write(tag+":"+message);
            }
            return android.util.Log.e(tag, message);
        }
        return 0;
    }
    
    public static int e(String tag, String message, Throwable tr) {
        if(LOG_LEVEL <= android.util.Log.ERROR){
            if(LOG_HANDLE != null){
                // The stack trace is rendered to text so the handle receives the message and the
                // trace in a single write.
                StringWriter sw = new StringWriter();
                tr.printStackTrace(new PrintWriter(sw));
                LOG_HANDLE.write(tag+":"+message+"\n"+sw.toString());
            }
            return android.util.Log.e(tag, message, tr);
        }
        return 0;
    }
}
