/*
 * Shows the user's current grade and lets them pick a new one from two grids, one per school
 * stage. onCreate binds the views and reads the login entity from the intent. It builds two empty
 * adapters and starts SearchTeacherTask, which fetches the grade tree and routes each child grade
 * into one grid by its parent's name. A tap stores the choice in static fields that outlive the
 * activity, blocks taps for 300 ms, saves the grade id to preferences and the shared login entity,
 * then updates the label through the handler.
 */
package com.dalnebex.answeronline.android.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnebex.answeronline.android.adapter.AnswerGradeAdapter;
import com.dalnebex.answeronline.android.popwindow.PopupQuickAction;
import com.dalnebex.answeronline.android.utils.Constant;
import com.dalnebex.answeronline.android.utils.ConstantVa;
import com.dalnebex.answeronline.android.utils.HttpUtils;
import com.dalnebex.answeronline.android.utils.MyUtils;
import com.dalnebex.answeronline.android.utils.ScreenManager;
import com.dalnebex.answeronline.android.utils.SearchListener;
import com.dalnebex.answeronline.android.utils.UserTask;
import com.dalnebex.answeronline.android.vo.AnswerGrade;
import com.dalnebex.answeronline.android.vo.AnswerGradeAll;
import com.dalnebex.answeronline.android.vo.LoginReturnEntity;
import com.dalnebex.callteacher.mobile.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MygradeActivity extends Activity implements OnClickListener,
		OnItemClickListener {
	/**
	 * Set to this in onCreate; the adapters, the HTTP request and the toasts all use it.
	 */
	private Context context;
	private ImageView iv_icon;
	private TextView tv_mygrade, tv_myname;
	private Button seach_teacher;

	private TextView tv_SelfName, onlineAnswer_Name;

	private AnswerGradeAdapter answerGradeAdapter, answerGradeAdapterChuzhong;
	private GridView gv_xiaoxue, gv_chuzhong;
	private String userId;
	private int gradeId;

	/**
	 * These static fields hold the last pick across activity instances: sp is the position within
	 * the grid that isGrade names. Each grid tap sets them, and refreshValues resets them.
	 */
	public static boolean isCheck = true;
	private Button exit_answer;
	public static int sp = -1;
	public static String isGrade = "";
	/**
	 * When non-empty, this replaces the grade name from the intent in getIntentExtraInfo.
	 */
	public static String checkGradeName = "";// 年级名称

	private PopupQuickAction popupQuickAction;
	private ImageView iv_myportrait_prompt;

	private final String TAG = "MygradeActivity";
	private final String MYGRADE = "我的年级";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mygrade);
		MyUtils.myLog(TAG, "MygradeActivity is oncreate...");
		context = this;
		ScreenManager.getScreenManager().pushActivity(this);

		// Must run before getIntentExtraInfo, which writes to tv_mygrade and tv_myname that
		// initView assigns.
		initView();

		// gradeId must be read here, before the two adapters are built with it.
		getIntentExtraInfo();

		setXiaoxGridViewData();

		setChuzhongGridViewData();

		// Both grids start empty and fill as the task publishes grades.
		new SearchTeacherTask().execute();

		initViewAction();
	}

	/**
	 * Restores the default selection: no position, isCheck true, and an empty name so the grade
	 * from the intent shows again. It also clears Constant.needToGoToHome.
	 */
	public static void refreshValues() {
		sp = -1;
		isCheck = true;
		checkGradeName = "";
		Constant.needToGoToHome = false;
	}

	private void initViewAction() {
		popupQuickAction = new PopupQuickAction(this, 0, R.layout.myinfo);
	}

	private void getIntentExtraInfo() {
		MyUtils.myLog(TAG, "public realName:::  "+(ConstantVa.publicLrentity!=null?ConstantVa.publicLrentity.getRealName():null));
		// A LoginReturnEntity is expected under the "myinfos" extra.
		LoginReturnEntity lre = getIntent().getParcelableExtra("myinfos");
		tv_SelfName = (TextView) findViewById(R.id.tv_SelfName);
		tv_SelfName.setText(lre.getNickname());
		userId = lre.getUserId();
		tv_mygrade.setText(lre.getGradeName());
		gradeId = lre.getGradeId();
		tv_mygrade.setTextColor(Color.rgb(0x79, 0xd3, 0x17));
		tv_myname.setText(lre.getNickname());
		// If an earlier pick set checkGradeName, the label shows it instead of lre's grade name.
		if(!"".equals(checkGradeName)){
			tv_mygrade.setText(checkGradeName);
		}
	}

	private void initView() {
		// If a title-bar view is absent, its first use throws and is caught here. Only a log is
		// written, and the views below are still bound.
		try {
			onlineAnswer_Name = (TextView) findViewById(R.id.onlineAnswer_Name);
			onlineAnswer_Name.setText("我的年级");
			seach_teacher = (Button) findViewById(R.id.seach_teacher);
			seach_teacher.setVisibility(Button.INVISIBLE);

			exit_answer = (Button) findViewById(R.id.exit_answer);
			exit_answer.setOnClickListener(this);
		} catch (Exception e) {
			MyUtils.myLog(TAG, "未发现设置‘我的年级’控件、搜老师按钮和返回按钮");
		}
		tv_mygrade = (TextView) findViewById(R.id.tv_mygrade);
		tv_myname = (TextView) findViewById(R.id.tv_myname);
		iv_icon = (ImageView) findViewById(R.id.iv_icon);
		iv_icon.setOnClickListener(this);
		iv_icon.setImageBitmap(ConstantVa.myPortraitBitmap);
		
		iv_myportrait_prompt = (ImageView) findViewById(R.id.iv_myportrait_prompt);
		iv_myportrait_prompt.setImageBitmap(ConstantVa.myPortraitBitmap);
	}

	private void setXiaoxGridViewData() {
		gv_xiaoxue = (GridView) findViewById(R.id.gv_xiaoxue);
		answerGradeAdapter = new AnswerGradeAdapter(context, gradeId);
		gv_xiaoxue.setAdapter(answerGradeAdapter);
		gv_xiaoxue.setOnItemClickListener(this);
	}

	private void setChuzhongGridViewData() {
		gv_chuzhong = (GridView) findViewById(R.id.gv_chuzhong);
		answerGradeAdapterChuzhong = new AnswerGradeAdapter(context, gradeId);
		gv_chuzhong.setAdapter(answerGradeAdapterChuzhong);
		gv_chuzhong.setOnItemClickListener(this);
	}

	/**
	 * The network call runs in doInBackground. Each parsed grade comes back through onFound, and
	 * publishProgress hands it to onProgressUpdate, which fills the adapters.
	 */
	private class SearchTeacherTask extends
			UserTask<String, AnswerGrade, Void> implements SearchListener {

		@Override
		public Void doInBackground(String... params) {
			getAnswerGradeList(this);
			return null;
		}

		@Override
		public void onProgressUpdate(AnswerGrade... values) {
			// type holds the parent category's name; grades under any other category are not
			// added.
			for (AnswerGrade answerGrade : values) {
				if (answerGrade.type.equals("小学")) {
					answerGradeAdapter.add(answerGrade);
				} else if (answerGrade.type.equals("初中")) {
					answerGradeAdapterChuzhong.add(answerGrade);
				}
			}

		}

		@Override
		public void onPostExecute(Void ignore) {
		}

		@Override
		public void onFound(Object obj) {
			// Null results, and results that arrive after cancellation, are dropped.
			if (obj != null && !isCancelled()) {
				this.publishProgress((AnswerGrade) obj);
			}
		}
	}

	/**
	 * Sends a GET with no parameters and expects
	 * {"data":[{"id","name","children":[{"id","name"}]}]}. Each child is reported on its own as
	 * soon as it is parsed. On an IO or JSON error, the error is logged, and children already
	 * reported stay in the adapters.
	 */
	private void getAnswerGradeList(final SearchListener listen) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			HttpUtils.executeGetRequest(context,
					Constant.answerGradeList, map,
					new HttpUtils.ResponseParser() {
						@Override
						public void parseResponse(InputStream in)
								throws IOException, JSONException {
							String jsonStr = HttpUtils.convertStreamToString(in);
							JSONArray jsonArray = new JSONObject(jsonStr)
									.getJSONArray("data");
							int len = jsonArray.length();
							for (int i = 0; i < len; i++) {
								JSONObject jObj = (JSONObject) jsonArray.opt(i);

								AnswerGradeAll agAll = new AnswerGradeAll();
								agAll.gradeId = jObj.getString("id");
								agAll.name = jObj.getString("name");

								JSONArray childJsonArray = jObj
										.getJSONArray("children");
								int childLen = childJsonArray.length();
								for (int j = 0; j < childLen; j++) {
									JSONObject childJObj = (JSONObject) childJsonArray
											.opt(j);
									AnswerGrade ag = new AnswerGrade();
									ag.gradeId = childJObj.getString("id");
									ag.name = childJObj.getString("name");
									// For example, a child under the parent named "初中" gets type
									// "初中" and goes into answerGradeAdapterChuzhong.
									ag.type = agAll.name;
									listen.onFound(ag);
								}
							}
						}
					});
		} catch (IOException e) {
			MyUtils.myLog(TAG, "GET answerGradeList IOException");
			e.printStackTrace();
		} catch (JSONException e) {
			MyUtils.myLog(TAG, "GET answerGradeList JSONException");
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Back finishes the activity; the portrait shows the quick-action popup.
		switch (v.getId()) {
		case R.id.exit_answer:
			finish();
			break;
		case R.id.iv_icon:
			popupQuickAction.show(iv_icon);
			break;
		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Both grids share this listener, so the grid's view id picks the handler.
		switch (parent.getId()) {
		case R.id.gv_xiaoxue:
			gradeForXiaoxue(position);
			break;
		case R.id.gv_chuzhong:
			gradeForChuzhong(position);
			break;
		default:
			break;
		}
	}

	/**
	 * Records the tapped item in the second grid as the current pick. Both adapters are notified,
	 * not just this one, because a pick in one grid replaces any pick in the other.
	 */
	private void gradeForChuzhong(int position) {

		// Runs first, so taps in the next 300 ms are ignored.
		setIsClick();
		isCheck = false;
		sp = position;
		isGrade = "初中";
		String gradeId = ((AnswerGrade) answerGradeAdapterChuzhong.getItem(position)).gradeId;
		String name = ((AnswerGrade) answerGradeAdapterChuzhong.getItem(position)).name;
		checkGradeId = gradeId;
		checkGradeName = name;
		MyUtils.myLog(TAG, "初中 onItemClick id:" + gradeId
						+ " , name:" + name);
		answerGradeAdapterChuzhong.notifyDataSetChanged();
		answerGradeAdapter.notifyDataSetChanged();
		
		updateMyGrade(gradeId);
	}

	/**
	 * Same steps as gradeForChuzhong for the first grid; notifyDataSetChange notifies the two
	 * adapters in the other order.
	 */
	private void gradeForXiaoxue(int position) {

		setIsClick();
		MyUtils.myLog(TAG, "小学-----");
		isCheck = false;
		sp = position;
		isGrade = "小学";
		String gradeId = ((AnswerGrade) answerGradeAdapter.getItem(position)).gradeId;
		String name = ((AnswerGrade) answerGradeAdapter.getItem(position)).name;
		checkGradeId = gradeId;
		checkGradeName = name;
		MyUtils.myLog(TAG, "小学 onItemClick  id:" + gradeId
						+ " , name:" + name);
		notifyDataSetChange();
		
		updateMyGrade(gradeId);
	}

	private void notifyDataSetChange() {
		answerGradeAdapter.notifyDataSetChanged();
		answerGradeAdapterChuzhong.notifyDataSetChanged();
	}

	/**
	 * 防止在短时间内反复点击多个年纪
	 */
	private void setIsClick() {
		// The listeners are removed at once and reattached from a background thread after 300 ms.
		// If that thread is interrupted, they stay removed.
		gv_xiaoxue.setOnItemClickListener(null);
		gv_chuzhong.setOnItemClickListener(null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(300);
					gv_xiaoxue.setOnItemClickListener(MygradeActivity.this);
					gv_chuzhong.setOnItemClickListener(MygradeActivity.this);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * These are message codes for handler.
	 */
	private final int SUCCESS = 200, FAIL = 100;
	/**
	 * Runs on the thread that created the activity, so the label update in updateMyGrade happens
	 * there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				tv_mygrade.setText(checkGradeName);
				break;
			case FAIL:
				MyUtils.myToast(context, "我的年级修改失败");
				break;
			}
		}
	};

	/**
	 * Holds the id of the last tapped grade.
	 */
	private String checkGradeId = null;

	/**
	 * _gradeId must parse as an int, or Integer.parseInt throws. The id is written to the
	 * "userInform" preferences under "gradeId" and read back as a string. It is then set on
	 * ConstantVa.publicLrentity.
	 */
	private void updateMyGrade(final String _gradeId) {
		MyUtils.setMySP(MygradeActivity.this, "userInform",
				"gradeId", Integer.parseInt(_gradeId));
		String gradeId = MyUtils.getMySP(MygradeActivity.this,
				"userInform", "gradeId", Integer.class)
				.toString();
		//更新全部用户信息
		ConstantVa.publicLrentity.setGradeId(Integer.parseInt(_gradeId));
		if (gradeId != null && !"".equals(gradeId)) {
			MyUtils.myLog(TAG, "change success,gradeId is " + gradeId);
			// Stores category and name joined by a space; for example, isGrade "初中" and
			// checkGradeName "X" give "初中 X".
			MyUtils.setMySP(MygradeActivity.this, "userInform", "gradeName", isGrade + " " +checkGradeName);
			Message mChangeGrade = new Message();
			mChangeGrade.what = SUCCESS;
			handler.sendMessage(mChangeGrade);
		} else {
			MyUtils.myToast(context, "年级选择失败");
		}
	}
	boolean result = false;
	
}
