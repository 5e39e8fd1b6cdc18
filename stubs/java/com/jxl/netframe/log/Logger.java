/*
 * Replacement of the private HTTP library com.jxl.netframe (not published anywhere), written from
 * the app's calls: its log helper, writing to Android's log.
 */
package com.jxl.netframe.log;

import android.util.Log;

public class Logger {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
