/*
 * Shows two grids of teachers for the subject named in the launching intent, one for recently
 * contacted teachers and one for teachers online, and lets the student pick a teacher or ask for
 * one to be arranged. On first creation it reads the local user from a content provider into the
 * shared ConstantVa.publicLrentity and picks a portrait bitmap. Grade, answer hours and
 * chosen-teacher data live in the "userInform" preferences. Both grids are filled by AsyncTasks
 * that call serachOnlineOrRecentlyTeacher; these are restarted from onStart, the refresh buttons
 * and the quick-action callback, and cancelled in onStop. The arrange button runs a worker thread
 * that decides a status and posts it to the handler, which opens the queue, have-teacher or
 * no-teacher popup and re-enables the button.
 */
package com.dalnebex.answeronline.android.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnebex.answeronline.android.adapter.TeacherAdapter;
import com.dalnebex.answeronline.android.popwindow.PopupQuickAction;
import com.dalnebex.answeronline.android.popwindow.PopupQuickActionAll;
import com.dalnebex.answeronline.android.popwindow.QuickAction;
import com.dalnebex.answeronline.android.utils.AidlAsyTasks;
import com.dalnebex.answeronline.android.utils.Constant;
import com.dalnebex.answeronline.android.utils.ConstantVa;
import com.dalnebex.answeronline.android.utils.HttpUtils;
import com.dalnebex.answeronline.android.utils.MyDialog;
import com.dalnebex.answeronline.android.utils.MyUtils;
import com.dalnebex.answeronline.android.utils.ScreenManager;
import com.dalnebex.answeronline.android.utils.UIUtilities;
import com.dalnebex.answeronline.android.vo.LoginReturnEntity;
import com.dalnebex.answeronline.android.vo.SearchResult;
import com.dalnebex.answeronline.android.vo.Teacher;
import com.dalnebex.callteacher.mobile.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click listener for every button and popup button it wires up, and as item listener for
 * both grids, dispatching on the view id.
 */
public class AnswerActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	final private String TAG = "AnswerActivity";
	private ImageButton mButtonLeft, mButtonRight, mButtonRecent, mButtonOnline;
	private Context context;
	private GridView latelyTeacherGrid;
	private GridView onlineTeacherGrid;
	private Button seachTeacher, systemTeacher, refresh, refreshRecent;
	private QuickAction quickAction;
	private TeacherAdapter latelyTeacherAdapter, onlineTeacherAdapter;
	private MyDialog mDialog;
	private String gradeId;
	private String subjectId;
	private String subjectName;
	private SearchResult seachResultVo;

	private SearchOnlineTeacherTask searchOnlineTeacherTask;
	private SearchRecentlyTeacherTask searchRecentlyTeacherTask;

	private ImageView iv_icon;
	private Button exit_answer;
	private TextView tv_SelfName;
	
	// 状态控制
	private final int ARRANGTEACHER_QUEUE = 101;
	private final int ARRANGTEACHER_NO = 102;
	private final int ARRANGTEACHER_HAVE = 103;
	/**
	 * Last outcome of an arrange attempt, one of the three ARRANGTEACHER codes. It is written by
	 * the worker in initViews and by SystemSetUpTeacher, and read by the enter button, which does
	 * nothing while it equals ARRANGTEACHER_NO.
	 */
	private int ARRANGTEACHER_STATUS = 102; // 有无老师按钮状态
	private final String ARRANGTEACHER_HAVE_PROMPT = "现在有老师可以给你答疑了,要开始答疑吗?"; // 有无老师提示文字

	/**
	 * Message code the worker posts when no shared user entity exists, so the handler only shows a
	 * toast.
	 */
	private final int NOUSER = 105;

	// 排队功能
	private final String QUEUE_PREFIX = "所有老师都在答疑中,";
	/**
	 * arrangeTeacherQueue joins these parts as prefix, then QUEUE_1 plus the waiting count plus
	 * QUEUE_2, then the suffix, and finds the count by its offset from the text inside QUEUE_1.
	 */
	private final String QUEUE_1 = " 前面还有 ";
	private final String QUEUE_2 = "在排队.";
	private final String QUEUE_SUFFIX = "进入答疑室一边排队一边准备答疑问题吧. ";
	// 系统安排的老师
	String teacherId = "";
	/**
	 * Teacher chosen by the server in SystemSetUpTeacher. teacherId stays empty until that runs,
	 * and it is what the enter button passes on. waitNum holds the reported queue length as text.
	 */
	String teacherName = "";
	String waitNum = "";

	// 切换显示老师列表
	private final int SHOW_RECENTLY_TYPE = 0;
	private final int SHOW_ONLINE_TYPE = 1;
	/**
	 * Which of the two teacher layouts setShowType makes visible; the screen starts on the online
	 * list.
	 */
	private int mShowType = SHOW_ONLINE_TYPE;

	// 无老师提示信息
	private final String NOTEACHER_1 = "已经很晚啦,老师都已经休息喽.";
	private final String NOTEACHER_3 = "时间还很早,老师都在休息喽.";

	private final String NOTEACHER_2 = "也早点休息,明天再来答疑吧.";
	private final String NOTEACHER_4 = "暂时休息会儿,等下再来答疑吧.";
	private final String NOTEACHER_5 = "该科目下的老师都不在线，请尝试其他科目";
	/**
	 * Selects the no-teacher wording in arrangeTeacherNo. 0 means after the end hour and 1 means
	 * before the start hour; both are set by isAtWorkingTime. 2 means within hours but the online
	 * lookup returned nothing.
	 */
	private int noTeacherFlag = 0;

	// 系统安排老师时，判断是否有老师
	private boolean isNoTeacher = false;
	// 答疑弹出页面
	private PopupQuickAction popupQuickAction;

	private LinearLayout mLayoutRecent, mLayoutOnline;

	// 弹出窗
	private PopupQuickActionAll popupQuickActionAll;
	/**
	 * Content view of the most recently built PopupQuickActionAll, taken from its static vv field
	 * right after construction, so the lookups of tv_prompt and the buttons reach the popup just
	 * shown.
	 */
	private View popuView;

	private Button btn_enteranswer;
	private Button btn_cancel;
	private TextView tv_prompt;

	// 本地用户信息
	private LoginReturnEntity lrEntity;
	/**
	 * Credentials read from the provider row; only name is used again, through lrEntity.
	 */
	private String name, newDeviceId, password;
	
	// 有数据可以网络显示
	private int mLoadFlag = 0;

	// 有无老师队列handler

	// 页面是否已停止，停止后不再弹出窗口
	private boolean mStopped = false;

	/**
	 * Created on the main thread during construction, so it runs there and may touch views with
	 * results posted from the initViews worker. Every case except NOUSER puts back the click
	 * listener that onClick removed from the arrange button. After onStop (mStopped) it only does
	 * that and opens no popup.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (mStopped) {
				setOnclickForsystemTeacher();
				return;
			}

			switch (msg.what) {
			case ARRANGTEACHER_QUEUE:
				// 有队列
				setOnclickForsystemTeacher();
				arrangeTeacherQueue();
				break;
			case ARRANGTEACHER_NO:
				// 无老师
				setOnclickForsystemTeacher();
				arrangeTeacherNo();
				break;
			case ARRANGTEACHER_HAVE:
				// 有老师
				setOnclickForsystemTeacher();
				arrangeTeacherHave();
				break;

			case NOUSER:
				// 没有获得用户所属年级
				MyUtils.myToast(context, "没有获得用户所属年级");
				break;

			}

		}
	};

	// 设定系统安排老师的点击事件
	private void setOnclickForsystemTeacher() {
		// Restores the listener that onClick cleared when the arrange request began, so only one
		// request runs per press.
		systemTeacher.setOnClickListener(this);

	}

	
	

	/**
	 * Order matters here. setupViews reads the intent extras, binds views and starts both lookups.
	 * User data is loaded only if no earlier screen has published it. setValues then needs both
	 * the shared entity and the portrait bitmap.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Permits every operation, including disk and network access, under this thread's policy.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		setContentView(R.layout.answer);

		context = this;

		// Registers this screen on ScreenManager's activity stack.
		ScreenManager.getScreenManager().pushActivity(this);

		setupViews();
		if (ConstantVa.publicLrentity == null) {
			fromRegManagerGetLocalUserinfo();
			initData();
		}
		setValues();
		initViewAction();

	}

	/**
	 * Chooses the shared portrait bitmap. First choice is headIcon.jpg in a folder named after the
	 * nickname on external storage. If a portrait path is known, it next tries the same file under
	 * /mnt/sdcard with the nickname trimmed. Otherwise it uses a bundled drawable: boy when sex is
	 * 1, girl for any other value. It does nothing when lrEntity is null, and any exception, such
	 * as a null nickname, is only logged, leaving the bitmap as it was.
	 */
	@SuppressWarnings("deprecation")
	private void initData() {
		try {
			if (lrEntity != null) {
				String pathString = "/sdcard/" + lrEntity.getNickname()
						+ "/headIcon.jpg";
				if (fileIsExists(pathString)) {
					ConstantVa.myPortraitBitmap = BitmapFactory
							.decodeFile(pathString); // 拿到登录用户的头像
				} else {
					String portrait = lrEntity.getPortrait();
					int sex = lrEntity.getSex();
					System.out.println("Restore the factory ? portrait: "
							+ portrait);
					if (portrait != null) {
						String path = "/mnt/sdcard/"
								+ lrEntity.getNickname().trim()
								+ "/headIcon.jpg";
						if (new File(path).exists()) {
							ConstantVa.myPortraitBitmap = BitmapFactory
									.decodeFile(path);
							MyUtils.myLog(TAG,
									"read my portrait from local(reg): " + path);
						} else {
							if (sex == 1) {
								ConstantVa.myPortraitBitmap = BitmapFactory
										.decodeResource(getResources(),
												R.drawable.boy);
							} else {
								ConstantVa.myPortraitBitmap = BitmapFactory
										.decodeResource(getResources(),
												R.drawable.girl);
							}
						}
					} else {
						if (sex == 1) {
							ConstantVa.myPortraitBitmap = BitmapFactory
									.decodeResource(getResources(),
											R.drawable.boy);
						} else {
							ConstantVa.myPortraitBitmap = BitmapFactory
									.decodeResource(getResources(),
											R.drawable.girl);
						}
					}
				}
			}
		} catch (Exception e) {
			MyUtils.myLog(TAG, "read my protrait from local...Exception");
			e.printStackTrace();
		}
	}

	/**
	 * Plain existence check; a directory at the path also counts.
	 */
	public boolean fileIsExists(String path) {
		File f = new File(path);
		if (!f.exists()) {
			return false;
		}

		return true;
	}

	// 获得通信管家本地的用户信息
	private void fromRegManagerGetLocalUserinfo() {

		// Reads only the first provider row into a new LoginReturnEntity. studentId becomes the
		// user id, headPath the portrait, and the headIcon column is parsed as the sex code. A
		// non-numeric headIcon throws inside the try, so the real-name setter is skipped, but the
		// entity built so far is still published at the end. With no cursor or no row, the entity
		// is published empty.
		try {
			ContentResolver resolver = getApplicationContext()
					.getContentResolver();

			// 通信管家user信息的URI---字符串
			String uriString = "content://com.android.userinfo.appprovider/usersInfo";

			Uri uri = Uri.parse(uriString);
			lrEntity = new LoginReturnEntity();

			Cursor cursor = resolver.query(uri, null, null, null, null);

			if (cursor != null) {
				try {
				if (cursor.moveToNext()) {
					int uId = cursor.getInt(cursor.getColumnIndex("studentId"));
					name = cursor.getString(cursor.getColumnIndex("name"));
					String realName = cursor.getString(cursor
							.getColumnIndex("realName"));

					String headIcon = cursor.getString(cursor
							.getColumnIndex("headIcon"));
					String headPath = cursor.getString(cursor
							.getColumnIndex("headPath"));

					System.out.println("headPath:   " + headPath);

					password = cursor.getString(cursor
							.getColumnIndex("password"));
					newDeviceId = cursor.getString(cursor
							.getColumnIndex("newDeviceId"));

					lrEntity.setNickname(name);
					lrEntity.setUserId(uId + "");
					lrEntity.setPortrait(headPath);
					// The grade comes from preferences, not from the provider.
					lrEntity.setGradeId((Integer) MyUtils.getMySP(this,
							"userInform", "gradeId", Integer.class));
					Log.e("headIcon", headIcon + "");
					lrEntity.setSex(Integer.parseInt(headIcon));
					lrEntity.setRealName(realName);
					Log.i(TAG, "FL:" + "uId: " + uId + " , nickname: " + name
							+ " ," + "realName: " + realName
							+ " , newDeviceId: " + newDeviceId
							+ " , headIcon(sex): "
							+ headIcon + " , headPath: " + headPath);
				}

				else {
					Log.i(TAG, "1-TM");
				}
				} finally {
				// Closed in finally so that a parse failure still releases the cursor.
				cursor.close();
				}
			} else {
				Log.i(TAG, "2-TM");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Published even when empty, so later instances skip this lookup in onCreate while the
		// static stays set.
		ConstantVa.publicLrentity = lrEntity;

	}

	// 显示正在加载
	private void showDialog() {
		// Both lookup tasks share this one dialog. A second call while it shows does nothing, and
		// whichever task finishes first hides it.
		if (mDialog == null || !mDialog.isShow()) {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			mDialog = new MyDialog(this, "正在为您加载,请稍等…");
			mDialog.show();
		}
	}

	private void hideDialog() {
		if (mDialog != null && mDialog.isShow()) {
			mDialog.dismiss();
		}
		// Cleared in every case so the next showDialog builds a fresh dialog.
		mDialog = null;
	}

	/**
	 * Expects subjectName and subjectId extras; a missing subjectName throws at the equals call.
	 * The title shows the subject name with the answer suffix added, except for the consultation
	 * entry, which is shown as is. The adapters, grids and refresh button are assigned before the
	 * tasks execute, because execute runs onPreExecute at once on this thread, and that clears the
	 * adapter and disables refresh.
	 */
	private void setupViews() {
		subjectName = getIntent().getStringExtra("subjectName");
		subjectId = getIntent().getStringExtra("subjectId");
		quickAction = new QuickAction(this);
		TextView textView = (TextView) findViewById(R.id.onlineAnswer_Name);

		textView.setText(subjectName.equals("答疑咨询") ? new StringBuilder(
				subjectName).toString() : (new StringBuilder(subjectName)
				.append("答疑").toString()));
		// 无线排队的布局设置
		latelyTeacherGrid = (GridView) findViewById(R.id.lately_teacherGrid);
		onlineTeacherGrid = (GridView) findViewById(R.id.online_teacherGrid);

		seachTeacher = (Button) findViewById(R.id.seach_teacher);
		systemTeacher = (Button) findViewById(R.id.system_teacher);
		refresh = (Button) findViewById(R.id.change_teacher);

		iv_icon = (ImageView) findViewById(R.id.iv_icon);
		refreshRecent = (Button) findViewById(R.id.refresh_recent);
		iv_icon.setOnClickListener(this);
		latelyTeacherAdapter = new TeacherAdapter(this);
		latelyTeacherGrid.setAdapter(latelyTeacherAdapter);
		latelyTeacherGrid.setNumColumns(4);

		latelyTeacherGrid.setOnItemClickListener(this);
		refreshRecent.setOnClickListener(this);
		onlineTeacherAdapter = new TeacherAdapter(this);
		onlineTeacherGrid.setAdapter(onlineTeacherAdapter);
		onlineTeacherGrid.setNumColumns(4);
		onlineTeacherGrid.setOnItemClickListener(this);

		seachTeacher.setOnClickListener(this);
		systemTeacher.setOnClickListener(this);
		refresh.setOnClickListener(this);
		// gradeId keeps the stored integer as text; onStart compares it with the preference to
		// detect a grade change.
		gradeId = MyUtils.getMySP(this, "userInform", "gradeId", Integer.class)
				.toString();
		searchRecentlyTeacherTask = new SearchRecentlyTeacherTask();
		searchOnlineTeacherTask = new SearchOnlineTeacherTask();
		searchRecentlyTeacherTask.execute(gradeId, Constant.latelyTeacherUrl);
		searchOnlineTeacherTask.execute(gradeId, Constant.onLineTeacherUrl);

		tv_SelfName = (TextView) findViewById(R.id.tv_SelfName);
		findViewById(R.id.exit_answer).setOnClickListener(this);

		iv_icon = (ImageView) findViewById(R.id.iv_icon);

		iv_icon.setOnClickListener(this);

		mButtonLeft = (ImageButton) findViewById(R.id.answer_button_left);
		mButtonRight = (ImageButton) findViewById(R.id.answer_button_right);

		mButtonRecent = (ImageButton) findViewById(R.id.button_recently);
		mButtonOnline = (ImageButton) findViewById(R.id.button_online);
		mButtonRecent.setOnClickListener(this);
		mButtonOnline.setOnClickListener(this);

		mLayoutRecent = (LinearLayout) findViewById(R.id.recently_layout);
		mLayoutOnline = (LinearLayout) findViewById(R.id.online_teacher);
	}

	/**
	 * Swaps visibility of the two layouts and sets the pressed image on the active tab button.
	 */
	private void setShowType() {
		if (mShowType == SHOW_ONLINE_TYPE) {
			mLayoutRecent.setVisibility(View.GONE);
			mLayoutOnline.setVisibility(View.VISIBLE);
			mButtonOnline.setImageResource(R.drawable.online_down);
			mButtonRecent.setImageResource(R.drawable.recent);
		} else if (mShowType == SHOW_RECENTLY_TYPE) {
			mLayoutRecent.setVisibility(View.VISIBLE);
			mLayoutOnline.setVisibility(View.GONE);
			mButtonOnline.setImageResource(R.drawable.online);
			mButtonRecent.setImageResource(R.drawable.recent_down);
		}
	}

	/**
	 * Sizes the online grid at 230 density-independent units per column, one column per teacher.
	 * For example, 3 teachers at a density of 2.0 give 3*230*2.0 = 1380 pixels. Under four columns
	 * the scroll arrows are replaced by a blank image. mLoadFlag still at 0 means the last online
	 * lookup never got a response body, so a toast asks for a refresh.
	 */
	private void setGrideViewWidth(int size) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;

		int allWidth = (int) (size * 230 * density);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(allWidth,
				LinearLayout.LayoutParams.FILL_PARENT);
		onlineTeacherGrid.setLayoutParams(params);
		onlineTeacherGrid.setNumColumns(size);
		onlineTeacherGrid.invalidate();

		if (size < 4) {
			mButtonLeft.setImageResource(R.drawable.space);
			mButtonRight.setImageResource(R.drawable.space);
		} else {
			mButtonLeft.setImageResource(R.drawable.online_grid_left_button);
			mButtonRight.setImageResource(R.drawable.online_grid_right_button);
		}

		// 未加载到老师列表时提示刷新
		if(mLoadFlag == 0){
			UIUtilities.showToast(context,
					"获取老师列表信息失败，请点击“刷新老师状态”按钮");
		}
	}

	/**
	 * Needs setupViews to have bound iv_icon and tv_SelfName; shows a fallback label when no user
	 * entity exists.
	 */
	private void setValues() {
		MyUtils.myLog(TAG, "method setValues...........");
		tv_SelfName
				.setText(ConstantVa.publicLrentity != null ? ConstantVa.publicLrentity
						.getNickname() : "未获得");
		iv_icon.setImageBitmap(ConstantVa.myPortraitBitmap);
	}

	/**
	 * Both bounds are whole hours from preferences and are inclusive. With start 8 and end 21,
	 * 21:59 is inside and 22:00 is not.
	 */
	private boolean isAnswerTimeslot() {
		int currHours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

		int startTimeslot = Integer.parseInt(MyUtils.getMySP(this, "userInform",
				"hoursTimeStart", Integer.class).toString());
		int endTimeslot = Integer.parseInt(MyUtils.getMySP(this, "userInform",
				"hoursTimeEnd", Integer.class).toString());
		if (currHours < startTimeslot || currHours > endTimeslot)
			return false;
		return true;

	}

	// 排队功能：判断是否在答疑时间段内
	private boolean isAtWorkingTime(Date date) {
		// Same inclusive hour test as isAnswerTimeslot, but a given date replaces the device
		// clock, read in the local time zone by getHours; SystemSetUpTeacher passes the server
		// time. Outside hours it also sets noTeacherFlag: 1 when earlier than the start hour, 0
		// when later than the end hour. Inside hours the flag is left untouched.
		boolean flag = true;
		int currHours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

		if (date != null)
			currHours = date.getHours();

		int startTimeslot = Integer.parseInt(MyUtils.getMySP(this, "userInform",
				"hoursTimeStart", Integer.class).toString());
		int endTimeslot = Integer.parseInt(MyUtils.getMySP(this, "userInform",
				"hoursTimeEnd", Integer.class).toString());
		if (currHours < startTimeslot || currHours > endTimeslot) {

			if (currHours < startTimeslot)
				noTeacherFlag = 1;
			else if (currHours > endTimeslot)
				noTeacherFlag = 0;

			flag = false;
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * Builds the queue popup anchored on the arrange button. When isNoTeacher is false, the count
	 * sentence is added and the red span starts three characters after the match of the text in
	 * QUEUE_1, skipping that text and the space. With waitNum "2" the span covers "2", the
	 * three-character word after it and one space. When isNoTeacher is true, both the sentence and
	 * the span are skipped, so the -1 that indexOf returns then is never used.
	 */
	private void arrangeTeacherQueue() {
		MyUtils.myLog(TAG, "method arrangeTeacherQueue");

		popupQuickActionAll = new PopupQuickActionAll(context, 0,
				R.layout.arrangeteacher_queue);
		popuView = PopupQuickActionAll.vv;

		// 显示pop
		popupQuickActionAll.show(systemTeacher);

		tv_prompt = (TextView) popuView.findViewById(R.id.tv_prompt);

		StringBuilder sb = new StringBuilder(QUEUE_PREFIX);
		if (isNoTeacher == false) {
			sb.append(QUEUE_1 + waitNum + "位同学  " + QUEUE_2);
			isNoTeacher = false;
		}
		sb.append(QUEUE_SUFFIX);
		int start = sb.indexOf("还有");

		SpannableStringBuilder ssb = new SpannableStringBuilder(
				sb.toString());

		// 当前无老师答疑不显示等待人数
		if (isNoTeacher == false) {

			ssb.setSpan(new ForegroundColorSpan(Color.RED), start + 3,
					start + 8,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		}

		tv_prompt.setText(ssb);

		btn_cancel = (Button) popuView.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(this);
		btn_enteranswer = (Button) popuView.findViewById(R.id.btn_enteranswer);
		btn_enteranswer.setOnClickListener(this);

	}

	/**
	 * Shows the popup for an available teacher with a fixed prompt; the cancel and enter buttons
	 * both route back to onClick.
	 */
	private void arrangeTeacherHave() {
		MyUtils.myLog(TAG, "method arrangeTeacherHave");
		popupQuickActionAll = new PopupQuickActionAll(context, 0,
				R.layout.arrangeteacher_have);
		popuView = PopupQuickActionAll.vv;

		// 显示pop
		popupQuickActionAll.show(systemTeacher);
		tv_prompt = (TextView) popuView.findViewById(R.id.tv_prompt);

		tv_prompt.setText("进入答疑室一边排队一边准备答疑问题吧. ");
		btn_cancel = (Button) popuView.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(this);
		btn_enteranswer = (Button) popuView.findViewById(R.id.btn_enteranswer);
		btn_enteranswer.setOnClickListener(this);

	}

	/**
	 * Builds the no-teacher text from noTeacherFlag. For flags 0 and 1 it puts the user's
	 * nickname, or a generic form of address when there is no user, between the two sentences.
	 * Only the enter button is wired; with the status at ARRANGTEACHER_NO it just closes the
	 * popup.
	 */
	private void arrangeTeacherNo() {
		MyUtils.myLog(TAG, "method arrangeTeacherNo");
		popupQuickActionAll = new PopupQuickActionAll(context, 0,
				R.layout.arrangeteacher_no);
		popuView = PopupQuickActionAll.vv;

		// 显示pop
		popupQuickActionAll.show(systemTeacher);
		tv_prompt = (TextView) popuView.findViewById(R.id.tv_prompt);

		StringBuilder promptNoteacher = new StringBuilder();

		if (noTeacherFlag == 1) {
			promptNoteacher.append(NOTEACHER_3);
			promptNoteacher
					.append(ConstantVa.publicLrentity != null ? ConstantVa.publicLrentity
							.getNickname() : "亲");
			promptNoteacher.append(NOTEACHER_4);
		} else if (noTeacherFlag == 0) {
			promptNoteacher.append(NOTEACHER_1);
			promptNoteacher
					.append(ConstantVa.publicLrentity != null ? ConstantVa.publicLrentity
							.getNickname() : "亲");
			promptNoteacher.append(NOTEACHER_2);
		} else if (noTeacherFlag == 2) {
			// 答疑时间段内获取不到老师
			promptNoteacher.append(NOTEACHER_5);
		}
		tv_prompt.setText(promptNoteacher);

		btn_enteranswer = (Button) popuView.findViewById(R.id.btn_enteranswer);
		btn_enteranswer.setOnClickListener(this);

	}

	/**
	 * Runs on a new thread because serachOnlineOrRecentlyTeacher is called synchronously here. It
	 * marks arrange mode, clears the stored teacher name and picture, fetches the online list,
	 * then picks the status. Outside working hours the status is ARRANGTEACHER_NO whatever the
	 * list holds. Inside hours, an empty or failed list gives ARRANGTEACHER_NO with noTeacherFlag
	 * 2, and otherwise ARRANGTEACHER_HAVE. The status and flag fields are written on this thread
	 * and read by the handler after the message arrives.
	 */
	private void initViews() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				// Gives this worker thread a Looper; the thread never calls loop and ends after
				// posting.
				Looper.prepare();

				Message msgArrangTeacher = new Message();

				if (ConstantVa.publicLrentity != null) {

					MyUtils.setMySP(AnswerActivity.this, "userInform",
							"ARRANGTEACHER", "ARRANGTEACHER");

					// 为btn_enteranswer点击事件准备
					MyUtils.myLog(TAG, "ARRANGTEACHER: teacherId=" + teacherId
							+ " , subjectId=" + subjectId + " ,subjectName="
							+ subjectName);

					MyUtils.setMySP(AnswerActivity.this, "userInform",
							"teacherName", "");
					MyUtils.setMySP(AnswerActivity.this, "userInform",
							"teacherPic", "");

					// 当用户点击答疑按钮进入答疑后，判断当前时间展示相应的信息
					String[] params = { gradeId, Constant.onLineTeacherUrl };
					ArrayList<Teacher> teachers = serachOnlineOrRecentlyTeacher(params);

					if (isAtWorkingTime(new Date()) == false) {
						// 不在答疑时间段，无老师在线
						ARRANGTEACHER_STATUS = ARRANGTEACHER_NO;
					} else {
						// 查询是否有在线老师
						if (teachers == null || teachers.size() == 0) {
							// 无老师
							ARRANGTEACHER_STATUS = ARRANGTEACHER_NO;
							noTeacherFlag = 2;// 该科目无老师在线
						} else {
							ARRANGTEACHER_STATUS = ARRANGTEACHER_HAVE;

						}
					}
					msgArrangTeacher.what = ARRANGTEACHER_STATUS;

				} else
					msgArrangTeacher.what = NOUSER;
				handler.sendMessage(msgArrangTeacher);

			}
		}).start();
	}

	/**
	 * Builds the profile popup once; onClick shows it from the portrait.
	 */
	private void initViewAction() {
		popupQuickAction = new PopupQuickAction(this, 0, R.layout.myinfo);
	}

	/**
	 * A type of 0 moves the online grid selection one item back; any other value moves it one item
	 * forward.
	 */
	private void onlineGrideScroll(int type) {
		if (type == 0) {
			onlineTeacherGrid.setSelection(onlineTeacherGrid
					.getSelectedItemPosition() - 1);
		} else {
			onlineTeacherGrid.setSelection(onlineTeacherGrid
					.getSelectedItemPosition() + 1);
		}

	}
	
	/**
	 * Uses the static Constant.needToGoToHome flag to close this screen on return. The flag is
	 * reset first so that only one screen consumes it.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		// 需要返回主页时结束当前页面，用静态变量控制
		if (Constant.needToGoToHome) {
			Constant.needToGoToHome = false;
			finish();
		}
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.refresh_recent:
			// A refresh cancels a running lookup before starting a new one, since an AsyncTask
			// instance can execute only once.
			if (searchRecentlyTeacherTask != null
					&& searchRecentlyTeacherTask.getStatus() == AsyncTask.Status.RUNNING) {
				searchRecentlyTeacherTask.cancel(true);
			}
			searchRecentlyTeacherTask = new SearchRecentlyTeacherTask();
			searchRecentlyTeacherTask.execute(gradeId,
					Constant.latelyTeacherUrl);
			break;
		case R.id.change_teacher:
			if (searchOnlineTeacherTask != null
					&& searchOnlineTeacherTask.getStatus() == AsyncTask.Status.RUNNING) {
				searchOnlineTeacherTask.cancel(true);
			}
			searchOnlineTeacherTask = new SearchOnlineTeacherTask();
			searchOnlineTeacherTask
					.execute(gradeId, Constant.onLineTeacherUrl);

			break;
		case R.id.answer_button_left:
			onlineGrideScroll(0);
			break;
		case R.id.answer_button_right:
			onlineGrideScroll(1);
			break;

		case R.id.button_online:
			if (mShowType != SHOW_ONLINE_TYPE) {
				mShowType = SHOW_ONLINE_TYPE;
				setShowType();
			}
			break;
		case R.id.button_recently:
			if (mShowType != SHOW_RECENTLY_TYPE) {
				mShowType = SHOW_RECENTLY_TYPE;
				setShowType();
			}

			break;

		case R.id.system_teacher:
			// The listener is removed so repeated taps cannot start more workers; the handler
			// restores it when the result is shown.
			systemTeacher.setOnClickListener(null);
			initViews();
			break;
		case R.id.exit_answer:
			finish();
			break;
		case R.id.iv_icon:
			popupQuickAction.show(iv_icon);
			break;

		case R.id.seach_teacher:
			Intent intent = new Intent();
			intent.setClass(this, SeachActivity.class);
			intent.putExtra("subjectId", subjectId);
			intent.putExtra("subjectName", subjectName);
			startActivity(intent);
			break;

		case R.id.btn_cancel:
			popupQuickActionAll.dismiss();
			break;
		case R.id.btn_enteranswer:
			// Enters the answer room only when a teacher or a queue was reported. AidlAsyTasks
			// receives teacherId, which is empty unless SystemSetUpTeacher has filled it.
			popupQuickActionAll.dismiss();
			if (ARRANGTEACHER_STATUS != ARRANGTEACHER_NO) {
				Log.e("老师ID......",teacherId);
				MyUtils.setMySP(AnswerActivity.this, "userInform",
						"ARRANGTEACHER", "ARRANGTEACHER");
				MyUtils.myLog(TAG, "ARRANGTEACHER: teacherId=" + teacherId
						+ " , subjectId=" + subjectId + " ,subjectName="
						+ subjectName);
				MyUtils.setMySP(AnswerActivity.this, "userInform",
						"teacherName", "");
				MyUtils.setMySP(AnswerActivity.this, "userInform",
						"teacherPic", "");
				new AidlAsyTasks(context, false).executeAsy(teacherId,
						subjectId, subjectName);

			}

			break;
		}

	}

	/**
	 * The grid item is a SearchResult built in a task's onPostExecute. It is tagged with this
	 * screen's subject, whose id must parse as an int, and marked single-subject before
	 * QuickAction shows it. The teacher's real name and picture address are stored in preferences.
	 * The refresh callback restarts only the lookups that are not already running.
	 */
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		seachResultVo = (SearchResult) adapter.getItemAtPosition(position);
		seachResultVo.subjectId = Integer.parseInt(subjectId);
		seachResultVo.subjectName = subjectName;
		seachResultVo.isSubjectSingle = true;

		MyUtils.setMySP(this, "userInform", "teacherName", seachResultVo.realName);
		MyUtils.setMySP(this, "userInform", "teacherPic","http://www.answer-service.example/sns/"+seachResultVo.picUrl);
		quickAction.show(view, seachResultVo, new TeacherRefreshListener() {
			public void onRefresh() {
				if (searchRecentlyTeacherTask == null
						|| searchRecentlyTeacherTask.getStatus() != AsyncTask.Status.RUNNING) {
					searchRecentlyTeacherTask = new SearchRecentlyTeacherTask();
					searchRecentlyTeacherTask.execute(gradeId,
							Constant.latelyTeacherUrl);
				}
				if (searchOnlineTeacherTask == null
						|| searchOnlineTeacherTask.getStatus() != AsyncTask.Status.RUNNING) {
					searchOnlineTeacherTask = new SearchOnlineTeacherTask();
					searchOnlineTeacherTask.execute(gradeId,
							Constant.onLineTeacherUrl);
				}
			}
		});
	}

	/**
	 * Sends gradeId, username and subjectId as a GET to the address in params[1] and turns the
	 * teachers array into Teacher objects. Missing keys get defaults: empty strings, teacherId -1,
	 * waitnum 0, and sex 1 unless gender is present and differs from the male label. Returns the
	 * list as filled when executeGetRequest returns, or null if the request or parsing throws.
	 * Both grid tasks and the arrange worker use it.
	 */
	private ArrayList<Teacher> serachOnlineOrRecentlyTeacher(String[] params) {
		final ArrayList<Teacher> teachers;
		Map<String, String> map = new HashMap<String, String>();
		map.put("gradeId", params[0]);
		if (ConstantVa.publicLrentity != null) {
			map.put("username", ConstantVa.publicLrentity.getNickname());
		} else {
			// Falls back to the stored nickname when no shared user exists.
			map.put("username", (String) MyUtils.getMySP(this, "userInform",
					"nickname", String.class));
		}
		map.put("subjectId", subjectId);
		try {

			teachers = new ArrayList<Teacher>();
			HttpUtils.executeGetRequest(context, params[1], map,
					new HttpUtils.ResponseParser() {

						public void parseResponse(InputStream in)
								throws IOException, JSONException {
							String jsonStr = HttpUtils.convertStreamToString(in);
							// Set as soon as a body is read, before parsing, so setGrideViewWidth
							// treats even an unparsable reply as loaded.
							mLoadFlag = 1;
							JSONArray jsonArray = new JSONObject(jsonStr)
									.getJSONArray("teachers");
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject = (JSONObject) jsonArray
										.opt(i);
								Teacher teacher = new Teacher();
								teacher.realName = jsonObject.has("realname") ? jsonObject
										.getString("realname") : "";
								teacher.sex = (jsonObject
										.has("gender")) ? (jsonObject
										.getString("gender").equals("男") ? 1
										: 0)
										: 1;
								teacher.brief = jsonObject
										.has("introduction") ? jsonObject
										.getString("introduction") : "";
								teacher.teacherId = jsonObject
										.has("teacherId") ? jsonObject
										.getLong("teacherId") : -1;
								teacher.portrait = jsonObject.has("portrait") ? jsonObject
										.getString("portrait") : "";
								teacher.loginName = jsonObject
										.has("username") ? jsonObject
										.getString("username") : "";
								String subjectIdStr = jsonObject
										.has("subjectId") ? jsonObject
										.getString("subjectId") : "";
								// A missing, non-numeric or unknown subject id leaves subjectImg
								// unset rather than dropping the teacher.
								try {
									int subjectId = Integer
											.valueOf(subjectIdStr);
									teacher.subjectImg = getResources()
											.getDrawable(
													Constant.subjectMap
															.get(subjectId).ihumbnail);
								} catch (Exception e) {
									// 科目ID不正确，忽略之。
								}
								teacher.statusName = jsonObject
										.has("answerStatusName") ? jsonObject
										.getString("answerStatusName") : "";
								teacher.waitnum = jsonObject
										.has("teacherAnsweringCount") ? jsonObject
										.getInt("teacherAnsweringCount") : 0;
								teacher.status = jsonObject
										.has("teacherAnsweringCount") ? jsonObject
										.getInt("statusCode") : 0;
								teachers.add(teacher);
							}
						}
					});
			return teachers;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Asks the settle address to assign a teacher and reads the answer object. Working hours are
	 * judged against the reply's Date header, parsed with the RFC 1123 pattern in a US locale, or
	 * against the device time if parsing fails. Keys are walked in the order the object yields
	 * them. A waitNum key always sets the queue status, so when it follows the teacher keys it
	 * overrides a have-teacher or no-teacher result. Needs a non-null shared user entity for the
	 * username.
	 */
	private void SystemSetUpTeacher(String gradeId, String subjectId) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("gradeId", gradeId);
		map.put("subjectId", subjectId);
		map.put("username", ConstantVa.publicLrentity.getNickname());

		MyUtils.myLog(TAG, "帮我安排老师--gradeId: " + gradeId + ",subjectId: "
				+ subjectId);

		try {

			HttpUtils.executeGetRequest(context, Constant.settleTeacherUrl,
					map, new HttpUtils.ResponseParserExtra() {

						public void parseResponse(InputStream in,
								HttpResponse response) throws IOException,
								JSONException {
							String jsonStr = HttpUtils
									.convertStreamToString(in);
							JSONObject jsonObject = new JSONObject(jsonStr)
									.getJSONObject("answer");
							Iterator<String> iter = jsonObject.keys();
							SimpleDateFormat sdf;

							Locale locale = new Locale("en", "US");

							sdf = new SimpleDateFormat(
									"EEE, dd MMM yyyy HH:mm:ss z", locale);

							Date date = new Date();
							// 获取Date
							try {
								date = sdf.parse(response.getFirstHeader("Date")
										.getValue());
							} catch (ParseException e) {
								e.printStackTrace();
							}
							int endTimeslot = Integer.parseInt(MyUtils.getMySP(
									AnswerActivity.this, "userInform",
									"hoursTimeEnd", Integer.class).toString());

							while (iter.hasNext()) {
								String name = iter.next();

								if (name.equals("teacherId")
										|| name.equals("teacherName")) {
									teacherId = jsonObject
											.getString("teacherId");
									teacherName = jsonObject
											.getString("teacherName");
									// An empty teacherId means no teacher is free. Inside hours
									// the student is queued with a count of 0, and isNoTeacher is
									// set so the prompt omits the count. Outside hours the status
									// is no teacher.
									if ("".equals(teacherId)) {
										MyUtils.myLog(TAG,
												"SystemSetUpTeacher--no teacher........");
										if (isAtWorkingTime(date)) {
											// 排队
											waitNum = "0";
											ARRANGTEACHER_STATUS = ARRANGTEACHER_QUEUE;
											isNoTeacher = true;
										} else {
											// 无老师
											ARRANGTEACHER_STATUS = ARRANGTEACHER_NO;
										}
									} else {
										MyUtils.myLog(TAG,
												"SystemSetUpTeacher--have teacher: "
														+ "teacherId = "
														+ teacherId
														+ " , teacherName = "
														+ teacherName);
										ARRANGTEACHER_STATUS = ARRANGTEACHER_HAVE;
									}

								} else if (name.equals("waitNum")) {
									waitNum = jsonObject.getString("waitNum");
									MyUtils.myLog(TAG,
											"SystemSetUpTeacher--前面有"
													+ waitNum + "人排队.......");
									ARRANGTEACHER_STATUS = ARRANGTEACHER_QUEUE;
								} else {
									MyUtils.myLog(TAG,
											"no value for settleTeacherUrl....");
								}

							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Decides whether one more student may queue. It returns -1 when three or more already wait,
	 * and 0 before the last hour. Within the last hour it returns 0 only if the remaining quarter
	 * hours minus waitNum is at least 1, and -3 otherwise; from the end hour on it returns -2.
	 * With endTime 21 and waitNum 1: at 20:30, (60-30)/15 - 1 = 1, giving 0; at 20:50, 0 - 1 = -1,
	 * giving -3.
	 */
	private int checkAnswerQueue(int endTime, int waitNum, Date date) {
		int nRetFlag = 0;
		if (waitNum >= 3) {
			nRetFlag = -1;
		} else {
			int minu = date.getMinutes();
			if (date.getHours() < endTime - 1) {
				nRetFlag = 0;
			} else if (date.getHours() >= endTime - 1
					&& date.getHours() < endTime) {
				if ((60 - minu) / 15 - waitNum >= 1) {
					nRetFlag = 0;
				} else {
					nRetFlag = -3;
				}

			} else if (date.getHours() >= endTime) {
				nRetFlag = -2;
			}

		}

		return nRetFlag;
	}

	/**
	 * Sets mStopped so late handler messages open no popup, closes any popup and cancels running
	 * lookups. Cancelled tasks are dropped so onStart builds new ones. Finished tasks are also
	 * replaced there, since they are not running.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		mStopped = true;
		// 关闭弹出窗
		dismissPopupwindow();
		if (searchRecentlyTeacherTask != null
				&& searchRecentlyTeacherTask.getStatus() == AsyncTask.Status.RUNNING) {
			searchRecentlyTeacherTask.cancel(true);
			searchRecentlyTeacherTask = null;
		}
		if (searchOnlineTeacherTask != null
				&& searchOnlineTeacherTask.getStatus() == AsyncTask.Status.RUNNING) {
			searchOnlineTeacherTask.cancel(true);
			searchOnlineTeacherTask = null;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * If the stored grade differs from the one this screen loaded with, the screen closes instead
	 * of reloading. Otherwise it starts any lookup that is not running. Right after onCreate, the
	 * tasks started there are usually still running, so they are not duplicated.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		mStopped = false;

		String gradeIdTemp = MyUtils.getMySP(this, "userInform", "gradeId",
				Integer.class).toString();

		if (!gradeIdTemp.equals(gradeId)) {
			this.finish();
		} else {

			if (searchRecentlyTeacherTask == null
					|| searchRecentlyTeacherTask.getStatus() != AsyncTask.Status.RUNNING) {
				searchRecentlyTeacherTask = new SearchRecentlyTeacherTask();
				searchRecentlyTeacherTask.execute(gradeId,
						Constant.latelyTeacherUrl);
			}
			if (searchOnlineTeacherTask == null
					|| searchOnlineTeacherTask.getStatus() != AsyncTask.Status.RUNNING) {
				searchOnlineTeacherTask = new SearchOnlineTeacherTask();
				searchOnlineTeacherTask
						.execute(gradeId, Constant.onLineTeacherUrl);
			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Closes a popup that is still showing so its window is not left attached.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissPopupwindow();

	}

	private void dismissPopupwindow() {
		// popuView is assigned together with popupQuickActionAll in each arrange method, so it is
		// non-null whenever the popup is.
		if (popupQuickActionAll != null && popuView.isShown()) {
			popupQuickActionAll.dismiss();
		}

	}

	/**
	 * Fills the online grid. onPreExecute resets mLoadFlag so that only a response received by
	 * this run counts as loaded, and disables the refresh button until the results are added.
	 */
	private class SearchOnlineTeacherTask extends
			AsyncTask<String, Teacher, ArrayList<Teacher>> {
		public void onPreExecute() {
			mLoadFlag = 0;
			refresh.setEnabled(false);
			onlineTeacherAdapter.clear();
			showDialog();
		}

		public ArrayList<Teacher> doInBackground(String... params) {

			return serachOnlineOrRecentlyTeacher(params);

		}

		public void onPostExecute(ArrayList<Teacher> teachers) {
			if (teachers != null)
				for (Teacher teacher : teachers) {
					// Stops adding items once the task is cancelled.
					if (!isCancelled())
						onlineTeacherAdapter.add(new SearchResult(teacher));
					else
						break;
				}

			refresh.setEnabled(true);


			hideDialog();
		}
	}

	/**
	 * Fills the recent grid; unlike the online task it leaves the refresh button and mLoadFlag
	 * alone.
	 */
	private class SearchRecentlyTeacherTask extends
			AsyncTask<String, Teacher, ArrayList<Teacher>> {
		public void onPreExecute() {
			showDialog();
			latelyTeacherAdapter.clear();

		}

		public ArrayList<Teacher> doInBackground(String... params) {

			return serachOnlineOrRecentlyTeacher(params);

		}

		public void onPostExecute(ArrayList<Teacher> teachers) {
			if (teachers != null)
				for (Teacher teacher : teachers) {

					latelyTeacherAdapter.add(new SearchResult(teacher));
				}

			hideDialog();
		}
	}

	/**
	 * Callback handed to QuickAction; in this screen it restarts whichever teacher lookups are
	 * idle.
	 */
	public interface TeacherRefreshListener {
		public void onRefresh();
	}

}
