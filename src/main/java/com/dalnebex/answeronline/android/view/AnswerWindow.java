/*
 * Shows the two windows of a tutoring session: a dialog asking the student to start within 60
 * seconds, and an overlay asking for a rating when the session ends. answerRateAndBeginAnswer
 * stores the caller's parameter map and PaintServiceConnection, then posts a message to the
 * handler. The handler builds the window on its own thread, but only when no rating overlay is
 * open. Both windows write into the same shared map before handing it to the server or the paint
 * connection: "type" 1 or 2 for start or give up, and "point" 1 to 3 for the rating.
 */
package com.dalnebex.answeronline.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dalnebex.answeronline.android.utils.AnswerServiceHttps;
import com.dalnebex.answeronline.android.utils.MyUtils;
import com.dalnebex.answeronline.android.utils.PaintServiceConnection;
import com.dalnebex.answeronline.android.vo.AnswerTime;
import com.dalnebex.callteacher.mobile.R;

import java.util.Map;

/**
 * 开始答疑和答疑结束评价的窗体. 
 *  
 */
public class AnswerWindow {
	/**
	 * Public static flag set by giveUpAnswer and reset to false by the constructor.
	 */
	public static boolean isClick = false;
	private static final int BEGIN_ANSWER = 1; /*开始答疑的对话框*/
	private static final int RATE_ANSWER = 2; /*答疑结束评价窗体*/
	
	private TextView    answerDown;/* '再过'+N+'秒自动放弃答疑哦'*/
	private TextView    beginMessage;
	private TextView    rateAnswerTime,rateMessage;
    private Button      beginAnswer;
    private Button      giveUpAnswer;
	/**
	 * Countdown of the start dialog, kept so that a click or a newer dialog can cancel it.
	 */
	private CountDownTimer timeout = null;
	private BeginAnswerDown beginAnswerDown ;
	PaintServiceConnection paintServiceConnection;
	private Context     mContext;
	private boolean     isSuccess = false;
	private boolean     mOverFlag = false ;
	/**
	 * Count of rating overlays currently added; rateAnswerWindow raises it, dismiss lowers it, and
	 * the handler builds no window while it is above 0.
	 */
	private int 		mFlag = 0;	
	Map<String, String> paramsMaps;
	WindowManager       wm;
	View                view;
	/* 学生评分按钮 */
	Button   general;
	Button   understand;
	Button   notunderstand;
	
	/**
	 * Created without a Looper argument, so it runs on the thread that constructed this object;
	 * style 1 opens the start dialog and any other value the rating window.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
		if((mFlag<=0)){	
			switch(msg.what){
				case BEGIN_ANSWER:
					beginAnswerWindow();
				break;
				default:
					rateAnswerWindow();
				break;
			  }
			}
		}
	};

	public AnswerWindow(Context mContext){
		this.mContext = mContext;
		isClick = false;
	}
	/**
	 * Removes the rating overlay if one is added and lowers mFlag; the start dialog is not stored
	 * in view and closes itself when one of its buttons is pressed.
	 */
	public void dismiss(){
		if (view!=null) {
			Log.e("停止轮询....", "sssssssssssssssssssssssss"+view);
			wm.removeView(view);
			mFlag -- ;
			view = null;
		}
	}
	
   /**
    *用弹出框提示用户开始进行答疑 .
    */
	private void beginAnswerWindow(){
		    // Starting cancels the countdown so onFinish cannot give up afterwards, puts type 1
		    // into the shared map, and confirms through the paint connection.
		    DialogInterface.OnClickListener onStartAnswer = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (timeout!=null) {
							timeout.cancel();//停止计时器
						}
						dismiss();
						//确认开始答疑.
					    paramsMaps.put("type", "1");
						paintServiceConnection.confirmTutor();		
					}
			};
			
			DialogInterface.OnClickListener onGiveupAnswer = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 放弃答疑
					giveUpAnswer();
				}
			};
			String studentName=MyUtils.getMySP(mContext,"userInform", "username", String.class).toString();
			String title = "嗨,"+ studentName + ", 我们开始答疑吧!";
			
			// Not cancelable, so back presses and outside touches cannot close it; only the two
			// buttons or the timer end it.
			final AlertDialog   dialog = new AlertDialog.Builder(mContext).setTitle(title)
					.setMessage("再过60秒自动放弃答疑哦")
					.setPositiveButton("开始答疑", onStartAnswer)
					.setNegativeButton("放弃答疑", onGiveupAnswer)
					.setCancelable(false).create();
			
			// A countdown left from an earlier dialog is cancelled before the new one replaces it.
			if(timeout!=null){
				timeout.cancel();
			}
			/*如果60秒内没有点击按钮 ,自动放弃答疑 .*/
			timeout = new CountDownTimer(60000,1000){
				@Override
				public void onFinish(){
					if(dialog.isShowing()){
						giveUpAnswer();
						dialog.dismiss();
					}
				}

				@Override
				public void onTick(long millisUntilFinished) {
					dialog.setMessage("再过"+millisUntilFinished/1000+"秒自动放弃答疑哦");
				}
				
			};timeout.start();//已经开始
		    dialog.show();
	}
	
	 /**
	  * 放弃答疑
	  */
	private void giveUpAnswer(){
		
		// Cancels and drops any running BeginAnswerDown, sets isClick, puts type 2 into the shared
		// map, then tells the paint connection to refuse the session and close the paint screen.
		if(beginAnswerDown!=null){
			beginAnswerDown.cancel();
			beginAnswerDown = null;
		}
		isClick=true;
		dismiss();
		paramsMaps.put("type", "2");
		paintServiceConnection.refuseTutor();
		paintServiceConnection.closePaint();
	} 
	
/********************* 答疑结束后, 学生进行评分 **********************/
	public void rateAnswerWindow(){
	  // Raised first so the handler ignores further requests while this overlay is open.
	  mFlag++;
	  mOverFlag = false;
	  view = View.inflate(mContext.getApplicationContext(), R.layout.message_rate_answer, null);
		wm = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();	
		 params.format = PixelFormat.RGBA_8888;  
		 params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		 params.dimAmount = 0.5f;
		 params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;  
		 params.width  = WindowManager.LayoutParams.WRAP_CONTENT ;
		 params.height = WindowManager.LayoutParams.WRAP_CONTENT ;
		 rateMessage = (TextView) view.findViewById(R.id.rate_message);
		 rateAnswerTime = (TextView) view.findViewById(R.id.rate_answerTime);
	   //1.先获取到答疑时间.
		AnswerTime answerTime = AnswerServiceHttps.getAnswerTime(mContext,paramsMaps);
	   //没有取到答疑时间时再取一次.
	   if(answerTime == null || answerTime.answerTime<=0){
			  answerTime= AnswerServiceHttps.getAnswerTime(mContext,paramsMaps);
		}
		if(null!=answerTime){
			Log.e("answerTime...........................................",""+answerTime.answerTime);
			//秒换算成分钟, 四舍五入.
			int minutes = (answerTime.answerTime+30)/60;
			if( minutes  < 1 ){
				rateMessage.setText("答疑结束啦,这次答疑小于1分钟");
			}else{
				rateMessage.setText("答疑结束啦,这次答疑用了"+minutes+"分钟");
			}
				// A balance of zero or less sets the overdrawn notice in the time field.
				if(answerTime.balance<=0){//学生的答疑时间已经不够支付了.
					rateAnswerTime.setText("答疑时间已经透支啦,该加时间啦!");
				}
			
		}
	    understand   =(Button) view.findViewById(R.id.rate_understand);
		general      =(Button) view.findViewById(R.id.rate_general);
		notunderstand=(Button) view.findViewById(R.id.rate_notunderstand);
		
		// The three rating buttons each close the overlay and post point 3, 2 or 1 (understood,
		// general, not understood) in the shared map.
		understand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				paramsMaps.put("point", "3");
				AnswerServiceHttps.answerPoint(mContext, paramsMaps);
			}
		});
		
		general.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				paramsMaps.put("point", "2");
				AnswerServiceHttps.answerPoint(mContext, paramsMaps);
				paintServiceConnection.closePaint();
			}
		});
		
		notunderstand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				paramsMaps.put("point", "1");
				AnswerServiceHttps.answerPoint(mContext, paramsMaps);
				paintServiceConnection.closePaint();
			}
		});
		wm.addView(view, params);
	}
	
	
/***
 * 打开窗体，一个用于开始答疑提示 , 另一个用于评价.
 */
	public void answerRateAndBeginAnswer(PaintServiceConnection paintServiceConnection,Map<String, String> maps, int style){
			this.paramsMaps = maps;
			Log.e("paintServiceConnection",new Boolean(paintServiceConnection==null).toString());
			this.paintServiceConnection = paintServiceConnection;
			Message message = new Message();
			message.what = style;
			handler.sendMessage(message);
	} 
	
		/* 放弃答疑的倒计时 */
		class BeginAnswerDown extends CountDownTimer {
			public BeginAnswerDown(long millisInFuture, long countDownInterval) {
				super(millisInFuture, countDownInterval);
			}
			@Override
			public void onFinish() {
				giveUpAnswer();
				if (!isClick) {
					giveUpAnswer();
				}
				isClick = false;
			}
			@Override
			public void onTick(long millisUntilFinished) {
				if(millisUntilFinished/1000<=10){
					answerDown.setText("再过"+millisUntilFinished/1000+"秒自动放弃答疑哦");
				}
			}
		}
}
