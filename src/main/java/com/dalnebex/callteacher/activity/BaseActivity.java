/*
 * Abstract base for screens that use the system ActionBar. onCreate starts the network layer and
 * sets up the bar with a logo, and the initTitle overloads replace the bar with a custom title
 * view that holds back text, a title, a progress bar and an optional right label. refreshStart and
 * refreshComplete show or hide that progress bar through baseHandler. When ReleaseConfig.isTrack
 * is set, onResume and onPause report page start and end to Tracker, using the PageInfo each
 * subclass returns from trackPage.
 */
package com.dalnebex.callteacher.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnebex.callteacher.ReleaseConfig;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.thirdcomponent.tracker.Tracker;

public abstract class BaseActivity extends FragmentActivity {

	protected static final int START_LOADING = 144;
	protected static final int FINISH_LOADING = 145;
	protected TextView titleBack, titleName, titleRight;
	protected ProgressBar titleProgressBar;
	/**
	 * Created on the main thread, so the visibility changes requested by refreshStart and
	 * refreshComplete run on the main looper; other message codes are ignored.
	 */
	protected Handler baseHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case START_LOADING:
				titleProgressBar.setVisibility(View.VISIBLE);
				break;
			case FINISH_LOADING:
				titleProgressBar.setVisibility(View.GONE);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LauncherActivity.startNetSystem(this);

		// Window features must be requested before the content view is set, so this has to stay
		// ahead of a subclass's setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		ActionBar bar=getActionBar();

		bar.setDisplayHomeAsUpEnabled(false);
		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayUseLogoEnabled(true);
		bar.setHomeButtonEnabled(true);
		bar.setLogo(R.drawable.menu_icon);
		
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// The home/logo button, enabled in onCreate, closes the screen.
		case android.R.id.home:
			finish();
			handled = true;
			break;

		default:
			handled = super.onMenuItemSelected(featureId, item);
			break;
		}
		return handled;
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
			// A null PageInfo skips page tracking, but the lifecycle event (1 on resume, 2 on
			// pause) is still reported.
			PageInfo p = trackPage();
			if (p!=null)
				Tracker.instance(this).trackPageStart(p);
			Tracker.instance(this).trackLifeCycle(1);

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (ReleaseConfig.isTrack) {
			PageInfo p = trackPage();
			if (p!=null)
				Tracker.instance(this).trackPageEnd(p);
			Tracker.instance(this).trackLifeCycle(2);

		}
	}

	/**
	 * Fills titleBack, titleName, titleProgressBar and titleRight; the other overloads and
	 * refreshStart/refreshComplete rely on those fields, so this must run before them.
	 */
	protected void initTitle(String titleBackName, String titleNameStr,
			boolean needProgress) {

		ActionBar bar = getActionBar();

		View view = getLayoutInflater().inflate(R.layout.item_top_menu, null);

		titleBack = (TextView) view.findViewById(R.id.back_btn);
		titleName = (TextView) view.findViewById(android.R.id.title);
		titleProgressBar = (ProgressBar) view.findViewById(R.id.myProgress);
		titleRight = (TextView) view.findViewById(R.id.right);

		if (needProgress) {
			titleProgressBar.setVisibility(View.VISIBLE);
		} else {
			titleProgressBar.setVisibility(View.GONE);
		}

		titleBack.setText(titleBackName);
		titleName.setText(titleNameStr);

		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayShowTitleEnabled(false);// 设置不显示title
		bar.setDisplayUseLogoEnabled(false);
		bar.setHomeButtonEnabled(false);

		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

		bar.setCustomView(view, lp);
		// setDisplayOptions replaces all display flags, leaving only the custom view shown.
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

	}

	protected void initTitle(String titleNameStr) {
		// Defaults to no progress bar; the back label comes from R.string.back, and clicking it
		// finishes the screen.
		initTitle(titleNameStr, false);
	}

	protected void initTitle(String titleNameStr, boolean needProgress) {
		initTitle(getString(R.string.back), titleNameStr, needProgress);
		View.OnClickListener onback = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BaseActivity.this.finish();
			}
		};

		titleBack.setOnClickListener(onback);
	}

	protected void initTitle(String titleNameStr, boolean needProgress,
			boolean needRight, String rightName) {
		initTitle(getString(R.string.back), titleNameStr, needProgress);
		// The right label is shown only when needRight is true, and a null rightName keeps the
		// text the layout gives it.
		if (needRight) {
			titleRight.setVisibility(View.VISIBLE);
			if (rightName != null) {
				titleRight.setText(rightName);
			}
		}
		View.OnClickListener onback = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BaseActivity.this.finish();
			}
		};

		titleBack.setOnClickListener(onback);
	}

	/**
	 * 刷新完成,停掉进度条
	 */
	public void refreshComplete() {
		// isShown also checks the ancestors, so the hide message is sent only when the bar is
		// actually on screen.
		if (titleProgressBar.isShown()) {
			baseHandler.sendEmptyMessage(FINISH_LOADING);
		}
	}

	/**
	 * 刷新开始,动一下进度条
	 */
	public void refreshStart() {
		if (!titleProgressBar.isShown()) {
			baseHandler.sendEmptyMessage(START_LOADING);
		}
	}

	protected abstract PageInfo trackPage();

}
