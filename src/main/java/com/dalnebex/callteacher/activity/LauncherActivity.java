/*
 * Startup screen that runs a short chain of steps before opening the main screen. One second after
 * creation it checks the network on a background thread and sends message 17 with the result. The
 * handler warns when there is no network and starts loading. On another thread, loading sets the
 * network headers through startNetSystem, starts the dispatcher, stores theme values and sends
 * message 18, which opens ParentActivity. The volatile cancelled flag is set on back and stops
 * both the handler and the loading thread from going further.
 */
package com.dalnebex.callteacher.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.TextView;

import com.jxl.netframe.NetCenter;
import com.dalnebex.callteacher.activity.dispatcher.DispatcherCenter;
import com.dalnebex.callteacher.android.phone.NetworkDialogFragment;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.AlertUtils;
import com.dalnebex.callteacher.utils.PreferencesUtil;

/**
 * 启动界面 1，检查网络状态--2，配置网络系统--3，加载用户信息在--4，进入主界面
 * 
 * 
 */
public class LauncherActivity extends BaseActivityNoActionBar {

	private TextView loadinfo;

	/**
	 * Created as a field during construction, this handler is bound to the main thread's looper,
	 * so both background threads reach the UI through it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Checking cancelled after dispatch means that messages arriving after back are
			// dropped and do not start the next step.
			super.dispatchMessage(msg);
			if (cancelled) {
				return;
			}
			switch (msg.what) {
			case 17:// 检查网络完成
				// msg.obj is the boxed result from checkNet's thread, and loading continues even
				// when it is false.
				boolean isOpen = (Boolean) msg.obj;
				if (!isOpen) {
					AlertUtils.showToast(LauncherActivity.this,
							getString(R.string.string_net_failed));
				}
				loading();
				break;
			case 18:
				loadinfo.setText(getString(R.string.string_loading_init_complete));
				Intent intent = new Intent(LauncherActivity.this, ParentActivity.class);
				startActivity(intent);
				// Finishing here means that back from the main screen does not return to this
				// screen.
				finish();
				break;
			}
		}
	};
	private Runnable loadRun = null;
	private volatile boolean cancelled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cleared before setContentView so the base class does not look for a title bar in this
		// layout.
		createMenu = false;
		setContentView(R.layout.activity_launcher);
		loadinfo = (TextView) findViewById(R.id.tv_loadinfo);
		loadRun = new Runnable() {

			@Override
			public void run() {
				checkNet();
			}
		};
		// loadRun is kept in a field so onBackPressed can remove it if back comes within the first
		// second.
		mHandler.postDelayed(loadRun, 1000);
	}

	/**
	 * 启动网络系统的配置头
	 */
	public static void startNetSystem(Context context) {
		PackageManager pm = context.getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		// 取得IMEI
		TelephonyManager mTm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId requires the phone-state permission, and its value is sent in the
		// device-number header.
		String imei = mTm.getDeviceId();

		// 启动网络中心
		NetCenter.getInstance().startService();

		// 必须设置的头信息
		NetCenter.getInstance().configHead("Accept", "application/json");
		NetCenter.getInstance().configHead("app-name",
				context.getString(R.string.app_name));
		NetCenter.getInstance().configHead("pid", context.getPackageName());
		NetCenter.getInstance().configHead("version-code",
				pi.versionCode + "");
		NetCenter.getInstance().configHead("version-name", pi.versionName);
		NetCenter.getInstance().configHead("os-type", "android");
		NetCenter.getInstance().configHead("os-version",
				Build.VERSION.RELEASE);
		NetCenter.getInstance().configHead("device-model", Build.MODEL);
		NetCenter.getInstance().configHead("device-number", imei);
		// 如果有用户信息
		String accessToken = PreferencesUtil.getString(
				"access_token", "", context);
		// The Authorization header is added only when a token is stored. An empty or missing token
		// leaves that header unset.
		if (!TextUtils.isEmpty(accessToken)) {
			NetCenter.getInstance().configHead("Authorization", accessToken);
		}
		try {
			// Every caller waits half a second here, on whichever thread called this method.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 第一步:检查网络
	 */
	private void checkNet() {
		loadinfo.setText(getString(R.string.string_loading_check_net));
		new Thread(new Runnable() {

			@Override
			public void run() {
				mHandler.sendMessage(mHandler.obtainMessage(17,
						NetworkDialogFragment.isMobileNetworkAvailable(LauncherActivity.this)));
			}
		}).start();
	}

	/**
	 * 第二步，加载用户信息
	 */
	private void loading() {
		loadinfo.setText(getString(R.string.string_loading_init));
		new Thread(new Runnable() {
			public void run() {
				// 第二步启动网络系统
				LauncherActivity.startNetSystem(LauncherActivity.this);
				// Back may arrive while the headers are being set, so the flag is checked
				// afterwards and the network center just started is shut down again.
				if (cancelled) {
					NetCenter.getInstance().shutDown();
					return;
				}

				//启动分发面板
				DispatcherCenter.getInstance();
				//第三步，加载样式
				loadTheme();
				// 第四步，加载用户信息
				loadUserInfo();
				// 第五步进入主页面
				mHandler.sendEmptyMessage(18);
			}
		}).start();
	}

	/**
	 * 返回时取消加载并关闭网络中心
	 */
	@Override
	public void onBackPressed() {
		cancelled = true;
		// Removing loadRun stops checkNet from starting if back comes in the first second; steps
		// after that rely on the cancelled flag.
		mHandler.removeCallbacks(loadRun);
		NetCenter.getInstance().shutDown();
		super.onBackPressed();
	}

	/**
	 * 加载当前样式
	 */
	private void loadTheme() {
		TypedArray typedArray = getTheme().obtainStyledAttributes(
				R.styleable.AppTheme);
		// 索引 4：主题色，索引 5：首页菜单背景
		int themeColor = typedArray.getColor(4,
				getResources().getColor(R.color.theme_color));
		int resID = typedArray.getResourceId(5,
				R.drawable.selector_home_menu_orange);

		// The TypedArray must be recycled after use, so both values are read into locals before it
		// is released.
		typedArray.recycle();
		PreferencesUtil.setThemeColor(themeColor, this);
		PreferencesUtil.setThemeSelector(resID, this);
	}

	// 当前无需加载用户信息
	private void loadUserInfo() {
	}

	@Override
	protected PageInfo trackPage() {
		return new PageInfo(getString(R.string.string_tracker_launcher),
				"/launcher");
	}
}
