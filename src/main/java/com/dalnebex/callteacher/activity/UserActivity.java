/*
 * Hosts UserCenterFragment for the user given in the "ID" extra, falling back to the stored user
 * name. It uses the same back-stack scheme as the usage-record screen, except that home pops any
 * extra fragments before finishing. A refresh action item is added, and startRefresh and
 * refreshComplete swap it with the title progress spinner. Activity results are forwarded straight
 * to the fragment in the container.
 */
package com.dalnebex.callteacher.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.dalnebex.callteacher.activity.fragment.UserCenterFragment;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.PreferencesUtil;

/**
 * 用户界面
 */
public class UserActivity extends BaseActivity {

	// menu
	public static final int MENU_EDIT = 0x11;
	public static final int MENU_SAVE = 0x12;
	public static final int MENU_CANCEL = 0x13;
	/**
	 * The target user; an absent or empty "ID" extra means the current user.
	 */
	private String id;
	private ActionBar bar;
	/**
	 * Null until onCreateOptionsMenu runs, which is why both refresh methods check it.
	 */
	private MenuItem refresh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		initView();
	}

	@Override
	protected void onStart() {
		Log.e("", getClass().getName() + "--onStart--");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		Log.e("", getClass().getName() + "--onRestart--");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Log.e("", getClass().getName() + "--onResume--");
		super.onResume();
	}

	private void initView() {
		// init action bar
		bar = this.getActionBar();
		bar.setTitle(R.string.string_userinfo);
		id = this.getIntent().getStringExtra("ID");
		if (TextUtils.isEmpty(id)) {
			id = PreferencesUtil.getUserName(this);
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment f = UserCenterFragment.newInstance(id);
		ft.replace(R.id.fragment, f, "centerFragment");
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// Being the only back-stack entry is what makes onKeyDown's count-of-one check finish the
		// activity.
		ft.addToBackStack("userCenter-fragment");
		ft.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// With one entry left, back finishes instead of popping to an empty container.
		if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 1) {
			// finish current activity
			finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// 点击左上角的返回键，返回上一个Fragment或关闭当前Activity
		case android.R.id.home:
			// Home pops one fragment while more than one is stacked; with one or none left, it
			// finishes the activity.
			if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
				getSupportFragmentManager().popBackStack();
			} else {
				finish();
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Keeps only the low 16 bits, since the support library uses the upper bits of
		// fragment-started request codes to mark the fragment; 0x00020005 becomes 5.
		requestCode &= 0x0000ffff;
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment);
		// super is not called, so the result reaches only the fragment in R.id.fragment, with the
		// masked code.
		f.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The refresh item uses the MENU_EDIT id and is always shown in the action bar.
		refresh = menu.add(Menu.NONE, MENU_EDIT, 0, getString(R.string.string_refresh));
		refresh.setIcon(R.drawable.icn_refresh);
		refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	public void startRefresh() {
		// The refresh item is hidden while the spinner shows, so it cannot be tapped again until
		// refreshComplete.
		setProgressBarIndeterminateVisibility(true);
		if (refresh != null) {
			refresh.setVisible(false);
		}
	}

	@Override
	public void refreshComplete() {
		// Reverses startRefresh: hides the spinner and shows the refresh item again, if the menu
		// has been created.
		setProgressBarIndeterminateVisibility(false);
		if (refresh != null) {
			refresh.setVisible(true);
		}
	}

	@Override
	protected PageInfo trackPage() {
		return new PageInfo(getString(R.string.string_tracker_usercenter), "/userCenter");
	}
}
