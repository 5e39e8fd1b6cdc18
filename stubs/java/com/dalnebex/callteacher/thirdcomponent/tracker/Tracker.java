/*
 * Stand-in of the analytics tracker (the tracking service is not available): it only writes page
 * starts, page ends and lifecycle events to the log.
 */
package com.dalnebex.callteacher.thirdcomponent.tracker;

import android.content.Context;
import android.util.Log;

public class Tracker {

	private static final String TAG = "Tracker";
	private static Tracker instance;

	public static synchronized Tracker instance(Context context) {
		if (instance == null) {
			instance = new Tracker();
		}
		return instance;
	}

	public void trackPageStart(PageInfo page) {
		Log.i(TAG, "page start " + page.title + " " + page.url);
	}

	public void trackPageEnd(PageInfo page) {
		Log.i(TAG, "page end " + page.title + " " + page.url);
	}

	/** 1: a screen resumed, 2: a screen paused. */
	public void trackLifeCycle(int event) {
		Log.i(TAG, "lifecycle " + event);
	}
}
