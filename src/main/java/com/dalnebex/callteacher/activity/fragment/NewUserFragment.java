/*
 * Shows the profile of a student whose id comes from the arguments or, failing that, the stored
 * user name. Data arrives from two sources. First, the cached JSON in preferences is parsed on a
 * worker thread and posted to mHandler. Then a network GET runs about 200 ms later; it parses the
 * response, caches the raw response string and fills the views. Loading is triggered from
 * onCreateView when the fragment is visible, or from setUserVisibleHint until a network load has
 * succeeded. onDestroyView drops pending handler work, cancels the request and unregisters from
 * DispatcherCenter.
 */
package com.dalnebex.callteacher.activity.fragment;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jxl.netframe.NetCenter;
import com.jxl.netframe.RequestParameter;
import com.dalnebex.callteacher.activity.CompressAsyncHttpResponseHandler;
import com.dalnebex.callteacher.activity.dispatcher.DispatcherCenter;
import com.dalnebex.callteacher.activity.dispatcher.UpdateListener;
import com.dalnebex.callteacher.activity.task.AvatarTask;
import com.dalnebex.callteacher.android.phone.UserInfoActivity;
import com.dalnebex.callteacher.datastructure.Student;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.parser.RemoteException;
import com.dalnebex.callteacher.parser.StudentParser;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.DateUtils;
import com.dalnebex.callteacher.utils.IDUtils;
import com.dalnebex.callteacher.utils.PreferencesUtil;

/**
 * 
 * 功能：用户模块
 * 
 */
public class NewUserFragment extends BaseFragment implements OnClickListener,
		UpdateListener {

	private final String TAG = this.getClass().getName();

	/**
	 * Becomes true only after the network result has been applied; it blocks further
	 * visibility-triggered reloads and is reset in onDestroyView.
	 */
	private boolean isLoad = false;

	/**
	 * Starts at 17 but is replaced in onCreate by an allocated id, which tags the GET and is used
	 * to cancel it.
	 */
	private int USER_RPID = 17;

	public static NewUserFragment newInstance(String userId) {
		NewUserFragment fg = new NewUserFragment();
		Bundle bd = new Bundle();
		bd.putString("ID", userId);
		fg.setArguments(bd);
		return fg;
	}

	/**
	 * With no arguments, onCreate falls back to the stored user name as the id.
	 */
	public static NewUserFragment newInstance() {
		NewUserFragment fg = new NewUserFragment();
		return fg;
	}

	@Override
	public void onDestroyView() {
		try {
			isLoad = false;
			// A null token removes every pending message and callback, including a delayed loadNet
			// and any parsed cache result, so none of them run after the view is gone.
			mHandler.removeCallbacksAndMessages(null);
			NetCenter.getInstance().cancel(USER_RPID);
		} catch (Exception e) {
			Log.d("", "server not start");
		}
		// Undoes the registrations made in onCreateView.
		DispatcherCenter.getInstance().removeAvatarListener(this);
		DispatcherCenter.getInstance().removeInfoListener(this);
		super.onDestroyView();
	}

	private String id;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		USER_RPID = IDUtils.getInstance().allocateID();
		if (getArguments() != null) {
			id = getArguments().getString("ID");
		} else {
			// getActivity must be non-null here; PreferencesUtil reads the user name from the host
			// activity.
			id = PreferencesUtil.getUserName(getActivity());
		}

		super.onCreate(savedInstanceState);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.dalnebex.callteacher.activity.fragment.BaseFragment#setUserVisibleHint(boolean)
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {

		// The activity check is needed because this can be called before attachment, and loadLocal
		// needs the activity to open preferences.
		if (isVisibleToUser && getActivity() != null && !isLoad) {
			loadLocal();
			// The cached data is read immediately; the network request starts 200 ms later on the
			// main thread.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					loadNet();
				}
			}, 200);
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	private ImageView avatar;
	private TextView nickName;
	private TextView grade;
	private TextView officalName;
	private TextView sex;
	private TextView birthday;

	private TextView homeAddress;
	private TextView cell;
	private TextView email;
	private Button btnEdit;

	private final int MSG_LOCAL_STUDUENT = 18;
	private final int MSG_UPDATE_STUDENT = 20;

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.dalnebex.callteacher.activity.fragment.BaseFragment#onCreateView(android.view.LayoutInflater,
	 *      android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View layout = inflater
				.inflate(R.layout.fragment_user, container, false);
		initView(layout);
		DispatcherCenter.getInstance().registerAvatarListener(this);
		DispatcherCenter.getInstance().registerInfoListener(this);

		// Covers a fragment that is already visible when its view is built; isLoad is not checked
		// on this path.
		if (getUserVisibleHint()) {
			loadLocal();
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					loadNet();
				}
			}, 200);
		}

		return layout;
	}

	private void loadLocalUserInfo() {
		SharedPreferences sharedPre = getActivity().getSharedPreferences(
				"userInform", 0);
		final String userJson = sharedPre.getString("PREF_KEY_STUDENT_JSON",
				"");
		// An empty cache posts nothing, so the views stay blank until the network result arrives.
		if (!TextUtils.isEmpty(userJson)) {
			// Parsing runs off the main thread; the Student is handed to mHandler, and a parse
			// failure is printed with no message sent.
			new Thread(new Runnable() {
				@Override
				public void run() {
					StudentParser studentParser = new StudentParser();
					try {
						Student response = studentParser.parse(userJson);
						mHandler.sendMessage(mHandler.obtainMessage(
								MSG_LOCAL_STUDUENT, response));
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	private void loadLocal() {
		loadLocalUserInfo();
	}

	/**
	 * Created during field initialisation, so it is bound to the looper of the thread that
	 * constructs the fragment. It calls super first and then applies the message; any exception is
	 * printed.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			try {
				switch (msg.what) {
				case MSG_LOCAL_STUDUENT:
					Student data = (Student) msg.obj;
					// A null Student from parsing is ignored.
					if (data != null) {
						initViewData(data);
					}
					break;
				case MSG_UPDATE_STUDENT:
					// Re-reads the cache, which goes through the worker thread and arrives back as
					// MSG_LOCAL_STUDUENT.
					loadLocalUserInfo();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private void loadNet() {
		loadUserInfo();
	}

	/**
	 * 初始化所有组件
	 * 
	 * @param layout
	 */
	private void initView(View layout) {
		avatar = (ImageView) layout.findViewById(R.id.iv_avatar);
		nickName = (TextView) layout.findViewById(R.id.tv_nickname);
		grade = (TextView) layout.findViewById(R.id.tv_grade);
		officalName = (TextView) layout.findViewById(R.id.tv_officialname);
		sex = (TextView) layout.findViewById(R.id.tv_sex);
		birthday = (TextView) layout.findViewById(R.id.tv_birthday);
		homeAddress = (TextView) layout.findViewById(R.id.tv_address);
		cell = (TextView) layout.findViewById(R.id.tv_cell);
		email = (TextView) layout.findViewById(R.id.tv_email);
		btnEdit = (Button) layout.findViewById(R.id.btn_edit);
		btnEdit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 编辑按钮
		case R.id.btn_edit:
			// Replaces the frag_message container and adds the change to the back stack, so Back
			// returns to this profile.
			NewUserEditFragment userEditFg = NewUserEditFragment.newInstance();
			FragmentTransaction ft = getActivity().getSupportFragmentManager()
					.beginTransaction();
			ft.replace(R.id.frag_message, userEditFg);
			ft.addToBackStack("edit-fragment");
			ft.commit();
			break;
		default:
			break;
		}
	}

	/**
	 * 从网络加载用户信息
	 */
	private void loadUserInfo() {

		RequestParameter rq = RequestParameter
				.build("http://main.service.example/student");
		rq.put("username", id);
		// The current milliseconds make each request's query string different.
		rq.put("random", String.valueOf(System.currentTimeMillis()));
		// This id is what onDestroyView passes to NetCenter.cancel.
		rq.setId(USER_RPID);
		NetCenter.getInstance().get(
				rq,
				new CompressAsyncHttpResponseHandler<Student>(getActivity()) {

					/**
					 * 解析JSON为Student
					 */
					@Override
					protected Student cOnParser(String response)
							throws Exception {
						StudentParser studentParser = new StudentParser();
						// If parsing throws, the cache below is not written, so only a response
						// that parsed successfully is ever stored.
						Student student = studentParser.parse(response);
						// 保存在本地
						try {
							SharedPreferences sharedPre = getActivity()
									.getSharedPreferences("userInform", 0);
							// Stores the raw response text, which loadLocalUserInfo parses again
							// on the next visit.
							sharedPre
									.edit()
									.putString("PREF_KEY_STUDENT_JSON",
											response).commit();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return student;
					}

					/**
					 * 完成后的回调
					 * 
					 * @param student
					 */
					@Override
					protected void cOnFinished(RequestParameter arg0,
							Student student) {
						try {
							initViewData(student);
							// Set even when fields are missing, because initViewData catches its
							// own exceptions.
							isLoad = true;
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					protected void cOnFailed(RequestParameter param,
							Exception error) {
						// 不做任何处理
					}

					@Override
					protected void cOnCompleted(RequestParameter request) {
						try {
							((UserInfoActivity) getActivity()).refreshComplete();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
	}

	/**
	 * 设置视图要显示的数据
	 */
	private void initViewData(Student student) {
		try {
			// 设置头像
			int defAvatar = R.drawable.default_male;
			// The sex "male" selects the male default; any other value, including null, selects
			// the female one.
			if ("male".equals(student.getSex())) {
				defAvatar = R.drawable.default_male;
			} else {
				defAvatar = R.drawable.default_female;
			}
			String avatarUrl = student.getAvatar();
			if (!TextUtils.isEmpty(avatarUrl)) {
				if (avatarUrl.startsWith("http://")
						|| avatarUrl.startsWith("https://")) {
					new AvatarTask(avatar).execute(avatarUrl);
				} else {
					Bitmap bitmap = BitmapFactory.decodeFile(avatarUrl);
					if (bitmap != null) {
						avatar.setImageBitmap(bitmap);
					} else {
						avatar.setImageDrawable(getResources().getDrawable(
								defAvatar));
					}
				}
			} else {
				avatar.setImageDrawable(getResources().getDrawable(defAvatar));
			}
			nickName.setText(student.getUsername());
			officalName.setText(student.getFullName());
			// Shows the parent name, a space, then the name; for example, parent "Senior" and name
			// "Grade 1" give "Senior Grade 1".
			grade.setText(student.getGrade().getParentName() + " "
					+ student.getGrade().getName());
			sex.setText("male".equals(student.getSex()) ? getActivity()
					.getString(R.string.string_male) : getActivity().getString(
					R.string.string_female));
			// An empty or null birthday shows the "secret" string instead of a formatted date.
			birthday.setText(TextUtils.isEmpty(student.getBirthday()) ? getString(R.string.string_secret)
					: DateUtils.format(student.getBirthday())); // 生日
			homeAddress.setText(student.getRegionName());
			cell.setText(student.getContact().getMobile());
			email.setText(student.getContact().getEmail()); // 邮箱
		} catch (Exception e) {
			Log.d(TAG, "nullpoint exception!");
		}

	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.dalnebex.callteacher.activity.dispatcher.UpdateListener#update(java.lang.String,
	 *      java.lang.Object)
	 */
	@Override
	public void update(String key, Object extra) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case 17:
			// Menu item 17 reloads from the network even after a successful load.
			loadNet();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected PageInfo trackPage() {
		return new PageInfo(getString(R.string.string_tracker_myprofile),
				"/myProfile");
	}
}
