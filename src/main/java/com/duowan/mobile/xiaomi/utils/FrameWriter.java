/*
 * Appends raw frame bytes to one file and a comma-separated line of frame details to a second
 * file. Call open first, then saveFrame for each frame, then close. getStatus is true only when
 * setStatus(true) was called and both files opened. Errors are printed, not thrown, so a failed
 * open or write just leaves output missing.
 */
package com.duowan.mobile.xiaomi.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class FrameWriter {
    /**
     * saveFrame copies frames through this array, so a frame longer than 32768 bytes fails and is
     * not written.
     */
    private static final int BUFFER_CAPACITY = 32768;
    private static final int OUTPUT_BUFFER_CAPACITY = 65536;

    private BufferedOutputStream mFrameStream = null;
    private BufferedOutputStream mMetaStream = null;
    private boolean mIsWorking = false;
    private byte[] mFrameBuffer = null;
    /**
     * Reused for every metadata line; a line longer than 256 bytes overflows it, and that frame's
     * line is lost after its data was already written.
     */
    private ByteBuffer mMetaBuffer = ByteBuffer.allocate(256);

    public FrameWriter() {
        mFrameStream = null;
        mMetaStream = null;
        mIsWorking = false;
        mFrameBuffer = new byte[BUFFER_CAPACITY];
    }

    public void open(String frameFileName, String metaFileName) {
        // Opens only streams that are not already open, so a second open keeps the existing files;
        // a path that cannot be created leaves that stream null.
        if (null == mFrameStream) {
            File videoFile = new File(frameFileName);
            FileOutputStream vfos = null;
            try {
                vfos = new FileOutputStream(videoFile);
                mFrameStream = new BufferedOutputStream(vfos, OUTPUT_BUFFER_CAPACITY);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (null == mMetaStream) {
            File videoMetaFile = new File(metaFileName);
            FileOutputStream mfos = null;
            try {
                mfos = new FileOutputStream(videoMetaFile);
                mMetaStream = new BufferedOutputStream(mfos);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public void close() {
        if (null != mFrameStream) {
            try {
                // The nested finally closes the stream even when flush throws.
                try {
                    mFrameStream.flush();
                } finally {
                    mFrameStream.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Set to null even after a failure, so a later open creates a fresh stream.
            mFrameStream = null;
        }
        if (null != mMetaStream) {
            try {
                try {
                    mMetaStream.flush();
                } finally {
                    mMetaStream.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            mMetaStream = null;
        }
    }

    public void setStatus(boolean isWorking) {
        mIsWorking = isWorking;
    }

    public boolean getStatus(){
        return mIsWorking && mFrameStream != null && mMetaStream != null;
    }

    public void saveFrame(ByteBuffer frame, int offset, int frameLen, byte frameType, int seq, int timestamp) {
        try {
            // Reads frameLen bytes from the buffer's current position and only then moves the
            // position to offset, so offset does not choose where the read starts.
            frame.get(mFrameBuffer, 0, frameLen);
            ((Buffer) frame).position(offset);
            mFrameStream.write(mFrameBuffer, 0, frameLen);

            // Append to meta file
            ((Buffer) mMetaBuffer).position(0);
            // Line format is type,seq,timestamp,wall-clock millis: frameType 1, seq 5, timestamp
            // 900 gives "1,5,900,<millis>" plus a newline. The byte type prints as a signed
            // number, and the int cast keeps only the low 32 bits of the millis.
            mMetaBuffer.put(Integer.toString(frameType).getBytes());
            mMetaBuffer.put(",".getBytes());
            mMetaBuffer.put(Integer.toString(seq).getBytes());
            mMetaBuffer.put(",".getBytes());
            mMetaBuffer.put(Integer.toString(timestamp).getBytes());
            mMetaBuffer.put(",".getBytes());
            mMetaBuffer.put(Integer.toString((int) System.currentTimeMillis()).getBytes());
            mMetaBuffer.put("\n".getBytes());
            mMetaStream.write(mMetaBuffer.array(), 0, mMetaBuffer.position());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
