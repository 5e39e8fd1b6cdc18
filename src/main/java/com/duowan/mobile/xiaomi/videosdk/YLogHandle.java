package com.duowan.mobile.xiaomi.videosdk;

/**
 * Implementations receive each log string to be written to a log file.
 */
public interface YLogHandle {
	/* 
	 * write the given string to log file. 
	 * */
	public void write(String str);
}
