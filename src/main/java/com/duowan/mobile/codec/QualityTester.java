/*
 * Measures how much a frame changes through encoding and decoding by comparing the 320x240 luma
 * plane of each frame given to the encoder with the decoded frame that carries the same sequence
 * number. pushFrame copies source frames into a 20-slot ring and indexes them by sequence.
 * onRecvFrame looks the sequence up, computes the PSNR in decibels and logs it. While the file
 * opened by start is available, every pushed frame is also appended to a raw YUV file, and a few
 * frames from sequence 100 on are dumped as single-plane files. Both frame methods are
 * synchronized on the instance, so they never interleave over the shared ring, map and scratch
 * buffer.
 */
package com.duowan.mobile.codec;

import android.util.SparseArray;

import com.duowan.mobile.util.Log;
import com.yy.mobile.util.SdkEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 *@hide
 */
public class QualityTester {
	private static final int bufWidth = 320;
	private static final int bufHeight = 240;
	private static final int RESOLUTION = bufWidth * bufHeight;

	/**
	 * A decoded frame can be scored only while its source is among the last twenty pushed frames.
	 */
	private static final int MAX_CACHED_FRAME = 5 * 4;
	public byte[][] mCachedOriFrames;
	private int[] mCachedSeqs;
	/**
	 * Maps a sequence number to its ring slot, so onRecvFrame finds a frame without scanning
	 * mCachedSeqs.
	 */
	private SparseArray<Integer> mSearchSeqs;
	public byte[] mTempFrameData;
	private int mCachedOriFrameIndex;
	private FileOutputStream mOrgWriteFile;

	private int recvedPic;
	private int savedPic;
	
	public QualityTester() {
		mCachedOriFrames = new byte[MAX_CACHED_FRAME][RESOLUTION];
		mCachedSeqs = new int[MAX_CACHED_FRAME];
		mSearchSeqs = new SparseArray<Integer>();
		mTempFrameData = new byte[RESOLUTION];
		mCachedOriFrameIndex = 0;
		mOrgWriteFile = null;
		recvedPic = 0;
		savedPic = 0;
	}

	public void start() {
		try {
			// If the file cannot be opened, the field stays null and pushFrame skips the YUV dump.
			mOrgWriteFile = new FileOutputStream(new File(SdkEnvironment.appFilesDir, "test" + bufWidth + "x" 
					+ bufHeight + "_org.yuv"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		if (mOrgWriteFile != null) {
			try {
				mOrgWriteFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * PSNR of the luma plane. The sum of squared byte differences divided by the pixel count is
	 * the mean squared error, and 65025 is 255 squared, so the result is -10 times log10(MSE /
	 * 255²). Example: if every pixel is off by 1, the sum is 76800, the MSE is 1 and the result is
	 * about 48.1 dB. Identical frames give log10(0), so the result is positive infinity.
	 */
	private double calculate(byte[] org, byte[] degrade) {
		long iDiffFrame = 0;
		for (int i = 0; i < RESOLUTION; i++) {
			int degradeNum = degrade[i] & 0xFF;
			int orgNum = org[i] & 0xFF;
			iDiffFrame += (long) ((degradeNum - orgNum) * (degradeNum - orgNum));
		}

		double dfPsnrFrame = Math.log10(iDiffFrame / (double) RESOLUTION / 65025.0) * (-10.0);
		return dfPsnrFrame;
	}

	public synchronized void onRecvFrame(ByteBuffer ydata, int frametype, int frameseq) {
		ydata.rewind();
		ydata.get(mTempFrameData, 0, RESOLUTION);
		ydata.rewind();
		// A sequence that was never pushed, or was already evicted from the ring, cannot be
		// compared.
		if (mSearchSeqs.indexOfKey(frameseq) < 0) {
			Log.v("yy-videoencoder", "not found frameseq=" + frameseq + ",frametype=" + frametype + ",db=0");
		} else {
			int index = mSearchSeqs.get(frameseq);
			// Confirms that the slot still holds this sequence before comparing.
			if (mCachedSeqs[index] != frameseq) {
				Log.v("yy-videoencoder", "found invalid frameseq=" + frameseq + ",frametype=" + frametype + ",db=0");
			} else {
				double dfPsnrFrame = calculate(mCachedOriFrames[index], mTempFrameData);
				// Dumps at most ten pairs of decoded and source frames, starting at sequence 100.
				// The counter advances only when both files were written.
				if (frameseq >= 100 && recvedPic < 10) {
					try {
						FileOutputStream savedPicFile = new FileOutputStream(new File(SdkEnvironment.appFilesDir, "degradePic" + frameseq + ".y"));
						try {
							ydata.get(mTempFrameData, 0, RESOLUTION);
							savedPicFile.write(mTempFrameData, 0, RESOLUTION);
							ydata.rewind();
						} finally {
							savedPicFile.close();
						}
						FileOutputStream savedComparePicFile = new FileOutputStream(new File(SdkEnvironment.appFilesDir, "comparePic" + frameseq + ".y"));
						try {
							savedComparePicFile.write(mCachedOriFrames[index], 0, RESOLUTION);
						} finally {
							savedComparePicFile.close();
						}
						++recvedPic;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				Log.v("yy-videoencoder", "frameseq=" + frameseq + ",frametype=" + frametype + ",db=" + dfPsnrFrame);
			}
		}
	}

	public synchronized void pushFrame(ByteBuffer ydata, int frameseq) {
		int index = mCachedOriFrameIndex;
		// Slots start at 0, so a slot not yet used has no map entry to drop. Otherwise the evicted
		// sequence is unmapped before its pixels are overwritten.
		if (mCachedSeqs[index] > 0) {
			mSearchSeqs.remove(mCachedSeqs[index]);
		}
		ydata.rewind();
		ydata.get(mCachedOriFrames[index], 0, RESOLUTION);
		ydata.rewind();
		mCachedSeqs[index] = frameseq;
		mSearchSeqs.put(frameseq, index);
		
		//store raw data picture
		if (frameseq >= 100 && savedPic < 10) {
			try {
				FileOutputStream savedPicFile = new FileOutputStream(new File(SdkEnvironment.appFilesDir, "orgPic" + frameseq + ".y"));
				try {
					ydata.get(mTempFrameData, 0, RESOLUTION);
					ydata.rewind();
					savedPicFile.write(mTempFrameData, 0, RESOLUTION);
				} finally {
					savedPicFile.close();
				}
				++savedPic;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		//store yuv to file
		if (mOrgWriteFile != null) {
			try {
				// After the Y plane is read, the buffer position sits at its end, so the next two
				// reads take the two quarter-size planes that follow. Each frame adds 76800 +
				// 19200 + 19200 = 115200 bytes to the file.
				ydata.get(mTempFrameData, 0, RESOLUTION);
				mOrgWriteFile.write(mTempFrameData, 0, RESOLUTION);
				ydata.get(mTempFrameData, 0, RESOLUTION / 4);
				mOrgWriteFile.write(mTempFrameData, 0, RESOLUTION / 4);
				ydata.get(mTempFrameData, 0, RESOLUTION / 4);
				mOrgWriteFile.write(mTempFrameData, 0, RESOLUTION / 4);
				
				ydata.rewind();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Wraps from slot 19 back to 0, so the next push overwrites the oldest frame.
		mCachedOriFrameIndex = (mCachedOriFrameIndex + 1) % MAX_CACHED_FRAME;
		Log.v("yy-videoencoder", "push frameseq=" + frameseq);
	}
}
