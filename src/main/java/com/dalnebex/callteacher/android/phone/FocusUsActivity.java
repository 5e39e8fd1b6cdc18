/*
 * Shows two rows that each open DalneBexWebActivity with a "URL" extra: one with a website
 * address, one with a page bundled in the app's assets. This activity is the click listener for
 * both rows and for the title back button, and onClick dispatches on the view id. The title is set
 * in onResume, so it is rebuilt and its back listener reattached on every resume. A Handler shows
 * or hides the title progress bar for messages 0 and 1.
 */
package com.dalnebex.callteacher.android.phone;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalnebex.callteacher.activity.BaseActivity;
import com.dalnebex.callteacher.activity.DalneBexWebActivity;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;

/**
 * 关注我们
 * 
 * 
 */
public class FocusUsActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "UserInfoActivity";
	private RelativeLayout xinlang, guanwang;
	private String id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_focusus);

		if (getIntent() != null) {
			// Null when the launching intent carries no "userId" extra.
			id = getIntent().getStringExtra("userId");
		}
		initUI();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	private void initUI() {
		guanwang = (RelativeLayout) super.findViewById(R.id.guanzhuhaojixing);
		xinlang = (RelativeLayout) super
				.findViewById(R.id.guanzhuxinlangweibo);
		// Both rows share one listener; onClick tells them apart by view id.
		guanwang.setOnClickListener(this);
		xinlang.setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		Log.e("", getClass().getName() + "--onStart--");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, after the layout from onCreate exists, and titleBack is wired only
		// after this call.
		initTitle("返回", "关注我们", false);
		titleBack.setOnClickListener(this);
	}

	/**
	 * Created on the main thread, so messages are handled where the view can be changed; message
	 * codes other than 0 and 1 are ignored.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			System.out.println("msg----" + msg.what);
			switch (msg.what) {
			case 0:
				titleProgressBar.setVisibility(View.VISIBLE);
				break;
			case 1:
				titleProgressBar.setVisibility(View.GONE);
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& getSupportFragmentManager().getBackStackEntryCount() == 1) {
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
		/* 主页 */
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.guanzhuhaojixing:
			Intent intent1 = new Intent(this, DalneBexWebActivity.class);
			// The "URL" extra carries the page that DalneBexWebActivity is asked to show.
			intent1.putExtra("URL", "http://www.brand-site.example/");
			startActivity(intent1);
			break;
		case R.id.guanzhuxinlangweibo:
			Intent intent = new Intent();

			intent.setClass(FocusUsActivity.this, DalneBexWebActivity.class);
			
			intent.putExtra("URL", "file:///android_asset/fans_sina.html");
			startActivity(intent);
			break;

		// Back button in the title bar closes the screen like the back key.
		case R.id.back_btn:
			finish();
			break;
		}

	}

	
	@Override
	protected PageInfo trackPage()
	{
		// Page name and path that the base class gets through trackPage.
		return new PageInfo("关注我们", "/FocusUsActivity");
	}
}
