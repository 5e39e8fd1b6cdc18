/*
 * Shows the feedback form in the shared message_main layout and lets it control the title-bar
 * progress indicator. onCreate reads the "userId" extra, and initUI passes it to
 * NewUserSuggestionFragment together with this activity's handler. The fragment is committed into
 * frag_message as the only back-stack entry. The fragment can then send what=0 or what=1 to show
 * or hide titleProgressBar. Back and home close the activity the same way as on the coin-balance
 * screen.
 */
package com.dalnebex.callteacher.android.phone;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dalnebex.callteacher.activity.BaseActivity;
import com.dalnebex.callteacher.activity.fragment.NewUserSuggestionFragment;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;

public class UserSuggestionActivity extends BaseActivity {

	private static final String TAG = "UserSuggestionActivity";
	private String id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.message_main);
		if (getIntent() != null) {
			// Stays null without a "userId" extra; the fragment receives it as is.
			id = getIntent().getStringExtra("userId");
		}
		initUI();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	private void initUI() {
		initTitle("意见反馈", false, false, null);
		NewUserSuggestionFragment userSuggestionFragment = NewUserSuggestionFragment
				.newInstance(id, handler);
		FragmentTransaction ftt = getSupportFragmentManager().beginTransaction();
		ftt.replace(R.id.frag_message, userSuggestionFragment,
				"userSuggestionFragment");
		ftt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// With this single entry on the back stack, the back key finishes the activity in
		// onKeyDown instead of popping to an empty frame.
		ftt.addToBackStack("userSuggestion-fragment");
		ftt.commit();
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// 回退栈只剩当前页面时直接关闭
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& getSupportFragmentManager().getBackStackEntryCount() == 1) {
			finish();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;

	}

	// 0: 显示标题栏进度条, 1: 隐藏
	private Handler handler = new Handler() {
		// A Handler built with no Looper binds to the thread that constructs the activity,
		// normally the main thread. Messages sent from any thread are therefore handled where the
		// view may be changed.
		@Override
		public void handleMessage(Message msg) {
			System.out.println("msg----" + msg.what);
			// what values other than 0 and 1 are only printed and change nothing.
			switch (msg.what) {
			case 0:
				titleProgressBar.setVisibility(View.VISIBLE);
				break;
			case 1:
				titleProgressBar.setVisibility(View.GONE);
				break;
			}
		};
	};

	@Override
	protected PageInfo trackPage() {
		return new PageInfo("意见反馈", "/UserSuggestionActivity");
	}
}
