/*
 * Hosts the message fragment in one container, passing it a value read from the intent and a
 * handler it can use to close this screen. Back finishes the activity once only that fragment is
 * on the back stack.
 */
package com.dalnebex.callteacher.android.phone;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.dalnebex.callteacher.activity.BaseActivity;
import com.dalnebex.callteacher.activity.fragment.MessageFragment;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;

public class MessageActivity extends BaseActivity {

	@SuppressWarnings("unused")
	private static final String TAG = "MessageActivity";
	private int from;

	/**
	 * Created while the activity is constructed on the main thread, so messages run on the UI
	 * thread; any message, whatever its content, finishes the activity.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			MessageActivity.this.finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_main);
		initUI();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true with no items inflated.
		return true;
	}

	private void initUI() {
		if (getIntent() != null) {
			String fromStr = getIntent().getStringExtra("from");
			// The extra must be a decimal string; when it is absent, from stays 0, and a
			// non-numeric value makes Integer.parseInt throw NumberFormatException.
			if (fromStr != null)
				from = Integer.parseInt(fromStr);
		}
		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.frag_message,
				MessageFragment.newInstance(handler, from),
				"messageFragment");
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// Because this first transaction goes on the back stack, onKeyDown checks for a count of 1
		// rather than 0.
		ft.addToBackStack("message-fragment");
		ft.commit();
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
		boolean back = true;
		// With only the message fragment on the stack, back finishes the activity instead of
		// popping it and leaving the container empty.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& getSupportFragmentManager().getBackStackEntryCount() == 1) {
			finish();
		} else {
			back = super.onKeyDown(keyCode, event);
		}
		return back;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected PageInfo trackPage() {
		return new PageInfo("提问题", "/MessageActivity");
	}

}
