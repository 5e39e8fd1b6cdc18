/*
 * Captures 16-bit PCM from an AudioRecord in fixed-length chunks and hands each chunk to an
 * IRecordDataHandler, if one is set. Two worker threads split the work. RecordRecordThread reads
 * chunks, whose bytes can be replaced by data from a WAV file, and pushes them into a shared
 * RingBuffer. RecordEncodeThread pops whole chunks, feeds the echo detector and calls the handler.
 * Both threads synchronize on the ring buffer, which is also their wait/notify monitor, and both
 * stop when the volatile running flag goes false. Call start() after construction and release()
 * when done; release() stops and joins the threads before freeing the AudioRecord.
 */
package com.duowan.mobile.xiaomi.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Process;
import android.os.SystemClock;

import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.utils.SdkConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class Recorder {
    /**
     * onRecordData is called from the encode thread and onRecordError from the record thread, so
     * implementations run off the caller's thread.
     */
    public static interface IRecordDataHandler {
        void reset();
        void onRecordData(byte[] data, boolean isMute, int skipNum);
        void onRecordError();
    }

    /**
     * Must be set before construction; each chunk's mic bytes are then overwritten by data read
     * from the file named in mRecordFileName, which is replayed in a loop.
     */
    public static boolean RecordFromFile = false;

    public static final int SAMPLE_RATE = 16000;
    public static final int CHANNEL = 1;
    public static final int BIT_PER_SAMPLE = 16;
    AudioRecord recorder = null;
    /**
     * Chunk duration in milliseconds; also the pause before retrying after a failed read.
     */
    int timeInterval;
    /**
     * Chunk buffer used only by RecordRecordThread: AudioRecord.read fills it and push copies it
     * into the ring buffer.
     */
    byte[] buffer = null;
    int bufferLength = 0;
    volatile boolean running = false;
    private RecordEncodeThread recordEncodeThread = null;

    /**
     * Volatile because setRecordDataHandler may run on another thread while both workers read this
     * field.
     */
    volatile IRecordDataHandler cb = null;

    private FileInputStream mRecordFile = null;
    private String mRecordFileName = "/sdcard/audioorg.wav";

    /**
     * Holds chunks between the two threads; worker access is always inside
     * synchronized(mRecordDataBuffer).
     */
    RingBuffer mRecordDataBuffer = null;     // record record data buffer
    /**
     * Bytes dropped on overflow since the encode thread last delivered a chunk; the encode thread
     * reads and zeroes it and passes it to onRecordData as skipNum.
     */
    AtomicInteger mSkipNearNum = new AtomicInteger(0);

    /**
     * Throws if the AudioRecord fails to initialize, releasing it first; a zero or negative
     * minimum buffer size is only logged.
     */
    public Recorder(int sampleRate, int audioSource, int aShortTime) throws Exception {
        Log.i("yy-audio-record", "create recorder: frequency=" + sampleRate + ";micType="
                + audioSource + ";timeInterval=" + aShortTime);
        timeInterval = aShortTime;

        int av_Time = aShortTime;
        // Integer division: 16000 Hz with a 20 ms interval gives 16 * 20 = 320 samples, and 44100
        // Hz would be treated as 44 samples per millisecond.
        int av_cnt = sampleRate / 1000 * av_Time;
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize <= 0) {
            Log.w("yy-audio-record", "AudioRecord.getMinBufferSize() failed: bufferSize=" + bufferSize);
        }

        int sampleBits = 16;

        // Bytes per chunk, e.g. 320 samples * 1 * 16 / 8 = 640.
        bufferLength = (av_cnt * CHANNEL * sampleBits / 8);
        buffer = new byte[bufferLength];

        // Default capacity is four chunks (2560 bytes in the example); if the platform minimum is
        // larger it is rounded up to whole 20 ms blocks, e.g. minimum 3000 at 16 kHz with 640-byte
        // blocks gives 5 * 640 = 3200.
        int realBufferSize = 4 * bufferLength;
        if (bufferSize > realBufferSize) {
            int audioBufSize = (sampleRate * CHANNEL * sampleBits * 20 /* ms */) / 1000 / 8;
            realBufferSize = ((bufferSize / audioBufSize) + ((bufferSize % audioBufSize) != 0 ? 1 : 0)) * audioBufSize;
        }
        mRecordDataBuffer = new RingBuffer(realBufferSize);

        recorder = new AudioRecord(audioSource, sampleRate, AudioFormat.CHANNEL_IN_DEFAULT,
                AudioFormat.ENCODING_PCM_16BIT, realBufferSize);
        Log.i("yy-audio-record", "AudioRecord created: bufferSize=" + realBufferSize + ",minBufferSize=" + bufferSize);

        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            recorder = null;
            throw new Exception("Record initialized failed");
        }

        // Skipping 44 bytes moves past the standard WAV header to the first sample.
        if (RecordFromFile) {
            mRecordFile = new FileInputStream(mRecordFileName);
            // skip the wave head 44
            mRecordFile.skip(44);
        }
    }

    public void setRecordDataHandler(IRecordDataHandler aCb) {
        cb = aCb;
    }

    /**
     * Starts capture and spawns the encode thread, which spawns the record thread; clearing the
     * buffer drops stale data. If already running or released it only logs.
     */
    public void start() {
        if (running) {
            Log.w("yy-audio-record", "Recorder is already running");
        } else if (recorder == null) {
            Log.e("yy-audio-record", "Recorder already released");
        } else {
            recorder.startRecording();
            running = true;

            mRecordDataBuffer.clear();

            Log.d("yy-audio-record", "Record start record & encode thread.");
            recordEncodeThread = new RecordEncodeThread();
            recordEncodeThread.start();
        }
    }

    /**
     * Reached only through release(). Clearing running first lets both loops exit. Interrupting
     * wakes the encode thread from wait() so it sees the flag, and join() ensures it has joined
     * the record thread before the AudioRecord is released.
     */
    private void stop() {
        if (!running) {
            Log.w("yy-audio-record", "Recorder already stopped");
        } else {
            running = false;

            Log.d("yy-audio-record", "Recorder stop native recorder");
            recorder.stop();

            Log.d("yy-audio-record", "Recorder stop record thread");
            if (recordEncodeThread != null) {
                recordEncodeThread.interrupt();
                try {
                    recordEncodeThread.join();
                } catch (InterruptedException e) {
                    Log.e("yy-audio-record", "Stop recorder encode thread was interrupted.");
                }
                recordEncodeThread = null;
            }

            Log.d("yy-audio-record", "Stop record thread done.");
        }
    }

    /**
     * Can be called repeatedly: stop() only logs when not running, and each resource is nulled
     * once closed.
     */
    public void release() {
        stop();

        if (recorder != null) {
            Log.d("yy-audio-record", "Releasing native recorder.");
            recorder.release();
            recorder = null;
        }

        if (mRecordFile != null) {
            try {
                mRecordFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mRecordFile = null;
        }
    }

    /**
     * Consumer thread; it owns the record thread's lifetime, starting it on entry and joining it
     * on exit.
     */
    class RecordEncodeThread extends Thread {
        private RecordRecordThread recordRecordThread = null;

        public RecordEncodeThread() {
            super("Record & Encode thread");
        }

        public void run() {
            // Raised priority, though below the record thread's THREAD_PRIORITY_AUDIO.
            Process.setThreadPriority(-12);

            byte[] data = new byte[bufferLength];
            recordRecordThread = new RecordRecordThread();
            recordRecordThread.start();

            int skipNum = 0;
            while (running) {
                int readLength = 0;
                // Pop and wait share one synchronized block, so a push and notify cannot slip in
                // between and be missed; pop returns 0 until a whole chunk is buffered.
                synchronized (mRecordDataBuffer) {
                    readLength = mRecordDataBuffer.pop(bufferLength, data);
                    if (readLength <= 0) {
                        try {
                            // wait until the record thread has buffered enough data
                            mRecordDataBuffer.wait();
                        } catch (InterruptedException e) {
                            // An interrupt from stop() lands here; the loop then rechecks running.
                            Log.e("yy-audio-record", "record data buffer wait is interrupted.");
                        }
                    } else {
                        // Taken only when a chunk is delivered, so the skip count travels with the
                        // first chunk after an overflow.
                        skipNum = mSkipNearNum.getAndSet(0);
                    }
                }
                // Processing runs outside the lock so the record thread can keep pushing
                // meanwhile.
                if (readLength > 0) {
                    // feed the near-end data to the echo detector
                    AudioEchoDetector.getInstance().processNear(data, bufferLength);

                    if (cb != null) {
                        // The same data array is refilled for every chunk, so a handler that keeps
                        // the bytes must copy them before returning.
                        cb.onRecordData(data, SdkConfig.instance().isMuted(), skipNum);
                    }
                }
            }

            // Joining the producer ensures no push happens after this thread ends.
            if (recordRecordThread != null) {
                recordRecordThread.interrupt();
                try {
                    recordRecordThread.join();
                } catch (InterruptedException e) {
                    Log.e("yy-audio-record", "Stop recorder record thread was interrupted.");
                }
                recordRecordThread = null;
            }
        }
    }

    /**
     * Producer thread: reads one chunk at a time and pushes it into the ring buffer, handling read
     * failures.
     */
    class RecordRecordThread extends Thread {
        /**
         * Non-fatal failed reads counted before each onRecordError report.
         */
        private static final int READ_FAIL_THRESHOLD = 100;

        private int mReadFailCount = 0;

        public RecordRecordThread() {
            super("Record & Record thread");
        }

        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

            byte[] data = new byte[bufferLength];
            while (running) {
                int readLength = 0;
                if (recorder == null) {
                    Log.e("yy-audio-record", "[record thread] audio record instance is null!");
                    break;
                }

                // Returns a full chunk, a shorter count, or a negative error code.
                readLength = recorder.read(buffer, 0, bufferLength);
                if (readLength == bufferLength) {
                    // In file mode the mic read still paces the loop, but its bytes are replaced
                    // by the next chunk from the file.
                    if (mRecordFile != null) {
                        int readLen = 0;
                        try {
                            readLen = mRecordFile.read(buffer);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // On end of file or any short read the stream is reopened and the header
                        // skipped again, so playback loops.
                        if (readLen != bufferLength) {
                            try {
                                mRecordFile.close();

                                mRecordFile = new FileInputStream(mRecordFileName);
                                // skip the wave head 44
                                mRecordFile.skip(44);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    synchronized (mRecordDataBuffer) {
                        // When full, the oldest bytes are evicted into the local data array, and
                        // mSkipNearNum grows by one chunk length per such push.
                        int skipNum = mRecordDataBuffer.push(buffer, bufferLength, data);
                        if (skipNum > 0) {
                            skipNum = mSkipNearNum.addAndGet(bufferLength);
                            Log.e("yy-audio-record", "buffer full!!! skippedNum=" + skipNum);
                        }
                        // Wakes the encode thread if it is waiting for data.
                        mRecordDataBuffer.notify();
                    }
                } else if (readLength == AudioRecord.ERROR_INVALID_OPERATION
                        || readLength == AudioRecord.ERROR_BAD_VALUE) {
                    // These codes are fatal: the handler is told only while still running, and the
                    // thread ends.
                    Log.e("yy-audio-record", "audio record read error:" + readLength);
                    if (running && cb != null) {
                        cb.onRecordError();
                    }
                    break;
                } else {
                    // Any other result counts as a failure: every 100th one reports onRecordError
                    // and resets the count, and the rest only log. Successful reads do not reset
                    // the count, so failures add up across gaps.
                    if (++mReadFailCount < READ_FAIL_THRESHOLD) {
                        Log.w("yy-audio-record", "recorder: read " + readLength + " bytes, error");
                    } else {
                        if (cb != null) {
                            cb.onRecordError();
                        }
                        mReadFailCount = 0;
                    }
                    // Wait one chunk interval before retrying.
                    SystemClock.sleep(timeInterval);
                }
            }
        }
    }
}
