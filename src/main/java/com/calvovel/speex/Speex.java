/*
 * Java binding to the native "speex" library, which is loaded when the class initializes; a load
 * failure is only printed, so later native calls throw UnsatisfiedLinkError.
 */
package com.calvovel.speex;

import android.util.Log;

public class Speex {
	public static int DEFAULT_COMPRESSION = 4;
	static {
		try {
			System.loadLibrary("speex");
			Log.e("======Speex===>", "System Speex success");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public native int open(int compression);

	public native int getFrameSize();

	public native int encode(short lin[], int offset, byte encoded[], int size);

	public native int denoise(short lin[]);

	public native int decode(byte encoded[], short lin[], int size);

	public native void close();

}
