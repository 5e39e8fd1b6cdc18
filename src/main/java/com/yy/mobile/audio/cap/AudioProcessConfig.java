/*
 * Exposes static switches for native audio processing; the class holds no state, and every body
 * and argument range lives in native code.
 */
package com.yy.mobile.audio.cap;

public class AudioProcessConfig {

	public native static void enableRecFile(boolean enable);

	public native static void setSoundTouchEffect(boolean enable, float gain);

	public native static void setAecmRoutingMode(int ndx);

	public native static void enableAecm(boolean enable);

	public native static void setAecmParam(double mu);

	public native static void enableAGC(boolean enable);

}
