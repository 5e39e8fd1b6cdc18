/*
 * Runs one microphone loop test on a background thread. It opens an AudioRecord at 16 kHz mono
 * 16-bit, reads about three seconds of PCM into memory, then writes the whole buffer to an
 * AudioTrack on the voice-call stream. Each stage reports an event code to the listener from that
 * worker thread. END_AUDIO_LOOP closes the round, also after a device fails to open.
 */
package com.yy.mobile.audio.audioloop;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.duowan.mobile.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * Device loop test: records a few seconds from the microphone, then plays them back, reporting
 * each step to the listener with the UIEventHandler loop event codes (25 to 31).
 */
public class AudioLoopUnit {
    public static final int PREPARE_AUDIO_LOOP = 25;
    public static final int OPEN_RECORD_DEVICE_OK = 26;
    public static final int RECORD_OVER = 27;
    public static final int OPEN_RECORD_DEVICE_ERROR = 28;
    public static final int OPEN_PLAYBACK_DEVICE_OK = 29;
    public static final int OPEN_PLAYBACK_DEVICE_ERROR = 30;
    public static final int END_AUDIO_LOOP = 31;

    private static final int SAMPLE_RATE = 16000;
    private static final int RECORD_MS = 3000;

    public interface IAudioLoopListener {
        void onAudioLoopEvent(int event);
    }

    private final IAudioLoopListener mListener;
    private Thread mThread;

    public AudioLoopUnit(IAudioLoopListener listener) {
        mListener = listener;
    }

    /** Starts one record-then-play round unless one is running. */
    public synchronized void autoRun() {
        // A second call while a round is still running is ignored, not queued. Once the thread has
        // ended, a new round can start.
        if (mThread != null && mThread.isAlive()) {
            return;
        }
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                report(PREPARE_AUDIO_LOOP);
                byte[] pcm = record();
                // record() returns null only when the recorder could not be opened. A short or
                // even empty recording is still played.
                if (pcm != null) {
                    play(pcm);
                }
                report(END_AUDIO_LOOP);
            }
        }, "yy-audio-loop");
        mThread.start();
    }

    private void report(int event) {
        if (mListener != null) {
            mListener.onAudioLoopEvent(event);
        }
    }

    private byte[] record() {
        int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = null;
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuf, 640) * 2);
            recorder.startRecording();
        } catch (Exception e) {
            Log.e("yy-audio", "[audio-loop]open record device failed", e);
            if (recorder != null) {
                recorder.release();
            }
            report(OPEN_RECORD_DEVICE_ERROR);
            return null;
        }
        report(OPEN_RECORD_DEVICE_OK);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[640];
        // 16000 samples/s × 2 bytes × 3000 ms / 1000 = 96000 bytes. The loop checks before each
        // read, so the result can run up to 639 bytes past this.
        int total = SAMPLE_RATE * 2 * RECORD_MS / 1000;
        while (out.size() < total) {
            int n = recorder.read(buf, 0, buf.length);
            // A zero or negative read (an error code) ends recording early with whatever was
            // gathered.
            if (n <= 0) {
                break;
            }
            out.write(buf, 0, n);
        }
        recorder.stop();
        recorder.release();
        report(RECORD_OVER);
        return out.toByteArray();
    }

    private void play(byte[] pcm) {
        AudioTrack track = null;
        try {
            int minBuf = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuf, 640) * 2, AudioTrack.MODE_STREAM);
            track.play();
        } catch (Exception e) {
            Log.e("yy-audio", "[audio-loop]open playback device failed", e);
            if (track != null) {
                track.release();
            }
            report(OPEN_PLAYBACK_DEVICE_ERROR);
            return;
        }
        report(OPEN_PLAYBACK_DEVICE_OK);
        // In stream mode this write blocks until the whole recording has been handed to the track.
        // Only then is the track stopped and released.
        track.write(pcm, 0, pcm.length);
        track.stop();
        track.release();
    }
}
