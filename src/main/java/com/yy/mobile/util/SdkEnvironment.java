/*
 * Keeps process-wide static settings: two network-type values, the app files directory, and one
 * shared ConfigList of five feature flags. ConfigList reads the flags from YYSdkData in init and
 * writes them back in save. Listeners are told of changes only when a caller invokes
 * notifyConfigChanged, since neither setting a field nor saving does so.
 */
package com.yy.mobile.util;

import com.yy.mobile.audio.YYSdkData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SdkEnvironment {
	
    static {
        reset();
    }

    /**
     * Restores both network types to 5. It leaves appFilesDir and CONFIG untouched.
     */
    public static void reset() {

        localNetType = 5;
        remoteNetType = 5;
    }
	
    // NetTypes
    public static int localNetType = 5;
    public static int remoteNetType = 5;

    // Files directory of current application.
    public static String appFilesDir = "";

    // Config list
    public static ConfigList CONFIG = new ConfigList();
    public static class ConfigList {
        public boolean audioUseStereo = false;
        public boolean audioUseVoiceComm = false;
        public boolean videoUseNV21 = false;
        public boolean videoUse10sFocus = false;
        public boolean videoUseAutoFlesh = false;

        // Info keys
        private static final String USE_STEREO       = "audio_stereo";
        private static final String USE_VOICE_COMM   = "audio_voice_comm";
        private static final String USE_NV21         = "video_use_nv21";
        private static final String USE_10S_FOCUS    = "video_10s_focus";
        private static final String USE_AUTO_FLESH   = "video_use_auto_flesh";

        // Byte arrays
        private static final byte[] BYTE_TRUE   = new byte[]{1};
        private static final byte[] BYTE_FALSE  = new byte[]{0};

        public interface IConfigChangeListener {
            void onConfigChanged();
        }

        private List<IConfigChangeListener> mListeners = new ArrayList<IConfigChangeListener>();

        /**
         * Only an exact one-byte array {1} yields true. Null, empty, {0}, {2} or any longer array
         * all yield false.
         */
        private boolean parseBoolean(byte[] tValue) {
            if (tValue == null)
                return false;
            return (Arrays.equals(BYTE_TRUE, tValue)) ? true : false;
        }

        /**
         * The inverse of parseBoolean: true is stored as {1} and false as {0}, so a save followed
         * by an init round-trips every flag.
         */
        private byte[] composeBoolean(boolean tValue) {
            return tValue ? BYTE_TRUE : BYTE_FALSE;
        }

        /**
         * Overwrites all five flags; a key with no stored value reads as false. Listeners are not
         * notified.
         */
        public void init() {
            audioUseStereo = parseBoolean(YYSdkData.inst().get(USE_STEREO));
            audioUseVoiceComm = parseBoolean(YYSdkData.inst().get(USE_VOICE_COMM));
            videoUseNV21 = parseBoolean(YYSdkData.inst().get(USE_NV21));
            videoUse10sFocus = parseBoolean(YYSdkData.inst().get(USE_10S_FOCUS));
            videoUseAutoFlesh = parseBoolean(YYSdkData.inst().get(USE_AUTO_FLESH));
        }

        public void save() {
            YYSdkData.inst().put(USE_STEREO, composeBoolean(audioUseStereo));
            YYSdkData.inst().put(USE_VOICE_COMM, composeBoolean(audioUseVoiceComm));
            YYSdkData.inst().put(USE_NV21, composeBoolean(videoUseNV21));
            YYSdkData.inst().put(USE_10S_FOCUS, composeBoolean(videoUse10sFocus));
            YYSdkData.inst().put(USE_AUTO_FLESH, composeBoolean(videoUseAutoFlesh));
        }

        public void addConfigChangeListener(IConfigChangeListener tListener) {
            mListeners.add(tListener);
        }

        public void removeConfigChangeListener(IConfigChangeListener tListener) {
            mListeners.remove(tListener);
        }

        /**
         * Calls listeners in registration order, and a listener added twice runs twice. Listeners
         * must not add or remove listeners from onConfigChanged, because the ArrayList iterator
         * then throws ConcurrentModificationException.
         */
        public void notifyConfigChanged() {
            for (IConfigChangeListener tListener : mListeners) {
                tListener.onConfigChanged();
            }
        }

    }
}
