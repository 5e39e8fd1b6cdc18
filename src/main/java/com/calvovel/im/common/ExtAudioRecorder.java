/*
 * Captures microphone PCM on a background thread straight into a file and patches the WAV header
 * once the data size is known. The recording flag is shared between the caller's thread and the
 * reader thread, and stop must follow start so the header counts every byte.
 */
package com.calvovel.im.common;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone to a WAV file (16-bit mono PCM, 8000 Hz): setOutputFile, prepare, start,
 * stop, release. The header's sizes are filled in at stop.
 */
public class ExtAudioRecorder {
	private static final String TAG = "ExtAudioRecorder";
	private static final int RATE = 8000;

	private String filePath;
	private AudioRecord audioRecord;
	private RandomAccessFile out;
	private Thread thread;
	/**
	 * Set by start and stop, and cleared by the reader thread on a write error; volatile so the
	 * loop sees the change.
	 */
	private volatile boolean recording;
	/**
	 * PCM bytes written after the header; only the reader thread changes it, and stop reads it
	 * after join.
	 */
	private int payload;

	public void setOutputFile(String filePath) {
		this.filePath = filePath;
	}

	public void prepare() {
		try {
			// At least 4096 bytes, even when the platform minimum is smaller.
			int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT), 4096);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, size);
			out = new RandomAccessFile(filePath, "rw");
			// Truncating drops the bytes of any older file that would otherwise follow the new
			// data.
			out.setLength(0);
			out.write(new byte[44]); // header, written at stop
			payload = 0;
		} catch (Exception e) {
			Log.e(TAG, "prepare failed", e);
			release();
			throw new IllegalStateException("prepare failed", e);
		}
	}

	public void start() {
		// Does nothing if prepare was never called or failed.
		if (audioRecord == null || out == null)
			return;
		audioRecord.startRecording();
		recording = true;
		thread = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[2048];
				while (recording) {
					int n = audioRecord.read(buffer, 0, buffer.length);
					// Zero or a negative error code means nothing to write, so the loop reads
					// again.
					if (n <= 0)
						continue;
					try {
						out.write(buffer, 0, n);
						payload += n;
					} catch (IOException e) {
						Log.e(TAG, "write failed", e);
						recording = false;
					}
				}
			}
		});
		thread.start();
	}

	public void stop() {
		recording = false;
		try {
			// Joining first makes the last chunk and payload final before the header is written.
			if (thread != null)
				thread.join();
			if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
				audioRecord.stop();
			if (out != null) {
				out.seek(0);
				out.writeBytes("RIFF");
				// WAV fields are little-endian and RandomAccessFile writes big-endian, hence
				// reverseBytes; the RIFF size is 36 header bytes plus the data, so one second
				// gives 16000 + 36 = 16036.
				out.writeInt(Integer.reverseBytes(36 + payload));
				out.writeBytes("WAVEfmt ");
				out.writeInt(Integer.reverseBytes(16));
				out.writeShort(Short.reverseBytes((short) 1)); // PCM
				out.writeShort(Short.reverseBytes((short) 1)); // mono
				out.writeInt(Integer.reverseBytes(RATE));
				// Byte rate is 8000 samples × 2 bytes = 16000; the next field is the 2-byte frame
				// size.
				out.writeInt(Integer.reverseBytes(RATE * 2));
				out.writeShort(Short.reverseBytes((short) 2));
				out.writeShort(Short.reverseBytes((short) 16));
				out.writeBytes("data");
				out.writeInt(Integer.reverseBytes(payload));
				out.close();
				out = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "stop failed", e);
		}
	}

	public void release() {
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
	}
}
