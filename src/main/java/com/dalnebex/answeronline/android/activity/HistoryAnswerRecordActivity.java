/*
 * Shows the signed-in user's history of answer sessions as a list loaded from the server,
 * optionally narrowed to a date range. Each search runs in a SearchAnswerRecordTask whose
 * doInBackground calls searchAnswerRecord. Its parser turns every JSON record into an AnswerRecord
 * and passes it back through onFound and publishProgress, so onProgressUpdate can add it to both
 * answerRecordList and the adapter. Dismissing a date picker starts a ranged search, the cancel
 * button reloads the full history, and the up and down buttons reverse the current order. Each new
 * task clears the shared list and adapter before its results arrive.
 */
package com.dalnebex.answeronline.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnebex.answeronline.android.adapter.AnswerRecordAdapter;
import com.dalnebex.answeronline.android.popwindow.DatePickerAction;
import com.dalnebex.answeronline.android.popwindow.PopupQuickAction;
import com.dalnebex.answeronline.android.utils.Constant;
import com.dalnebex.answeronline.android.utils.ConstantVa;
import com.dalnebex.answeronline.android.utils.DateFormatUtil;
import com.dalnebex.answeronline.android.utils.HttpUtils;
import com.dalnebex.answeronline.android.utils.ScreenManager;
import com.dalnebex.answeronline.android.utils.SearchListener;
import com.dalnebex.answeronline.android.utils.UserTask;
import com.dalnebex.answeronline.android.vo.AnswerRecord;
import com.dalnebex.callteacher.mobile.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  历史答疑记录入口
 */
public class HistoryAnswerRecordActivity extends Activity implements View.OnClickListener{
	protected static final String TAG = "HistoryAnswerRecordActivity";
	/* start- widget */
	private AnswerRecordAdapter aRecordAdapter;
	private ListView answerRecordListView;
	private Button datePickerStart;
	private Button datePickerEnd;
	private Button dateFilterButton;
	private Button cancelDateFilter;
	private ImageView iv_icon;
	/* end- widget */
	private Button answerRecordDown;
	private Button answerRecordUp;
	private DatePickerAction datePickerStartAction;
	private DatePickerAction datePickerEndAction;
	private Button exit_answer;
	private PopupQuickAction popupQuickAction;
	
	/**
	 * Mirrors the adapter contents; answerRecordSort rebuilds the adapter from this list, so every
	 * record must be added to both.
	 */
	private List<AnswerRecord> answerRecordList=new ArrayList<AnswerRecord>();
	/**
	 * The only live search; startSearch cancels it before starting another.
	 */
	private SearchAnswerRecordTask searchTask;
	/**
	 * Container of the date pickers; it is shown in place of dateFilterButton and hidden again
	 * when the filter is cancelled.
	 */
	private ViewGroup mTrack;
	private TextView tv_SelfName;
	private TextView onlineAnswer_Name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_answer);
		// 添加Activity到堆栈
		ScreenManager.getScreenManager().pushActivity(this);
		// Order matters: setupViews finds onlineAnswer_Name and iv_icon, which setValues uses, and
		// it also starts the first unfiltered search.
		setupViews();
		setValues();
		initViewAction();
	}
	private void initViewAction(){
		popupQuickAction=new PopupQuickAction(this, 0,
				R.layout.myinfo);
	}
	private void setupViews() {
		mTrack= (ViewGroup) findViewById(R.id.history_answer_datepicker);
		findViewById(R.id.seach_teacher).setVisibility(View.INVISIBLE);
		aRecordAdapter=new AnswerRecordAdapter(this);
		answerRecordListView=(ListView) findViewById(R.id.answer_record_listview);
		answerRecordListView.setAdapter(aRecordAdapter);
		answerRecordListView.setItemsCanFocus(false);
		answerRecordListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		tv_SelfName= (TextView) findViewById(R.id.tv_SelfName);
		// Falls back to a fixed placeholder text when no user entity is held.
		tv_SelfName.setText((ConstantVa.publicLrentity!=null)?ConstantVa.publicLrentity.getNickname():"未获得");
		datePickerStart=(Button) findViewById(R.id.datepicker_start);
		datePickerEnd=(Button) findViewById(R.id.datepicker_end);
		dateFilterButton=(Button) findViewById(R.id.date_filter);
		cancelDateFilter=(Button) findViewById(R.id.cancel_date_filter);
		answerRecordDown=(Button) findViewById(R.id.answer_record_down);
		answerRecordUp=(Button) findViewById(R.id.answer_record_up);
		// 设置按钮的单击事件
		setOnClickEvent();
		// Must run before any date button can be clicked, because onClick calls show on both
		// picker actions.
		setupDatePicker();
		// 加载答疑记录
		if (ConstantVa.publicLrentity != null) {
			startSearch(ConstantVa.publicLrentity.getNickname());
		}
		// 退出答疑
		findViewById(R.id.exit_answer).setOnClickListener(this);
		
		onlineAnswer_Name=(TextView) findViewById(R.id.onlineAnswer_Name);
		iv_icon=(ImageView) findViewById(R.id.iv_icon);
		iv_icon.setOnClickListener(this);
	}
	
	
	
	private void setValues(){
		onlineAnswer_Name.setText("答疑记录");
		iv_icon.setImageBitmap(ConstantVa.myPortraitBitmap);
	}
	
	

	/**
	 * 日期选择框关闭时恢复样式，并按所选日期搜索答疑记录
	 */
	private DatePickerAction.OnDismissListener onDismissListener = new DatePickerAction.OnDismissListener() {

		@Override
		public void onDismiss() {
			// Undoes the highlight that onClick set when the picker was opened.
			datePickerStart.setBackgroundResource(R	.drawable.datepicker_normal);
			datePickerEnd.setBackgroundResource(R	.drawable.datepicker_normal);
			// Searches only when both dates have text; dismissing after picking just one date
			// leaves the tags unchanged.
			if (!isNullOrEmpty(datePickerStart.getText().toString())
					&& !isNullOrEmpty(datePickerEnd.getText().toString())) {
				// 搜索文字都不为空
				if (DateFormatUtil.dateCompare(datePickerStart.getText().toString(),
						datePickerEnd.getText().toString())) {
					// 结束时间大于开始事件
					if (datePickerStart.getTag() == null
							&& datePickerEnd.getTag() == null) {
						// 第一次搜索
						try {

							String username = ConstantVa.publicLrentity.getNickname();
							// The start text gets " 00:00:00" and the end text gets " 23:59:59",
							// so the range covers both whole days; dateFormat then converts each
							// string before the search.
							String dateStartString = datePickerStart.getText()
									.toString() + " 00:00:00";
							String dateEndString = datePickerEnd.getText().toString()
									+ " 23:59:59";
							String dateStart = DateFormatUtil
									.dateFormat(dateStartString);
							String dateEnd = DateFormatUtil
									.dateFormat(dateEndString);
							startSearch(username, dateStart, dateEnd);
						} catch (Exception e) {
							// Any failure while building the range is only logged, and the list
							// keeps its current contents.
							Log.e(TAG, "search history error", e);
						}
					} else {
						// 选择其它日期
						if (!datePickerStart.getTag().toString()
								.equals(datePickerStart.getText())
								|| !datePickerEnd.getTag().toString()
										.equals(datePickerEnd.getText())) {
							try {
								String username = ConstantVa.publicLrentity
										.getNickname();
								String dateStartString = datePickerStart
										.getText().toString() + " 00:00:00";
								String dateEndString = datePickerEnd.getText()
										.toString() + " 23:59:59";
								String dateStart = DateFormatUtil
										.dateFormat(dateStartString);
								String dateEnd = DateFormatUtil
										.dateFormat(dateEndString);
								startSearch(username, dateStart, dateEnd);
							} catch (Exception e) {
								Log.e(TAG, "search history error", e);
							}
						}
					}
				} else {
					// When the date comparison fails only a log line is written, yet the tags
					// below are still updated to the current texts.
					Log.i(TAG, "setup date picker error");
				}

				// Stores the current texts for the next dismiss to compare against.
				datePickerStart.setTag(datePickerStart.getText().toString());
				datePickerEnd.setTag(datePickerEnd.getText().toString());
			}
		}
	};

	private void setupDatePicker() {
		// Two separate pickers share one dismiss listener, so dismissing either one re-checks both
		// dates.
		datePickerStartAction = new DatePickerAction(this);
		datePickerEndAction = new DatePickerAction(this);
		datePickerStartAction.setOnDismissListener(onDismissListener);
		datePickerEndAction.setOnDismissListener(onDismissListener);
	}

	/**
	 * 设置按钮的单击事件
	 */
	private void setOnClickEvent() {
		dateFilterButton.setOnClickListener(this);
		cancelDateFilter.setOnClickListener(this);
		datePickerStart.setOnClickListener(this);
		datePickerEnd.setOnClickListener(this);
		answerRecordDown.setOnClickListener(this);
		answerRecordUp.setOnClickListener(this);
	}

	/**
	 * 显示datepicker区域
	 */
	private void showDatePickerArea() {
		dateFilterButton.setVisibility(View.GONE);
		mTrack.setVisibility(View.VISIBLE);
	}

	/**
	 * 不显示datepicker区域
	 */
	private void onShowDatePickerArea() {
		dateFilterButton.setVisibility(View.VISIBLE);
		mTrack.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.exit_answer:
			finish();
			break;
		case R.id.iv_icon:
			popupQuickAction.show(iv_icon);
			break;
		case R.id.cancel_date_filter:
			// Hides the picker area and reloads the full history; the date texts and tags are kept
			// as they are.
			onShowDatePickerArea();
			if (ConstantVa.publicLrentity != null) {
				startSearch(ConstantVa.publicLrentity.getNickname());
			}
			break;
		case R.id.datepicker_start:
			// The highlight stays until the shared dismiss listener resets it.
			v.setBackgroundResource(R.drawable.datepicker_normal_selected);
			datePickerStartAction.show(v);
			break;
		case R.id.datepicker_end:
			v.setBackgroundResource(R.drawable.datepicker_normal_selected);
			datePickerEndAction.show(v);
			break;
		case R.id.date_filter:
			showDatePickerArea();
			break;
		case R.id.answer_record_down:
			// Each sort button hides itself and shows the other, and both call answerRecordSort,
			// which only reverses the current order, so every press flips the list.
			answerRecordDown.setVisibility(View.GONE);
			answerRecordUp.setVisibility(View.VISIBLE);
			answerRecordSort();
			break;
		case R.id.answer_record_up:
			answerRecordUp.setVisibility(View.GONE);
			answerRecordDown.setVisibility(View.VISIBLE);
			answerRecordSort();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 根据搜索条件到后台搜索
	 */
	private void searchAnswerRecord(String[] params,
			final SearchListener listener) {
		try {
			Map<String, String> map = new HashMap<String, String>();
			Log.d("deubg", "username:"+params[0]);
			// A single parameter searches by username only; otherwise three entries are read
			// (username, start, end), and a two-entry array would throw and be caught below.
			if(params.length==1){
				map.put("username", params[0]);
			}else{
				map.put("username", params[0]);
				map.put("dateStart", params[1]);
				map.put("dateEnd", params[2]);
			}
			
			HttpUtils.ResponseParser parser = new HttpUtils.ResponseParser() {
				@Override
				public void parseResponse(InputStream is) throws IOException,
						JSONException {
					String string = HttpUtils.convertStreamToString(is);
					JSONObject jsonObject = new JSONObject(string);
					// The response must be an object holding a "records" array; a missing key
					// throws JSONException out of parseResponse.
					JSONArray recordsJsonArray = jsonObject.getJSONArray("records");
					for (int i = 0; i < recordsJsonArray.length(); i++) {
						JSONObject recordObject = (JSONObject) recordsJsonArray.opt(i);
						// 填充AnswerRecord对象

						AnswerRecord record = new AnswerRecord();
		
						// A 1-based position in server order; it is not renumbered when the list
						// is reversed.
						record.index=i+1;
						record.answerId = recordObject.getInt("answerId");
						String beginTimeStr = recordObject.getString("beginTime");
						// An empty timestamp is replaced by "0" before conversion.
						if (beginTimeStr.equals("")) {
							beginTimeStr="0";
						}
						record.beginTime = DateFormatUtil.TimeStampDate(beginTimeStr);
						record.subjectName = recordObject.getString("subject.name");
						record.teacherName = recordObject.getString("teacher.user.fullName") + "老师";
						String answerTimeStr = recordObject.getString("answerTime");
						if (answerTimeStr.equals("")) {
							answerTimeStr="0";
						}
						// 秒数四舍五入为分钟
						int answerTimeInt = (Integer.valueOf(answerTimeStr)+30)/60 ;
						if(answerTimeInt<1){
							record.answerTime = "小于1分钟";
						}else {
							record.answerTime = answerTimeInt + "分钟";
						}
						
						// Ratings "3", "2" and "1" map to labels and an empty value gets the
						// no-rating label; any other value leaves record.point unassigned.
						String point = recordObject.getString("point");
						if (point != null && !point.equals("")) {
							if (point.equals("3")) {
								record.point = "我懂了";
							} else if(point.equals("2")) {
								record.point = "一般";
							} else if(point.equals("1")) {
								record.point = "不太懂";
							}
						} else {
							record.point = "无评价";
						}
						
						record.teacherId = recordObject.getString("teacher.teacherId");
						record.grade = recordObject.getString("grade.name");
						// The portrait is the only optional field here; getString throws
						// JSONException for any other missing key.
						if (recordObject.has("teacher.portrait")) {
							record.portrait = recordObject.getString("teacher.portrait");
						} else {
							record.portrait = "";
						}
						record.loadImg();
						
						// Each record is passed to the listener, which adds it on the UI thread to
						// answerRecordList (reversed later by answerRecordSort) and the list view,
						// so the list view fills while parsing is still going on.
						listener.onFound(record);
					}
				}
			};

			// Sends the map as the parameters of a GET request and hands the response to the
			// parser above.
			HttpUtils.executeGetRequest(this, Constant.searchHistoryUrl, map,
					parser);
		} catch (Exception e) {
			// A failure is only logged, so records delivered before it stay in the list.
			Log.e(TAG, "error", e);
		}
	}
	
	private void answerRecordSort(){
		// Reverses the list in place, then refills the adapter so the view shows the new order.
		Collections.reverse(answerRecordList);
		aRecordAdapter.clear();
		for(AnswerRecord aRecord : answerRecordList){
			aRecordAdapter.add(aRecord);
		}
	}
	
	/**
	 * 判断字符串是否为空
	 */
	public static boolean isNullOrEmpty(String string) {
		return null == string || string.length() == 0;
	}
	
	private void startSearch(String... params) {
		// Cancelling keeps an older search from mixing its records into the new results, because
		// onFound and onProgressUpdate drop records once their task is cancelled.
		if (searchTask != null) {
			searchTask.cancel(true);
		}
		searchTask = new SearchAnswerRecordTask();
		searchTask.execute(params);
	}
	
	/**
	 * 异步获取答疑结果集合
	 */
	private class SearchAnswerRecordTask extends
			UserTask<String, AnswerRecord, Void> implements SearchListener {
		
		@Override
		public void onPreExecute(){
			// Both collections are emptied before each search so results never accumulate across
			// searches.
			aRecordAdapter.clear();
			answerRecordList.clear();
		}
		
		@Override
		public Void doInBackground(String... params) {
			// The task passes itself as the listener, which routes parsed records into
			// publishProgress.
			searchAnswerRecord(params, this);
			return null;
		}
		
		@Override
		public void onProgressUpdate(AnswerRecord... values) {
			if (isCancelled()) {
				return;
			}
			for (AnswerRecord record : values) {
				answerRecordList.add(record);
				aRecordAdapter.add(record);
			}
		}
		
		@Override
		public void onFound(final Object obj) {
			// Null records are ignored.
			if(null==obj||isCancelled()){
				return;
			}
			publishProgress((AnswerRecord)obj);
		}
	}
}
