/*
 * Lets the user edit a stored student profile and send only the changed fields to the server. When
 * the view is created it reads the student JSON saved under "userInform", parses it on a worker
 * thread and passes the Student to mHandler, which fills the form and requests the grade list for
 * the grade spinner. On submit, check() validates the form, then submit() builds a hand-written
 * JSON body of changed fields for a PUT while mirroring the same changes into a parsed copy of the
 * stored JSON; the shared responseHandler writes that copy back to preferences only after the
 * server reports success. Tapping the avatar opens an image chooser whose callback uploads the
 * picked file and records its path in the stored JSON.
 */
package com.dalnebex.callteacher.activity.fragment;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.dalnebex.callteacher.activity.UserActivity;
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

public class UserEditFragment extends BaseFragment implements View.OnClickListener, ImageChooseFragmentsLight.ImageSelectedInterface {

	private final String TAG = this.getClass().getName().toString();
	/**
	 * Start as 0 and 1 but are replaced in onCreate by ids from IDUtils; the same ids are used to
	 * cancel the requests in onDestroyView.
	 */
	private int GRADE_RQ_ID = 0;
	private int SUBMIT_RQ_ID = 1;

	private TextView nickName;
	private Spinner sex;
	private Spinner grade;
	private Button birthday;
	private EditText officialName;
	private AreaPicker address;
	private ImageView avatar;
	private View saveBtn;
	private View cancelBtn;

	private EditText email;
	private EditText cell;
	private ArrayAdapter<String> adapter;
	/**
	 * Handles the profile PUT sent by submit(); it is built once in onCreate and reused for every
	 * submit.
	 */
	private AsyncHttpResponseHandler<Object> responseHandler;
	/**
	 * Holds the values staged for upload; initViewData replaces it each time the profile is
	 * loaded, which drops any birthday picked before a reload.
	 */
	private PutUser putUser;
	/**
	 * Stays null until the stored JSON has been parsed and handed to initViewData; submit() and
	 * the date listener return early while it is null.
	 */
	private Student user;
	/**
	 * Null until the grade request finishes; submit() skips grade changes while it is null.
	 */
	private GradeInfo gradeInfo;
	/**
	 * Raw stored profile JSON that submit() parses and edits; updateAvatar also refreshes it so a
	 * later submit starts from the new portrait path.
	 */
	private String localJson;

	/**
	 * Edited copy of the stored JSON, built in submit() and written to preferences only in the PUT
	 * success callback.
	 */
	private String commitJson;

	private View updatePb;
	private TextView updatePbTip;

	public static UserEditFragment newInstance() {
		UserEditFragment fg = new UserEditFragment();
		return fg;
	}

	/**
	 * Cancels both tracked requests so their callbacks are not delivered after the views are gone;
	 * any exception thrown by NetCenter here is only logged.
	 */
	@Override
	public void onDestroyView() {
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
		setHasOptionsMenu(true);
		// Ids come from IDUtils per fragment instance, so two instances do not cancel each other's
		// requests.
		GRADE_RQ_ID = IDUtils.getInstance().allocateID();
		SUBMIT_RQ_ID = IDUtils.getInstance().allocateID();
		responseHandler = new AsyncHttpResponseHandler<Object>() {

			@Override
			public void onUpBufferd(RequestParameter requestParameter, long bufferSize, long totalSize) {

			}

			@Override
			public Object parser(String arg0) throws Exception {
				// The PUT response is reduced to a boolean by BooleanParser.
				return new BooleanParser().parse(arg0);
			}

			@Override
			public void onRetry(RequestParameter requestParameter, int count, Exception e) {

			}

			@Override
			public void onFinished(RequestParameter requestParameter, Object result) {
				// The response can arrive after the fragment is detached, when getActivity() is
				// null and getString() could not be called.
				if (getActivity() == null) {
					return;
				}

				try {
					AlertUtils.showToast(getActivity(), getString(R.string.update_success));
					// The edited JSON is saved only here, after the server accepted the change;
					// listeners are then notified through DispatcherCenter and the fragment pops
					// itself.
					SharedPreferences pref = getActivity().getSharedPreferences("userInform", Context.MODE_PRIVATE);
					pref.edit().putString("PREF_KEY_STUDENT_JSON", commitJson).commit();
					DispatcherCenter.getInstance().notifyInfo();
					back();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailed(RequestParameter requestParameter, Exception exception) {

				if (getActivity() == null) {
					return;
				}
				try {
					// The toast shows the exception message in brackets; the stored profile stays
					// as it was.
					AlertUtils.showToast(getActivity(), getString(R.string.update_failed) + ":[" + exception.getMessage() + "]");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onDownBufferd(RequestParameter requestParameter, long bufferSize, long totalSize) {

			}

			@Override
			public void onCompleted(RequestParameter requestParameter) {

				if (getActivity() == null) {
					return;
				}
				try {
					((UserActivity) getActivity()).refreshComplete();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onCanceled(RequestParameter requestParameter) {

			}
		};
		getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_user_edit, container, false);

		// The views must be bound before loading, because the handler later fills these same
		// fields.
		initView(layout);
		loadLocalUserInfo();
		return layout;
	}

	/**
	 * Reads the saved profile JSON; when it is empty, shows a toast and pops the fragment.
	 * Otherwise it keeps the raw JSON in localJson and parses it on a new thread, then posts the
	 * Student to mHandler so the views are filled on the handler's thread. A parse failure is only
	 * printed, leaving the form empty and user null.
	 */
	private void loadLocalUserInfo() {

		final String userJson = getActivity().getSharedPreferences("userInform", Context.MODE_PRIVATE)
		        .getString("PREF_KEY_STUDENT_JSON", "");
		if (!TextUtils.isEmpty(userJson)) {
			localJson = userJson;
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Student student = new StudentParser().parse(userJson);
						mHandler.sendMessage(mHandler.obtainMessage(MSG_LOCAL_STUDUENT, student));
					} catch (RemoteException e) {
						e.printStackTrace();
					}

				}
			}).start();

		} else {
			AlertUtils.showToast(getActivity(), getString(R.string.load_failed));
			back();
		}

	}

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
		// Styles the upload progress overlay; it is shown by imageSelected and hidden when the
		// avatar upload completes.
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

	/**
	 * Fills the form from the parsed student, then starts the grade list request whose result
	 * selects the grade spinner entry.
	 */
	private void initViewData(Student user) {

		try {
			this.user = user;

			putUser = new PutUser();
			putUser.setUsername(user.getUsername());
			int defAvatar;
			// A default picture chosen by sex is shown first, so a missing or failing avatar still
			// leaves an image.
			if ("male".equals(user.getSex())) {
				defAvatar = R.drawable.default_male;
			} else {
				defAvatar = R.drawable.default_female;
			}
			avatar.setImageResource(defAvatar);
			String avatarUrl = user.getAvatar();
			if (!TextUtils.isEmpty(avatarUrl)) {
				if (avatarUrl.startsWith("http://") || avatarUrl.startsWith("https://")) {
					new AvatarTask(avatar).execute(avatarUrl);
				} else {
					avatar.setImageBitmap(BitmapFactory.decodeFile(avatarUrl));
				}
			}
			nickName.setText(user.getUsername());
			officialName.setText(user.getFullName());
			// Position 0 means "male" and 1 any other value; submit() and check() use the same
			// mapping to detect a change.
			sex.setSelection("male".equals(user.getSex()) ? 0 : 1);
			birthday.setText(TextUtils.isEmpty(user.getBirthday()) ? getString(R.string.string_hit_birthday) : DateUtils.format(user.getBirthday()));
			address.setText(user.getRegionName());
			email.setText(user.getContact().getEmail());
			cell.setText(user.getContact().getMobile());

		} catch (Exception e) {
			Log.d(TAG, "nullpointexception!");
		}

		/******************** ~grade ********************/

		RequestParameter rq = RequestParameter.build("http://api.example/grades");
		rq.setId(GRADE_RQ_ID);
		NetCenter.getInstance().get(rq, new AsyncHttpResponseHandler<GradeInfo>() {

			@Override
			public void onFinished(RequestParameter requestParameter, GradeInfo response) {
				if (getActivity() == null) {
					return;
				}
				try {

					loadGrade(response);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onCompleted(RequestParameter requestParameter) {
				if (getActivity() == null) {
					return;
				}
				try {
					((UserActivity) getActivity()).refreshComplete();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onCanceled(RequestParameter requestParameter) {
			}

			@Override
			public void onFailed(RequestParameter requestParameter, Exception e) {
			}

			@Override
			public void onRetry(RequestParameter requestParameter, int count, Exception e) {
			}

			@Override
			public void onUpBufferd(RequestParameter requestParameter, long up, long len) {
			}

			@Override
			public void onDownBufferd(RequestParameter requestParameter, long down, long len) {
			}

			@Override
			public GradeInfo parser(String arg0) throws Exception {
				// The raw response is turned into names and values by
				// GradeDialogFragment.generateGradeData with -1 as its second argument.
				return GradeDialogFragment.generateGradeData(arg0, -1);
			}
		});

		/******************** ~grade ********************/
		if (getActivity() != null) {
			((UserActivity) getActivity()).startRefresh();
		}
	}

	/**
	 * Installs the grade names in the spinner and selects the entry whose value equals the stored
	 * grade id; for example values {3,4,5} with stored id 4 select position 1. If no value
	 * matches, the spinner keeps its default selection.
	 */
	private void loadGrade(GradeInfo response) {
		gradeInfo = response;
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, response.gradeNames);
		grade.setAdapter(adapter);

		Integer[] values = response.gradeValues;
		for (int i = 0; i < values.length; i++) {
			if (values[i] == user.getGrade().getGradeId()) {
				grade.setSelection(i);
				break;
			}
		}
	}

	/**
	 * Reads the form, runs check(), then builds two results side by side: a JSON body holding only
	 * changed fields, and an edited copy of the stored JSON that becomes commitJson.
	 */
	private void submit() {
		if (user == null) {
			return;
		}

		int selectPosition = grade.getSelectedItemPosition();
		String gradeValue = (String) grade.getSelectedItem();
		String officialValue = officialName.getText().toString().trim();
		String emailValue = email.getText().toString().trim();
		String cellValue = cell.getText().toString().trim();
		int sexp = sex.getSelectedItemPosition();
		int lastp = "male".equals(user.getSex()) ? 0 : 1;
		AreaBean areaBean = address.getArea();
		String areaText = address.getText();
		if (check()) {
			try {
				// The stored JSON is expected to hold a "user" object with a nested "contact"
				// object, plus a "grade" object; the edits below are written into these objects.
				JSONObject jsonObject = new JSONObject(localJson);
				JSONObject userobj = jsonObject.optJSONObject("user");
				JSONObject gradeobj = jsonObject.optJSONObject("grade");
				JSONObject contactobj = userobj.optJSONObject("contact");
				// The body always starts with the username, and every field is appended with a
				// trailing comma that is removed before the closing brace.
				StringBuffer buffer = new StringBuffer();
				buffer.append("{");
				buffer.append("\"username\":\"").append(user.getUsername()).append("\",");
				// Birthday is present only when the date listener staged a value that differs from
				// the stored one.
				if (!TextUtils.isEmpty(putUser.getBirthday())) {
					buffer.append("\"birthday\":\"").append(putUser.getBirthday()).append("\",");
					userobj.put("birthday", putUser.getBirthday());
				}
				// Gender is sent only when the spinner position differs from the stored sex mapped
				// to 0 or 1.
				if (sexp != lastp) {
					buffer.append("\"gender\":\"").append((sexp == 0) ? "male" : "female").append("\",");
					userobj.put("gender", (sexp == 0) ? "male" : "female");
				}

				// A grade change is detected when the selected grade value differs from the
				// stored gradeId. It is skipped until the grade list has loaded.
				if (gradeInfo != null && gradeInfo.gradeValues[selectPosition].intValue() != user.getGrade().getGradeId()) {
					putUser.setGradeId(gradeInfo.gradeValues[selectPosition]);
					buffer.append("\"gradeId\":").append(gradeInfo.gradeValues[selectPosition]).append(",");
					gradeobj.put("gradeId", gradeInfo.gradeValues[selectPosition]);
					// The stored grade entry is rewritten with the new id and name, and its
					// parentName is emptied.
					gradeobj.put("name", gradeInfo.gradeNames[selectPosition]);
					gradeobj.put("parentName", "");
					jsonObject.put("grade", gradeobj);
				}
				// The full name is sent as firstName with an empty lastName, but stored locally
				// under fullName; JSONObject.quote adds quotes and escapes the text.
				if (!officialValue.equals(user.getFullName())) {
					putUser.setFirstName(officialValue);
					buffer.append("\"firstName\":").append(JSONObject.quote(officialValue)).append(",\"lastName\":\"\",");
					userobj.put("fullName", officialValue);
					jsonObject.put("user", userobj);
				}
				// A region is sent only when its text changed and the picker holds a selection
				// whose full name equals that text; check() has already rejected other text
				// changes.
				if (!areaText.equals(user.getRegionName()) && areaBean != null) {
					if (areaText.equals(areaBean.getFullName())) {
						putUser.setRegionName(areaText);
						putUser.setRegionId(areaBean.getId());
						buffer.append("\"regionName\":").append(JSONObject.quote(areaText)).append(",");
						buffer.append("\"regionId\":").append(areaBean.getId()).append(",");
						jsonObject.put("regionName", areaText);
					}
				}
				// A nested contact object is written only when email or mobile changed, and it
				// holds only the changed ones.
				if (!(emailValue.equals(user.getContact().getEmail()) && cellValue.equals(user.getContact().getMobile()))) {
					buffer.append("\"contact\"").append(":{");

					Contact contact = new Contact();
					if (!emailValue.equals(user.getContact().getEmail())) {
						contact.setEmail(emailValue);
						buffer.append("\"email\":").append(JSONObject.quote(emailValue)).append(",");
						contactobj.put("email", emailValue);
					}
					if (!cellValue.equals(user.getContact().getMobile())) {
						contact.setMobile(cellValue);
						buffer.append("\"mobile\":").append(JSONObject.quote(cellValue)).append(",");
						contactobj.put("mobile", cellValue);
					}
					// Drops the comma after the last contact field; at least one field was
					// appended, since one of them differs. For example, with only the email
					// changed the part becomes "contact":{"email":"a@b"}.
					buffer.replace(buffer.length() - ",".length(), buffer.length(), "");
					buffer.append("}");
					putUser.setContact(contact);
					jsonObject.put("contact", contactobj);
				}

				// Removes the comma left by the last top-level field, so
				// {"username":"u","gender":"male", closes as {"username":"u","gender":"male"}.
				if (buffer.lastIndexOf(",") == buffer.length() - 1) {
					buffer.replace(buffer.length() - ",".length(), buffer.length(), "");
				}
				buffer.append("}");

				String json = buffer.toString();
				RequestParameter rq = RequestParameter.build("https://accounts.example/dalnebex/mobile/user");
				rq.setId(SUBMIT_RQ_ID);
				// Captured now but saved to preferences only if the PUT succeeds.
				commitJson = jsonObject.toString();
				Log.e("", "sub json:" + json);
				try {
					// The body is sent as UTF-8 JSON; if the charset were rejected the request
					// would go out without an entity.
					StringEntity entity = new StringEntity(json, "UTF-8");
					entity.setContentType("application/json");
					entity.setContentEncoding("utf-8");
					rq.setEntity(entity);
				} catch (UnsupportedCharsetException e) {
					Log.d(TAG, e.getMessage());
				}
				// Sends the PUT with the shared handler, then starts the activity's refresh
				// indicator, which that handler's onCompleted ends.
				NetCenter.getInstance().put(rq, responseHandler);
				((UserActivity) getActivity()).startRefresh();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Returns true only when something changed, the full name is not blank and the region text is
	 * valid. When nothing changed, it shows a toast and pops the fragment. The grade counts as
	 * unchanged when the selected position equals the stored grade id minus 2, so id 5 matches
	 * position 3. A staged birthday always counts as a change.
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
		boolean result = false;
		if (gradeValue == user.getGrade().getGradeId() - 2 && officialValue.equals(user.getFullName())
		        && emailValue.equals(user.getContact().getEmail()) && cellValue.equals(user.getContact().getMobile()) && areaText.equals(user.getRegionName())
		        && TextUtils.isEmpty(putUser.getBirthday()) && sexp == lastp) {
			AlertUtils.showToast(getActivity(), getString(R.string.toast_data_nochange));
			back();
		} else if (TextUtils.isEmpty(officialValue)) {
			AlertUtils.showToast(getActivity(), getString(R.string.toast_data_noempty_official_name));
		} else {
			// With a picker selection, the text must equal that selection's full name; without
			// one, it must equal the stored region name.
			if (areaBean != null) {
				if (areaText.equals(areaBean.getFullName())) {
					result = true;
				} else {
					AlertUtils.showToast(getActivity(), getString(R.string.toast_data_illegal));
				}
			} else if (areaText.equals(user.getRegionName())) {
				result = true;
			} else {
				AlertUtils.showToast(getActivity(), getString(R.string.toast_data_illegal));
			}
		}
		return result;
	}

	/**
	 * Pops the top back-stack entry; this is also how an open image chooser is closed.
	 */
	private void back() {
		getFragmentManager().popBackStack();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_avatar:
			// Clears the selected-file tag so onResume does not close the chooser before a new
			// image is picked.
			avatar.setTag(null);
			choiceAvatar();
			break;
		case R.id.btn_submit:
			submit();
			break;
		case R.id.btn_cancel:
			back();
			break;
		}
	}

	/**
	 * Adds the image chooser into the fragment_choose_image container on the back stack, passing a
	 * target path in the image cache directory named by the current time in milliseconds with a
	 * .jpg suffix; this fragment receives the choice through imageSelected.
	 */
	private void choiceAvatar() {
		FragmentManager fragmentManager = getFragmentManager();
		ImageChooseFragmentsLight fragment = new ImageChooseFragmentsLight();
		Bundle bundle = new Bundle();
		bundle.putString("imagePath", CacheFileDirUtil.getInstance().getImageCacheDir() + "/" + System.currentTimeMillis() + ".jpg");

		fragment.setArguments(bundle);
		fragment.setImageSelectedDelegate(this);
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.setCustomAnimations(R.anim.imageselected_fragment_move_in, R.anim.imageselected_fragment_move_out);
		ft.add(R.id.fragment_choose_image, fragment, "image-fragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards activity results to the fragment in the chooser container, which handles the
		// camera or gallery result.
		getFragmentManager().findFragmentById(R.id.fragment_choose_image).onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		// If the chooser is still attached and an image was already picked (the avatar tag is
		// set), it is popped when this fragment resumes.
		if (getFragmentManager().findFragmentByTag("image-fragment") != null) {
			if (avatar.getTag() != null) {
				getFragmentManager().popBackStack();
			}
		}
		super.onResume();
	}

	@Override
	public void imageSelected(final String filePath, Bitmap thumbImage, Bundle arguments) {
		updatePb.setVisibility(View.VISIBLE);
		avatar.setTag(filePath);

		updateAvatar(filePath);
	}

	/**
	 * Posts the picked file as "portraitFile"; a FileNotFoundException from adding the file is
	 * only printed.
	 */
	private void updateAvatar(final String filePath) {
		try {
			// The application context is kept so the preferences can still be written if the
			// fragment is detached when the response arrives.
			final Context appContext = getActivity().getApplicationContext();
			RequestParameter rp = RequestParameter.build("https://api.example/dalnebex/student/mobilePortrait");
			rp.put("portraitFile", new File(filePath));

			NetCenter.getInstance().post(rp, new AsyncHttpResponseHandler<Boolean>() {

				@Override
				public void onUpBufferd(RequestParameter requestParameter, long bufferSize, long totalSize) {
					try {
						// Percent of bytes sent; for example 250 of 1000 gives 25. A zero total
						// throws, and the catch below handles it.
						long persent = (100 * bufferSize) / totalSize;
						updatePbTip.setText(getString(R.string.update_progress_tip) + persent + "%");
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				@Override
				public Boolean parser(String arg0) throws Exception {
					return new BooleanParser().parse(arg0);
				}

				@Override
				public void onRetry(RequestParameter requestParameter, int count, Exception e) {

				}

				@Override
				public void onFinished(RequestParameter requestParameter, Boolean result) {
					try {
						if (getActivity() != null) {
							AlertUtils.showToast(getActivity(), getString(R.string.update_success));
						}
						// save new avatar
						SharedPreferences pref = appContext.getSharedPreferences("userInform", Context.MODE_PRIVATE);
						// Writes the local file path into the stored JSON under "mobilePortrait"
						// and refreshes localJson, so later loads show this file through
						// initViewData's local-path branch.
						String studentJson = pref.getString("PREF_KEY_STUDENT_JSON", "");
						if (!TextUtils.isEmpty(studentJson)) {
							JSONObject obj = new JSONObject(studentJson);
							obj.put("mobilePortrait", filePath);
							localJson = obj.toString();
							pref.edit().putString("PREF_KEY_STUDENT_JSON", obj.toString()).commit();
						}

						if (getActivity() != null) {
							avatar.setImageBitmap(BitmapFactory.decodeFile(filePath));
						}

						// Notifies listeners of the avatar change even when the fragment is
						// already detached.
						DispatcherCenter.getInstance().notifyAvatar();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailed(RequestParameter requestParameter, Exception exception) {
					try {
						AlertUtils.showToast(getActivity(), getString(R.string.update_failed));
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onDownBufferd(RequestParameter requestParameter, long bufferSize, long totalSize) {

				}

				@Override
				public void onCompleted(RequestParameter requestParameter) {
					try {
						// Hides the progress overlay shown by imageSelected.
						updatePb.setVisibility(View.GONE);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onCanceled(RequestParameter requestParameter) {
				}
			});
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Message codes understood by mHandler: the first carries a parsed Student, the second reloads
	 * the stored profile.
	 */
	private final int MSG_LOCAL_STUDUENT = 18;
	private final int MSG_UPDATE_STUDENT = 20;

	/**
	 * Bound to the thread that creates the fragment, so the Student parsed on the worker thread is
	 * applied to the views on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case MSG_LOCAL_STUDUENT:
				Student student = (Student) msg.obj;
				// A null payload is ignored and the form stays as it is.
				if (student != null) {
					initViewData(student);
				}
				break;
			case MSG_UPDATE_STUDENT:
				loadLocalUserInfo();
				break;
			default:
				break;
			}

		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// refresh menu item
		case 17:
			loadLocalUserInfo();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected PageInfo trackPage() {
		return new PageInfo(getString(R.string.string_tracker_editprofile), "/editProfile");
	}

	/**
	 * Opens a date picker for the birthday and stages the chosen date in putUser.
	 */
	class DateClickListener implements View.OnClickListener {

		private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				try {
					// The picker month is zero-based, hence the +1; the string is not zero-padded,
					// so monthOfYear 0 and day 5 give year + "-1-5".
					String dateString = String.valueOf(year) + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
					long time = DateUtils.parseSToL(dateString);
					// A date later than now is rejected with a toast, leaving the button text and
					// the staged value unchanged.
					if (System.currentTimeMillis() < time) {
						Toast.makeText(getActivity(), getString(R.string.toast_time_big_current), Toast.LENGTH_SHORT).show();
					} else {
						birthday.setText(dateString);
						String birth = user.getBirthday();
						// The birthday is staged as epoch milliseconds, and only when none is
						// stored or it differs from the stored one; picking the stored date
						// again clears it.
						if (TextUtils.isEmpty(birth)) {
							putUser.setBirthday(time + "");
						} else {
							long orign = DateUtils.parseSToL(birth);
							if (orign != time) {
								putUser.setBirthday(time + "");
							} else {
								putUser.setBirthday(null);
							}
						}
					}
				} catch (ParseException e) {
					Log.d(TAG, e.getMessage());
				}
			}
		};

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
			// The dialog opens on the stored birthday only when it parses and lies in the past;
			// otherwise it opens on today.
			if (startTime != null && startTime.getTime() < System.currentTimeMillis()) {
				c.setTime(startTime);
			}
			int mYear = c.get(Calendar.YEAR);
			int mMonth = c.get(Calendar.MONTH);
			int mDay = c.get(Calendar.DAY_OF_MONTH);
			// A new dialog is built only when none is showing, so repeated taps do not stack
			// dialogs.
			if (date_dlg == null) {
				date_dlg = new DatePickerDialog(getActivity(), mDateSetListener, mYear, mMonth, mDay);
				date_dlg.show();
			} else if (!date_dlg.isShowing()) {
				date_dlg = new DatePickerDialog(getActivity(), mDateSetListener, mYear, mMonth, mDay);
				date_dlg.show();
			}
		}
	}

	/**
	 * Last dialog opened by DateClickListener; it is null until the first tap.
	 */
	private DatePickerDialog date_dlg;

}
