/*
 * Shows the about screen: a title bar from initTitle, the installed app's versionName in a text
 * view, and a page name and path for tracking. The back key, when exactly one fragment is on the
 * back stack, and the home action both close the activity. The start, restart and resume overrides
 * only log before handing on to the base class.
 */
package com.dalnebex.callteacher.android.phone;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.dalnebex.callteacher.activity.BaseActivity;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;

/**
 * 关于我们
 * 
 * 
 */
public class AboutUsActivity extends BaseActivity {
	private static final String TAG = "AboutUsActivity";
	private int code;
	private String id;
	private TextView versionCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		initUI();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no items but returns true, so the options menu is still allowed to show.
		return true;
	}

	private void initUI() {
		initTitle("关于我们",false,false,null);
		
		versionCode = (TextView) super.findViewById(R.id.versionCode);
		
		try {
			// A package lookup failure is caught, so the screen still opens with the layout's own
			// text in the view.
			versionCode.setText(getVersionName());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 返回当前程序版本号
	 */
	private String getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = this.getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		String version = packInfo.versionName;
		return version;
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
		boolean result = true;
		// Finishes directly only when exactly one back-stack entry exists; any other key or count
		// goes to the base handling.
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
	protected PageInfo trackPage()
	{
		// Page name and path that the base class gets through trackPage.
		return new PageInfo("关于我们", "/AboutUsActivity");
	}
}
