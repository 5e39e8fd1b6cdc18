/*
 * Lets the user set a new password. Two password fields are checked for format and for matching
 * when they lose focus, and checked again when submit is pressed. The submit click disables the
 * button and calls updatePassword, which runs an AsyncTask that sends a PUT with the stored access
 * token. On status 100 the task saves the returned token, prefixed with "Bearer ", back into the
 * same preferences. The button is re-enabled on every exit path. The id allocated in onCreate is
 * what onDestroyView passes to NetCenter.cancel.
 */
package com.dalnebex.callteacher.activity.fragment;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jxl.netframe.NetCenter;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.AlertUtils;
import com.dalnebex.callteacher.utils.HttpUtils;
import com.dalnebex.callteacher.utils.IDUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 功能：用户重置密码
 * 
 */
public class NewUserChangePasswordFragment extends com.dalnebex.callteacher.activity.fragment.BaseFragment implements View.OnClickListener {

	/**
	 * Stores the id in the arguments Bundle under the key "ID".
	 */
	public static NewUserChangePasswordFragment newInstance(String id) {
		NewUserChangePasswordFragment fg = new NewUserChangePasswordFragment();
		Bundle bd = new Bundle();
		bd.putString("ID", id);
		fg.setArguments(bd);
		return fg;
	}

	public static NewUserChangePasswordFragment newInstance(String id, Handler handler) {
		NewUserChangePasswordFragment fg = new NewUserChangePasswordFragment();
		Bundle bd = new Bundle();
		bd.putString("ID", id);
		fg.setArguments(bd);
		return fg;
	}

	private View submit;

	public static final String USERNAME_PATTERN = "^([\u4e00-\ufa29]|[\ue7c7-\ue7f3]|[a-zA-Z0-9\\.-]){1,}$";
	/**
	 * Allows only 3 to 24 ASCII letters or digits: "abc12" matches, while "ab" (too short) and
	 * "abc!" (symbol) do not.
	 */
	public static final String PASSWORD_PATTERN = "^([a-zA-Z0-9]{3,24})$";

	private EditText newPasswordEdit, newPasswordVerifiedEdit;
	private TextView newPasswordErrorHint, newPasswordVerifiedErrorHint;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// Allocates a fresh id for this instance, replacing the initial 0, so cancelling in
		// onDestroyView targets only this fragment's work.
		PACKAGEID = IDUtils.getInstance().allocateID();
		super.onCreate(savedInstanceState);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.dalnebex.callteacher.activity.fragment.BaseFragment#onCreateView(android.view.LayoutInflater,
	 *      android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View layout = inflater.inflate(R.layout.phone_passwordreset, container, false);
		initView(layout);
		return layout;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * 功能：初始化布局
	 * 
	 * @param layout
	 */
	private void initView(View layout) {
		newPasswordEdit = (EditText) layout.findViewById(R.id.new_password_edit);
		newPasswordVerifiedEdit = (EditText) layout.findViewById(R.id.new_password_verified_edit);
		submit = layout.findViewById(R.id.reset);
		// Clicks go to the listener field, not to this fragment's own onClick, which is empty.
		submit.setOnClickListener(listener);
		newPasswordErrorHint = (TextView) layout.findViewById(R.id.new_password_error_hint);
		newPasswordVerifiedErrorHint = (TextView) layout.findViewById(R.id.new_password_verified_error_hint);
		// Both edits share one listener, which tells them apart by view id.
		newPasswordEdit.setOnFocusChangeListener(onFocusChangeListener);
		newPasswordVerifiedEdit.setOnFocusChangeListener(onFocusChangeListener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroyView() {
		// Any exception from cancel is logged and swallowed, so super.onDestroyView always runs.
		try {
			isLoad = false;
			NetCenter.getInstance().cancel(PACKAGEID);
		} catch (Exception e) {
			Log.d("", "server not start");
		}
		super.onDestroyView();
	}

	private final String TAG = NewUserChangePasswordFragment.class.getSimpleName();
	private Handler mHandler = new Handler();
	private int PACKAGEID = 0;
	private boolean isLoad = false;

	/**
	 * 重置密码
	 */
	private void updatePassword() {
		// Preferences file "userInform" in mode 0; a missing token yields "", which is still sent.
		final SharedPreferences sharedPre = getActivity().getSharedPreferences("userInform", 0);
		final String accessToken = sharedPre.getString("access_token", "");
		final String newPassword = newPasswordEdit.getText().toString();
		final String passwordVerified = newPasswordVerifiedEdit.getText().toString();
		// Each early return re-enables submit because the click handler disabled it before calling
		// this method.
		if (!newPassword.matches(PASSWORD_PATTERN)) {
			AlertUtils.showToast(getActivity(), "新密码格式不对"); // 新密码不对
			submit.setEnabled(true);
			return;
		}
		if (!newPassword.equals(passwordVerified)) {
			AlertUtils.showToast(getActivity(), "2次输入的新密码不一致");// 2次输入的新密码不一致
			submit.setEnabled(true);
			return;
		}
		// The request runs on a background thread; the result is applied to the UI in
		// onPostExecute.
		new AsyncTask<Void, Void, Boolean>() {

			private final int LOGIN_SUCCESSED = 100; // 登录成功
			private final int USER_NAME_WRONG = 200; // 用户名错误
			private final int PASSWORD_WRONG = 204; // 密码错误

			@Override
			protected void onPreExecute() {
				submit.setEnabled(false);
			}

			@Override
			protected void onPostExecute(Boolean aBoolean) {
				// Re-enables the button before the attachment check, so it is restored even if no
				// toast can be shown.
				submit.setEnabled(true);
				// A detached fragment has no activity to show a toast in, so the method stops
				// here.
				if (getActivity() == null)
					return;
				if (aBoolean)
					AlertUtils.showToast(getActivity(), "更新密码成功");
				else
					AlertUtils.showToast(getActivity(), "更新密码失败，请重新输入");
				super.onPostExecute(aBoolean);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// The body carries only the new password; the user is identified by the access
				// token.
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("newpassword", newPassword);
				String response = HttpUtils.executePut("http://user.service.example//dalnebex/user/passwd", data, accessToken);
				try {
					JSONObject json = new JSONObject(response);
					// optInt returns 0 when "status" is absent, which matches no branch and ends
					// in false.
					int status = json.optInt("status");

					if (status == LOGIN_SUCCESSED) {
						String access_token = "Bearer " + json.optString("access_token");
						try {
							// A failed commit reports failure, but an exception thrown here is
							// only printed and the task still returns true.
							if (!sharedPre.edit().putString("access_token", access_token).commit()) {
								return false;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return true;
					}
					// Statuses 200 and 204 return false, just as any other status does.
					if (status == USER_NAME_WRONG) {
						return false;
					}
					if (status == PASSWORD_WRONG) {
						return false;
					}
				} catch (Exception e) {
					// A null or non-JSON response throws in the JSONObject constructor; the error
					// is logged and the task returns false.
					Log.i(TAG, "error", e);
				}
				return false;
			}
		}.execute();
	}

	OnFocusChangeListener onFocusChangeListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Validation runs only when a field loses focus; each hint shows "OK" or an error
			// text.
			if (!hasFocus && v instanceof EditText) {
				String content = ((EditText) v).getText().toString();
				switch (v.getId()) {
				case R.id.new_password_edit:
					if (!content.matches(PASSWORD_PATTERN)) {
						newPasswordErrorHint.setText("密码格式不对");
					} else {
						newPasswordErrorHint.setText("OK");
					}
					break;
				case R.id.new_password_verified_edit:
					// Compares against the first field's current text, so editing the first field
					// afterwards does not refresh this hint.
					boolean same = newPasswordEdit.getText().toString().equals(content);
					if (!same)
						newPasswordVerifiedErrorHint.setText("2次输入的新密码不一致");
					else
						newPasswordVerifiedErrorHint.setText("OK");
					break;

				default:
					break;
				}

			}
		}
	};

	private OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.reset:
				// Disabling first blocks repeat taps while the request is in flight;
				// updatePassword or onPostExecute re-enables it.
				submit.setEnabled(false);
				updatePassword();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		// Menu item 17 is consumed with no action.
		case 17:
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected PageInfo trackPage() {
		return new PageInfo(getString(R.string.string_tracker_mypackage), "/myPackage");
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
	}

}
