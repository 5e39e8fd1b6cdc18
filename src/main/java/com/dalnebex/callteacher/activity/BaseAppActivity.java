/*
 * Base activity that sets up the network request headers before the screen is created. When
 * tracking is on, it reports page and lifecycle events to the tracker on resume and pause.
 * Subclasses name the page through trackPage, and a null return skips only the page event.
 */
package com.dalnebex.callteacher.activity;

import android.app.Activity;
import android.os.Bundle;

import com.dalnebex.callteacher.ReleaseConfig;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.thirdcomponent.tracker.Tracker;

public abstract class BaseAppActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// startNetSystem runs before super.onCreate on the calling thread and sleeps half a second
		// at its end, so every subclass's creation waits for it.
		LauncherActivity.startNetSystem(this);
		super.onCreate(savedInstanceState);
	}

@Override
	protected void onStart() {
		super.onStart();
	}
@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (ReleaseConfig.isTrack) {
			PageInfo p = trackPage();
			if (null != p) {
				Tracker.instance(this).trackPageStart(p);
			}
			Tracker.instance(this).trackLifeCycle(1);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (ReleaseConfig.isTrack) {
			PageInfo p = trackPage();
			if (null != p) {
				Tracker.instance(this).trackPageEnd(p);
			}
			Tracker.instance(this).trackLifeCycle(2);
		}
	}

	/**
	 * 获取追踪的页面信息
	 * 
	 * @return
	 */
	protected abstract PageInfo trackPage();
}
