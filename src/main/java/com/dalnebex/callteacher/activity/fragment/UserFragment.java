/*
 * Shows the signed-in student's profile in two passes. First, JSON cached in the "userInform"
 * preferences is parsed on a background thread, and the result goes through mHandler to the views
 * on the main thread. About 200 ms later a network request fetches the student again, saves the
 * fresh JSON back into that cache, and fills the views. Both passes start when the view is created
 * while visible, or when the fragment becomes visible before a network load has succeeded.
 * Destroying the view drops pending messages, cancels the request by its allocated id and
 * unregisters the DispatcherCenter listeners.
 */
package com.dalnebex.callteacher.activity.fragment;

import android.content.Context;
import android.content.SharedPreferences;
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jxl.netframe.NetCenter;
import com.jxl.netframe.RequestParameter;
import com.dalnebex.callteacher.activity.CompressAsyncHttpResponseHandler;
import com.dalnebex.callteacher.activity.UserActivity;
import com.dalnebex.callteacher.activity.dispatcher.DispatcherCenter;
import com.dalnebex.callteacher.activity.dispatcher.UpdateListener;
import com.dalnebex.callteacher.activity.task.AvatarTask;
import com.dalnebex.callteacher.datastructure.Student;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.parser.RemoteException;
import com.dalnebex.callteacher.parser.StudentParser;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.DateUtils;
import com.dalnebex.callteacher.utils.IDUtils;
import com.dalnebex.callteacher.utils.PreferencesUtil;

public class UserFragment extends BaseFragment implements View.OnClickListener,
		UpdateListener {
	/** View start */
	private Button btnEdit;
	private ImageView avatar;
	private TextView nickName;
	private TextView officalName;
	private TextView grade;
	private TextView sex;
	private TextView birthday;
	private TextView homeAddress;
	private TextView cell;
	private TextView email;
	/** View end */
	private boolean isLoad = false;
	private final String TAG = getClass().getName();
	private String id;
	/**
	 * Replaced in onCreate by an id from IDUtils; the same id tags the network request and is used
	 * to cancel it in onDestroyView.
	 */
	private int USER_RPID = 17;
	private final int MSG_LOCAL_STUDUENT = 18;
	private final int MSG_UPDATE_STUDENT = 20;
	/**
	 * Runs on the thread that created the fragment, so parse results sent from worker threads are
	 * applied to views there; exceptions while handling are printed and ignored.
	 */
	private Handler mHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			try {
				switch (msg.what) {
				case MSG_LOCAL_STUDUENT:
					Student student = (Student) msg.obj;
					if (student != null)
						initViewData(student);
					break;
				// Re-reads the cached JSON instead of carrying data in the message.
				case MSG_UPDATE_STUDENT:
					loadLocalUserInfo();
					break;
				default:

					break;
				}

			} catch (Exception e) {

				e.printStackTrace();
			}

		};
	};

	public static UserFragment newInstance(String id) {
		UserFragment fg = new UserFragment();
		Bundle bd = new Bundle();
		bd.putString("ID", id);
		fg.setArguments(bd);
		return fg;
	}

	@Override
	public void onDestroyView() {
		try {
			isLoad = false;
			// Removes delayed loadNet runnables and undelivered parse results so nothing touches
			// the destroyed views; isLoad is reset first so a new view loads again.
			mHandler.removeCallbacksAndMessages(null);
			NetCenter.getInstance().cancel(USER_RPID);
		} catch (Exception e) {
			Log.d("", "server not start");
		}
		// 取消注册，通知DispatcherCenter注册
		DispatcherCenter.getInstance().removeAvatarListener(this);
		DispatcherCenter.getInstance().removeInfoListener(this);
		super.onDestroyView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// rpId获取
		USER_RPID = IDUtils.getInstance().allocateID();
		// Falls back to the stored user name when no arguments were given.
		id = getArguments() != null ? getArguments().getString("ID")
				: PreferencesUtil.getUserName(getActivity());
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {

		// The cached profile appears at once and the network load follows 200 ms later; the isLoad
		// check stops repeat fetches after one has succeeded.
		if (isVisibleToUser && getActivity() != null && !isLoad) {
			loadLocal();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadNet();
				}
			}, 200L);
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View layout = inflater
				.inflate(R.layout.fragment_user, container, false);
		initView(layout);
		// 注册头像任务监听
		DispatcherCenter.getInstance().registerAvatarListener(this);
		// 注册信息更新任务监听
		DispatcherCenter.getInstance().registerInfoListener(this);
		// Covers a fragment that is already visible when its view is built; this path does not
		// check isLoad.
		if (getUserVisibleHint()) {
			loadLocal();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadNet();
				}
			}, 200L);
		}
		return layout;
	}

	/**
	 * 从本地加载用户信息
	 */
	private void loadLocalUserInfo() {

		SharedPreferences sp = getActivity().getSharedPreferences("userInform",
				Context.MODE_PRIVATE);
		final String userJson = sp.getString("PREF_KEY_STUDENT_JSON", "");
		// An empty or missing cache entry skips parsing entirely.
		if (!TextUtils.isEmpty(userJson)) {
			// Parsing happens off the main thread; a RemoteException from the parser is printed
			// and nothing is sent.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						StudentParser sp = new StudentParser();
						Student student = sp.parse(userJson);
						mHandler.sendMessage(mHandler.obtainMessage(
								MSG_LOCAL_STUDUENT, student));
					} catch (RemoteException e) {
						e.printStackTrace();
					}

				}
			}).start();
		}
	}

	/**
	 * 从本地读取用户信息
	 */
	private void loadLocal() {
		loadLocalUserInfo();
	}

	/**
	 * 从网络获取数据
	 */
	private void loadNet() {
		loadUserInfo();
	}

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
		// 编辑按钮相关
		btnEdit = (Button) layout.findViewById(R.id.btn_edit);
		btnEdit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_edit:
			UserEditFragment userEditFg = UserEditFragment.newInstance();
			// The edit page replaces the R.id.fragment container in the parent fragment's manager
			// and is put on the back stack as "edit-fragment", so Back returns to this profile.
			FragmentTransaction ft = getParentFragment().getFragmentManager()
					.beginTransaction();
			ft.setCustomAnimations(R.anim.slide_right, R.anim.slide_left);
			ft.replace(R.id.fragment, userEditFg);
			ft.addToBackStack("edit-fragment");
			ft.commit();
			break;
		}
	}

	private void loadUserInfo() {
		((UserActivity) getActivity()).startRefresh();
		RequestParameter rq = RequestParameter
				.build("http://service.example/student");
		rq.put("username", id);
		// The current time makes each request's query string different.
		rq.put("random", String.valueOf(System.currentTimeMillis()));
		rq.setId(USER_RPID);
		NetCenter.getInstance().get(rq,
				new CompressAsyncHttpResponseHandler<Student>(getActivity()) {
					@Override
					protected Student cOnParser(String json) throws Exception {
						// 解析数据，保存json
						StudentParser sp = new StudentParser();
						Student student = sp.parse(json);
						// The raw JSON is stored under the key loadLocalUserInfo reads, so the
						// next local load shows this response; a failure to save does not stop the
						// parsed student being returned.
						try {
							SharedPreferences prefs = getActivity()
									.getSharedPreferences("userInform",
											Context.MODE_PRIVATE);
							prefs.edit().putString("PREF_KEY_STUDENT_JSON", json)
									.commit();
						} catch (Exception e) {

							e.printStackTrace();
						}

						return student;
					}

					@Override
					protected void cOnFinished(
							RequestParameter requestParameter, Student student) {
						try {
							// isLoad is set only after a successful response, so a failed fetch is
							// retried the next time the fragment becomes visible.
							initViewData(student);
							isLoad = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					protected void cOnFailed(RequestParameter requestParameter,
							Exception exception) {
					}

					// Runs after success or failure, so the activity's refresh indicator is always
					// ended; the cast needs a UserActivity host.
					@Override
					protected void cOnCompleted(
							RequestParameter requestParameter) {
						try {
							((UserActivity) getActivity()).refreshComplete();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

	}

	private void initViewData(Student student) {
		try {
			// A default image chosen by sex is shown first. An http or https URL is then fetched
			// by AvatarTask, and any other value is decoded as a local file path.
			avatar.setImageResource("male".equals(student.getSex()) ? R.drawable.default_male
					: R.drawable.default_female);
			String avatarUrl = student.getAvatar();
			if (!TextUtils.isEmpty(avatarUrl)) {
				if (avatarUrl.startsWith("http://") || avatarUrl.startsWith("https://")) {
					new AvatarTask(avatar).execute(avatarUrl);
				} else {
					avatar.setImageBitmap(BitmapFactory.decodeFile(avatarUrl));
				}

			}
			nickName.setText(student.getUsername());
			officalName.setText(student.getFullName());
			// Shows the grade's parent name and name separated by a space.
			grade.setText(student.getGrade().getParentName() + " "
					+ student.getGrade().getName());
			sex.setText("male".equals(student.getSex()) ? getActivity()
					.getString(R.string.string_male) : getActivity().getString(
					R.string.string_female));
			// An empty birthday shows the string_secret text instead of a formatted date.
			birthday.setText(TextUtils.isEmpty(student.getBirthday()) ? getString(R.string.string_secret) : DateUtils.format(student.getBirthday()));
			homeAddress.setText(student.getRegionName());
			cell.setText(student.getContact().getMobile());
			email.setText(student.getContact().getEmail());
		} catch (Exception e) {
			// Any exception, such as a missing grade or contact, ends the update here, leaving the
			// fields after it showing their earlier text.
			Log.d(TAG, "nullpoint exception!");
		}
	}

	@Override
	public void update(String key, Object extra) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The menu item with id 17 repeats the network fetch without re-reading the cache.
		case 17:
			loadNet();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected PageInfo trackPage() {
		return new PageInfo(getString(R.string.string_tracker_myprofile),
				"/myProfile");
	}
}
