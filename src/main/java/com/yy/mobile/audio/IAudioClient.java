/*
 * Call audio client contract: give login data and media server addresses with prepare and
 * setMediaAddrs, then connect, start and stop recording, tune capture, playback and volume, and
 * disconnect. YYAudioClient implements it, and AudioStrategy calls enableP2p on it.
 */
package com.yy.mobile.audio;

import com.duowan.mobile.xiaomi.media.IPInfo;
import com.yy.mobile.audio.net.IRequestMSListener;

import java.util.List;

public interface IAudioClient {
    void disconnect();

    void stopStatistics();

    void startRecorder();

    void stopRecorder();

    void setMicType(int micType);
    void setAGC(boolean enable, int processors);

    void setEncoderType(int defaultCodec,
                               boolean preferVoiceVBR, boolean preferLazyWait);

    void pause();

    void resume();

    /**
     * AudioStrategy passes true, true to send over the server and p2p together, or false, false to
     * close p2p.
     */
    void enableP2p(boolean enable, boolean sendViaBothLink);

    void changeSystemVol(int nVol);

    void setVolLevel(int nVol);

    void setJitterBuffer(int minDelay, int maxBufNum);

    void setConnectionNumber(int connCnt);

    void prepare(int uid, int sid, int assid, byte[] authCookie, int scookie, int cookeiKeyVer);

    void connect();

    void setMediaAddrsRegetListener(IRequestMSListener listener);

    void setRegetMediaAddrs(List<IPInfo> msAddrList);

    void setMediaAddrs(List<IPInfo> msAddrList);

    void setIsCaller(boolean isCaller);

    void setVadConfig(int vadTime, int vadMode);

    void enablePeerAliveCheck(boolean enable);
}
