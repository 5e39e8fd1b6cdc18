/*
 * Shows two lists of teachers, online and recent, as the two pages of a ViewPager that is kept in
 * step with two action bar tabs. Choosing a tab or swiping sets the shared `url` field and the
 * page. About 200 ms later loading() starts a LoadingTask, which reads the subject, grade and user
 * from preferences, sends a GET request and parses the reply with parser. The result goes to the
 * list that matches the url the task captured. Tapping a row opens the detail screen;
 * autoSettleTeacher queues a paid question and opens the whiteboard when the server returns a
 * number.
 */
package com.dalnebex.callteacher.activity.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnebex.answeronline.android.utils.PaintServiceConnection;
import com.dalnebex.answeronline.android.utils.UIUtilities;
import com.dalnebex.answeronline.android.vo.Subject;
import com.dalnebex.answeronline.android.vo.Teacher;
import com.dalnebex.callteacher.activity.RealTimeAnswerTeacherDetailActivity;
import com.dalnebex.callteacher.activity.adapter.HistoryPagerAdapter;
import com.dalnebex.callteacher.activity.adapter.RealTimeAnswerTeacherItemAdapter;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.utils.HttpUtils;
import com.dalnebex.callteacher.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class RealTimeAnswerTeacherFragment extends Fragment {
	/**
	 * Log tag for failures caught in the two background tasks.
	 */
	private final static String TAG = "TeacherFragment";

	private ListView listLeft;

	private ListView listRight;

	private ViewPager viewPager;

	/**
	 * Tabs at action bar positions 0 and 1, kept so onPageChange can select the tab that matches a
	 * swiped page.
	 */
	private ActionBar.Tab tab1;

	private ActionBar.Tab tab2;

	/**
	 * Null until onCreateOptionsMenu runs; LoadingTask hides it while a request runs and shows it
	 * again afterwards.
	 */
	private MenuItem refresh;

	/**
	 * 在线老师数据
	 */
	private ArrayList<Teacher> teachersOnline;

	/**
	 * 最近老师数据
	 */
	private ArrayList<Teacher> teachersRecent;

	/**
	 * Position 0 selects the online endpoint and page 0, and position 1 selects the recent
	 * endpoint and page 1; every selection then schedules a reload.
	 */
	private ActionBar.TabListener tabListener = new ActionBar.TabListener() {
		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (tab.getPosition() == 0) {
				url = "http://api.example/teachers/online/";
				viewPager.setCurrentItem(0, true);
			} else if (tab.getPosition() == 1) {
				url = "http://api.example/student/teachers/recent/";
				viewPager.setCurrentItem(1, true);
			}

			try {
				// loading() builds its LoadingTask when this runnable fires, so the task captures
				// the url set just above and loads the list for the selected tab.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						loading();
					}
				}, 200);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	};

	/**
	 * Swiping the pager selects the matching tab, whose listener then sets url and reloads, so a
	 * swipe and a tab tap follow the same path.
	 */
	private ViewPager.OnPageChangeListener onPageChange = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int index) {
			if (index == 0) {
				getActivity().getActionBar().selectTab(tab1);
			} else {
				getActivity().getActionBar().selectTab(tab2);
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	/**
	 * Null until doInBackground fills it from preferences; the subject passed to autoSettleTeacher
	 * is a separate value and does not change it.
	 */
	private Subject subject;

	public RealTimeAnswerTeacherFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Needed so onCreateOptionsMenu is called and the refresh item is added.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View root = inflater.inflate(R.layout.fragment_realtime_answer_teachers, container, false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initUI looks up views through getView(), so it must run after onCreateView has returned
		// the inflated root.
		initUI();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				loading();
			}
		}, 200);
	}

	private void initUI() {
		// Both pages use the same layout and share onItemClick; page 0 is online and page 1 is
		// recent, the same order as the tab positions and the lists goDetails reads.
		viewPager = (ViewPager) getView().findViewById(R.id.viewpage);
		LayoutInflater mInflater = LayoutInflater.from(getActivity());
		ArrayList<View> views = new ArrayList<View>();

		// 在线（左框）
		View viewLeft = mInflater.inflate(R.layout.adapter_viewpage_common, null);
		listLeft = (ListView) viewLeft.findViewById(R.id.list);
		listLeft.setOnItemClickListener(onItemClick);
		views.add(viewLeft);

		// 最近（右框）
		View viewRight = mInflater.inflate(R.layout.adapter_viewpage_common, null);
		listRight = (ListView) viewRight.findViewById(R.id.list);
		listRight.setOnItemClickListener(onItemClick);
		views.add(viewRight);

		HistoryPagerAdapter adapter = new HistoryPagerAdapter(views);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(onPageChange);

		// tab
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Removes tabs already on the activity's action bar, so that creating this fragment again
		// does not add duplicate tabs.
		actionBar.removeAllTabs();
		tab1 = actionBar.newTab().setCustomView(makeTab("在线")).setTabListener(tabListener);

		tab2 = actionBar.newTab().setCustomView(makeTab("最近")).setTabListener(tabListener);

		actionBar.addTab(tab1);
		actionBar.addTab(tab2);
		// The title is built as subject(grade); for example, "Math" and "Grade 7" give "Math(Grade
		// 7)".
		actionBar.setTitle(PreferencesUtil.getString("PREF_KEY_CURRENT_SUBJECT_NAME", "",
				getActivity())
				+ 
					"("
					+ PreferencesUtil.getString("PREF_KEY_ANSWER_GRADE_NAME", "", getActivity())
					+ ")");
	}

	/**
	 * make tab
	 * 
	 * @param title
	 * @return
	 */
	private TextView makeTab(String title) {
		// Grey, centred label that fills the tab, used as the tab's custom view.
		TextView tv = new TextView(getActivity());
		tv.setText(title);
		tv.setTextColor(Color.parseColor("#b2b2b2"));
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		tv.setGravity(Gravity.CENTER);
		return tv;
	}

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			goDetails(position);
		}
	};

	/**
	 * Starts at the online endpoint to match tab1 and page 0; LoadingTask reads it when it is
	 * constructed and goDetails reads it on each click.
	 */
	private String url = "http://api.example/teachers/online/";

	private class LoadingTask extends AsyncTask<Void, Void, ArrayList<Teacher>> {
		/**
		 * Captured once, so a tab switch during the request cannot send this result to the other
		 * list.
		 */
		private final String taskUrl = url;

		@Override
		protected void onPreExecute() {
			if (refresh != null) {
				refresh.setVisible(false);
			}
			if (getActivity() != null) {
				getActivity().setProgressBarIndeterminateVisibility(true);
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Teacher> teacherList) {
			// A null activity means the fragment has been detached, so no UI is touched.
			if (getActivity() != null) {
				if (refresh != null) {
					refresh.setVisible(true);
				}
				getActivity().setProgressBarIndeterminateVisibility(false);
				// A null list means doInBackground caught an exception; both lists then keep their
				// previous adapters.
				if (teacherList != null) {

					// subject may have been filled from preferences in doInBackground, so the
					// title uses its name here.
					if (subject != null) {
						getActivity().getActionBar().setTitle(
								subject.name
										+ "("
										+ PreferencesUtil.getString("PREF_KEY_ANSWER_GRADE_NAME", "",
												getActivity()) + ")");
					}

					RealTimeAnswerTeacherItemAdapter adapter = new RealTimeAnswerTeacherItemAdapter(getActivity(),
							teacherList);
					// The target list follows the url the task was started with, so the result
					// goes to the list it was loaded for.
					if (taskUrl.equals("http://api.example/teachers/online/")) {
						teachersOnline = teacherList;
						listLeft.setAdapter(adapter);
					} else if (taskUrl.equals("http://api.example/student/teachers/recent/")) {
						teachersRecent = teacherList;
						listRight.setAdapter(adapter);
					}
				}
			}
		}

		@Override
		protected ArrayList<Teacher> doInBackground(Void... params) {
			// Stays null if any step below throws, which tells onPostExecute to leave the lists
			// unchanged.
			ArrayList<Teacher> teachers = null;
			try {
				SharedPreferences pref = getActivity().getSharedPreferences("userInform",
						Context.MODE_PRIVATE);

				// 如果为null,则从sharedPrefernece里获取当前科目id,name
				if (subject == null) {
					SharedPreferences mSharedPreferences = PreferencesUtil
							.getSharedPreference(getActivity());

					String subjectIdStr = mSharedPreferences.getString(
							"PREF_KEY_CURRENT_SUBJECT_ID", "");
					String subjectNameStr = mSharedPreferences.getString(
							"PREF_KEY_CURRENT_SUBJECT_NAME", "");

					Subject loaded = new Subject();
					// If the stored id is not numeric, parseInt throws NumberFormatException; the
					// catch below logs it and the task returns null.
					loaded.subjectId = Integer.parseInt(subjectIdStr);
					loaded.name = subjectNameStr;
					subject = loaded;
				}

				Map<String, String> resultMap = new HashMap<String, String>();
				String subjectIdStr = String.valueOf(subject.subjectId);
				// Caches the current subject id and name in the "userInform" preferences before
				// the request.
				pref.edit().putString("subjectId", subjectIdStr)
						.putString("subjectName", subject.name).commit();

				// A missing grade is sent as "-1".
				String gradeId = String.valueOf(pref.getInt("gradeID", -1));

				String userNameStr = pref.getString("username", "");

				resultMap.put("gradeId", gradeId);
				resultMap.put("username", userNameStr);
				resultMap.put("subjectId", String.valueOf(subject.subjectId));
				resultMap.put("showvip", "true");
				// The GET carries gradeId, username, subjectId and showvip=true, for example
				// gradeId=7, subjectId=3.
				String resultStr = HttpUtils.executeGetRequest(taskUrl, resultMap);

				teachers = parser(resultStr);
			} catch (Exception e) {
				Log.d(TAG, "get teacher info wrong", e);
			}

			return teachers;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void loading() {
		// Cancels an unfinished task so that only the newest request fills a list; a cancelled
		// AsyncTask does not run onPostExecute.
		if (loadingTask != null && loadingTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadingTask.cancel(true);
		}
		loadingTask = new LoadingTask();
		loadingTask.execute();
	}

	private LoadingTask loadingTask = null;

	/**
	 * Uses the subject passed in, not the field, and runs separately from any loading task.
	 */
	public void autoSettleTeacher(Subject subject) {
		new OpenWhiteBoardTaskByAutoSettleTeacher().execute(subject);
	}

	private class OpenWhiteBoardTaskByAutoSettleTeacher extends AsyncTask<Subject, Void, Integer> {
		private ProgressDialog dialog;
		/**
		 * Result codes from doInBackground; a non-negative value is the answer serial number from
		 * the server.
		 */
		final int TEACHER_OFFLINE = -1;// 老师不在线

		final int ANSWER_ID_GET_ERROR = -2;// 获取流水号出错

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("请稍等, 努力中...");
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			// Hiding the dialog only dismisses it; the task keeps running and onPostExecute still
			// handles the result.
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "隐藏", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInter, int whichButton) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			});
			dialog.show();
		}

		@Override
		protected void onPostExecute(Integer value) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// The dialog is dismissed before this check, so it closes even after the fragment has
			// been detached.
			if (getActivity() == null) {
				return;
			}
			if (value == TEACHER_OFFLINE) {
				UIUtilities.showToast(getActivity(), "所有老师都不在线，请稍候再试");
			} else if (value == ANSWER_ID_GET_ERROR) {
				UIUtilities.showToast(getActivity(), "服务器貌似出了点问题，请稍候再试");
			} else {
				SharedPreferences pref = getActivity().getSharedPreferences("userInform",
						Context.MODE_PRIVATE);
				// The serial number is stored before the whiteboard opens; for example, a reply of
				// "1234" is saved as 1234.
				pref.edit().putInt("answerSerialNumber", value).commit();

				// 连接Service
				PaintServiceConnection psc = new PaintServiceConnection(getActivity());

				// 打开白板
				psc.openWhiteboard(0);
			}
		}

		@Override
		protected Integer doInBackground(Subject... values) {
			Integer answerId = null;
			try {

				// Only the first argument is read, so execute must be given exactly one Subject.
				Subject suebjctTemp = values[0];
				SharedPreferences pref = getActivity().getSharedPreferences("userInform",
						Context.MODE_PRIVATE);

				String gradeId = String.valueOf(pref.getInt("gradeID", -1));
				String subjectId = null;
				subjectId = String.valueOf(values[0].subjectId);

				String userNameStr = pref.getString("username", "");

				// 缓存提问老师和科目信息
				pref.edit().putString("teacherName", "").putString("teacherPic", "")
						.putString("portrait", "").putString("subjectId", subjectId)
						.putString("subjectName", suebjctTemp.name).commit();

				// POST parameters for joining the answer queue; answerType is always "charge".
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("gradeId", gradeId);
				map.put("subjectId", subjectId);
				map.put("username", userNameStr);
				map.put("answerType", "charge");

				String respones = HttpUtils.executePostRequest(
						"http://api.example/qa/queue/line", map);

				if (respones != null && respones.equals("")) {

				}

				// A null or non-numeric reply makes Integer.valueOf throw, and the catch then
				// returns ANSWER_ID_GET_ERROR.
				answerId = Integer.valueOf(respones);

			} catch (Exception e) {
				Log.d(TAG, "enter white board error", e);
				answerId = ANSWER_ID_GET_ERROR;
			}

			return answerId;
		}
	}

	/**
	 * 打开所选老师的详情页
	 * 
	 * @param position
	 */
	private void goDetails(int position) {
		Teacher teacher = null;
		// The list is chosen from the current url, and position indexes the list that was last
		// loaded for that tab.
		if (url.equals("http://api.example/teachers/online/")) {
			teacher = teachersOnline.get(position);
		} else if (url.equals("http://api.example/student/teachers/recent/")) {
			teacher = teachersRecent.get(position);
		}

		Intent i = new Intent(getActivity(), RealTimeAnswerTeacherDetailActivity.class);
		i.putExtra("teacher", teacher);
		getActivity().startActivity(i);
	}

	// 解析出老师列表
	public static final ArrayList<Teacher> parser(String response) throws Exception {

		// The reply must be a JSON object with a "teachers" array; a missing key leaves an empty
		// string or 0 in the Teacher field.
		JSONObject jsonObject = new JSONObject(response);
		JSONArray jsonArray = jsonObject.optJSONArray("teachers");

		ArrayList<Teacher> teachers = new ArrayList<Teacher>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject temp = (JSONObject) jsonArray.opt(i);
			Teacher teacher = new Teacher();
			teacher.realName = temp.optString("realname");
			teacher.brief = temp.optString("introduction");
			teacher.teacherId = temp.optInt("teacherId");
			teacher.portrait = temp.optString("portrait");
			teacher.loginName = temp.optString("username");
			temp.optInt("subjectId");
			teacher.rank = temp.optString("rankStr");
			teacher.graduateSchoolStr = temp.optString("graduateSchoolStr");
			teacher.subjectName = temp.optString("onlineSubjectStr");
			// The default is null, so a missing key counts as not favourite; any non-empty value,
			// such as "1", sets isfavorite to true.
			String byFavorite = temp.optString("byFavorite", null);
			Log.d("1230TAG", "byFavorite is" + byFavorite);
			if (byFavorite == null || byFavorite.isEmpty()) {// 表示没收藏
				teacher.isfavorite = false;
			} else {// 表示收藏了
				teacher.isfavorite = true;
			}
			teacher.statusName = temp.optString("answerStatusName");
			teacher.waitnum = temp.optInt("teacherAnsweringCount");
			teacher.status = temp.optInt("statusCode");
			teachers.add(teacher);
		}

		return teachers;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item id 17 is the one onOptionsItemSelected treats as refresh.
		refresh = menu.add(0, 17, 0, getString(R.string.string_refresh));
		refresh.setIcon(R.drawable.icn_refresh);
		refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.e("", getClass().getName() + "--onOptionsItemSelected");
		boolean flag = true;
		switch (item.getItemId()) {
		case 17: {
			// Refresh reloads whichever list url currently points to.
			loading();
		}
			break;

		default: {
			// Other items, such as home, go to the default handling, whose return value is passed
			// back.
			flag = super.onOptionsItemSelected(item);
		}
			break;
		}

		return flag;
	}

	@Override
	public void onDestroyView() {
		try {
			// Cancels a pending load so that it does not fill lists belonging to a destroyed view,
			// then restores the refresh item and hides the progress indicator; exceptions here are
			// only printed.
			if (loadingTask != null && loadingTask.getStatus() != AsyncTask.Status.FINISHED) {
				loadingTask.cancel(true);
			}

			if (refresh != null) {
				refresh.setVisible(true);
			}
			getActivity().setProgressBarIndeterminateVisibility(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
