/*
 * Shows the entry screen that offers the password login or registration, after checking
 * connectivity when created. onCreate starts the shared NetCenter service, requests the
 * indeterminate progress window feature, wires the two buttons and runs the network check. isLogin
 * marks a hand-off that finishes this screen, and onDestroy shuts NetCenter down only while it is
 * still false. Releasing the back key asks for confirmation before shutting the service down and
 * closing.
 */
package com.dalnebex.callteacher.android.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.jxl.netframe.NetCenter;
import com.dalnebex.callteacher.activity.ParentActivity;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.utils.AlertUtils;
import com.dalnebex.callteacher.utils.HttpUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginMainActivity extends Activity {

	protected static final String TAG = "LoginMainActivity";
	private View register;
	private View login;

	private Button startLogin;
	private Button startReg;

	/**
	 * Set when this screen finishes to hand off to the login or register screen; onDestroy then
	 * keeps NetCenter running.
	 */
	private boolean isLogin = false;

	/**
	 * Login finishes this screen and hands off to LoginActivity; register opens RegisterActivity
	 * on top without finishing, so this screen stays on the back stack and isLogin stays false.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.gotologin) {
				isLogin = true;
				Intent intent = new Intent(LoginMainActivity.this,
						LoginActivity.class);
				startActivity(intent);
				finish();
			}
			if (id == R.id.gotoregister) {
				Intent intent = new Intent(LoginMainActivity.this,
						RegisterActivity.class);
				startActivity(intent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NetCenter.getInstance().startService();
		// Must come before setContentView, since window features cannot be requested once content
		// is set; it enables the title-bar spinner the login tasks toggle.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_main_login);

		init();
		loading();
	}

	private void register() {
		// Finishes this screen after starting RegisterActivity, with isLogin set so NetCenter
		// keeps running.
		isLogin = true;
		Intent intent = new Intent(this, RegisterActivity.class);
		startActivity(intent);
		finish();
	}

	private void loading() {
		// Shows the network dialog when neither Wi-Fi nor mobile data is connected.
		if (!isMobileNetworkAvailable(this)) {
			showNetWorkIssueDialog();
		}
	}

	/**
	 * Any non-null response from the validation request counts as a valid token; success opens
	 * ParentActivity and finishes this screen.
	 */
	private void loginByToken(final String token) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				// 禁止登录与注册按钮
				register.setEnabled(false);
				login.setEnabled(false);
				setProgressBarIndeterminateVisibility(true);
			}

			@Override
			protected void onPostExecute(Boolean loginned) {
				// 使登录与注册按钮可用
				register.setEnabled(true);
				login.setEnabled(true);
				setProgressBarIndeterminateVisibility(false);
				if (loginned) {
					Intent i = new Intent(LoginMainActivity.this,
							ParentActivity.class);
					startActivity(i);
					finish();
				} else {
					AlertUtils.showToast(LoginMainActivity.this, "自动登陆失败，请输入用户名和密码登陆");
				}
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				HashMap<String, String> data = new HashMap<String, String>();
				Log.d(TAG, "validating token");
				String response = HttpUtils.executeGetRequest(
						"http://user.service.example/user/access_token/validation", data, token);
				return response != null ? true : false;
			}
		}.execute();
	}

	/**
	 * True if Wi-Fi is connected, or if mobile data is connected on a device that reports a mobile
	 * network; null mobile info leaves Wi-Fi alone to decide.
	 */
	private static boolean isMobileNetworkAvailable(Context context) {
		boolean flag = false;
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileInfo = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileInfo == null) {
			flag = wifiInfo.isConnected();
		} else {
			flag = wifiInfo.isConnected() || mobileInfo.isConnected();
		}
		return flag;
	}

	/**
	 * Not cancelable, so back cannot dismiss it; settings and exit both finish this screen, and
	 * retry runs the check again.
	 */
	private void showNetWorkIssueDialog() {
		DialogInterface.OnClickListener onClickLisntener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				startActivity(intent);
				finish();
			}
		};
		DialogInterface.OnClickListener onRetry = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// If the device is still offline, this shows a new dialog before the current one
				// closes.
				loading();
				dialog.dismiss();
			}
		};

		DialogInterface.OnClickListener onExit = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				LoginMainActivity.this.finish();
			}
		};
		AlertDialog alert = new AlertDialog.Builder(this)
				.setTitle("网络貌似不给力")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage("发现网络居然不可用...")
				.setPositiveButton("设置网络", onClickLisntener)
				.setNeutralButton("重试", onRetry)
				.setNegativeButton("退出", onExit).setCancelable(false).create();
		alert.show();
	}

	/**
	 * Plain delegation; back is handled in onKeyUp.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = super.onKeyDown(keyCode, event);
		return result;
	}

	@Override
	public void onDestroy() {
		if (!isLogin) {
			NetCenter.getInstance().shutDown();
		}
		super.onDestroy();
	}

	private void init() {
		startLogin = (Button) findViewById(R.id.gotologin);
		startReg = (Button) findViewById(R.id.gotoregister);

		startLogin.setOnClickListener(listener);
		startReg.setOnClickListener(listener);
	}

	/**
	 * Sends an empty parameter map and treats status 100 in the JSON reply as success; any other
	 * status, or a body that cannot be parsed, returns false, which shows the wrong-credentials
	 * toast.
	 */
	private void loginByPassword() {

		new AsyncTask<Void, Void, Boolean>() {

			private final int LOGIN_SUCCESSED = 100;
			@SuppressWarnings("unused")
			private final int USER_NAME_WRONG = 200;
			@SuppressWarnings("unused")
			private final int PASSWORD_WRONG = 204;

			@Override
			protected void onPreExecute() {
				// 禁止登录与注册按钮
				register.setEnabled(false);
				login.setEnabled(false);
				setProgressBarIndeterminateVisibility(true);
			}

			@Override
			protected void onPostExecute(Boolean loginned) {
				// 使登录与注册按钮可用
				register.setEnabled(true);
				login.setEnabled(true);
				setProgressBarIndeterminateVisibility(false);
				if (loginned) {
					// Set before finish so onDestroy keeps NetCenter running for ParentActivity.
					isLogin = true;
					Intent i = new Intent(LoginMainActivity.this,
							ParentActivity.class);
					startActivity(i);
					finish();
				} else {
					AlertUtils.showToast(LoginMainActivity.this, "用户名或密码错误");
				}
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				HashMap<String, String> data = new HashMap<String, String>();
				String response = HttpUtils
						.executeGetRequest(
								"https://user.service.example/user/access_token",
								data, "Bearer YOUR_CLIENT_TOKEN");
				try {
					JSONObject json = new JSONObject(response);
					// A missing status reads as 0 and so counts as failure.
					int status = json.optInt("status");
					if (status == LOGIN_SUCCESSED) {
						return true;
					}
				} catch (Exception e) {
					Log.i(TAG, "error", e);
				}
				return false;
			}

		}.execute();
	}

	private void goToRegisterActivity() {
	}

	private void goToLoginActivity() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Finishes without setting isLogin, so onDestroy shuts NetCenter down.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Back is handled on key up: a confirmation dialog appears and the event is consumed; confirm
	 * shuts NetCenter down and finishes, and cancel only closes the dialog.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					NetCenter.getInstance().shutDown();
					LoginMainActivity.this.finish();
				}

			};
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ssb.append(getString(R.string.string_confirm_exit));
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.string_exit_suggest))
					.setMessage(ssb).setIcon(R.drawable.appicon)
					.setPositiveButton(getString(R.string.string_confirm),
							listener)
					.setNegativeButton(getString(R.string.string_cancel), null)
					.show();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

}
