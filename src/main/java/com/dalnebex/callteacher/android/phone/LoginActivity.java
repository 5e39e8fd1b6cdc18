/*
 * Shows the username and password sign-in screen, checks connectivity when created and signs the
 * user in through a background request. onCreate starts the shared NetCenter service, wires the
 * buttons and runs the network check. onResume builds the custom action bar that supplies the
 * progress spinner used by the login tasks. A successful password login stores the returned token
 * in preferences and opens ParentActivity. isLogin marks an exit that hands off to another screen
 * of this flow, and onDestroy shuts NetCenter down only while it is still false.
 */
package com.dalnebex.callteacher.android.phone;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jxl.netframe.NetCenter;
import com.dalnebex.callteacher.activity.ParentActivity;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.utils.AlertUtils;
import com.dalnebex.callteacher.utils.HttpUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

	/**
	 * Spinner inside the custom action bar view; it is assigned in initTitle, so it is set only
	 * once onResume has run, and both login tasks show and hide it.
	 */
	private ProgressBar myProgress;
	/**
	 * 用户名编辑框
	 */
	private EditText usernameEdit;

	/**
	 * 密码编辑框
	 */
	private EditText passwordEdit;
	/**
	 * Login button, disabled between a login task's onPreExecute and onPostExecute so a second tap
	 * cannot start another request in the meantime.
	 */
	private View login;

	/**
	 * Set true before each navigation that continues this flow (register, back to the main login
	 * screen, successful password login); if it is still false at onDestroy, the NetCenter service
	 * is shut down.
	 */
	private boolean isLogin = false;
	protected static final String TAG = "welcome";

	/**
	 * Handles the login and register buttons wired in init; the action bar back label goes to the
	 * activity's own onClick instead.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.login) {
				loginByPassword();
			}
			if (id == R.id.register) {
				register();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts the shared network service first; onDestroy stops it again unless isLogin was
		// set.
		NetCenter.getInstance().startService();
		setContentView(R.layout.activity_login);
		init();
		loading();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, which replaces the action bar view and reassigns myProgress to the
		// new spinner.
		initTitle();
	}

	private void initTitle() {
		ActionBar bar = getActionBar();
		View view = getLayoutInflater().inflate(R.layout.item_top_menu, null);
		TextView back = (TextView) view.findViewById(R.id.back_btn);
		TextView title = (TextView) view.findViewById(android.R.id.title);
		myProgress = (ProgressBar) view.findViewById(R.id.myProgress);
		back.setText("返回");
		title.setText("登录");
		// The activity itself handles clicks on the back label, see onClick.
		back.setOnClickListener(this);
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayUseLogoEnabled(false);
		bar.setHomeButtonEnabled(false);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		bar.setCustomView(view, lp);
		// setDisplayOptions with a single flag leaves only the custom view shown, whatever the
		// individual flags above set.
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	}

	private void register() {
		// Marks the hand-off so that onDestroy, reached through finish, keeps NetCenter running
		// for RegisterActivity.
		isLogin = true;
		Intent intent = new Intent(this, RegisterActivity.class);
		startActivity(intent);
		finish();
	}

	private void loading() {
		// Either Wi-Fi or mobile data being connected counts as available; otherwise a dialog asks
		// the user to open settings, retry or exit.
		if (!isMobileNetworkAvailable(this)) {
			showNetWorkIssueDialog();
		}
	}

	/**
	 * Validates a token in the background: any non-null response counts as valid and opens
	 * ParentActivity, while a null response keeps the user here with a toast asking for manual
	 * login.
	 */
	private void loginByToken(final String token) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				// 禁止登录按钮
				login.setEnabled(false);
				myProgress.setVisibility(View.VISIBLE);
			}

			@Override
			protected void onPostExecute(Boolean loginned) {
				// 使登录按钮可用
				login.setEnabled(true);
				myProgress.setVisibility(View.GONE);
				if (loginned) {
					Intent i = new Intent(LoginActivity.this,
							ParentActivity.class);
					startActivity(i);
					LoginActivity.this.finish();
				} else {
					AlertUtils.showToast(LoginActivity.this, "自动登陆失败，请输入用户名和密码登陆");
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
	 * Returns true when Wi-Fi is connected or, if the device reports a mobile network, when that
	 * is connected; for example a device with no mobile radio gets null mobile info, so Wi-Fi
	 * alone decides.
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
	 * The dialog is not cancelable, so the user has to pick one of its three buttons.
	 */
	private void showNetWorkIssueDialog() {
		DialogInterface.OnClickListener onClickLisntener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Opens the system wireless settings and closes this screen.
				Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				startActivity(intent);
				finish();
			}
		};
		DialogInterface.OnClickListener onRetry = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Re-checks first, so if the network is still down a new dialog is shown before
				// this one is dismissed.
				loading();
				dialog.dismiss();
			}
		};

		DialogInterface.OnClickListener onExit = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				LoginActivity.this.finish();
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leads to LoginMainActivity instead of the previous entry, and returning true
		// consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isLogin = true;
			Intent intent = new Intent(LoginActivity.this,
					LoginMainActivity.class);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		if (!isLogin) {
			NetCenter.getInstance().shutDown();
		}
		super.onDestroy();
	}

	private void init() {
		usernameEdit = (EditText) findViewById(R.id.username_edit);
		passwordEdit = (EditText) findViewById(R.id.password_edit);

		login = findViewById(R.id.login);

		login.setOnClickListener(listener);
		findViewById(R.id.register).setOnClickListener(listener);

		setTitle(getString(R.string.string_login));
	}

	private void loginByPassword() {

		// Both fields are trimmed, so input made only of spaces counts as empty and is rejected
		// before any request.
		final String password = passwordEdit.getText().toString().trim();
		final String username = usernameEdit.getText().toString().trim();
		if (password.isEmpty() || username.isEmpty()) {
			AlertUtils.showToast(LoginActivity.this, "用户名或密码为空");
			return;
		}
		// The task returns null when no response arrived, true on status 100 with the token saved,
		// and false for any other status or an unparsable body; onPostExecute turns these into a
		// network toast, ParentActivity or a wrong-credentials toast.
		new AsyncTask<Void, Void, Boolean>() {

			private final int LOGIN_SUCCESSED = 100;
			private final int USER_NAME_WRONG = 200;
			private final int PASSWORD_WRONG = 204;

			@Override
			protected void onPreExecute() {
				// 禁止登录按钮
				login.setEnabled(false);
				myProgress.setVisibility(View.VISIBLE);
			}

			@Override
			protected void onPostExecute(Boolean loginned) {
				// 使登录按钮可用
				login.setEnabled(true);
				myProgress.setVisibility(View.GONE);
				if (loginned == null) {
					AlertUtils.showToast(LoginActivity.this, "网络连接失败，请检查网络");
				} else if (loginned) {
					// Set before finish so onDestroy leaves NetCenter running for ParentActivity.
					isLogin = true;
					Intent i = new Intent(LoginActivity.this,
							ParentActivity.class);
					startActivity(i);
					LoginActivity.this.finish();
				} else {
					AlertUtils.showToast(LoginActivity.this, "用户名或密码错误");
				}
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("username", username);
				data.put("password", password);
				// The credentials go in the parameter map, and a fixed client authorization value
				// goes in the third argument.
				String response = HttpUtils
						.executeGetRequest("https://user.service.example/user/access_token",
								data,
								"Bearer YOUR_CLIENT_TOKEN");
				if (response == null) {
					return null;
				}
				try {
					JSONObject json = new JSONObject(response);
					// optInt yields 0 when status is missing or not numeric, which falls through
					// to false, as do statuses 200 and 204.
					int status = json.optInt("status");
					if (status == LOGIN_SUCCESSED) {
						String accessToken = json.optString("access_token", "");
						// Stored with the scheme prefix, the same form as the third argument
						// above; for example access_token abc is saved as Bearer abc, and a
						// missing token saves just the prefix.
						accessToken = "Bearer " + accessToken;
						SharedPreferences pref = getSharedPreferences(
								"userInform", MODE_PRIVATE);
						pref.edit()
								.putString("access_token", accessToken)
								.putString("user_login_name", username)
								.commit();
						return true;
					}
				} catch (Exception e) {
					// Parse errors are logged and end as false, which the user sees as wrong
					// credentials.
					Log.i(TAG, "error", e);
				}
				return false;
			}

		}.execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home item behaves like the back key and the back label: set isLogin, open
		// LoginMainActivity and finish.
		case android.R.id.home:
			isLogin = true;
			Intent intent = new Intent(LoginActivity.this,
					LoginMainActivity.class);
			startActivity(intent);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Click handler for the action bar back label set in initTitle; other ids are ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			isLogin = true;
			Intent intent = new Intent(LoginActivity.this,
					LoginMainActivity.class);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
		
	}

}
