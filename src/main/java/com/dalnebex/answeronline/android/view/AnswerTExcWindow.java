/*
 * Shows one dimmed overlay window at a time over other apps, telling the student that a teacher
 * has arrived, has lost the network, is not responding, has reconnected, or cannot go on.
 * openWindow inflates the given layout and picks a setup method from pollState. That method finds
 * the layout's views and wires their buttons, and then the view is added to the WindowManager.
 * mOpenFlag counts open windows, so a second openWindow is ignored until dismiss removes the
 * first. Button handlers close the paint screen by broadcast, close the server queue or store
 * teacher details in preferences, and record the choice in the static isClick and isClose flags.
 */
package com.dalnebex.answeronline.android.view;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dalnebex.answeronline.android.activity.HomeActivity;
import com.dalnebex.answeronline.android.activity.MessageDialog;
import com.dalnebex.answeronline.android.utils.AidlAsyTasks;
import com.dalnebex.answeronline.android.utils.AnswerServiceHttps;
import com.dalnebex.answeronline.android.utils.Constant;
import com.dalnebex.answeronline.android.utils.MyUtils;
import com.dalnebex.answeronline.android.utils.ScreenManager;
import com.dalnebex.answeronline.android.vo.SearchResult;
import com.dalnebex.answeronline.android.vo.TeacherAbility;
import com.dalnebex.callteacher.mobile.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 显示老师的几个不同状态的提醒窗体.
 */
public class AnswerTExcWindow {
	private static final String TAG = "AnswerTExcWindow";
	/**
	 * Values of pollState checked in openWindow; any value other than 1, 2, 6 or 9, such as 3,
	 * opens the wait window.
	 */
	private static final int REMIND_WINDOW = 1;
	private static final int BNETWORK_WINDOW = 2;
	private static final int CWAIT_WINDOW = 3;
	/**
	 * Compared with runState, not pollState, in setupBNetWorkAction, so sharing the value 3 with
	 * CWAIT_WINDOW does not mix the two.
	 */
	private static final int ANSWERING = 3;// 正在答疑,网络中断
	private static final int NETWORK_RESET  = 6; /* 网络重连 */
	private static final int NOT_RESPONDING = 9 ; //老师不响应时的提示信息.
	private Context mContext;
	/**
	 * Public static so other code can read it; set to true when the student changes teacher or
	 * picks one themselves, and reset to false by each new instance.
	 */
	public static boolean isClick = false;
	private boolean isSystemCommend = false;
	/**
	 * Set to true when the student chooses to wait for the teacher; also reset to false by the
	 * constructor.
	 */
	public static boolean isClose = false;

	private Button goon_answer;
	/**
	 * Number of overlay windows currently added; openWindow raises it only from 0 and dismiss
	 * lowers it only when a view is present, so paired calls keep it at 0 or 1.
	 */
	private int mOpenFlag = 0;

	Map<String, String> paramsMaps;
	WindowManager wm;
	View view;
	TextView remindMeMsg;
	TextView answerStateMessage;
	Button enterLineUp;
	Button knowButton;
	Button helpRecommend;
	Button waiting;
	Button changeTeacher;
	Button seleteTeacherBySelf;
	Button general;
	Button understand;
	Button notunderstand;
	/**
	 * Teacher shown in the remind window; setSeachResult must be called before openWindow with
	 * pollState 1, because setupRemindWindowAction reads its fields.
	 */
	private SearchResult seachResult;

	public AnswerTExcWindow(Context mContext) {
		super();
		this.mContext = mContext;
		isClick = false;
		isClose = false;
	}

	/**
	 * Does nothing when no overlay is showing, so mOpenFlag is lowered once per window even if
	 * several handlers call this.
	 */
	public void dismiss() {
		if (view!=null) {
			wm.removeView(view);
			view = null;
			mOpenFlag -- ;
		}
	}

	/**
	 * The layout must contain the view ids the chosen setup method looks up. Example: pollState 9
	 * with runState 3 runs setupBNetWorkAction, showing the not-responding text and relabelling
	 * the wait button.
	 */
	public void openWindow(int layout, int pollState, int runState) {

		if (mOpenFlag>0) {
			return ;
		}
		mOpenFlag ++ ;
		// Inflating and wiring happen before wm.addView, so text and listeners are in place when
		// the window appears.
		view = View.inflate(mContext, layout, null);
		wm = (WindowManager) mContext.getApplicationContext().getSystemService(
				Context.WINDOW_SERVICE);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.format = PixelFormat.RGBA_8888;
		// From Android O onward, app windows drawn over other apps must use
		// TYPE_APPLICATION_OVERLAY; older versions use TYPE_SYSTEM_ALERT.
		params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		params.dimAmount = 0.5f;
		// FLAG_DIM_BEHIND together with dimAmount 0.5 dims everything behind the window by half.
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		if (REMIND_WINDOW == pollState) {
			setupRemindWindowAction();
		} else if (BNETWORK_WINDOW == pollState) {
			setupBNetWorkAction(runState, pollState);
		}else if (NETWORK_RESET == pollState) {
			setupResetNetwork();
		}else if (NOT_RESPONDING == pollState) {
			setupBNetWorkAction(runState, pollState);
		} else {
			setupCWaitAction();
		}
		wm.addView(view, params);
	}

	/**
	 * 有老师进入答疑区的提醒信息.
	 */
	private void setupRemindWindowAction() {
		// String.valueOf turns a null realName into the text "null" instead of throwing.
		String msg = new StringBuilder(String.valueOf(seachResult.realName)).append("老师来啦 , 可以找他答疑了哦 !").toString();
		knowButton =(Button) view.findViewById(R.id.know);
		remindMeMsg = (TextView) view.findViewById(R.id.remind_me_msg);
		
		enterLineUp =(Button) view.findViewById(R.id.enter_lineup);
		remindMeMsg.setText(msg);
		knowButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		enterLineUp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The window closes first. Then, if the paint screen is on top, it is closed by
				// broadcast and the current queue, identified by the stored answerSerialNumber, is
				// closed on the server before a new one is entered.
				dismiss();
				//画板页面在栈顶时, 先发送广播关闭画板, 再关闭队列.
				if (isTopActivity()) {
					closePaint();
					AnswerServiceHttps.closeQueue(mContext,MyUtils.getMySP(mContext, "userInform", "answerSerialNumber", Integer.class).toString());
				}
				
				try {
					// Pauses one second between closing the old queue and starting the requests
					// for the new teacher.
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
				//记录老师的姓名和头像.
				MyUtils.setMySP(mContext, "userInform", "teacherName", seachResult.realName);
				MyUtils.setMySP(mContext, "userInform", "teacherPic", "http://www.tutor-site.example/sns/"+seachResult.picUrl);
				Log.e("seachResult.realName", seachResult.realName);
				Log.e("seachResult.picUrl", seachResult.picUrl);
				
				Integer gradeId =(Integer) MyUtils.getMySP(mContext, "userInform", "gradeId", Integer.class);
				// If the teacher has more than one ability for the stored grade, MessageDialog
				// opens with ACTION_VIEW "3" so the student can pick one. With a null list, zero
				// abilities or one ability, AidlAsyTasks joins the teacher's subject directly.
				List<TeacherAbility>  teacherAbilitys = AnswerServiceHttps.getTeacherAbilitys(mContext,seachResult.teacherId, gradeId);
				if (null!=teacherAbilitys&&teacherAbilitys.size()>1 ) {
					Intent intent = new Intent();
					intent.setClass(mContext,  MessageDialog.class);
					intent.putExtra("ACTION_VIEW", "3");
					intent.putExtra("TEACHER_ABILITY", (Serializable)teacherAbilitys);
					intent.putExtra("TEACHER_ID", String.valueOf(seachResult.teacherId));
					intent.putExtra("TEACHER_NAME", seachResult.realName);
					mContext.startActivity(intent);
				} else {
					AidlAsyTasks asyTasks = new AidlAsyTasks(mContext, false);
					asyTasks.executeAsy(String.valueOf(seachResult.teacherId), Integer.toString(seachResult.subjectId), seachResult.subjectName);
				}
			}
		});
	}
    
	/**
	 * 网络恢复连接时的提示 
	 */
	private void setupResetNetwork(){
		 waiting = (Button) view.findViewById(R.id.waiting);
		 waiting.setVisibility(View.INVISIBLE);
		 view.findViewById(R.id.change_teacher).setVisibility(View.GONE); // 这个换老师按钮也要隐藏
		 view.findViewById(R.id.iv_avtors).setVisibility(View.VISIBLE);
		 // LayoutParams sizes are raw pixels, so this width is 208 px whatever the screen density.
		 view.findViewById(R.id.answer_state_message).getLayoutParams().width =208 ;
		 answerStateMessage = (TextView) view.findViewById(R.id.answer_state_message);
		 goon_answer = (Button) view.findViewById(R.id.goon_answer);
		 goon_answer.setVisibility(View.VISIBLE);
		 goon_answer.setText("继续");
		 String teachername = MyUtils.getMySP(mContext, "userInform", "teacherName", String.class).toString();
		 answerStateMessage.setText(teachername+"老师连接已恢复,继续吧.");
		 goon_answer.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dismiss();
				}
		 });
	}
	/**
	 * 老师网络断开或不响应时的提示, 两种情况显示的文字不一样.
	 */
	private void setupBNetWorkAction(int runState,int pollState) {
		// Serves both network-lost (2) and not-responding (9); only the message differs, and when
		// runState is ANSWERING the wait button is relabelled.
		waiting = (Button) view.findViewById(R.id.waiting);
		changeTeacher = (Button) view.findViewById(R.id.change_teacher);
		answerStateMessage = (TextView) view.findViewById(R.id.answer_state_message);
		if (NOT_RESPONDING==pollState) {
			answerStateMessage.setText("老师暂时不在电脑旁 , 要等一会么 ? ");
		}else {
			answerStateMessage.setText("咦 ? 老师的网络好像断开了,要等老师一会儿吗 ?");
		}
		if (ANSWERING == runState) {
			waiting.setText("等一会吧");
		}
		// Waiting only closes the window and sets isClose; the queue stays open.
		waiting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				isClose = true;
			}
		});
		// Changing teacher closes the window and the paint screen, sets isClick, and closes the
		// queue stored as answerSerialNumber on the server.
		changeTeacher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				closePaint();
				isClick = true;
				Integer queueId =(Integer) MyUtils.getMySP(mContext, "userInform", "answerSerialNumber", Integer.class);
				AnswerServiceHttps.closeQueue(mContext, queueId.toString());
			}
		});
	}

	/**
	 * 老师暂时无法继续答疑时的提示.
	 */
	public void setupCWaitAction() {
		// Wait, change and recommend buttons are hidden, leaving select-teacher as the only action
		// in this window.
		answerStateMessage = (TextView) view.findViewById(R.id.answer_state_message);
		waiting = (Button) view.findViewById(R.id.waiting);
		changeTeacher = (Button) view.findViewById(R.id.change_teacher);
		helpRecommend  = (Button)view.findViewById(R.id.help_recommend_teacher);
		seleteTeacherBySelf = (Button)view.findViewById(R.id.me_select_teacher);
		waiting.setVisibility(View.GONE);
		changeTeacher.setVisibility(View.GONE);
		helpRecommend.setVisibility(View.GONE);
		seleteTeacherBySelf.setVisibility(View.VISIBLE);
		System.out.println( answerStateMessage == null);
		String teachername = MyUtils.getMySP(mContext, "userInform", "teacherName", String.class).toString();
		answerStateMessage.setText(new StringBuilder(teachername).append("老师暂时无法继续答疑啦 , 找其他老师解答问题吧 !").toString());
		seleteTeacherBySelf.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Leaves this teacher: closes the window and paint screen, sets isClick, closes
				// the stored queue, then sendConfirm may post a rating.
				dismiss();
				isClick = true;
				closePaint();
				isClick = true;
				
				Integer queueId =(Integer) MyUtils.getMySP(mContext, "userInform", "answerSerialNumber", Integer.class);
				AnswerServiceHttps.closeQueue(mContext, queueId.toString());
				
				//这里需要进行评估.
				sendConfirm();
			}
		});
	}

	/**
	 * Sends the same broadcast action as closePaint, but with MODE openMode and the given
	 * OPEN_TYPE.
	 */
	private void openPaint(String openType) {
		Intent intent = new Intent(Constant.CONNECTIVITY_ACTION);
		intent.putExtra("MODE", "openMode");
		intent.putExtra("OPEN_TYPE", openType);
		mContext.getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Broadcast through the application context to any receiver registered for
	 * Constant.CONNECTIVITY_ACTION; MODE closeMode asks it to close the paint screen.
	 */
	private void closePaint() {
		Intent intent = new Intent(Constant.CONNECTIVITY_ACTION);
		intent.putExtra("MODE", "closeMode");
		intent.putExtra("closePaint", "closePaint");
		mContext.getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * 正在答疑时离开, 向服务器提交一次评价.
	 */
	private void sendConfirm(){
		// Only when the stored RUNSTATE is 3 is a middle rating, point 2, posted for the stored
		// answerSerialNumber; other states post nothing, and the server result is only logged.
		int runstatus = (Integer) MyUtils.getMySP(mContext, "userInform", "RUNSTATE", Integer.class);
		String answerId = MyUtils.getMySP(mContext, "userInform", "answerSerialNumber", Integer.class).toString();
			paramsMaps = new HashMap<String, String>();
		    paramsMaps.clear();
		    if ( runstatus==3 ) {
		    	paramsMaps.put("point", "2");
		    	paramsMaps.put("answerId", answerId);
		    	boolean assessRes = AnswerServiceHttps.answerPoint(mContext, paramsMaps);
		    	MyUtils.myLog(TAG, "assess result: "+assessRes);
		     }
	}
	
	/** 点击取消时执行默认的操作吧 */
	public void systemDefault() {
		// Closes the overlay, clears the activities ScreenManager tracks and starts HomeActivity.
		// FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application context,
		// not from an activity.
		dismiss();
		ScreenManager.getScreenManager().popAllActivity();
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(mContext.getApplicationContext(), HomeActivity.class);
		mContext.getApplicationContext().startActivity(intent);
	}

	/**需要将老师的信息传递 过来**/
	public void setSeachResult(SearchResult seachResult) {
		this.seachResult = seachResult;
	}
	/**
	 * 查看栈顶是否是画板页面
	 */
	private boolean isTopActivity(){
		// getRunningTasks(1) returns at most the front task, and get(0) expects it to be present.
		// Matching both the bare name and a ".PADPaintActivity" suffix accepts either form of
		// class name.
		ActivityManager manager =(ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
		ComponentName cn = manager.getRunningTasks(1).get(0).topActivity;
		String name = cn.getClassName();
		boolean isTop = false;
		// getClassName() 返回完整类名
		if(name.equals("PADPaintActivity") || name.endsWith(".PADPaintActivity")){
			isTop = true;
		}
		return isTop;
	}
}
