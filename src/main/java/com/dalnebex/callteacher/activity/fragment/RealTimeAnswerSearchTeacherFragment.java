/*
 * Shows a list of teachers that switches between a recommended list and name-search results driven
 * by a SearchView. After the activity is created it sets up the action bar and views, then loads
 * the recommended list. Each query change or submit calls loading, which sends a blank key to the
 * recommended request and any other key to a background SearchTask, cancelling an unfinished one
 * first. Both paths replace the ListView adapter, and goDetails maps a tapped row position back
 * into the teachers list to open the detail screen.
 */
package com.dalnebex.callteacher.activity.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import com.jxl.netframe.NetCenter;
import com.jxl.netframe.RequestParameter;
import com.dalnebex.answeronline.android.vo.Teacher;
import com.dalnebex.callteacher.activity.CompressAsyncHttpResponseHandler;
import com.dalnebex.callteacher.activity.RealTimeAnswerTeacherDetailActivity;
import com.dalnebex.callteacher.activity.adapter.RealTimeAnswerTeacherItemAdapter;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.utils.HttpUtils;
import com.dalnebex.callteacher.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("ValidFragment")
public class RealTimeAnswerSearchTeacherFragment extends Fragment {
	private static final String TAG = RealTimeAnswerSearchTeacherFragment.class.getName();
	private SearchView searchView;
	private ListView list;

	public static RealTimeAnswerSearchTeacherFragment newInstance() {
		RealTimeAnswerSearchTeacherFragment fg = new RealTimeAnswerSearchTeacherFragment();
		return fg;
	}

	/**
	 * Both callbacks search, so every keystroke starts a new request, not just submit; returning
	 * true marks the event as handled.
	 */
	private SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextChange(String newText) {
			loading(newText);
			return true;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			loading(query);
			return true;
		}

	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		// getView() is non-null here because onCreateView has already returned the inflated root.
		initUI(getView());
		// A null key makes loading fall through to the recommended list, so that list is shown
		// before anything is typed.
		loading(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View root = inflater.inflate(R.layout.fragment_realtime_answer_search, container, false);
		return root;
	}

	/**
	 * 初始化UI对象
	 */
	private void initUI(View root) {
		searchView = (SearchView) root.findViewById(R.id.searcher_view);
		searchView.setOnQueryTextListener(listener);
		list = (ListView) root.findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				goDetails(position);
			}
		});
	}

	private void initActionBar() {
		ActionBar bar = getActivity().getActionBar();
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayUseLogoEnabled(true);
		bar.setHomeButtonEnabled(true);
		bar.setDisplayShowCustomEnabled(true);
		bar.setLogo(R.drawable.menu_icon);
		bar.setDisplayShowCustomEnabled(false);
		bar.setTitle(getString(R.string.string_search_teacher_label));
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	private SearchTask searchTask;

	/**
	 * 搜索名老师
	 * 
	 * @param key
	 *            关键字
	 */
	private void loading(String key) {
		// Null, empty and whitespace-only keys count as blank, e.g. "  " after trim is empty, so
		// clearing the box goes back to the recommended list.
		if (key == null || key.trim().isEmpty()) {
			if (null != searchTask) {
				searchTask.cancel(true);
				// The cancelled task never reaches onPostExecute, which stops its spinner.
				if (getActivity() != null) {
					getActivity().setProgressBarIndeterminateVisibility(false);
				}
			}
			loadingFamousTeacher();
			return;
		}
		// Cancelling first keeps an older, slower search from overwriting newer results: typing
		// "ab" starts a task for "a", and the "b" keystroke cancels it, so only the "ab" task
		// reaches onPostExecute.
		if (null != searchTask && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
			searchTask.cancel(true);
		}
		this.searchTask = new SearchTask();
		searchTask.execute(key);
	}

	/**
	 * 下载名师
	 */
	private void loadingFamousTeacher() {
		// This request carries only the username, and its adapter is flagged to show the famous
		// style.
		RequestParameter rq = RequestParameter.build("http://service.example/teachers/recommendation");
		rq.put("username", PreferencesUtil.getUserName(getActivity()));
		NetCenter.getInstance().get(rq, new CompressAsyncHttpResponseHandler<ArrayList<Teacher>>(getActivity()) {

			@Override
			protected ArrayList<Teacher> cOnParser(String response) throws Exception {
				Log.d(TAG, "on parser famous:" + response);
				// The parsed list is assigned to teachers as well as returned.
				teachers = RealTimeAnswerTeacherFragment.parser(response);
				return teachers;
			}

			@Override
			protected void cOnFinished(RequestParameter arg0, ArrayList<Teacher> teachers) {
				Log.d(TAG, "famous:" + teachers);
				Log.d(TAG, "famous size:" + teachers.size());
				// The response can arrive after the fragment is detached, when getActivity is
				// null, so the adapter is not built then.
				if (getActivity() == null) {
					return;
				}
				RealTimeAnswerTeacherItemAdapter adapter = new RealTimeAnswerTeacherItemAdapter(getActivity(),
						teachers);
				adapter.setShowFamous(true);
				list.setAdapter(adapter);
			}

			@Override
			protected void cOnFailed(RequestParameter arg0, Exception arg1) {
				Log.d(TAG, "on failed :" + arg1.getMessage());
			}

			@Override
			protected void cOnCompleted(RequestParameter arg0) {
				Log.d(TAG, "on completed:");

			}
		});
	}

	/**
	 * 进入详细的老师去信息
	 * 
	 * @param position
	 */
	private void goDetails(int position) {
		PreferencesUtil.remove(getActivity(), "subjectId");
		
		// The position indexes the teachers list, so that list must be the one the current adapter
		// was built from.
		Teacher teacher=teachers.get(position);
		Intent i = new Intent(getActivity(), RealTimeAnswerTeacherDetailActivity.class);
		i.putExtra("teacher", teacher);
		getActivity().startActivity(i);
	}

	/** 本地老师数组 */
	private ArrayList<Teacher> teachers;

	/**
	 * onPreExecute shows the activity's indeterminate spinner on the UI thread, doInBackground
	 * runs the blocking request on a worker thread, and onPostExecute hides the spinner and swaps
	 * the adapter.
	 */
	private class SearchTask extends AsyncTask<String, Void, ArrayList<Teacher>> {
		@Override
		protected void onPreExecute() {
			if (getActivity() != null) {
				getActivity().setProgressBarIndeterminateVisibility(true);
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Teacher> teachers) {
			Log.d(TAG, "on post execute teachers: " + teachers);
			if (RealTimeAnswerSearchTeacherFragment.this.getActivity() != null) {
				RealTimeAnswerSearchTeacherFragment.this.getActivity().setProgressBarIndeterminateVisibility(false);
			}
			// A null result means the request or parsing failed, so the previous list and adapter
			// stay as they were.
			if (teachers != null && RealTimeAnswerSearchTeacherFragment.this.getActivity() != null) {
				// The field is updated together with the adapter so that goDetails resolves
				// positions against the rows being shown.
				RealTimeAnswerSearchTeacherFragment.this.teachers = teachers;
				RealTimeAnswerTeacherItemAdapter adapter = new RealTimeAnswerTeacherItemAdapter(
						RealTimeAnswerSearchTeacherFragment.this.getActivity(), teachers);
				Log.d(TAG, "on post execute adapter: " + adapter);
				list.setAdapter(adapter);
			}
		}

		@Override
		protected ArrayList<Teacher> doInBackground(String... params) {
			try {
				// This runs on a worker thread. If the fragment is detached, getActivity returns
				// null, and the resulting exception is caught below.
				SharedPreferences pref = getActivity().getSharedPreferences("userInform", 0);
				Map<String, String> data = new HashMap<String, String>();
				// If no grade was ever stored, the default -1 is sent as the string "-1".
				String gradeId = String.valueOf(pref.getInt("gradeID", -1));
				data.put("gradeId", gradeId);
				data.put("teacherName", params[0]);
				data.put("showvip", "true");
				data.put("username", PreferencesUtil.getUserName(getActivity()));

				String response = HttpUtils.executeGetRequest("http://service.example/teachers", data);
				ArrayList<Teacher> teachers = RealTimeAnswerTeacherFragment.parser(response);
				return teachers;

			} catch (Exception e) {
				Log.d(TAG, "get teacher info wrong", e);
				// Returning null on any exception tells onPostExecute to leave the list unchanged.
				return null;
			}
		}

	}

}
