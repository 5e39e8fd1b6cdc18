/*
 * Fetches the recommended teachers, maps each JSON entry to a Teacher and shows them in the list.
 * onActivityCreated runs three steps in order: it sets the empty-list text, configures the action
 * bar, then starts the request. Each successful response installs a new adapter, replacing any
 * earlier one. Failures and completion are only logged, so the list keeps its previous contents or
 * the empty text.
 */
package com.dalnebex.callteacher.activity.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.jxl.netframe.NetCenter;
import com.jxl.netframe.RequestParameter;
import com.dalnebex.answeronline.android.vo.AnswerRecord;
import com.dalnebex.answeronline.android.vo.Teacher;
import com.dalnebex.callteacher.activity.CompressAsyncHttpResponseHandler;
import com.dalnebex.callteacher.activity.adapter.RealTimeAnswerTeacherItemAdapter;
import com.dalnebex.callteacher.mobile.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class RealTimeAnswerFamousFragment extends ListFragment {

	private static final String TAG = "RealTimeAnswerFamousFragment";
	/**
	 * 问答记录
	 */
	private ArrayList<AnswerRecord> answerRecords;

	public static RealTimeAnswerFamousFragment newInstance() {
		RealTimeAnswerFamousFragment fg = new RealTimeAnswerFamousFragment();
        return fg;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "on activty created, activity instance is: "
				+ getActivity());
		// Needs the activity to exist, which is why setup runs here and not in onCreate:
		// getActivity().getActionBar() and getString both depend on it.
		initUI();
		initActionBar();
		loading();
	}

	private void initActionBar() {
		ActionBar bar = getActivity().getActionBar();
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayUseLogoEnabled(true);
		bar.setHomeButtonEnabled(true);
		// The later setDisplayShowCustomEnabled(false) overrides this call, so the bar ends up
		// showing the logo and title with no custom view.
		bar.setDisplayShowCustomEnabled(true);
		bar.setLogo(R.drawable.menu_icon);
		bar.setDisplayShowCustomEnabled(false);
		bar.setTitle(getString(R.string.string_famous_log));
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	private void initUI() {
		// Shown by ListFragment while no adapter is set or the adapter is empty.
		setEmptyText("未找到名师...");
	}

	public void loading() {
		RequestParameter rq = RequestParameter
				.build("http://www.school.example/teachers/recommendation");
		NetCenter.getInstance().get(rq,
				new CompressAsyncHttpResponseHandler<ArrayList<Teacher>>(
						getActivity()) {

					@Override
					protected ArrayList<Teacher> cOnParser(String response)
							throws Exception {
						Log.d(TAG, "on parser famous:" + response);
						ArrayList<Teacher> teachers = new ArrayList<Teacher>();
						JSONObject json = new JSONObject(response);
						JSONArray jsonArray = json.optJSONArray("teachers");
						// Each array element becomes one Teacher, in server order, and missing
						// keys fall back to optString/optInt defaults (empty string, 0). So an
						// entry with no "statusCode" gets status 0.
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = (JSONObject) jsonArray
									.opt(i);
							Teacher t = new Teacher();
							t.realName = jsonObject.optString("realname");
							t.brief = jsonObject.optString("introduction");
							t.teacherId = jsonObject.optInt("teacherId");
							t.portrait = jsonObject.optString("portrait");
							t.loginName = jsonObject.optString("username");
							// 科目
							jsonObject.optInt("subjectId");
							t.rank = jsonObject.optString("rankStr");
							t.graduateSchoolStr = jsonObject.optString("graduateSchoolStr");
							t.statusName = jsonObject
									.optString("answerStatusName");
							t.waitnum = jsonObject
									.optInt("teacherAnsweringCount");
							t.status = jsonObject.optInt("statusCode");
							teachers.add(t);
						}
						return teachers;
					}

					@Override
					protected void cOnFinished(RequestParameter request,
							ArrayList<Teacher> response) {
						Log.d(TAG, "famous:" + response);
						Log.d(TAG, "famous size:" + response.size());
						// A fresh adapter is built on every success, not updated in place, so
						// calling loading again replaces the whole list.
						RealTimeAnswerTeacherItemAdapter adapter = new RealTimeAnswerTeacherItemAdapter(
								getActivity(), response);
						setListAdapter(adapter);
					}

					@Override
					protected void cOnFailed(RequestParameter request,
							Exception exception) {
						Log.d(TAG, "on failed :" + exception.getMessage());
					}

					@Override
					protected void cOnCompleted(RequestParameter request) {
						Log.d(TAG, "on completed:");
					}
				});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, " fragment on destory");
	}

}
