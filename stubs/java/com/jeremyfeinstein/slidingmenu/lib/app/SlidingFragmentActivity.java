/*
 * A small replacement of an outside library (SlidingMenu's SlidingFragmentActivity,
 * com.jeremyfeinstein.slidingmenu.lib.app), which Maven Central does not serve. Only the members
 * the app calls are here: the activity's view is a SlidingMenu that holds the behind view (the
 * menu) and the content view.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu mSlidingMenu;
	private boolean mAttached;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	public void setBehindContentView(int layoutResID) {
		setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	public void setBehindContentView(View view) {
		mSlidingMenu.setMenu(view);
		attach();
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		mSlidingMenu.setContent(view);
		attach();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		setContentView(view);
	}

	/**
	 * In the library, true makes the action bar slide with the content. Here the SlidingMenu holds
	 * the content view only, so the action bar stays in place either way.
	 */
	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
	}

	/** Puts the SlidingMenu in the window once, so that the fragments find their containers. */
	private void attach() {
		if (!mAttached) {
			mAttached = true;
			super.setContentView(mSlidingMenu);
		}
	}
}
