/*
 * Shows a side menu: a header with the student's name, grade and avatar, a balance total, and a
 * list that swaps the host's content fragment or logs out. On activity creation it first shows
 * cached JSON from the "userInform" preferences. That JSON is parsed on worker threads and handed
 * to mHandler. It then requests fresh student and balance data, whose parsers write the raw JSON
 * back to the same cache. Listeners on DispatcherCenter are registered in onCreateView and removed
 * in onDestroyView; update() turns their events into handler messages that re-read the cache.
 */
package com.dalnebex.callteacher.activity.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jxl.netframe.NetCenter;
import com.jxl.netframe.RequestParameter;
import com.dalnebex.callteacher.activity.CompressAsyncHttpResponseHandler;
import com.dalnebex.callteacher.activity.ParentActivity;
import com.dalnebex.callteacher.activity.UserNewActivity;
import com.dalnebex.callteacher.activity.adapter.HomeMenuAdapter;
import com.dalnebex.callteacher.activity.dispatcher.DispatcherCenter;
import com.dalnebex.callteacher.activity.dispatcher.UpdateListener;
import com.dalnebex.callteacher.activity.task.AvatarTask;
import com.dalnebex.callteacher.android.phone.LoginActivity;
import com.dalnebex.callteacher.datastructure.Balance;
import com.dalnebex.callteacher.datastructure.Student;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.parser.BalanceParser;
import com.dalnebex.callteacher.parser.RemoteException;
import com.dalnebex.callteacher.parser.StudentParser;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.PreferencesUtil;

/**
 * Acts as click listener for the user header and as the UpdateListener that DispatcherCenter calls
 * back.
 */
public class MenuFragment extends BaseFragment implements View.OnClickListener,
		UpdateListener {

	private View userinfo;
	private TextView lastTime;
	private TextView nickName;
	private TextView grade;
	private ImageView avatar;
	/**
	 * These hold "-1" until initViewData(Student) runs, so tapping the header before any data
	 * arrives sends "-1" extras to UserNewActivity.
	 */
	private String nameTemp = "-1";
	private String sexTemp = "-1";
	private String headTemp = "-1";
	private String userId = "-1";

	private ListView mListView;
	private HomeMenuAdapter mAdapter;

	public static MenuFragment newInstance() {
		MenuFragment fm = new MenuFragment();
		return fm;
	}

	/**
	 * Starts at 17 but is replaced by the ID allocated in loadCostInfo; onDestroyView cancels that
	 * ID, so only the student request is cancelled and the balance request is not tracked.
	 */
	private int USER_RPID = 17;

	/**
	 * LOCAL messages carry a parsed object in msg.obj; UPDATE messages are empty and make the
	 * handler re-read the cache.
	 */
	private final int MSG_LOCAL_STUDUENT = 18;
	private final int MSG_LOCAL_BALANCE = 19;

	private final int MSG_UPDATE_STUDENT = 20;
	private final int MSG_UPDATE_BALANCE = 21;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// Exceptions here are logged and swallowed so that super.onDestroyView still runs.
		try {
			NetCenter.getInstance().cancel(USER_RPID);
			DispatcherCenter.getInstance().removeAvatarListener(this);
			DispatcherCenter.getInstance().removeInfoListener(this);
			DispatcherCenter.getInstance().removeBalanceListener(this);
		} catch (Exception e) {
			Log.d("", "server not start");
		}
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View fragmentLayout = inflater.inflate(R.layout.fragment_home_menu_new,
				null);
		initView(fragmentLayout);
		// Registration follows initView, so any update delivered afterwards finds the views
		// already bound.
		DispatcherCenter.getInstance().registerAvatarListener(this);
		DispatcherCenter.getInstance().registerInfoListener(this);
		DispatcherCenter.getInstance().registerBalanceListener(this);
		return fragmentLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Cached data is shown first for an immediate display; the two network calls later
		// overwrite it with fresh values.
		loadLocalData();
		loadCostInfo();
		loadUserBalance();
	}

	/**
	 * Only repeats the network fetches; the cached values are not reloaded here.
	 */
	public void refresh() {
		loadCostInfo();
		loadUserBalance();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	private void initView(View fragmentLayout) {

		userinfo = fragmentLayout.findViewById(R.id.rl_user);
		mListView = (ListView) fragmentLayout.findViewById(R.id.lv_menu);
		lastTime = (TextView) fragmentLayout.findViewById(R.id.tv_last_time);
		nickName = (TextView) fragmentLayout.findViewById(R.id.tv_name);
		grade = (TextView) fragmentLayout.findViewById(R.id.tv_grade);
		avatar = (ImageView) fragmentLayout.findViewById(R.id.iv_avatar);

		userinfo.setOnClickListener(this);

		mAdapter = new HomeMenuAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		mListView.setSelector(PreferencesUtil.getThemeSelector(getActivity()));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions 0 to 4 switch the content and mark that row selected; 5 only opens the
				// logout dialog and leaves the selection as is; any other position is ignored.
				switch (position) {
				case 0:
					switchFragment(SubjectFragment.newInstance());
					mAdapter.selected(position);
					break;
				case 1:
					switchFragment(RealTimeAnswerSearchTeacherFragment
							.newInstance());
					mAdapter.selected(position);
					break;
				case 2:
					switchFragment(RealTimeAnswerFavoriteFragment
							.newInstance());
					mAdapter.selected(position);
					break;
				case 3:
					switchFragment(HistoryFragment.newInstance());
					mAdapter.selected(position);
					break;
				case 4:
					switchFragment(NewPackOrderDetailFragment.newInstance(PreferencesUtil.getUserName(getActivity())));
					mAdapter.selected(position);
					break;
				case 5:
					logout();
					break;
				default:
					break;
				}
			}
		});
	}

	private void loadLocalData() {
		loadLocalUserInfo();
		loadLocalBalance();
	}

	/**
	 * A missing or empty cached JSON returns without touching the views. Otherwise parsing runs
	 * off the calling thread and the result is posted to mHandler, which updates the views; a
	 * parse failure is printed and nothing is posted.
	 */
	private void loadLocalUserInfo() {
		SharedPreferences preference = getActivity().getSharedPreferences(
				"userInform", Context.MODE_PRIVATE);
		final String userJson = preference.getString(
				"PREF_KEY_STUDENT_JSON", "");
		if (TextUtils.isEmpty(userJson)) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Student student = new StudentParser().parse(userJson);
					mHandler.sendMessage(mHandler.obtainMessage(
							MSG_LOCAL_STUDUENT, student));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Same pattern as loadLocalUserInfo, for the cached balance JSON.
	 */
	private void loadLocalBalance() {
		SharedPreferences preference = getActivity().getSharedPreferences(
				"userInform", Context.MODE_PRIVATE);
		final String balanceJson = preference.getString(
				"PREF_KEY_BALANCE_JSON", "");
		if (TextUtils.isEmpty(balanceJson)) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Balance balance = new BalanceParser().parse(balanceJson);
					mHandler.sendMessage(mHandler.obtainMessage(
							MSG_LOCAL_BALANCE, balance));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Picks the avatar source: an http or https value is loaded by AvatarTask, any other non-empty
	 * value is decoded as a local file path, and an empty value or a failed decode falls back to
	 * the default drawable. Example: sex "male" gives default_male; "female", null or anything
	 * else gives default_female. Finally it records the values that the header click passes on.
	 */
	private void initViewData(Student student) {
		nickName.setText(student.getUsername());
		// The grade line is the parent name, a space, then the grade name.
		grade.setText(student.getGrade().getParentName() + " "
				+ student.getGrade().getName());

		int defAvatar = R.drawable.default_female;
		if ("male".equals(student.getSex())) {
			defAvatar = R.drawable.default_male;
		}

		String head = student.getAvatar();
		if (!TextUtils.isEmpty(head)) {
			if (head.startsWith("http://") || head.startsWith("https://")) {
				AvatarTask avatarTask = new AvatarTask(avatar);
				avatarTask.execute(head);
			} else {
				Bitmap bm = BitmapFactory.decodeFile(head);
				if (bm != null) {
					avatar.setImageBitmap(bm);
				} else {
					avatar.setImageDrawable(getResources().getDrawable(
							defAvatar));
				}
			}
		} else {
			avatar.setImageDrawable(getResources().getDrawable(defAvatar));
		}

		nameTemp = student.getUsername();
		sexTemp = student.getSex();
		headTemp = head;
		userId = student.getStudentId();
	}

	private void initViewData(Balance balance) {
		// Shows the balance total as plain text.
		lastTime.setText(balance.getTotal() + "");
	}

	/**
	 * Lets callers highlight a menu row without switching fragments.
	 */
	public void select(int position) {
		mAdapter.selected(position);
	}

	/**
	 * GETs the balance for the stored username. Failures are ignored, so the cached balance stays
	 * on screen.
	 */
	private void loadUserBalance() {

		RequestParameter params = RequestParameter
				.build("http://user.backend.example/dalnebex/user/balance");
		params.put("username", PreferencesUtil.getUserName(getActivity()));

		NetCenter.getInstance().get(params,
				new CompressAsyncHttpResponseHandler<Balance>(getActivity()) {

					@Override
					protected void cOnCompleted(RequestParameter request) {
					}

					@Override
					protected Balance cOnParser(String json) throws Exception {
						BalanceParser bp = new BalanceParser();
						// Parsing happens before the cache write, so JSON that fails to parse
						// leaves the method by exception and is never stored. A failed write is
						// only printed and the parsed balance is still returned.
						Balance b = bp.parse(json);
						try {
							SharedPreferences preference = MenuFragment.this.getActivity()
									.getSharedPreferences("userInform",
											Context.MODE_PRIVATE);
							SharedPreferences.Editor edit = preference.edit();
							edit.putString(
									"PREF_KEY_BALANCE_JSON", json);
							edit.commit();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return b;
					}

					@Override
					protected void cOnFinished(RequestParameter request,
							Balance balance) {
						try {
							initViewData(balance);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					protected void cOnFailed(RequestParameter request,
							Exception exception) {
					}

				});
	}

	private void loadCostInfo() {
		RequestParameter params = RequestParameter
				.build("http://app.backend.example/student");
		params.put("username", PreferencesUtil.getUserName(getActivity()));
		// The current time makes each request's query string differ.
		params.put("random", String.valueOf(System.currentTimeMillis()));
		params.setPriority(1);
		// Keeps this request's ID so onDestroyView can cancel it.
		USER_RPID = params.allocateID();

		NetCenter.getInstance().get(params,
				new CompressAsyncHttpResponseHandler<Student>(getActivity()) {

					@Override
					protected void cOnCompleted(RequestParameter request) {
					}

					@Override
					protected Student cOnParser(String json) throws Exception {
						// As with the balance, only JSON that parses is cached under
						// PREF_KEY_STUDENT_JSON.
						StudentParser sp = new StudentParser();
						Student student = sp.parse(json);
						try {
							SharedPreferences preference = MenuFragment.this.getActivity()
									.getSharedPreferences("userInform",
											Context.MODE_PRIVATE);
							SharedPreferences.Editor edit = preference.edit();
							edit.putString(
									"PREF_KEY_STUDENT_JSON", json);
							edit.commit();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return student;
					}

					@Override
					protected void cOnFinished(RequestParameter request,
							Student student) {
						try {
							// Copies the profile into "userInform"; the username is stored under
							// three keys: username, nickname and fullname.
							SharedPreferences preference = MenuFragment.this.getActivity()
									.getSharedPreferences("userInform",
											Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = preference.edit();
							editor.putString(
									"grade_name",
									student.getGrade().getParentName() + " "
											+ student.getGrade().getName())
									.putInt("gradeID",
											student.getGrade().getGradeId())
									.putString("username",
											student.getUsername())
									.putString("nickname",
											student.getUsername())
									.putString("fullname",
											student.getUsername())
									.putString("userId",
											student.getStudentId())
									.putString("allAnswerDuration",
											student.getAllAnswerDuration())
									.putString("lastAnswerDuration",
											student.getLastAnswerDuration())
									.putString("lastAnswerDate",
											student.getLastAnswerDate())
									.commit();
							// The answer grade is seeded from the student's grade only when none
							// is stored yet, so an existing choice survives. Example: the value is
							// empty and gradeId is 7, so "7" is stored together with the grade
							// name.
							String current = preference.getString("PREF_KEY_ANSWER_GRADE", "");
							if(TextUtils.isEmpty(current)){
								current = String.valueOf(student.getGrade().getGradeId());
								preference.edit().putString("PREF_KEY_ANSWER_GRADE",
										current)
										.putString("PREF_KEY_ANSWER_GRADE_NAME",
												student.getGrade().getName())
										.commit();
							}
							
							// Also writes the answer grade and login name into the store that
							// PreferencesUtil returns.
							SharedPreferences sp = PreferencesUtil.getSharedPreference(MenuFragment.this.getActivity());
							sp.edit()
									.putString("PREF_KEY_ANSWER_GRADE",
											current)
									.putString("user_login_name",
											student.getUsername()).commit();
							// Subject listeners are notified while this fragment is still
							// registered for info.
							DispatcherCenter.getInstance().notifySubject();
							// Detach while notifying so this fragment does not receive its own info update
							DispatcherCenter.getInstance().removeInfoListener(
									MenuFragment.this);
							try {
								DispatcherCenter.getInstance()
										.notifyInfo();
								// If notifyInfo throws, this view is not updated, but finally
								// still re-registers the listener.
								initViewData(student);
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								DispatcherCenter.getInstance()
										.registerInfoListener(MenuFragment.this);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					protected void cOnFailed(RequestParameter request,
							Exception exception) {
					}

				});
	}

	@Override
	public void onClick(View v) {
		// Only the user header is handled; its extras come from the fields that
		// initViewData(Student) last set.
		switch (v.getId()) {
		case R.id.rl_user:
			Intent intent = new Intent();
			intent.putExtra("name", nameTemp);
			intent.putExtra("sex", sexTemp);
			intent.putExtra("headaddress", headTemp);
			intent.putExtra("userId", userId);
			intent.setClass(getActivity(), UserNewActivity.class);
			startActivity(intent);
			break;
		}

	}

	/**
	 * Does nothing when the fragment is detached or the host is not a ParentActivity.
	 */
	private void switchFragment(Fragment fragment) {
		if (getActivity() == null)
			return;

		if (getActivity() instanceof ParentActivity) {
			ParentActivity fca = (ParentActivity) getActivity();
			fca.switchContent(fragment);
		}
	}

	/**
	 * "BALANCE" reloads the cached balance; "AVATAR" and every other key reload the cached
	 * student. Posting through mHandler moves the work onto the handler's thread.
	 */
	@Override
	public void update(String key, Object extra) {
		if ("AVATAR".equals(key)) {
			mHandler.sendEmptyMessage(MSG_UPDATE_STUDENT);
		} else if ("BALANCE".equals(key)) {
			mHandler.sendEmptyMessage(MSG_UPDATE_BALANCE);
		} else {
			mHandler.sendEmptyMessage(MSG_UPDATE_STUDENT);
		}
	}

	/**
	 * dispatchMessage is overridden: super runs first, then this switch. The catch guards against
	 * failures such as a null balance in msg.obj, for which there is no check, or views being used
	 * after teardown.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			try {
				switch (msg.what) {
				case MSG_LOCAL_STUDUENT:
					Student loadLocalStudent = (Student) msg.obj;
					if (loadLocalStudent != null) {
						initViewData(loadLocalStudent);
					}
					break;
				case MSG_LOCAL_BALANCE:
					Balance loadLocalBalance = (Balance) msg.obj;
					initViewData(loadLocalBalance);
					break;
				case MSG_UPDATE_STUDENT:
					loadLocalUserInfo();
					break;
				case MSG_UPDATE_BALANCE:
					loadLocalBalance();
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * On confirm, the theme color and selector are read, the whole PreferencesUtil store is
	 * cleared, and those two values are written back. Then LoginActivity starts and the host
	 * finishes. Cancel just dismisses the dialog.
	 */
	private void logout() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences pref = PreferencesUtil
						.getSharedPreference(getActivity());
				int themcolor = pref.getInt("PREF_KEY_THEME_COLOR", getActivity().getResources().getColor(R.color.theme_color));
				int themselector = pref.getInt("PREF_KEY_THEME_SELECTOR", getActivity().getResources().getColor(R.color.theme_color));
				// The clear is committed before the second edit, so the re-put theme values are
				// not wiped by it.
				pref.edit().clear().commit();
				pref.edit().putInt("PREF_KEY_THEME_COLOR", themcolor).putInt("PREF_KEY_THEME_SELECTOR", themselector).commit();
				startActivity(new Intent(getActivity(), LoginActivity.class));
				getActivity().finish();
			}
		};
		new AlertDialog.Builder(getActivity()).setTitle("确定要登出吗")
				.setPositiveButton("确定", listener).setNegativeButton("取消", null)
				.show();
	}

	@SuppressWarnings("unused")
	private void setting() {
		final SharedPreferences pref = getActivity().getSharedPreferences(
				"userInform", Context.MODE_PRIVATE);
		boolean noasking = pref.getBoolean("no_asking_for_new_update", false);
		DialogInterface.OnMultiChoiceClickListener listener = new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which,
					boolean isChecked) {
				pref.edit().putBoolean("no_asking_for_new_update", isChecked)
						.commit();
			}
		};
		String[] items = new String[] { "不提示升级" };
		boolean[] checkedItems = new boolean[] { noasking };

		new AlertDialog.Builder(getActivity()).setTitle("设置")
				.setMultiChoiceItems(items, checkedItems, listener)
				.setNegativeButton("关闭", null).show();
	}
	
	

	/**
	 * Gives the tracker this page's title string and the path "/menu".
	 */
	@Override
	protected PageInfo trackPage() {
		return new PageInfo(getString(R.string.string_tracker_menu), "/menu");
	}

}
