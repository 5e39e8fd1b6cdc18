package com.dalnebex.answeronline.android.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * The screens opened so far, so that they can all be closed at once.
 */
public class ScreenManager {

	private static ScreenManager instance;
	private final Stack<Activity> activities = new Stack<Activity>();

	public static synchronized ScreenManager getScreenManager() {
		if (instance == null) {
			instance = new ScreenManager();
		}
		return instance;
	}

	public void pushActivity(Activity activity) {
		activities.push(activity);
	}

	/** Finishes every screen pushed so far, the newest first. */
	public void popAllActivity() {
		while (!activities.isEmpty()) {
			Activity activity = activities.pop();
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
