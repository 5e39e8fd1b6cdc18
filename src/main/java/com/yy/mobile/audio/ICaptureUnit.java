/*
 * Microphone capture unit contract: init, configure encoder, mic type and gain control, attach
 * encoded data handlers, then start, stop and finally release.
 */
package com.yy.mobile.audio;

import com.duowan.mobile.xiaomi.media.AudioTapeManager;

public interface ICaptureUnit {
    void init();

    boolean isStarted();

    void start();

    void stop();

    void release();

    void setEncoderType(int defaultCodec, boolean preferVoiceVBR, boolean preferLazyWait);

    void setEncodedDataHandler(AudioTapeManager.IEncodedDataHandler handler);

    void setEncodedDataExHandler(AudioTapeManager.IEncodedDataExHandler handler);

    void setMicType(int micType);

    void setRecordDeviceListener(AudioIntefaces.IRecordDeviceListener listener);

    void setAGC(boolean enable, int processors);
}
