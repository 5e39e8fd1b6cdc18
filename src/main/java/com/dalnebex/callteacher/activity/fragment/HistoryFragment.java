/*
 * Shows a student's answer history in two tabs inside a ViewPager: real-time answer sessions on
 * the left page and offline questions on the right. onCreateView builds the tab headers and both
 * list pages, and onActivityCreated sets up the action bar and starts the first load. Switching
 * tabs, by tapping a header or by swiping, restyles the headers and starts a fresh AsyncTask for
 * that page. Each task fetches JSON over HTTP, parses it with a static parser into record objects
 * and gives the list to a new list adapter. Fetched lists are kept in fields and reused by later
 * loads instead of requesting again.
 */
package com.dalnebex.callteacher.activity.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnebex.answeronline.android.utils.DateFormatUtil;
import com.dalnebex.answeronline.android.vo.AnswerRecord;
import com.dalnebex.answeronline.android.vo.OfflineAnswerRecord;
import com.dalnebex.callteacher.activity.AnswerDelayDetailActivity;
import com.dalnebex.callteacher.activity.ParentActivity;
import com.dalnebex.callteacher.activity.adapter.HistoryPagerAdapter;
import com.dalnebex.callteacher.activity.adapter.OfflineAnswerHistoryItemAdapter;
import com.dalnebex.callteacher.activity.adapter.RealTimeAnswerHistoryItemAdapter;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.utils.HttpUtils;
import com.dalnebex.callteacher.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class HistoryFragment extends Fragment {

	private static final String TAG = "HistoryFragment";

	public static HistoryFragment newInstance() {
		HistoryFragment fg = new HistoryFragment();
		return fg;
	}

	private ViewPager vp;
	private RelativeLayout equipment, personal;
	private ImageView equipmentCornor, personalCornor;
	private TextView equipmentText, personalText;
	/**
	 * Selected tab: 0 for the left (real-time) page, 1 for the right (offline) page; the change
	 * methods use it as a guard so each switch runs only once.
	 */
	private int currentIndex = 0;
	private PagerAdapter adapter;
	/**
	 * Replaced by a fresh instance on every load, since an AsyncTask instance can execute only
	 * once; these initial instances are overwritten before they are ever executed.
	 */
	private RealTimeAnswerHistoryTask realTimeAnswerHistoryTask = new RealTimeAnswerHistoryTask();
	private OfflineAnswerHistoryTask offlineAnswerHistoryTask = new OfflineAnswerHistoryTask();
	/**
	 * Last non-empty lists shown; once set, the background tasks return them instead of requesting
	 * again, and goToOfflineAnswerDetails indexes offlineAnswerRecords by list position.
	 */
	private ArrayList<AnswerRecord> realTimeAnswerRecords;
	private ArrayList<OfflineAnswerRecord> offlineAnswerRecords;
	private ListView listLeft;
	private ListView listRight;

	private void initActionBar() {
		ActionBar bar = this.getActivity().getActionBar();
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayUseLogoEnabled(true);
		bar.setHomeButtonEnabled(true);
		bar.setDisplayShowCustomEnabled(true);
		bar.setLogo(R.drawable.menu_icon);

		bar.setDisplayShowCustomEnabled(false);
		bar.setTitle(getString(R.string.string_history_log));
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	/**
	 * Finds the two tab headers and wires them to the change methods, then inflates the same page
	 * layout twice, one list per page, and hands both pages to the pager. Only the right list
	 * handles item taps.
	 */
	private void initView(View layout) {
		equipment = (RelativeLayout) layout.findViewById(R.id.left_bg);
		personal = (RelativeLayout) layout.findViewById(R.id.right_bg);
		equipmentCornor = (ImageView) layout.findViewById(R.id.cornor_left);
		personalCornor = (ImageView) layout.findViewById(R.id.cornor_rigtht);
		equipmentText = (TextView) layout.findViewById(R.id.title_left);
		personalText = (TextView) layout.findViewById(R.id.title_right);

		equipment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeToLeft();
			}
		});

		personal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeToRight();

			}
		});

		vp = (ViewPager) layout.findViewById(R.id.vp_message_center);
		// Both pages stay alive, so switching tabs keeps each list's views and adapter.
		vp.setOffscreenPageLimit(2);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		ArrayList<View> views = new ArrayList<View>();

		View viewLeft = inflater
				.inflate(R.layout.adapter_viewpage_common, null);
		listLeft = (ListView) viewLeft.findViewById(R.id.list);

		views.add(viewLeft);
		View viewRight = inflater.inflate(R.layout.adapter_viewpage_common,
				null);
		listRight = (ListView) viewRight.findViewById(R.id.list);
		views.add(viewRight);

		listRight.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				goToOfflineAnswerDetails(position);
			}
		});

		adapter = new HistoryPagerAdapter(views);
		vp.setAdapter(adapter);
		vp.setOnPageChangeListener(onPageChangeListener);
	}

	/**
	 * position is the tapped row in listRight, whose adapter was built from the same list now held
	 * in offlineAnswerRecords, so it indexes that list directly; the question id travels as a
	 * string extra.
	 */
	private void goToOfflineAnswerDetails(int position) {
		int qId = offlineAnswerRecords.get(position).nQId;
		Intent intent = new Intent(getActivity(), AnswerDelayDetailActivity.class);
		intent.putExtra("QUESTIONID", String.valueOf(qId));
		getActivity().startActivity(intent);

	}

	/**
	 * Selects the right tab only when the left one is active. When a header tap calls this,
	 * vp.setCurrentItem fires onPageSelected, which calls back here; because currentIndex is
	 * already updated, that nested call does nothing instead of looping.
	 */
	private void changeToRight() {
		if (currentIndex == 0) {
			currentIndex = 1;
			equipment.setBackgroundResource(R.drawable.message_main_title_left_normal);
			personal.setBackgroundResource(R.drawable.message_main_title_right_pressed);
			equipmentText.setTextColor(getResources().getColor(R.color.Black));
			personalText.setTextColor(getResources().getColor(R.color.Orange));
			equipmentCornor.setVisibility(View.GONE);
			personalCornor.setVisibility(View.VISIBLE);
			vp.setCurrentItem(1);
			// Loads with no date range; if offline records are already held, the task reuses them
			// without a request.
			loadingOfflineHistory(null, null);
		}
	}

	/**
	 * Mirror of changeToRight for the left tab, with the same guard against the callback from
	 * vp.setCurrentItem(0).
	 */
	private void changeToLeft() {
		if (currentIndex == 1) {
			currentIndex = 0;
			equipment.setBackgroundResource(R.drawable.message_main_title_left_pressed);
			personal.setBackgroundResource(R.drawable.message_main_title_right_normal);
			equipmentText
					.setTextColor(getResources().getColor(R.color.Orange));
			personalText.setTextColor(getResources().getColor(R.color.Black));
			equipmentCornor.setVisibility(View.VISIBLE);
			personalCornor.setVisibility(View.GONE);
			vp.setCurrentItem(0);
			loadingRealTimeHistory(null, null);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "on activty created, activity instance is: "
				+ this.getActivity());
		initUI();
		initActionBar();
		// Starts only the real-time load, matching the left tab being selected at start; the
		// offline list loads the first time the right tab is chosen.
		loading();
	}

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		// Fires for swipes as well as header taps; the sliding menu gets a different touch mode
		// per page, and the change methods then sync the header styling and start the load.
		public void onPageSelected(int arg0) {
			switch (arg0) {
			case 0:
				ParentActivity parent = (ParentActivity) HistoryFragment.this
						.getActivity();
				parent.getSlidingMenu().setTouchModeAbove(1);
				changeToLeft();
				break;
			case 1:
				parent = (ParentActivity) HistoryFragment.this.getActivity();
				parent.getSlidingMenu().setTouchModeAbove(0);
				changeToRight();
				break;

			default:
				break;
			}
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		public void onPageScrollStateChanged(int arg0) {
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_history, container,
				false);
		initView(layout);
		return layout;
	}

	private void initUI() {

	}

	/**
	 * A null or blank bound means no date filter; see the task's doInBackground.
	 */
	public void loadingRealTimeHistory(String startDate, String endDate) {
		realTimeAnswerHistoryTask = new RealTimeAnswerHistoryTask();
		realTimeAnswerHistoryTask
				.execute(new String[] { startDate, endDate });
	}

	public void loadingOfflineHistory(String startDate, String endDate) {
		offlineAnswerHistoryTask = new OfflineAnswerHistoryTask();
		offlineAnswerHistoryTask
				.execute(new String[] { startDate, endDate });
	}

	public void loading() {
		loadingRealTimeHistory(null, null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Turns off the progress indicator that the tasks switch on in onPreExecute; getActivity()
		// is null once the fragment is detached, hence the check.
		if (this.getActivity() != null) {
			this.getActivity().setProgressBarIndeterminateVisibility(false);
		}
	}

	/**
	 * Fetches real-time answer records off the main thread and, back on the main thread, installs
	 * them in listLeft. params holds the start and end date, and either may be null.
	 */
	private class RealTimeAnswerHistoryTask extends
			AsyncTask<String, Void, ArrayList<AnswerRecord>> {

		protected void onPreExecute() {
			if (HistoryFragment.this.getActivity() != null) {
				HistoryFragment.this.getActivity()
						.setProgressBarIndeterminateVisibility(true);
			}
		};

		@Override
		protected void onPostExecute(ArrayList<AnswerRecord> result) {
			if (HistoryFragment.this.getActivity() != null) {
				HistoryFragment.this.getActivity()
						.setProgressBarIndeterminateVisibility(false);
			}
			// A null or empty result, which includes a failed request, leaves the current list and
			// adapter untouched.
			if (result == null || result.isEmpty()) {
			} else {
				// When doInBackground returned the held list itself, equals is true and the
				// adapter is not rebuilt.
				if (realTimeAnswerRecords == null
						|| !result.equals(realTimeAnswerRecords)) {
					realTimeAnswerRecords = result;
					RealTimeAnswerHistoryItemAdapter adapter = new RealTimeAnswerHistoryItemAdapter(
							HistoryFragment.this.getActivity(), result);
					listLeft.setAdapter(adapter);
				}
			}
		};

		@Override
		protected ArrayList<AnswerRecord> doInBackground(String... params) {
			// Once a non-empty list is held it is returned without a request, so date bounds
			// passed to later loads have no effect.
			if (realTimeAnswerRecords != null && !realTimeAnswerRecords.isEmpty()) {
				return realTimeAnswerRecords;
			} else {
				Log.d(TAG, "do in background");
				try {
					// Runs on the worker thread; the user name falls back to an empty string when
					// none is stored.
					String username = HistoryFragment.this.getActivity()
							.getSharedPreferences(
									"userInform",
									Context.MODE_PRIVATE).getString(
									"username", "");
					Map<String, String> map = new HashMap<String, String>();
					String dateBegin = params[0] == null ? "" : params[0]
							.trim();
					String dateEnd = params[1] == null ? "" : params[1].trim();

					// Only filter by date when both bounds are given
					if (dateBegin.isEmpty() || dateEnd.isEmpty()) {
						map.put("username", username);

					} else {
						map.put("username", username);
						map.put("dateStart", dateBegin);
						map.put("dateEnd", dateEnd);
					}
					String response = HttpUtils.executeGetRequest(
							"http://api.example/student/qa/history/", map);
					return parserRealTimeAnswerBeans(response);
				} catch (Exception e) {
					Log.d(TAG, "get history error", e);
					return new ArrayList<AnswerRecord>();
				}

			}
		};

	};

	/**
	 * Same flow as the real-time task but for offline questions, filling listRight; the date
	 * params are not used in the request.
	 */
	private class OfflineAnswerHistoryTask extends
			AsyncTask<String, Void, ArrayList<OfflineAnswerRecord>> {

		protected void onPreExecute() {
			if (HistoryFragment.this.getActivity() != null) {
				HistoryFragment.this.getActivity()
						.setProgressBarIndeterminateVisibility(true);
			}

		};

		@Override
		protected void onPostExecute(ArrayList<OfflineAnswerRecord> result) {
			Log.d(TAG, "on post execute: " + result.size());
			if (HistoryFragment.this.getActivity() != null) {
				HistoryFragment.this.getActivity()
						.setProgressBarIndeterminateVisibility(false);
			}
			if (result == null || result.isEmpty()) {
			} else {
				if (offlineAnswerRecords == null
						|| !result.equals(offlineAnswerRecords)) {
					offlineAnswerRecords = result;
					OfflineAnswerHistoryItemAdapter adapter = new OfflineAnswerHistoryItemAdapter(
							HistoryFragment.this.getActivity(), result);
					listRight.setAdapter(adapter);
				}
			}
		};

		@Override
		protected ArrayList<OfflineAnswerRecord> doInBackground(
				String... params) {
			// Reuses the held list in the same way as the real-time task.
			if (offlineAnswerRecords != null && !offlineAnswerRecords.isEmpty()) {
				return offlineAnswerRecords;
			} else {
				Log.d(TAG, "do in background");
				try {
					String username = PreferencesUtil.getUserName(HistoryFragment.this.getActivity());
					Map<String, String> map = new HashMap<String, String>();
					map.put("username", username);
					map.put("pagesize", "0");
					String response = HttpUtils.executeGetRequest(
							"http://api.example/zyb/api/myAsksList", map);
					return parserOfflineAnswerBeans(response);
				} catch (Exception e) {
					Log.d(TAG, "get history error", e);
					return new ArrayList<OfflineAnswerRecord>();
				}

			}
		};

	};

	/**
	 * Builds one AnswerRecord per element of the records array, with a 1-based index. Keys such as
	 * subject.name are looked up as literal flat keys, since optString does not follow dotted
	 * paths. A missing array makes length() throw, which the caller turns into an empty list.
	 */
	private static final ArrayList<AnswerRecord> parserRealTimeAnswerBeans(
			String response) throws Exception {
		ArrayList<AnswerRecord> answerRecords = new ArrayList<AnswerRecord>();
		JSONObject jsonObj = new JSONObject(response);
		JSONArray jsonArray = jsonObj.optJSONArray("records");
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = (JSONObject) jsonArray.opt(i);

			AnswerRecord answerRecord = new AnswerRecord();
			answerRecord.index = i + 1;
			answerRecord.answerId = jsonObject.optInt("answerId");
			// An absent or empty begin time becomes "0" before date formatting.
			String longStr = jsonObject.optString("beginTime", "0");
			if (longStr.equals("")) {
				longStr = "0";
			}
			answerRecord.beginTime = DateFormatUtil.TimeStampDate(longStr);
			answerRecord.subjectName = jsonObject
					.optString("subject.name");
			answerRecord.teacherName = jsonObject
					.optString("teacher.user.fullName")
					+ "老师";
			String intStr = jsonObject.optString("answerTime", "0");
			if (intStr.equals("")) {
				intStr = "0";
			}
			// Seconds rounded to whole minutes
			int answerTime = (Integer.valueOf(intStr) + 30) / 60;
			if (answerTime < 1) {
				answerRecord.answerTime = "小于1分钟";
			} else {
				answerRecord.answerTime = answerTime + "分钟";
			}
			// Rating codes 3, 2 and 1 and a missing value map to fixed labels; any other value
			// leaves point unset.
			String point = jsonObject.optString("point");
			if (point == null || point.equals("")) {
				answerRecord.point = "无评价";
			} else if (point.equals("3")) {
				answerRecord.point = "我懂了";
			} else if (point.equals("2")) {
				answerRecord.point = "一般";
			} else if (point.equals("1")) {
				answerRecord.point = "不太懂";
			}
			answerRecord.teacherId = jsonObject.optString("teacher.teacherId");
			answerRecord.grade = jsonObject.optString("grade.name");
			answerRecord.portrait = jsonObject.optString("teacher.portrait");
			answerRecords.add(answerRecord);
		}

		return answerRecords;
	}

	/**
	 * Builds one OfflineAnswerRecord per element of the asklist array, with a 1-based index. For
	 * subject, attachments and grade only the first entry of each nested array is read, and a
	 * missing or empty array leaves that field unset.
	 */
	private static final ArrayList<OfflineAnswerRecord> parserOfflineAnswerBeans(
			String response) throws Exception {
		ArrayList<OfflineAnswerRecord> answerRecords = new ArrayList<OfflineAnswerRecord>();
		JSONObject jsonObj = new JSONObject(response);
		JSONArray jsonArray = jsonObj.optJSONArray("asklist");
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
			OfflineAnswerRecord answerRecord = new OfflineAnswerRecord();
			answerRecord.index = i + 1;
			answerRecord.strTitle = jsonObject.optString("title");
			answerRecord.nQId = jsonObject.optInt("dayiQid");

			Log.e(TAG, "QID is: " + answerRecord.nQId);

			JSONArray ja = jsonObject.optJSONArray("subject");
			if (ja != null && ja.length() > 0) {
				answerRecord.subject = ((JSONObject) ja.get(0))
						.optString("subjectName");
			}
			ja = jsonObject.optJSONArray("attachList");
			if (ja != null && ja.length() > 0) {
				answerRecord.strAskAttachPath = ((JSONObject) ja.get(0))
						.optString("attaUrl");
			}

			ja = jsonObject.optJSONArray("grade");
			if (ja != null && ja.length() > 0) {
				answerRecord.grade = ((JSONObject) ja.get(0))
						.optString("gradeName");
			}

			// askTime goes through TimeStamp1000Date, unlike the real-time parser, which uses
			// TimeStampDate.
			answerRecord.strAskTime = DateFormatUtil
					.TimeStamp1000Date(jsonObject.optString("askTime"));
			// Codes 2, 6 and 100 get their own labels; a missing status reads as 0 and, like every
			// other code, falls to the last label.
			int status = jsonObject.optInt("status");
			if (status == 2) {
				answerRecord.statusStr = "未解答";
			} else if (status == 6) {
				answerRecord.statusStr = "解答中";
			} else if (status == 100) {
				answerRecord.statusStr = "分配中";
			} else if (status == 2) {
				answerRecord.statusStr = "追问解答中";
			} else {
				answerRecord.statusStr = "已解答";
			}

			answerRecords.add(answerRecord);
		}

		return answerRecords;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, " fragment on destory");
	}
}
