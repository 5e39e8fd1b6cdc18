/*
 * Shows the usage-record screen by hosting TransactionDetailFragment for the stored user name. The
 * fragment is pushed onto the back stack, so a stack count of one means only it remains. Back then
 * finishes the activity rather than popping to an empty container, and home always finishes.
 */
package com.dalnebex.callteacher.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.dalnebex.callteacher.activity.fragment.TransactionDetailFragment;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.PreferencesUtil;

public class TransactionDetailActivity extends BaseActivity {
	private final static String TAG = TransactionDetailActivity.class.getSimpleName();
	private String id;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			finish();
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_main);
		if (getIntent() != null) {
			// id stays null when there is no intent, and the fragment is then created with null.
			id = PreferencesUtil.getUserName(this);
		}
		initUI();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items and without calling the base class, so this screen's
		// options menu is empty.
		return true;
	}

	private void initUI() {
		initTitle("使用记录", true, false, "");
		FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
		Fragment f = TransactionDetailFragment.newInstance(id);
		ft.replace(R.id.frag_message, f, "transactionDetailFragment");
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// Putting the only fragment on the back stack is why onKeyDown checks for a count of one.
		ft.addToBackStack("transactionDetail-fragment");
		ft.commit();
	}

	@Override
	protected void onStart() {
		// Lifecycle logging only, with an empty tag.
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
		boolean result = true;
		// Popping the last entry would leave an empty frame, so back finishes instead; deeper
		// stacks get the default handling.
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
		boolean result = false;
		switch (item.getItemId()) {
		// 点击左上角的返回键，关闭当前Activity
		case android.R.id.home:
			// Home always closes the activity, whatever the back stack holds.
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected PageInfo trackPage() {
		return new PageInfo("使用记录", "/TransactionDetailActivity");
	}

}
