/*
 * Shows a dimmed overlay dialog through WindowManager when a network outage or recovery affects a
 * queued or ongoing answer session, and turns its button taps into dismissal, a queue close
 * request or open/close broadcasts. openWindow inflates the layout into view, lets one
 * state-specific method set up the prompt and buttons, then adds it through wm, and dismiss
 * removes it. mOpenFlag, shared by both, allows one window at a time, so dismiss must run before
 * the next openWindow can show anything.
 */
package com.dalnebex.answeronline.android.view;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.regex.Pattern;

import com.dalnebex.answeronline.android.services.BroadcastReceiverHelper;
import com.dalnebex.answeronline.android.utils.AnswerServiceHttps;
import com.dalnebex.answeronline.android.utils.Constant;
import com.dalnebex.answeronline.android.utils.MyUtils;
import com.dalnebex.callteacher.mobile.R;

public class AnsewerSExcWindow implements View.OnClickListener{

	/**
	 * Set true when a queued user may keep their place after recovery and false when that place is
	 * lost; only restorationNetWork writes it.
	 */
	public boolean isPoll = false;

	/**
	 * Values of openWindow's state argument, each routed to one setup method by its switch.
	 */
	private final static int DISCONNECT_NETWORK = 1;// 网络中断
	private final static int RESTORATION_NETWORK = 2;// 网络恢复状态
	private final static int CRESTORATION_NETWORK = 3;// c网络恢复状态
	private final static int OVER = 4;

	private final static int LINEUPING = 2;
	private static final String LINEUP_EXCEPTION_PROMPT = "网络连接失败 , 检查一下网络吧  ! 在轮到你答疑前会为你保留队列位置哦";

	private final static int ANSWERING = 3;
	private static final String ANSWERING_EXCEPTION_PROMPT = "网络连接失败 , 检查一下网络吧 ! 将在 120 秒后自动结束本次答疑哦 !";
	private static final String ANSWERING_NOT_EXCEPTION_PROMPT = "网络仍未连接 , 老师先为别的同学答疑啦 ! 在10分钟内重连网络老师会优先给你答疑哦 ! ";
	private static final String ANSWER_RESTORATION = "上次答疑异常结束 , 是否恢复上次答疑 ? 老师正在给别人答疑 , 你会排在队列的第一位.";
	private static final String ANSWER_OVER = "网络中断时间过长 , 本次答疑自动结束啦";
	private static final String ANSWER_TWO_RESTORATION = "";

	private int runStatus;
	/**
	 * Open counter: openWindow increments it and dismiss decrements it, and any value above zero
	 * makes openWindow return without showing a second window.
	 */
	private int mOpenFlag = 0;
	public static boolean isClick = false;

	private Button btnConfirm, btnRoger, btnRecoverAnswer, btnRenounceAnswer,
			btnExitAnswer;
	private TextView tvPrompt;
	private ImageView netWorkImg;
	View view;
	WindowManager wm;
	Context mContext;

	public AnsewerSExcWindow(Context context) {
		this.mContext = context;
	}

	/**
	 * The restoration check runs before the open counter, so a call skipped there leaves mOpenFlag
	 * unchanged.
	 */
	public void openWindow(int layoutId, int state, int runStatus) {
		/*
		 * 当网络恢复中断状态时  ,   如白板中该变量为空 , 则不做提示.
		 */
		if (state == RESTORATION_NETWORK) {
			boolean atWhitePad = false;
			atWhitePad = MyUtils.containsInSP(mContext, "userInform",
					"answerSerialNumber");
			if (atWhitePad == false) {
				return;
			}
		}
		if (mOpenFlag > 0) {
			return;
		}
		mOpenFlag++;

		view = View.inflate(mContext, layoutId, null);

		wm = (WindowManager) mContext.getApplicationContext().getSystemService(
				Context.WINDOW_SERVICE);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.format = PixelFormat.RGBA_8888;
		// Android O and later refuse TYPE_SYSTEM_ALERT for apps and require
		// TYPE_APPLICATION_OVERLAY, so the type follows the running API level.
		params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		params.dimAmount = 0.5f;
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;

		this.runStatus = runStatus;
		Log.e("test", Log.getStackTraceString(new Throwable()));
		Log.e("test", "style:" + state + "runStatus:" + runStatus);
		// Each handler looks up its widgets in view, so view must be inflated first; an unknown
		// state still adds the layout, unchanged.
		switch (state) {
		case DISCONNECT_NETWORK:
			disconnectNetWork(runStatus);
			break;
		case RESTORATION_NETWORK:
			restorationNetWork(runStatus);
			break;
		case CRESTORATION_NETWORK:
			cDisconnectNetwork();
			break;
		case OVER:
			answerOver();
			break;
		}
		wm.addView(view, params);		
	}


	/*
	 * 网络中断
	 */
	private void disconnectNetWork(int runStatus) {
		// Queued users get plain text; otherwise four characters from the first digit are drawn
		// red, which for ANSWERING_EXCEPTION_PROMPT is "120" plus the space after it.
		disconnectStyle();
		if (LINEUPING == runStatus) {
			tvPrompt.setText(LINEUP_EXCEPTION_PROMPT);
		} else {
			SpannableStringBuilder style = new SpannableStringBuilder(
					ANSWERING_EXCEPTION_PROMPT);

			int index = getNumberIndex(ANSWERING_EXCEPTION_PROMPT);

			Log.e("EXCEPTION_PROMPT", "" + index);

			style.setSpan(new ForegroundColorSpan(Color.RED), index,
					index + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvPrompt.setText(style);
		}
	}

	/*
	 * c网络中中中断
	 */
	private void cDisconnectNetwork() {
		disconnectStyle();
		SpannableStringBuilder style = new SpannableStringBuilder(
				ANSWERING_NOT_EXCEPTION_PROMPT);
		int index = getNumberIndex(ANSWERING_NOT_EXCEPTION_PROMPT);

		// The red span runs five characters from the first digit, here "10" and the three
		// characters after it; the prompt must contain a digit so index is not -1.
		style.setSpan(new ForegroundColorSpan(Color.RED), index, index + 5,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvPrompt.setText(style);
	}

	/*
	 * 网络恢复
	 */
	private void restorationNetWork(int runStatus) {

		tvPrompt = (TextView) view.findViewById(R.id.tv_prompt);

		if (LINEUPING == runStatus) {
			// Only the first element of the returned array is read; false means the queue position
			// can no longer be resumed.
			boolean[] flag = AnswerServiceHttps.getLastAnswerResumeInfo(mContext);
			boolean canRecover = flag[0];
			/*
			 * 判断是否是上一次的答疑者 , 如果不是 , 则没有继续答疑的必要了.
			 */
			if (canRecover == false) {
				tvPrompt.setText("对不起 , 你的队列位置已经过了 , 请重新排队吧.");
				btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
				btnConfirm.setOnClickListener(this);
				isPoll = false;
				return;
			}

			btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
			btnRoger = (Button) view.findViewById(R.id.btn_roger);

			btnConfirm.setVisibility(View.GONE);
			btnRoger.setVisibility(View.VISIBLE);

			btnRoger.setOnClickListener(this);
			MyUtils.getMySP(mContext, "userInform",
					"teachername", String.class).toString();
			String prompt = "网络已恢复 , " ;
			prompt += "正在等待老师答疑 ";

			tvPrompt.setText(prompt);
			isPoll = true;
		} else {
			// The static isContinue flag chooses between a recover-or-renounce button pair and a
			// single recover button with the teacher's name in the prompt.
			if (BroadcastReceiverHelper.isContinue) {
				Log.e("sex window", Log.getStackTraceString(new Throwable()));
				btnRecoverAnswer = (Button) view
						.findViewById(R.id.btn_recover_answer);
				btnRenounceAnswer = (Button) view
						.findViewById(R.id.btn_renounce_answer);
				tvPrompt.setText(ANSWER_RESTORATION);

				btnConfirm = (Button) view.findViewById(R.id.btn_confirm);

				btnConfirm.setVisibility(View.GONE);
				btnRecoverAnswer.setVisibility(View.VISIBLE);
				btnRenounceAnswer.setVisibility(View.VISIBLE);
				btnRecoverAnswer.setOnClickListener(this);
				btnRenounceAnswer.setOnClickListener(this);
			} else {
				btnRecoverAnswer = (Button) view
						.findViewById(R.id.btn_recover_answer);
				netWorkImg = (ImageView) view.findViewById(R.id.iv_portrait);
				tvPrompt.getLayoutParams().width = 240;
				tvPrompt.setText(ANSWER_RESTORATION);

				btnRecoverAnswer.setVisibility(View.VISIBLE);
				netWorkImg.setVisibility(View.VISIBLE);

				String teacherName = MyUtils.getMySP(mContext, "userInform",
						"teacherName", String.class).toString();
				String prompt = "连接已恢复 , ";
				prompt += teacherName;
				prompt += "老师还在等你哦 , 继续刚才的答疑吧.";

				tvPrompt.setText(prompt);
				btnRecoverAnswer.setOnClickListener(this);
			}
		}
	}

	/*
	 * 结束答疑
	 */
	private void answerOver() {
		// Replaces the confirm button with the exit button; onClick then dismisses and broadcasts
		// closeMode.
		tvPrompt = (TextView) view.findViewById(R.id.tv_prompt);
		btnExitAnswer = (Button) view.findViewById(R.id.btn_exit_answer);
		btnConfirm = (Button) view.findViewById(R.id.btn_confirm);

		btnConfirm.setVisibility(View.GONE);
		btnExitAnswer.setVisibility(View.VISIBLE);

		btnExitAnswer.setOnClickListener(this);

		tvPrompt.setText(ANSWER_OVER);
	}

	/**
	 * The null check makes extra calls harmless: the view is removed and mOpenFlag decremented
	 * once per shown window. wm must already be set by openWindow.
	 */
	public void dismiss() {
		if (view != null) {
			wm.removeView(view);
			view = null;
			mOpenFlag--;
		}
	}

	/**
	 * 获取字符串中数字开始的位置角标
	 */
	public int getNumberIndex(String string) {
		// Splitting on non-digit runs leaves the digit runs, with a leading empty piece when the
		// text starts with a non-digit. For "ab12c3" the pieces are "", "12", "3", giving
		// indexOf("12") = 2; with no digit it returns -1.
		int ret = -1;
		Pattern p = Pattern.compile("[^0-9]+");
		String[] strings = p.split(string);

		for (int i = 0; i < strings.length; i++) {
			if (strings[i].length() > 0) {
				ret = string.indexOf(strings[i]);
				break;
			}
		}

		return ret;
	}

	@Override
	public void onClick(View v) {
		// Every branch except btn_recover_answer dismisses first; btn_confirm also passes the
		// stored answerSerialNumber to AnswerServiceHttps.closeQueue before broadcasting
		// closeMode.
		switch (v.getId()) {
		case R.id.btn_roger:
			dismiss();
			break;
		case R.id.btn_confirm:
			dismiss();

			Integer answerSerialNumber = (Integer) MyUtils.getMySP(mContext,
					"userInform", "answerSerialNumber", Integer.class);

			AnswerServiceHttps.closeQueue(mContext,
					answerSerialNumber.toString());
			closePaint();
			break;
		case R.id.btn_exit_answer:
			Log.e("aaaa", "bbbbb");
			dismiss();
			closePaint();
			break;
		case R.id.btn_renounce_answer:
			dismiss();
			closePaint();
			break;
		case R.id.btn_recover_answer:
			// With the paint activity on top it broadcasts open type "3", dismissing only when
			// isContinue is false; otherwise isContinue sends closeMode then open type "4" and
			// keeps the window, while false dismisses and sends closeMode.
			if (isTopActivity()) {
				Log.e("白板判断...", "在白板上......");
				if (BroadcastReceiverHelper.isContinue) {
					openPaint("3");
				} else {
					openPaint("3");
					dismiss();
				}
			} else {
				Log.e("白板判断...", "不在白板上.....");
				if (BroadcastReceiverHelper.isContinue) {
					closePaint();
					openPaint("4");
				} else {
					dismiss();
					closePaint();
				}
			}
			break;
		default:
			break;
		}
	}

	/*
	 * 断线样式
	 */
	private void disconnectStyle() {
		// Shared by both disconnect handlers: swaps the confirm button for the roger button, shows
		// the network image and narrows the prompt to 240 pixels. It must run before tvPrompt is
		// used.
		tvPrompt = (TextView) view.findViewById(R.id.tv_prompt);
		btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
		btnRoger = (Button) view.findViewById(R.id.btn_roger);
		netWorkImg = (ImageView) view.findViewById(R.id.iv_portrait);

		btnConfirm.setVisibility(View.GONE);
		btnRoger.setVisibility(View.VISIBLE);
		netWorkImg.setVisibility(View.VISIBLE);

		tvPrompt.getLayoutParams().width = 240;
		netWorkImg.setBackgroundResource(R.drawable.network);

		btnRoger.setOnClickListener(this);
	}

	private void closePaint() {
		Log.e("IIIIIIIIIIII", "t"+ (mContext == null));
		// Both broadcasts use Constant.CONNECTIVITY_ACTION and are told apart by the MODE extra;
		// they go out through the application context.
		Intent intent = new Intent(Constant.CONNECTIVITY_ACTION);
		intent.putExtra("MODE", "closeMode");
		intent.putExtra("closePaint", "closePaint");
		mContext.getApplicationContext().sendBroadcast(intent);
	}

	private void openPaint(String type) {
		Intent intent = new Intent(Constant.CONNECTIVITY_ACTION);
		intent.putExtra("MODE", "openMode");
		intent.putExtra("OPEN_TYPE", type);
		mContext.getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * 判断当前Activity是否为RealTimeAnswerPADPaintActivity
	 */
	private boolean isTopActivity() {
		boolean isTop = false;

		ActivityManager am = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Takes the top activity of the first running task and compares its class name with the
		// fully qualified paint activity name.
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		Log.e("top activity", "activity:" + cn.getClassName());
		if (cn.getClassName().equals("com.dalnebex.callteacher.activity.RealTimeAnswerPADPaintActivity")) {
			isTop = true;
		}

		return isTop;
	}

	private void forwardPaintPad() {
		ComponentName componetName = new ComponentName("com.calvovel",
				"com.calvovel.activity.PADPaintActivity");
		Intent intent = new Intent();
		// FLAG_ACTIVITY_NEW_TASK is required because mContext need not be an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setComponent(componetName);
		mContext.startActivity(intent);
	}
}
