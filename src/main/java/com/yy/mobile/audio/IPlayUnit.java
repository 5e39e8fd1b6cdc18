/*
 * Playback unit contract: init once with a data source and RTT renderer, then start, pause, resume
 * and tune jitter, voice detection and volume.
 */
package com.yy.mobile.audio;

public interface IPlayUnit {
    void init(IDataSource dataSource, AudioIntefaces.IConnectionStatusRender statusRender);

    void start();

    void stop();

    void pause();

    void resume();

    void setJitterBuffer(int minDelay, int maxBufNum);

    void setSpeakerChangeListener(AudioIntefaces.IOnPlayerChange listener);

    void setVadConfig(int vadTime, int vadMode);

    void setVolLevel(int nVol);
}
