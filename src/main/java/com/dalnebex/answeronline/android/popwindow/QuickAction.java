/*
 * Shows a popup beside a tapped teacher entry that reports the teacher's answering status and
 * offers the actions that fit that status. Each show stores the search result and fetches the
 * teacher's status and subject abilities over HTTP into the shared fields teacherState,
 * teacherAbilitys and ptFlag. It then inflates one of two layouts and sets the message text and
 * button visibility from the status code. Last, it measures the layout and places it above or
 * below the anchor, with an arrow pointing at the anchor and an animation style. Button clicks go
 * through onClick, which can dismiss the popup, open the teacher info dialog, start reminder
 * polling, or enter the answer room through AidlAsyTasks, QuickOpenAction or a MessageDialog for
 * choosing a subject. The click handlers read searchResult and teacherState, so they depend on
 * show having run first.
 */
package com.dalnebex.answeronline.android.popwindow;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalnebex.answeronline.android.activity.AnswerActivity;
import com.dalnebex.answeronline.android.activity.MessageDialog;
import com.dalnebex.answeronline.android.activity.TeacherInfoDialog;
import com.dalnebex.answeronline.android.services.MessagePoll;
import com.dalnebex.answeronline.android.utils.AidlAsyTasks;
import com.dalnebex.answeronline.android.utils.Constant;
import com.dalnebex.answeronline.android.utils.HttpUtils;
import com.dalnebex.answeronline.android.utils.MyUtils;
import com.dalnebex.answeronline.android.utils.UIUtilities;
import com.dalnebex.answeronline.android.vo.SearchResult;
import com.dalnebex.answeronline.android.vo.TeacherAbility;
import com.dalnebex.answeronline.android.vo.TeacherState;
import com.dalnebex.callteacher.mobile.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces itself, so one instance handles every button click and the
 * window's dismiss callback.
 */
public class QuickAction extends PopupWindows implements PopupWindow.OnDismissListener,
		View.OnClickListener {
	protected static final String TAG = "QuickAction";
	private ImageView mArrowUp;
	private ImageView mArrowDown;
	private Button remindMe;
	private Button teacherInfo;
	private Button cancelPopup;
	private Button closePopup;
	private Button enterAnswerRoom;
	private Button ptButton;
	private TextView answerStateMessage;

	private LayoutInflater mInflater;
	/**
	 * Container whose height show cuts down when the measured popup is taller than the space above
	 * or below the anchor.
	 */
	private ViewGroup mTrack;
	private View mRootView;

	/**
	 * Set from the measured root view in show and used for horizontal placement.
	 */
	private int rootWidth = 0;

	/**
	 * Values for setAnimStyle; setAnimationStyle maps each one to a pop-up or pop-down style, and
	 * any other value leaves the window's animation unchanged, since that switch has no default.
	 */
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_REFLECT = 4;
	public static final int ANIM_AUTO = 5;

	private int mAnimStyle;
	/**
	 * Reset to false on each show; onDismiss forwards to mDismissListener only while it is false.
	 */
	private boolean mDidAction;

	private OnDismissListener mDismissListener;

	private SearchResult searchResult;
	private TeacherState teacherState;
	/**
	 * Subjects the teacher answers for the student's grade, rebuilt on each status fetch.
	 */
	private List<TeacherAbility> teacherAbilitys;
	private Context mContext;
	private AnswerActivity.TeacherRefreshListener mListener;
	/**
	 * Reset to false on every fetch; when true, setWaitState shows the pt button and
	 * ptEnterRoomState passes it on to AidlAsyTasks.
	 */
	private boolean ptFlag = false;
	
	/**
	 * Only prepares the inflater and the default ANIM_AUTO style; there is no content view until
	 * setRootViewId or setRootIdleViewId runs, which show does through onAction.
	 */
	public QuickAction(Context context) {
		super(context);
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAnimStyle = ANIM_AUTO;
	}

	/**
	 * Inflates the full layout, looks up all of its views and routes every button to onClick. Each
	 * call replaces the fields with views from a new inflation, so the state setters always work
	 * on fresh views that start at the layout's default visibility.
	 */
	public void setRootViewId(int id) {
		mRootView = (ViewGroup) mInflater.inflate(id, null);
		mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);
		mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);
		mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);
		teacherInfo = (Button) mRootView.findViewById(R.id.teacher_info);
		cancelPopup = (Button) mRootView.findViewById(R.id.cancel_popup);
		closePopup = (Button) mRootView.findViewById(R.id.close_popup);
		remindMe = (Button) mRootView.findViewById(R.id.remind_Me);
		ptButton = (Button) mRootView.findViewById(R.id.enter_Answer_Room_pt);
		answerStateMessage = (TextView) mRootView
				.findViewById(R.id.answer_state_message);
		enterAnswerRoom = (Button) mRootView
				.findViewById(R.id.enter_Answer_Room);

		teacherInfo.setOnClickListener(this);
		cancelPopup.setOnClickListener(this);
		closePopup.setOnClickListener(this);
		remindMe.setOnClickListener(this);
		enterAnswerRoom.setOnClickListener(this);
		ptButton.setOnClickListener(this);
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(mRootView);
	}

	/**
	 * Layout used for status 4, which wires only the info and close buttons; remindMe,
	 * enterAnswerRoom, cancelPopup and ptButton are not looked up here, so they keep whatever the
	 * previous inflation left in them.
	 */
	public void setRootIdleViewId(int id) {
		mRootView = (ViewGroup) mInflater.inflate(id, null);

		mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);
		mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);
		mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);
		teacherInfo = (Button) mRootView.findViewById(R.id.teacher_info);
		closePopup = (Button) mRootView.findViewById(R.id.close_popup);
		answerStateMessage = (TextView) mRootView
				.findViewById(R.id.answer_state_message);

		teacherInfo.setOnClickListener(this);
		closePopup.setOnClickListener(this);
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(mRootView);
	}

	public void setAnimStyle(int mAnimStyle) {
		this.mAnimStyle = mAnimStyle;
	}

	/**
	 * teacher is not online
	 * set dialog content
	 */
	private void setOfflineState() {
		answerStateMessage.setText(searchResult.realName + "老师现在没在答疑室啦,来的时候是否需要提醒你呢?");
		// Offline offers a reminder instead of entry: remind_Me becomes visible and the enter
		// button is removed from the layout.
		remindMe.setVisibility(View.VISIBLE);
		enterAnswerRoom.setVisibility(View.GONE);
	}

	private void setWaitState() {
		String str_n = "老师正在答疑中,前面还有"
				+ teacherState.getWaitNum() + "位同学在排队.进入答疑室一边排队一边准备问题吧.";
		// getNumberIndex gives the offset of the first digit run inside str_n, and adding the name
		// length maps it into str, which has the name in front. Example: a two-character name and
		// a wait count of 3 put the digit at 12 in str_n and at 14 in str, so the red span covers
		// 14 to 18.
		int index = getNumberIndex(str_n) + searchResult.realName.length();
		String str = searchResult.realName + str_n;
		SpannableStringBuilder style = new SpannableStringBuilder(str);          
		// The span is four characters long and covers the count plus the text after it; a count
		// with two or more digits takes up more of those four characters.
		style.setSpan(new ForegroundColorSpan(Color.RED), index, index + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  // 设置指定位置文字的颜色
		
		// The pt button is only ever made visible here; when ptFlag is false it stays at the
		// visibility the freshly inflated layout gives it.
		if(ptFlag) {			
			ptButton.setVisibility(View.VISIBLE);
		}			
		answerStateMessage.setText(style);
		enterAnswerRoom.setVisibility(View.VISIBLE);
		remindMe.setVisibility(View.GONE);
	}

	private void setIdleState() {
		// Same buttons as the wait state but with no highlighted count and no pt button.
		String str = searchResult.realName
				+ "老师在空闲中，前面没有同学在排队。进入答疑室准备问题开始答疑吧。";
		answerStateMessage.setText(str);
		enterAnswerRoom.setVisibility(View.VISIBLE);
		remindMe.setVisibility(View.GONE);
	}

	private void setVacationState() {
		try {
			// Runs only on the idle layout, which has no remind or enter buttons, so only the
			// message text is set.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			// Parsing and re-formatting with the same yyyy-MM-dd pattern normalizes the date. On a
			// parse failure the message is shown without the date.
			Date dd = df.parse(teacherState.getNextWorkTime());
			Calendar calendar = Calendar.getInstance(); // 得到日历
			calendar.setTime(dd);// 把下次来答疑室的时间赋给日历
			String str = searchResult.realName + "老师今天不来答疑室哦"
					+ searchResult.realName + "老师来答疑室的时间: "
					+ df.format(calendar.getTime());
			answerStateMessage.setText(str);
		} catch (ParseException e) {
			e.printStackTrace();
			answerStateMessage.setText(searchResult.realName + "老师今天不来答疑室哦");
		}
	}
	
	/**
	 * 进入答疑室
	 */
	private void ptEnterRoomState() {	
		// Unlike enterRoomState, this skips the subject and open-time checks and always hands
		// ptFlag, with the teacher id, subject id and subject name, to AidlAsyTasks.
		dismiss();
		Log.e("quick action", "pt enter room state");
		AidlAsyTasks task = new AidlAsyTasks(mContext, this, ptFlag);
		task.executeAsy(String.valueOf(searchResult.teacherId),
				String.valueOf(searchResult.subjectId), searchResult.subjectName);
	}
	
	/**
	 * 进入答疑室
	 */
	private void enterRoomState() {
		// Saves the teacher's status code under userInform/teacherState, then chooses how to enter
		// the room from the number of subjects involved.
		int teacherFlag = teacherState.getStatus();
		Log.e("enterRoomState", "teacher flag:" + teacherFlag);
		int flag = 0;
		MyUtils.setMySP(mContext, "userInform", "teacherState", teacherFlag);
		// A single-subject result goes straight to entry: when MyUtils.openFlag is false and
		// openEndTime is above 3, a QuickOpenAction prompt is shown for this teacher and subject;
		// otherwise AidlAsyTasks enters the room.
		if(searchResult.isSubjectSingle) {//只有一个答疑科目
			dismiss();
			Log.e("quick action", "enter room state:" + MyUtils.openFlag + " - end time:" + MyUtils.openEndTime);
			if (!MyUtils.openFlag && MyUtils.openEndTime > 3) {
				QuickOpenAction quickAction = new QuickOpenAction(mContext,
						String.valueOf(searchResult.teacherId),
						String.valueOf(searchResult.subjectId), searchResult.subjectName);
				quickAction.show(flag);
			} else {
				if(flag < 0) {				
					QuickOpenAction quickAction = new QuickOpenAction(mContext,
							String.valueOf(searchResult.teacherId),
							String.valueOf(searchResult.subjectId), searchResult.subjectName);
					quickAction.show(flag, mListener);
				} else {					
					AidlAsyTasks task = new AidlAsyTasks(mContext, this);
					task.executeAsy(String.valueOf(searchResult.teacherId),
							String.valueOf(searchResult.subjectId), searchResult.subjectName);
				}
			}
		} else {
			// getAbilitysNumber is the length of the whole ability array from the server, not the
			// size of the filtered list, so this check can pass while the list holds no subjects
			// or one.
			if(teacherState.getAbilitysNumber() == 1) {
				dismiss();
				// With subjectId 0 and a list present, MessageDialog opens with ACTION_VIEW 3, the
				// ability list, the teacher id and the teacher name; otherwise the same open-time
				// check as the single-subject path runs.
				if(searchResult.subjectId == 0 && teacherState.getTeacherAbilitys() != null ) {
					Intent intent = new Intent();
					intent.setClass(mContext, MessageDialog.class);
					intent.putExtra("ACTION_VIEW", "3");
					// The cast selects the Serializable overload of putExtra, so the list's
					// runtime class must be serializable for the intent to carry it.
					intent.putExtra("TEACHER_ABILITY", (Serializable)teacherState.getTeacherAbilitys());
					intent.putExtra("TEACHER_ID", String.valueOf(searchResult.teacherId));
					intent.putExtra("TEACHER_NAME", searchResult.realName);
					mContext.startActivity(intent);
				} else {		
					if (!MyUtils.openFlag && MyUtils.openEndTime > 3) {
						QuickOpenAction quickAction = new QuickOpenAction(mContext,
								String.valueOf(searchResult.teacherId),
								String.valueOf(searchResult.subjectId), searchResult.subjectName);
						quickAction.show(flag);
					} else {
						if(flag < 0) {				
							QuickOpenAction quickAction = new QuickOpenAction(mContext,
									String.valueOf(searchResult.teacherId),
									String.valueOf(searchResult.subjectId), searchResult.subjectName);
							quickAction.show(flag, mListener);
						} else {					
							AidlAsyTasks task = new AidlAsyTasks(mContext, this);
							task.executeAsy(String.valueOf(searchResult.teacherId),
									String.valueOf(searchResult.subjectId), searchResult.subjectName);
						}
					}
				}
			} else {
				// Zero abilities and several abilities both go to the MessageDialog with the
				// ability list.
				dismiss();
				Intent intent = new Intent();
				intent.setClass(mContext, MessageDialog.class);
				intent.putExtra("ACTION_VIEW", "3");
				intent.putExtra("TEACHER_ABILITY", (Serializable)teacherState.getTeacherAbilitys());
				intent.putExtra("TEACHER_ID", String.valueOf(searchResult.teacherId));
				intent.putExtra("TEACHER_NAME", searchResult.realName);
				mContext.startActivity(intent);
			}
		}
	}

	/**
	 * Refreshes the status, stores the name under userInform/teachername, then inflates a layout
	 * and fills it by status code: 1 runs setWaitState, 2 runs setIdleState, 3 runs
	 * setOfflineState, and 4 uses the reduced layout with setVacationState. Any other code shows
	 * the offline view plus a server-error toast. teacherState is read as soon as fetchTeacherInfo
	 * returns.
	 */
	private void onAction() {
		fetchTeacherInfo();

		MyUtils.setMySP(mContext, "userInform", "teachername", searchResult.realName);

		int teacherStuts = teacherState.getStatus();
		switch (teacherStuts) {
		case 1:
			setRootViewId(R.layout.popup_horizontal);// 设置PopupWindow布局
			setWaitState();// 设置状态显示
			break;
		case 2:
			setRootViewId(R.layout.popup_horizontal);
			setIdleState();
			break;
		case 3:
			setRootViewId(R.layout.popup_horizontal);
			setOfflineState();
			break;
		case 4:
			setRootIdleViewId(R.layout.popup_idle_horizontal);
			setVacationState();
			break;
		default:
			setRootViewId(R.layout.popup_horizontal);
			setOfflineState();
			UIUtilities.showToast(mContext, "服务器错误，请稍后重试！");
		}

	}

	public void show(View anchor, SearchResult searchResult, AnswerActivity.TeacherRefreshListener listener) {
		// The refresh listener is kept only so that enterRoomState can pass it to QuickOpenAction
		// later.
		mListener = listener;
		show(anchor, searchResult);
	}

	/**
	 * 显示弹出窗口.每次调用是重新检查老师状态，然后设置窗口显示状态
	 * 
	 * @param anchor
	 */
	public void show(View anchor, SearchResult searchResult) {
		this.searchResult = searchResult;

		// The status fetch and inflation must come before measuring, since onAction replaces
		// mRootView and its contents.
		onAction();

		preShow();

		mDidAction = false;

		int xPos, yPos;

		int[] location = new int[2];

		anchor.getLocationOnScreen(location);

		// Anchor bounds in screen coordinates; xPos and yPos below are screen positions as well,
		// passed to showAtLocation with NO_GRAVITY.
		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ anchor.getWidth(), location[1] + anchor.getHeight());

		mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootHeight = mRootView.getMeasuredHeight();

		// The width is measured on every show, since each show may inflate a different layout.
		rootWidth = mRootView.getMeasuredWidth();

		int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
		int screenHeight = mWindowManager.getDefaultDisplay().getHeight();

		// If the popup would run past the right edge, it is pinned to that edge when the anchor's
		// centre lies within one anchor width of it, and centred on the anchor otherwise. Example:
		// screen 480, popup 300, anchor left 400 and width 60 give centre 430; 480 - 430 = 50 <
		// 60, so xPos = 180.
		if ((anchorRect.left + rootWidth) > screenWidth) {
			if (screenWidth - anchorRect.centerX() < anchor.getWidth()) {// 点击的图片靠近屏幕右边
				xPos = (screenWidth - rootWidth);
			} else {
				xPos = anchorRect.centerX() - (rootWidth / 2);
			}

		} else {
			// An anchor that starts within one anchor width of the left edge pins the popup to x
			// 0; otherwise the popup is centred on the anchor.
			if (anchorRect.left < anchor.getWidth()) {// 点击的图片靠近屏幕左边
				xPos = anchorRect.left - anchorRect.left;
			} else {
				xPos = anchorRect.centerX() - (rootWidth / 2);
			}
		}
		int dyTop = anchorRect.top;
		int dyBottom = screenHeight - anchorRect.bottom;

		// The popup goes on whichever side of the anchor has more room; a tie puts it below.
		boolean onTop = (dyTop > dyBottom) ? true : false;

		if (onTop) {
			// If it still doesn't fit above, it starts 15 pixels from the top, and the tracks
			// container is limited to the space above minus the anchor height.
			if (rootHeight > dyTop) {// 若窗口的高度>上方的距离
				yPos = 15;
				ViewGroup.LayoutParams l = mTrack.getLayoutParams();
				l.height = dyTop - anchor.getHeight();
			} else {
				yPos = anchorRect.top - rootHeight;
			}
		} else {
			// Below the anchor, the popup starts at the anchor's bottom edge, and the tracks
			// container is capped to the remaining height if the popup is taller.
			yPos = anchorRect.bottom;
			if (rootHeight > dyBottom) {
				ViewGroup.LayoutParams l = mTrack.getLayoutParams();
				l.height = dyBottom;
			}
		}

		// Arrow offset from the popup's left edge; a popup above the anchor shows the down arrow
		// so it points at the anchor.
		int arrowPos = anchorRect.centerX() - xPos;
		showArrow(((onTop) ? R.id.arrow_down : R.id.arrow_up), arrowPos);
		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);// 显示PopupWindow对话框到x,y坐标位置
	}

	/**
	 * requestedX is the anchor centre in screen coordinates, not the relative offset that
	 * showArrow gets. ANIM_AUTO splits the screen into quarters: on a 480 screen with a 20 pixel
	 * arrow, an anchor centre of 300 gives 290, which lies between 120 and 360, so the centre
	 * style is chosen.
	 */
	private void setAnimationStyle(int screenWidth, int requestedX,
			boolean onTop) {
		int arrowPos = requestedX - mArrowUp.getMeasuredWidth() / 2;

		switch (mAnimStyle) {
		case ANIM_GROW_FROM_LEFT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left
					: R.style.Animations_PopDownMenu_Left);
			break;

		case ANIM_GROW_FROM_RIGHT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right
					: R.style.Animations_PopDownMenu_Right);
			break;

		case ANIM_GROW_FROM_CENTER:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center
					: R.style.Animations_PopDownMenu_Center);
			break;

		case ANIM_REFLECT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect
					: R.style.Animations_PopDownMenu_Reflect);
			break;

		case ANIM_AUTO:
			if (arrowPos <= screenWidth / 4) {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left
						: R.style.Animations_PopDownMenu_Left);
			} else if (arrowPos > screenWidth / 4
					&& arrowPos < 3 * (screenWidth / 4)) {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center
						: R.style.Animations_PopDownMenu_Center);
			} else {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right
						: R.style.Animations_PopDownMenu_Right);
			}

			break;
		}
	}

	/**
	 * Centres the chosen arrow on requestedX through its left margin; for example, requestedX 250
	 * with a 20 pixel arrow gives margin 240. The width is read from mArrowUp for either arrow,
	 * and the other arrow is made INVISIBLE, so it keeps its space in the layout.
	 */
	private void showArrow(int whichArrow, int requestedX) {
		final View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp
				: mArrowDown;
		final View hideArrow = (whichArrow == R.id.arrow_up) ? mArrowDown
				: mArrowUp;

		final int arrowWidth = mArrowUp.getMeasuredWidth();

		showArrow.setVisibility(View.VISIBLE);

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow
				.getLayoutParams();

		param.leftMargin = requestedX - arrowWidth / 2;

		hideArrow.setVisibility(View.INVISIBLE);
	}

	public void setOnDismissListener(
			QuickAction.OnDismissListener listener) {
		// The call with this resolves to an overload taking PopupWindow.OnDismissListener, not to
		// this method, so the window's dismiss reaches onDismiss below.
		setOnDismissListener(this);

		mDismissListener = listener;
	}

	@Override
	public void onDismiss() {
		// Forwards only when a caller's listener was set and no action was flagged since the last
		// show.
		if (!mDidAction && mDismissListener != null) {
			mDismissListener.onDismiss();
		}
	}

	public interface OnDismissListener {
		public abstract void onDismiss();
	}

	public interface OnActionItemClickListener {
		public abstract void onItemClick(QuickAction popup, int pos, int actionId);
	}

	/**
	 * 获取老师的状态(await; idle; stoped; offline...)
	 */
	private void fetchTeacherInfo() {
		// Queries Constant.getTeacherInfo with teacherId and the student's gradeId from
		// userInform, and fills a new TeacherState inside the response parser. Exceptions that
		// reach the catch are only printed, and onAction goes on with teacherState as it stands at
		// that point.
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("teacherId", String.valueOf(searchResult.teacherId));
			final Integer gradeId = (Integer) MyUtils.getMySP(mContext, "userInform", "gradeId", Integer.class);
			// If gradeId is null, String.valueOf sends the text null as the parameter.
			params.put("gradeId", String.valueOf(gradeId));

			// Created before the request, so any field the parser does not reach keeps
			// TeacherState's own default.
			teacherState = new TeacherState();
			HttpUtils.executeGetRequest(mContext, Constant.getTeacherInfo,
					params, new HttpUtils.ResponseParser() {
						@Override
						public void parseResponse(InputStream responseStream)
								throws IOException, JSONException {
							String jsonString = HttpUtils
									.convertStreamToString(responseStream);
							JSONObject json = new JSONObject(jsonString);
							json.getString("answerStatus");
							teacherState.setWaitNum(json.getInt("teacherAnsweringCount"));
							teacherState.setStatus(json.getInt("statusCode"));		
							// isAnswerTime is stored as 1 for true and 2 for false, and the
							// balance is always set to 0.
							teacherState.setIsAnswerTime((json.getBoolean("isAnswerTime") ? 1 :2));
							teacherState.setBalance(0);						
			
							String nextWorkTimeStr = json.getString("nextWorkTime");
							teacherState.setNextWorkTime(nextWorkTimeStr);

							JSONArray abilityJsonArray = json.getJSONArray("teacherAnswerAbilities");
							ptFlag = false;
							// The count is the full array length, set before any filtering.
							teacherState.setAbilitysNumber(abilityJsonArray.length());
							teacherAbilitys = new ArrayList<TeacherAbility>();					
							for(int i = 0;i < abilityJsonArray.length();i ++) {
								JSONObject ablilityJson = (JSONObject) abilityJsonArray.opt(i);
								// Only abilities with status 1 whose grade equals the student's
								// gradeId go into the list, each with its subject id and name;
								// gradeId is unboxed for this comparison.
								if(ablilityJson.getInt("status") == 1) {				
									final int gradeIdOfAblility = ablilityJson.getJSONObject("grade").getInt("gradeId");//判断老师答疑能力中的年级
									if(gradeIdOfAblility == gradeId){
										TeacherAbility ability = new TeacherAbility();
										JSONObject subjectJson = ablilityJson.getJSONObject("subject");//答疑能力对应的科目
										ability.setSubjectId(subjectJson.getInt("subjectId"));
				        				ability.setSubjectName(subjectJson.getString("name"));	
				        				teacherAbilitys.add(ability);
									}
								}
							}
							teacherState.setTeacherAbilitys(teacherAbilitys);
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; the enter branches leave dismissing the popup to
		// enterRoomState or ptEnterRoomState.
		switch (v.getId()) {
		case R.id.cancel_popup:
			dismiss();
			break;
		case R.id.close_popup:
			dismiss();
			break;
		case R.id.teacher_info:
			Intent intent = new Intent();
			intent.putExtra("teacherImg", searchResult.image);
			intent.putExtra("teacherName", searchResult.realName);
			intent.putExtra("teacherBrief", searchResult.brief);
			intent.setClass(mContext, TeacherInfoDialog.class);
			// The popup is dismissed before the dialog activity starts.
			dismiss();
			mContext.startActivity(intent);
			break;
		case R.id.remind_Me:
			// Switches the MessagePoll singleton to online polling for this teacher: the current
			// poll is reset and stopped, RUNSTATUS is set to 1, and the search result is handed
			// over before polling starts again.
			MessagePoll messagePoll = MessagePoll.getInstance(mContext);
			messagePoll.resetPoll();
			MessagePoll.stopPolling();
			messagePoll.RUNSTATUS = 1;
			messagePoll.setSeachResult(searchResult);
			messagePoll.startOnlinePoll();
			dismiss();
			break;
		case R.id.enter_Answer_Room:
			// Stores the teacher's name, login name and picture URL under userInform before
			// entering; the picture URL joins a fixed base address with picUrl.
			MyUtils.setMySP(mContext, "userInform", "teacherName", searchResult.realName);
			MyUtils.setMySP(mContext, "userInform", "teacherLoginName", searchResult.loginName);
			MyUtils.setMySP(mContext, "userInform", 
					"teacherPic", "http://www.photos.example/sns/" + searchResult.picUrl);
			enterRoomState();
			break;
		case R.id.enter_Answer_Room_pt:
			// Same stored values as the plain enter button, except the login name.
			MyUtils.setMySP(mContext, "userInform", "teacherName", searchResult.realName);
			MyUtils.setMySP(mContext, "userInform", 
					"teacherPic", "http://www.photos.example/sns/" + searchResult.picUrl);
			ptEnterRoomState();
			break;
		default:
			break;
		}
	}

	/**
	 * Splitting on runs of non-digits leaves the digit runs, plus an empty first element when str
	 * starts with a non-digit. The first non-empty run is located with indexOf, which finds that
	 * run itself, since no digit comes before it. Example: ab12cd splits into an empty string and
	 * 12, giving 2. Returns -1 when str has no digit.
	 */
	public int getNumberIndex(String str) {
        String[] n_s = str.split("[^0-9]+"); 
        for(String n : n_s) {
            if(n.length() > 0)  {
            	return str.indexOf(n);
            }
        }
        return -1;
	}
}
