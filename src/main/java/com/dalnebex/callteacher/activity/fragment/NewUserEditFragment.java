/*
 * Edits the signed-in student's profile. The cached student JSON is read from shared preferences,
 * parsed on a worker thread and handed through mHandler to initViewData on the main thread, which
 * fills the form and fetches the grade list for the grade spinner. On save, onClick checks the
 * network, check() validates, and submit() PUTs a hand-built body holding the username plus only
 * the changed fields. In parallel it patches a copy of the cached JSON, which responseHandler
 * writes back on success. Avatar changes take a separate path: a chooser fragment returns a file
 * through imageSelected, and updateAvatar uploads it and patches the cache itself.
 */
package com.dalnebex.callteacher.activity.fragment;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jxl.netframe.AsyncHttpResponseHandler;
import com.jxl.netframe.NetCenter;
import com.jxl.netframe.RequestParameter;
import com.dalnebex.callteacher.activity.dispatcher.DispatcherCenter;
import com.dalnebex.callteacher.activity.task.AvatarTask;
import com.dalnebex.callteacher.android.phone.GradeDialogFragment;
import com.dalnebex.callteacher.datastructure.Contact;
import com.dalnebex.callteacher.datastructure.GradeInfo;
import com.dalnebex.callteacher.datastructure.PutUser;
import com.dalnebex.callteacher.datastructure.Student;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.parser.BooleanParser;
import com.dalnebex.callteacher.parser.RemoteException;
import com.dalnebex.callteacher.parser.StudentParser;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.AlertUtils;
import com.dalnebex.callteacher.utils.CacheFileDirUtil;
import com.dalnebex.callteacher.utils.DateUtils;
import com.dalnebex.callteacher.utils.IDUtils;
import com.dalnebex.callteacher.widget.areapicker.AreaBean;
import com.dalnebex.callteacher.widget.areapicker.AreaPicker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class NewUserEditFragment extends BaseFragment implements
		View.OnClickListener, ImageChooseFragmentsLight.ImageSelectedInterface {
	private final String TAG = getClass().getName().toString();
	/**
	 * The starting values are replaced in onCreate by IDs from IDUtils, and onDestroyView cancels
	 * requests by these fields, so they must be assigned before any request is tagged with them.
	 */
	private int GRADE_RQ_ID = 0;
	private int SUBMIT_RQ_ID = 1;
	private ImageView avatar;
	private TextView nickName;
	private Spinner sex;
	private Spinner grade;
	private Button birthday;
	private EditText officialName;
	private AreaPicker address;
	private EditText email;
	private EditText cell;
	private View saveBtn;
	private View cancelBtn;
	private AsyncHttpResponseHandler<Object> responseHandler;
	private GradeInfo gradeInfo;
	private ArrayAdapter<String> adapter;
	/**
	 * Collects the changed values during a save; its birthday is a millisecond string set by the
	 * date listener, or null when the picked date equals the stored one.
	 */
	private PutUser putUser;
	/**
	 * Stays null until the cached JSON has been parsed and delivered; submit and DateClickListener
	 * do nothing while it is null.
	 */
	private Student user;
	private View updatePb;
	private TextView updatePbTip;

	public static NewUserEditFragment newInstance() {
		NewUserEditFragment fg = new NewUserEditFragment();
		return fg;
	}

	@Override
	public void onDestroyView() {
		// Cancels the grade fetch and the profile submit so their callbacks do not run against a
		// torn-down view; any exception from NetCenter is only logged.
		try {
			NetCenter.getInstance().cancel(GRADE_RQ_ID);
			NetCenter.getInstance().cancel(SUBMIT_RQ_ID);
		} catch (Exception e) {
			Log.d("", "server not start");
		}
		super.onDestroyView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
		GRADE_RQ_ID = IDUtils.getInstance().allocateID();
		SUBMIT_RQ_ID = IDUtils.getInstance().allocateID();
		// One handler serves every profile submit, because submit() always passes this instance
		// with SUBMIT_RQ_ID.
		responseHandler = new AsyncHttpResponseHandler<Object>() {

			@Override
			public void onUpBufferd(RequestParameter requestParameter,
					long current, long count) {
			}

			@Override
			public void onRetry(RequestParameter requestParameter,
					int retryCount, Exception lastError) {
			}

			@Override
			public void onFinished(RequestParameter requestParameter,
					Object response) {
				// Each terminal callback re-enables the save button, because onClick disabled it
				// before calling submit().
				saveBtn.setEnabled(true);
				if (getActivity() != null) {
					try {
						AlertUtils.showToast(getActivity(),
								getString(R.string.update_success));
						// On success commitJson, the cached JSON patched in submit(), replaces the
						// stored student so the next loadLocalUserInfo shows the new values; then
						// DispatcherCenter is notified and this fragment is popped.
						SharedPreferences sp = getActivity()
								.getSharedPreferences("userInform", 0);
						sp.edit()
								.putString("PREF_KEY_STUDENT_JSON",
										commitJson).commit();
						DispatcherCenter.getInstance().notifyInfo();
						back();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailed(RequestParameter requestParameter,
					Exception cause) {
				saveBtn.setEnabled(true);
				if (getActivity() != null) {
					try {
						AlertUtils.showToast(getActivity(),
								getString(R.string.update_failed));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onDownBufferd(RequestParameter requestParameter,
					long current, long count) {
				saveBtn.setEnabled(true);
			}

			@Override
			public void onCompleted(RequestParameter requestParameter) {
				saveBtn.setEnabled(true);
				if (getActivity() != null) {
				}
			}

			@Override
			public void onCanceled(RequestParameter requestParameter) {
				saveBtn.setEnabled(true);
			}

			@Override
			public Object parser(String rsp) throws Exception {
				// onFinished does not look at the parsed result, so any response that parses
				// counts as success.
				return new BooleanParser().parse(rsp);
			}
		};
		// Needs the activity to be attached already, since getActivity() is dereferenced during
		// onCreate.
		getActivity().getActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_STANDARD);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_user_edit, container,
				false);
		// initView must run first, because the data delivered later through mHandler is written
		// into the views it looks up.
		initView(layout);
		loadLocalUserInfo();
		return layout;
	}

	/**
	 * MSG_LOCAL_STUDUENT carries the parsed Student in msg.obj; MSG_UPDATE_STUDENT just reloads
	 * from preferences.
	 */
	private final int MSG_LOCAL_STUDUENT = 18;
	private final int MSG_UPDATE_STUDENT = 20;
	/**
	 * A no-argument Handler binds to the Looper of the thread that creates it, the main thread
	 * here, so the worker thread's parse result is applied to views on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case MSG_LOCAL_STUDUENT: {
				Student u = (Student) msg.obj;
				// A null parse result leaves the form empty, and user stays null.
				if (u != null) {
					initViewData(u);
				}
				break;
			}
			case MSG_UPDATE_STUDENT: {
				loadLocalUserInfo();
			}
			}
		};
	};

	private String localJson;

	/**
	 * An empty stored string shows load_failed and starts no parse. Otherwise parsing runs off the
	 * main thread, and a RemoteException is only printed, which also leaves the form unfilled.
	 */
	private void loadLocalUserInfo() {
		final String userJson = getActivity().getSharedPreferences(
				"userInform", 0).getString(
				"PREF_KEY_STUDENT_JSON", "");
		if (!TextUtils.isEmpty(userJson)) {
			// Saved before parsing starts, so localJson always holds the exact string that
			// produced the displayed user; submit() patches this string.
			localJson = userJson;
			Thread th = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Student user;
						user = new StudentParser().parse(userJson);
						mHandler.sendMessage(mHandler.obtainMessage(
								MSG_LOCAL_STUDUENT, user));
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			});
			th.start();
		} else {
			AlertUtils.showToast(getActivity(), getString(R.string.load_failed));
		}
	}

	/**
	 * Looks up every field, styles the progress overlay that is shown during avatar upload, and
	 * routes avatar, save and cancel clicks to onClick.
	 */
	private void initView(View layout) {
		nickName = (TextView) layout.findViewById(R.id.tv_nickname);
		sex = (Spinner) layout.findViewById(R.id.tv_sex);
		grade = (Spinner) layout.findViewById(R.id.s_grade);
		birthday = (Button) layout.findViewById(R.id.btn_birthday);
		officialName = (EditText) layout.findViewById(R.id.et_officialname);
		address = (AreaPicker) layout.findViewById(R.id.et_address);
		email = (EditText) layout.findViewById(R.id.et_email);
		cell = (EditText) layout.findViewById(R.id.et_cell);
		avatar = (ImageView) layout.findViewById(R.id.iv_avatar);
		updatePb = layout.findViewById(R.id.ll_progress);
		saveBtn = layout.findViewById(R.id.btn_submit);
		cancelBtn = layout.findViewById(R.id.btn_cancel);
		updatePb.setBackgroundResource(R.drawable.gray_bg);
		updatePb.setPadding(10, 10, 10, 10);
		updatePbTip = (TextView) layout.findViewById(R.id.tv_pb_title);
		updatePbTip.setText(getString(R.string.update_progress_tip));
		updatePbTip.setTextColor(getResources().getColor(R.color.White));
		birthday.setOnClickListener(new DateClickListener());
		avatar.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}

	private void initViewData(Student user) {
		try {
			this.user = user;
			this.putUser = new PutUser();
			putUser.setUsername(user.getUsername());
			// The sex-based default is shown first so an image is present while a remote avatar
			// loads or if a local file fails to decode.
			int defAvatar = "male".equals(user.getSex()) ? R.drawable.default_male
					: R.drawable.default_female;
			avatar.setImageResource(defAvatar);
			String avatarUrl = user.getAvatar();
			if (!TextUtils.isEmpty(avatarUrl)) {
				// http and https values are fetched through AvatarTask; any other non-empty value
				// is treated as a local file path and decoded directly.
				if (avatarUrl.startsWith("http://") || avatarUrl.startsWith("https://")) {
					new AvatarTask(avatar).execute(avatarUrl);
				} else {
					avatar.setImageBitmap(BitmapFactory
							.decodeFile(avatarUrl));
				}
			}
			nickName.setText(user.getUsername());
			officialName.setText(user.getFullName());
			// Spinner position 0 means male and 1 means any other value; submit() and check() rely
			// on the same mapping.
			sex.setSelection("male".equals(user.getSex()) ? 0 : 1);
			birthday.setText(TextUtils.isEmpty(user.getBirthday()) ? getString(R.string.string_hit_birthday)
					: DateUtils.format(user.getBirthday()));
			address.setText(user.getRegionName());
			email.setText(user.getContact().getEmail());
			cell.setText(user.getContact().getMobile());
		} catch (Exception e) {
			Log.d(TAG, "nullpointexception!");
		}

		// The grade request is tagged with GRADE_RQ_ID so onDestroyView can cancel it. Failures
		// are ignored, leaving gradeInfo null, which check() and submit() treat as an unchanged
		// grade.
		RequestParameter rq = RequestParameter
				.build("http://app.example/grades");
		rq.setId(GRADE_RQ_ID);
		NetCenter.getInstance().get(rq,
				new AsyncHttpResponseHandler<GradeInfo>() {
					@Override
					public void onUpBufferd(RequestParameter requestParameter,
							long up, long total) {
					}

					@Override
					public void onRetry(RequestParameter requestParameter, int count,
							Exception e) {
					}

					@Override
					public void onFinished(RequestParameter requestParameter,
							GradeInfo response) {
						if (getActivity() != null) {
							try {
								NewUserEditFragment.this.loadGrade(response);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailed(RequestParameter requestParameter,
							Exception e) {
					}

					@Override
					public void onDownBufferd(RequestParameter requestParameter,
							long down, long total) {
					}

					@Override
					public void onCompleted(RequestParameter requestParameter) {
						if (getActivity() != null) {
						}
					}

					@Override
					public void onCanceled(RequestParameter requestParameter) {
					}

					@Override
					public GradeInfo parser(String rsp) throws Exception {
						return GradeDialogFragment.generateGradeData(rsp, -1);
					}
				});
	}

	/**
	 * gradeNames and gradeValues are parallel arrays, so spinner position i maps to
	 * gradeValues[i]. Example: values [7, 8, 9] and a user grade of 8 select position 1; when
	 * nothing matches, the spinner keeps its default position.
	 */
	private void loadGrade(GradeInfo response) {
		this.gradeInfo = response;
		adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item,
				gradeInfo.gradeNames);
		grade.setAdapter(adapter);
		Integer gradeIds[] = gradeInfo.gradeValues;
		for (int i = 0; i < gradeIds.length; i++) {
			if (gradeIds[i].intValue() == user.getGrade().getGradeId()) {
				grade.setSelection(i);
				break;
			}
		}
	}

	/**
	 * Produces two results from the same comparisons: buffer, the request body with the username
	 * plus only the changed fields, and jsonObject, the parsed localJson with the same changes
	 * applied, which is kept as commitJson for caching on success.
	 */
	private void submit() {
		if (user != null) {
			// 年级
			int selectPosition = grade.getSelectedItemPosition();
			String gradeValue = (String) grade.getSelectedItem();
			// 真实姓名
			String officialValue = officialName.getText().toString().trim();
			// 邮箱
			String emailValue = email.getText().toString().trim();
			// 手机
			String cellValue = cell.getText().toString().trim();
			// 性别
			int sexp = sex.getSelectedItemPosition();
			// The original sex as a spinner position, so a change is detected by comparing
			// positions.
			int lastp = "male".equals(user.getSex()) ? 0 : 1;
			// 地址id
			AreaBean areaBean = address.getArea();
			String areaText = address.getText();
			if (check()) {
				try {
					/**
					 * 更新本地缓存数据
					 */
					JSONObject jsonObject;
					jsonObject = new JSONObject(localJson);
					JSONObject userobj = jsonObject.optJSONObject("user");
					JSONObject gradeobj = jsonObject.optJSONObject("grade");
					JSONObject contactobj = userobj.optJSONObject("contact");

					// The body is built by hand. Every appended field ends with a comma, and the
					// trailing comma is trimmed before the closing brace. Free text goes through
					// JSONObject.quote for escaping.
					StringBuffer buffer = new StringBuffer();
					buffer.append("{");
					buffer.append("\"username\":");
					buffer.append(JSONObject.quote(user.getUsername()));
					buffer.append(",");
					// Non-empty only when the date listener recorded a date that differs from the
					// stored birthday.
					if (!TextUtils.isEmpty(putUser.getBirthday())) {
						buffer.append("\"birthday\":\""
								+ putUser.getBirthday() + "\",");
						userobj.put("birthday", putUser.getBirthday());
					}
					if (sexp != lastp) {
						buffer.append("\"gender\":\""
								+ (sexp == 0 ? "male" : "female") + "\",");
						userobj.put("gender", sexp == 0 ? "male" : "female");
					}
					// The grade is sent only when the grade list loaded. Example: selectPosition
					// 2, gradeValues[2] = 9 and a current grade of 8 add "gradeId":9 to the body
					// and set the cached grade's gradeId, name and an empty parentName.
					if (gradeInfo != null
							&& gradeInfo.gradeValues[selectPosition].intValue() != user.getGrade().getGradeId()) {
						// 有网络，选择的年级发生变化
						putUser.setGradeId(gradeInfo.gradeValues[selectPosition]);
						buffer.append("\"gradeId\":");
						buffer.append(gradeInfo.gradeValues[selectPosition]);
						buffer.append(",");
						gradeobj.put("gradeId",
								gradeInfo.gradeValues[selectPosition]);
						gradeobj.put("name",
								gradeInfo.gradeNames[selectPosition]);
						gradeobj.put("parentName", "");
						jsonObject.put("grade", gradeobj);
					}
					// The full name is sent as firstName with an empty lastName, while the cache
					// stores it under fullName.
					if (!officialValue.equals(user.getFullName())) {
						// 真实姓名发生变化
						putUser.setFirstName(officialValue);
						buffer.append("\"firstName\":");
						buffer.append(JSONObject.quote(officialValue));
						buffer.append(",\"lastName\":\"\",");
						userobj.put("fullName", officialValue);
						jsonObject.put("user", userobj);
					}
					// A region is sent only when its text changed and equals the picked area's
					// full name; check() has already rejected other mismatches.
					if (!areaText.equals(user.getRegionName())) {
						// 地址有修改
						if (areaBean != null) {
							if (areaText.equals(areaBean.getFullName())) {
								// 地址不为空，有网络，并且选择正确的地址
								putUser.setRegionName(areaText);
								putUser.setRegionId(areaBean.getId());
								buffer.append("\"regionName\":");
								buffer.append(JSONObject.quote(areaText));
								buffer.append(",");
								buffer.append("\"regionId\":");
								buffer.append(areaBean.getId());
								buffer.append(",");
								jsonObject.put("regionName", areaText);
							}
						}
					}
					// Contact is a nested object. Each changed field ends with a comma, and the
					// replace below drops the last one before the inner brace. For example, if
					// only the mobile changed the result is "contact":{"mobile":"…"}.
					if (!emailValue.equals(user.getContact().getEmail())
							|| !cellValue.equals(user.getContact().getMobile())) {
						buffer.append("\"contact\":{");
						Contact contact = new Contact();
						if (!emailValue.equals(user.getContact().getEmail())) {
							// 邮箱发生变化
							contact.setEmail(emailValue);
							buffer.append("\"email\":");
							buffer.append(JSONObject.quote(emailValue));
							buffer.append(",");
							contactobj.put("email", emailValue);
						}
						if (!cellValue.equals(user.getContact().getMobile())) {
							// 手机
							contact.setMobile(cellValue);
							buffer.append("\"mobile\":");
							buffer.append(JSONObject.quote(cellValue));
							buffer.append(",");
							contactobj.put("mobile", cellValue);
						}
						buffer.replace(buffer.length() - ",".length(),
								buffer.length(), "");
						buffer.append("}");
						putUser.setContact(contact);
						jsonObject.put("contact", contactobj);
					}
					// The trim is needed only when the last field written ends with a comma; a
					// contact block ends with a brace. Example: username plus gender gives
					// {"username":"…","gender":"female"}.
					if (buffer.lastIndexOf(",") == buffer.length() - 1) {
						// 删除最后的逗号
						buffer.replace(buffer.length() - ",".length(),
								buffer.length(), "");
					}
					buffer.append("}");

					String json = buffer.toString();

					RequestParameter rq = RequestParameter
							.build("http://account.example/mobile/user");
					rq.setId(SUBMIT_RQ_ID);
					// Set before the request is sent so onFinished can store it; a later submit
					// overwrites it.
					commitJson = jsonObject.toString();
					Log.e("", "sub json:" + json);
					try {
						// The body is sent as UTF-8 JSON; an UnsupportedCharsetException is only
						// logged, and the request is still sent.
						StringEntity entity = new StringEntity(json, "UTF-8");
						entity.setContentType("application/json");
						entity.setContentEncoding("utf-8");
						rq.setEntity(entity);
					} catch (UnsupportedCharsetException e) {
						Log.d(TAG, e.getMessage());
					}
					NetCenter.getInstance().put(rq, responseHandler);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	}

	private String commitJson;

	/**
	 * On rejection it shows a toast, re-enables the save button and returns false. It rejects a
	 * form with nothing changed, an empty full name, or a region text that does not fit the picker
	 * state.
	 */
	private boolean check() {
		int gradeValue = grade.getSelectedItemPosition();
		String officialValue = officialName.getText().toString().trim();
		String emailValue = email.getText().toString().trim();
		String cellValue = cell.getText().toString().trim();
		AreaBean areaBean = address.getArea();
		String areaText = address.getText();
		int sexp = sex.getSelectedItemPosition();
		int lastp = "male".equals(user.getSex()) ? 0 : 1;
		// This counts as unchanged only when every field equals the loaded user, no new birthday
		// was recorded and the sex position is the same; a grade also counts as unchanged when the
		// grade list never loaded.
		if ((gradeInfo == null || gradeInfo.gradeValues[gradeValue] == user.getGrade().getGradeId())
				&& officialValue.equals(user.getFullName())
				&& emailValue.equals(user.getContact().getEmail())
				&& cellValue.equals(user.getContact().getMobile())
				&& areaText.equals(user.getRegionName())
				&& (TextUtils.isEmpty(putUser.getBirthday()))
				&& sexp == lastp) {
			AlertUtils.showToast(getActivity(),
					getString(R.string.toast_data_nochange));
			saveBtn.setEnabled(true);
			return false;
		} else if (TextUtils.isEmpty(officialValue)) {
			AlertUtils.showToast(getActivity(),
					getString(R.string.toast_data_noempty_official_name));
			saveBtn.setEnabled(true);
			return false;
		} else {
			// With no area picked, the text must still equal the original region. With an area
			// picked, the text must equal that area's full name, so hand-typed text that differs
			// from the selection is refused.
			if (areaBean == null) {// 存储地址为空，此时对于编辑框的地址只能更新和初始状态一致
				if (!areaText.equals(user.getRegionName())) {
					AlertUtils.showToast(getActivity(),
							getString(R.string.toast_data_illegal));
					saveBtn.setEnabled(true);
					return false;
				}
			} else {
				if (!areaText.equals(areaBean.getFullName())) {// 存在地址，并且当前选择的地址不一致是不合法的
					AlertUtils.showToast(getActivity(),
							getString(R.string.toast_data_illegal));
					saveBtn.setEnabled(true);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Used after a successful save and on cancel; it pops the top entry of the activity's support
	 * back stack.
	 */
	private void back() {
		getActivity().getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_avatar:
			// Clearing the tag keeps onResume from popping the chooser until imageSelected sets a
			// new path.
			avatar.setTag(null);
			choiceAvatar();
			break;
		case R.id.btn_submit:
			// Save starts only when an active network is reported and available. The toast is
			// shown only when there is no active network at all.
			ConnectivityManager cwjManager = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cwjManager.getActiveNetworkInfo();
			if (info != null) {
				if (info.isAvailable()) {
					saveBtn.setEnabled(false);
					submit();
				}
			} else {
				AlertUtils.showToast(getActivity(), "请打开网络！");
			}
			break;
		case R.id.btn_cancel:
			back();
			break;
		}
	}

	/**
	 * Opens a date picker that starts at the stored birthday when it parses and lies in the past,
	 * and otherwise at today.
	 */
	class DateClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (user == null) {
				return;
			}
			Calendar c = Calendar.getInstance();
			Date startTime = null;
			try {
				if (!TextUtils.isEmpty(user.getBirthday())) {
					startTime = DateUtils.parseSToD(user.getBirthday());
				}
			} catch (ParseException e) {
				Log.d(TAG, e.getMessage());
			}
			if (startTime != null
					&& startTime.getTime() < System.currentTimeMillis()) {
				c.setTime(startTime);
			}
			int mYear = c.get(Calendar.YEAR);
			int mMonth = c.get(Calendar.MONTH);
			int mDay = c.get(Calendar.DAY_OF_MONTH);

			// A new dialog is made only when none exists or the previous one is no longer showing,
			// so repeated taps do not stack dialogs.
			if (date_dlg == null) {
				date_dlg = new DatePickerDialog(getActivity(),
						mDateSetListener, mYear, mMonth, mDay);
				date_dlg.show();
			} else if (!date_dlg.isShowing()) {
				date_dlg = new DatePickerDialog(getActivity(),
						mDateSetListener, mYear, mMonth, mDay);
				date_dlg.show();
			}
		}

		/**
		 * DatePicker months are zero-based, so monthOfYear 4 is written as month 5. Future dates
		 * are refused with a toast. A date that differs from the stored one is recorded in putUser
		 * as milliseconds, and the same date clears it to null so check() sees no change.
		 */
		private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				String dateString;
				try {
					dateString = year + "-" + (monthOfYear + 1) + "-"
							+ dayOfMonth;
					long time = DateUtils.parseSToL(dateString);
					if (System.currentTimeMillis() < time) {
						Toast.makeText(
								getActivity(),
								getString(R.string.toast_time_big_current),
								Toast.LENGTH_SHORT).show();
					} else {
						birthday.setText(dateString);
						String birth = user.getBirthday();
						if (TextUtils.isEmpty(birth)
								|| DateUtils.parseSToL(birth) != time) {
							// 日期变化
							putUser.setBirthday(time + "");
						} else {
							putUser.setBirthday(null);
						}
					}
				} catch (ParseException e) {
					Log.d(TAG, e.getMessage());
				}
			}
		};
	}

	/**
	 * Kept so a later tap can test whether the last dialog is still showing.
	 */
	private DatePickerDialog date_dlg;

	/**
	 * Adds the chooser into R.id.fragment_choose_image under the tag "image-fragment", with a back
	 * stack entry so onResume or the back key can remove it. The target path is a cache-directory
	 * file named by the current time in milliseconds.
	 */
	private void choiceAvatar() {
		// 弹出选择头像fragment
		FragmentManager fragmentManager = getFragmentManager();
		ImageChooseFragmentsLight fragment = new ImageChooseFragmentsLight();
		Bundle bundle = new Bundle();
		bundle.putString("imagePath", CacheFileDirUtil.getInstance()
				.getImageCacheDir() + "/" + System.currentTimeMillis() + ".jpg");
		fragment.setArguments(bundle);
		fragment.setImageSelectedDelegate(this);
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.setCustomAnimations(R.anim.imageselected_fragment_move_in,
				R.anim.imageselected_fragment_move_out);
		ft.add(R.id.fragment_choose_image, fragment, "image-fragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Forwards every result to whichever fragment sits in the chooser container, so it expects
	 * that fragment to be present.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		getFragmentManager().findFragmentById(R.id.fragment_choose_image)
				.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		// A tag on the avatar means an image was already chosen, so the chooser's back stack entry
		// is popped when this fragment resumes.
		if (getFragmentManager().findFragmentByTag("image-fragment") != null) {
			if (avatar.getTag() != null) {
				FragmentManager fragmentManager = getFragmentManager();
				fragmentManager.popBackStack();
			}
		}
		super.onResume();
	}

	/**
	 * Shows the progress overlay and records the chosen path in the avatar's tag for onResume
	 * before the upload starts.
	 */
	@Override
	public void imageSelected(final String filePath, Bitmap thumbImage,
			Bundle arguments) {
		updatePb.setVisibility(View.VISIBLE);
		avatar.setTag(filePath);
		updateAvatar(filePath);
	}

	/**
	 * The upload is a POST with the file under portraitFile. The application context is captured
	 * so the cache can still be updated after the fragment detaches. A FileNotFoundException from
	 * adding the file is only printed.
	 */
	private void updateAvatar(final String filePath) {
		try {
			final Context appContext = getActivity().getApplicationContext();
			RequestParameter rp = RequestParameter
					.build("http://app.example/student/mobilePortrait");
			rp.put("portraitFile", new File(filePath));
			NetCenter.getInstance().post(rp,
					new AsyncHttpResponseHandler<Boolean>() {

						@Override
						public void onUpBufferd(RequestParameter requestParameter,
								long current, long total) {
							try {
								// Percent is current * 100 / total; for example, 512 of 2048 bytes
								// shows 25%.
								updatePbTip.setText(getString(R.string.update_progress_tip)
										+ (current * 100 / total) + "%");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onRetry(RequestParameter requestParameter, int retryCount,
								Exception lastError) {
						}

						@Override
						public void onFinished(RequestParameter requestParameter,
								Boolean result) {
							try {
								if (getActivity() != null) {
									AlertUtils.showToast(getActivity(),
											getString(R.string.update_success));
								}
								SharedPreferences sp = appContext
										.getSharedPreferences(
												"userInform",
												0);
								String studentJson = sp.getString(
										"PREF_KEY_STUDENT_JSON", "");
								// The cached JSON gets mobilePortrait set to the local path.
								// localJson is updated too, so a later profile submit that
								// rewrites the cache keeps the new avatar.
								if (!TextUtils.isEmpty(studentJson)) {
									JSONObject obj = new JSONObject(studentJson);
									obj.put("mobilePortrait", filePath);
									localJson = obj.toString();
									sp.edit()
											.putString(
													"PREF_KEY_STUDENT_JSON",
													obj.toString()).commit();
								}
								if (getActivity() != null) {
									avatar.setImageBitmap(BitmapFactory
											.decodeFile(filePath));
								}
								DispatcherCenter.getInstance().notifyAvatar();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailed(RequestParameter requestParameter,
								Exception cause) {
							try {
								AlertUtils.showToast(getActivity(),
										getString(R.string.update_failed));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onDownBufferd(RequestParameter requestParameter,
								long current, long total) {
						}

						@Override
						public void onCompleted(RequestParameter requestParameter) {
							try {
								updatePb.setVisibility(View.GONE);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onCanceled(RequestParameter requestParameter) {
						}

						@Override
						public Boolean parser(String rsp) throws Exception {
							return new BooleanParser().parse(rsp);
						}
					});
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSelect = false;
		switch (item.getItemId()) {
		// Menu item 17 reloads the form from the cached JSON; other items go to the superclass.
		case 17:
			loadLocalUserInfo();
			isSelect = true;
			break;

		default:
			isSelect = super.onOptionsItemSelected(item);
		}
		return isSelect;
	}

	@Override
	protected PageInfo trackPage() {
		// Supplies the page name and path for the page tracker.
		return new PageInfo(getString(R.string.string_tracker_editprofile),
				"/editProfile");
	}
}
