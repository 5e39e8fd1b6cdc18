/*
 * Lets the user search for teachers by name within a subject and grade, then open a quick action
 * on a chosen result. The search button checks the query, disables itself and starts
 * SearchTeacherTask, whose background step calls serachTeacher. That method sends a GET request
 * with the name, the stored gradeId and an optional subjectId, parses the teachers array, and
 * passes each Teacher to the task's onFound, which publishes it to the grid adapter on the UI
 * thread. After parsing, serachTeacher posts SUCCESS or ERROR to handler, which shows the result
 * count, dismisses the progress dialog and re-enables the button. The field count is shared by the
 * parser, the task and the handler.
 */
package com.dalnebex.answeronline.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnebex.answeronline.android.adapter.TeacherAdapter;
import com.dalnebex.answeronline.android.popwindow.PopupQuickAction;
import com.dalnebex.answeronline.android.popwindow.QuickAction;
import com.dalnebex.answeronline.android.utils.Constant;
import com.dalnebex.answeronline.android.utils.ConstantVa;
import com.dalnebex.answeronline.android.utils.HttpUtils;
import com.dalnebex.answeronline.android.utils.MyUtils;
import com.dalnebex.answeronline.android.utils.ScreenManager;
import com.dalnebex.answeronline.android.utils.SearchListener;
import com.dalnebex.answeronline.android.utils.UserTask;
import com.dalnebex.answeronline.android.vo.SearchResult;
import com.dalnebex.answeronline.android.vo.Teacher;
import com.dalnebex.callteacher.mobile.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeachActivity extends Activity implements View.OnClickListener {
	private ViewGroup mTrack;
	private GridView seachTeacherGrid;
	private ImageView iv_icon;
	private EditText editText;
	private Button buttonGo, exit_answer;
	private TextView seachResult, tv_SelfName;
	/**
	 * Number of teachers in the last response. It is reset to 0 before each search, set from the
	 * array length while parsing, and shown by handler.
	 */
	private int count;
	private SearchResult seachResultVo;
	private TeacherAdapter seachTeacherAdapter;
	/**
	 * Message codes posted to handler from the background search; they only need to differ from
	 * each other.
	 */
	private static final int SUCCESS = 111;
	private static final int ERROR = 222;
	private String subjectId, subjectName;
	ProgressDialog progressDialog;
	private PopupQuickAction popupQuickAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.seach_teacher);
		ScreenManager.getScreenManager().pushActivity(this);
		setupViews();
		inputMethodOpen();
		initViewAction();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// The shared flag is cleared before finishing, so a later restart does not finish this
		// screen again.
		if (Constant.needToGoToHome) {
			Constant.needToGoToHome = false;
			finish();
		}
	}

	private void setupViews() {
		QuickAction quickAction = new QuickAction(this);
		subjectName = getIntent().getStringExtra("subjectName");
		subjectId = getIntent().getStringExtra("subjectId");
		findViewById(R.id.seach_teacher).setVisibility(View.INVISIBLE);

		mTrack = (ViewGroup) findViewById(R.id.seach_result_tracks);
		mTrack.setVisibility(View.INVISIBLE);

		((TextView) findViewById(R.id.onlineAnswer_Name))
				.setText("搜索" + subjectName + "老师");
		seachResult = (TextView) mTrack.findViewById(R.id.seach_result);

		tv_SelfName = (TextView) findViewById(R.id.tv_SelfName);
		tv_SelfName
				.setText(ConstantVa.publicLrentity != null ? ConstantVa.publicLrentity
						.getNickname() : "未获得");

		buttonGo = (Button) findViewById(R.id.button_go);
		editText = (EditText) findViewById(R.id.input_search_query);
		// Without focus the hint falls back to the view's tag; a missing tag throws
		// NullPointerException, which is caught, leaving the hint unchanged.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				try {
					EditText editView = (EditText) v;
					if (!hasFocus) {
						editView.setHint(editView.getTag().toString());
					} else {
						editView.setHint("输入您想要查找的" + subjectName + "老师姓名");
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}

			}

		});
		buttonGo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String nameString = editText.getText().toString().trim();
				// An empty query, or one rejected by the MyUtils character check, clears the field
				// and starts no search. Otherwise the button stays unclickable until handler
				// re-enables it, so searches cannot overlap.
				if (nameString.equals("")
						|| !MyUtils
								.isContainNumberLetterCharacterUnderline(nameString)) {
					editText.setText("");
					return;
				} else {
					v.setClickable(false);

				}
				// The untrimmed text is sent, while the check above used the trimmed copy.
				new SearchTeacherTask().execute(editText.getText().toString());
				hideInputMethod();
			}
		});
		seachTeacherGrid = (GridView) findViewById(R.id.seach_teacherGrid);
		seachTeacherAdapter = new TeacherAdapter(this);
		seachTeacherGrid.setAdapter(seachTeacherAdapter);
		seachTeacherGrid.setNumColumns(4);
		seachTeacherGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				seachResultVo = (SearchResult) parent.getItemAtPosition(position);

				// The result is tagged with this subject only when the screen was given a subjectId
				// other than "0" and a name. parseInt throws if subjectId is not numeric.
				if (subjectId != null && !subjectId.equals("0") && !subjectName.equals("")) {

					seachResultVo.subjectId = Integer.parseInt(subjectId);

					seachResultVo.subjectName = subjectName;
					seachResultVo.isSubjectSingle = true;

				}
				// One QuickAction, created at the top of setupViews, is reused for every tapped
				// result.
				quickAction.show(view, seachResultVo);

			}
		});
		findViewById(R.id.exit_answer).setOnClickListener(this);

		iv_icon = (ImageView) findViewById(R.id.iv_icon);
		iv_icon.setOnClickListener(this);
		iv_icon.setImageBitmap(ConstantVa.myPortraitBitmap);
	}

	private void hideInputMethod() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	private void initViewAction() {
		popupQuickAction = new PopupQuickAction(this,
				0, R.layout.myinfo);
	}

	// 自动打开输入键盘
	private void inputMethodOpen() {
		// A one-shot Timer waits 300 ms, toggles the soft keyboard once, then cancels itself; run
		// executes on the Timer's own thread, not the UI thread.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager imm = (InputMethodManager) editText
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				timer.cancel();
			}
		}, 300);
	}

	private class SearchTeacherTask extends
			UserTask<String, Teacher, Void> implements SearchListener {
		@Override
		public void onPreExecute() {
			// Runs on the UI thread before the background work, so results from the previous
			// search are cleared first.
			count = 0;
			seachTeacherAdapter.clear();
			progressDialog = MyUtils.myProgressDialog(SeachActivity.this);
			progressDialog.show();
		}

		@Override
		public Void doInBackground(String... params) {
			// Only the first parameter is used, as the teacher name.
			serachTeacher(params[0], this);
			return null;
		}

		@Override
		public void onProgressUpdate(Teacher... values) {
			for (Teacher param : values) {
				seachTeacherAdapter.add(new SearchResult(param));
			}
		}

		/**
		 * Called by the parser on the background thread once per teacher. publishProgress hands
		 * the teacher to onProgressUpdate on the UI thread, and this step is skipped once the task
		 * is cancelled.
		 */
		public void onFound(Object property) {
			if (property != null && !isCancelled()) {
				publishProgress((Teacher) property);
			}
			System.out.println("ssssssssssssssssss" + count);
			// When the response holds a single teacher, the dialog is dismissed here; for larger
			// results, handler dismisses it.
			if (count == 1 || count == 0) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Runs on the background thread; listener receives the parsed teachers in array order.
	 */
	private void serachTeacher(final String teacherName, SearchListener listener) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("teacherName", teacherName);
		parameters.put("gradeId", MyUtils.getMySP(this, "userInform", "gradeId",
				Integer.class).toString());
		// subjectId is sent only when the intent supplied one.
		if (subjectId != null) {
			parameters.put("subjectId", subjectId);
		}
		Log.e("gradeId",
				MyUtils.getMySP(this, "userInform", "gradeId", Integer.class)
						.toString());
		// Reset so that a request that never reaches parsing leaves count at 0, which triggers
		// ERROR below.
		count = 0;
		try {
			HttpUtils.executeGetRequest(
					this,
					Constant.searchTeachersUrl,
					parameters,
					new HttpUtils.ResponseParser() {
						@Override
						public void parseResponse(InputStream stream)
								throws IOException, JSONException {

							String responseJsonText = HttpUtils
									.convertStreamToString(stream);
							JSONObject jsonObject = new JSONObject(
									responseJsonText);
							JSONArray jsonArray = jsonObject
									.getJSONArray("teachers");
							// count is set before any teacher is reported, so onFound already sees
							// the full total.
							count = jsonArray.length();
							for (int i = 0; i < count; i++) {
								JSONObject obj = (JSONObject) jsonArray.opt(i);
								Teacher t = new Teacher();
								t.realName = obj.getString("realname");
								// A gender of "男" maps to sex 1, and any other value maps to 0.
								t.sex = obj.getString("gender").equals("男") ? 1
										: 0;
								t.brief = obj.getString("introduction");
								t.teacherId = obj.getInt("teacherId");
								t.portrait = obj.getString("portrait");
								t.statusName = obj
										.getString("answerStatusName");
								t.waitnum = obj.getInt("teacherAnsweringCount");
								t.status = obj.getInt("statusCode");
								// A missing key makes getString or getInt throw JSONException,
								// which stops the remaining entries; teachers already reported
								// stay in the grid.
								listener.onFound(t);
							}
							// SUCCESS is posted only after every entry has been parsed.
							handler.sendEmptyMessage(SUCCESS);
						}
					});
			// If count is still 0 here, ERROR is posted, and it reports zero teachers.
			if (count == 0) {
				handler.sendEmptyMessage(ERROR);
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(ERROR);
			e.printStackTrace();
		}
	}

	/**
	 * Created on the UI thread along with the activity, so handleMessage runs there and may update
	 * views after the background search.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				mTrack.setVisibility(View.VISIBLE);
				// The count is added to the text; for example, 3 results end it with "老师:3个".
				seachResult.setText("找到可能叫\""
						+ editText.getText().toString().trim() + "\"的"
						+ subjectName + "老师:" + count + "个");
				progressDialog.dismiss();
				buttonGo.setClickable(true);
				break;
			// Shows the same text with a fixed count of 0.
			case ERROR:
				mTrack.setVisibility(View.VISIBLE);
				seachResult.setText("找到可能叫\""
						+ editText.getText().toString().trim() + "\"的"
						+ subjectName + "老师:0 个");
				progressDialog.dismiss();
				buttonGo.setClickable(true);

			default:
				break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		// The exit button finishes the screen, and the portrait opens popupQuickAction anchored to
		// the icon.
		switch (v.getId()) {
		case R.id.exit_answer:
			finish();
			break;
		case R.id.iv_icon:
			popupQuickAction.show(iv_icon);
			break;
		}
	}
}
