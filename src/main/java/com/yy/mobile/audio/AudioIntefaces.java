/*
 * Callback and provider interfaces the audio units use to report speaker changes, recording
 * errors, connection events and voice frames, and to expose loss rate and round-trip time.
 */
package com.yy.mobile.audio;

import com.duowan.mobile.xiaomi.media.VoiceFrame;

public final class AudioIntefaces {

    public interface IOnPlayerChange {
        void onChange(int[] uids, int count);
    }

    public interface IRecordDeviceListener {
        void onError();
    }

    public interface IOnConnectEvent {
        void onChange(int changedEvent);
    }

    public interface IPeerConnectListener {
        void onPeerConnected();
    }

    public interface IPlayLossRate {
        /**
         * AudioStrategy treats play loss of 0.05 or more as high.
         */
        float kPlayLossHigh = 0.05f;

        float getPlayLossRate();
    }

    public interface IPeerAliveListener {
        public void  onPing();
    }

    public interface IConnectionStatusRender{
        int getMediaMaxRtt();
    }

    public interface IVoiceDataHandler {
        void onVoiceData(VoiceFrame frame, boolean conflictStream);
    }

}
