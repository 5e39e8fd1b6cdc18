/*
 * Gathers compile-time switches for debug output and recording, plus integer keys and values named
 * for threads, used elsewhere in the SDK.
 */
package com.duowan.mobile.xiaomi.utils;

//此类包含static常量内容
public final class Constant {
    //控制DEBUG开关
    public static final boolean DEBUG_NETWORK = false;
    /**
     * As static final booleans these are inlined where read, so changing one means recompiling the
     * code that reads it; DEBUG_JITTER_STAT is the only one set to true.
     */
    public static final boolean DEBUG_JITTER = false;
    public static final boolean DEBUG_JITTER_STAT = true;
    public static final boolean DEBUG_PLAYER = false;
    public static final boolean DEBUG_TRACE_PACKET = false;
    public static final boolean SAVE_PLAYER_DATA = false;
    public static final boolean MOCK_RECORDER = false;
    public static final boolean LOG_TO_FILE = false;
    public static final boolean NEW_JITTER_LOG = false;

    public static final int THREAD_RECORD_ENCODE = -10;
    public static final int THREAD_AUDIO_PLAYER = -12;
    public static final int THREAD_MIX_PLAYER = -14;

    /**
     * Key numbers are unique only within a group: KEY_DEVICE_NO and KEY_AEC_MODE_EARPHONE both
     * equal 1.
     */
    public static final int KEY_DEVICE_NO = 1;
    public static final int GET_CALL_CONFIG_VERSION = 0;
    public static final int KEY_AEC_MODE_EARPHONE = 1;
    public static final int KEY_AEC_MODE_LOUDSPEAKER = 2;
    public static final int KEY_AUDIO_STEREO_PLAYER = 3;
    public static final int KEY_AUDIO_VOICE_COMMUNICATION = 4;

    /**
     * Video keys start at 200, apart from the audio keys 1 to 4.
     */
    public static final int KEY_VIDEO_USE_NV21 = 200;
    public static final int KEY_VIDEO_10S_FOCUS = 201;
    public static final int KEY_VIDEO_USE_AUTO_FLESH = 202;
}
