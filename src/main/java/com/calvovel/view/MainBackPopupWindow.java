/*
 * Shows a two-button confirmation popup that either leaves a waiting queue or ends a live
 * answering session, depending on the tag given at creation. getPopupWindow builds a new instance
 * on every call, and the constructor copies the session objects before initWindow binds the prompt
 * text, button images and click handlers. The left button only dismisses the window and notifies
 * the OnWindowHide listener. The right button acts on its first click only: it reports to the
 * answer service, may delete a file, saves the room, dismisses the window and broadcasts a
 * closePaint request.
 */
package com.calvovel.view;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvovel.im.common.PulseThread;
import com.calvovel.im.common.handler.OutMsgThread;
import com.calvovel.im.common.room.RoomAction;
import com.calvovel.im.common.room.TutorRoom;
import com.calvovel.utils.Conts;
import com.calvovel.utils.YCCookie;
import com.dalnebex.answeronline.android.utils.AnswerQuestionService;
import com.dalnebex.callteacher.activity.RealTimeAnswerPADPaintActivity;
import com.dalnebex.callteacher.mobile.R;

import java.io.File;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class MainBackPopupWindow extends PopupWindow {
	public static final String	TAG	= "MainBackPopupWindow";
	/**
	 * Holds the window built by the latest getPopupWindow call; each call overwrites it.
	 */
	private static MainBackPopupWindow poupWindow = null;
	/**
	 * Tag values other than 0, 1 and 2 skip both branches in initWindow, so the text and images
	 * stay as the layout defines them.
	 */
	private int backTag = 0; // 0、2 退出等待队列 1 结束本次答疑

	private ImageView leftBtn = null;
	private ImageView rightBtn = null;
	private TextView backText = null;
	private Context context;

	private OutMsgThread outMsgThread;
	private AnswerQuestionService myService = null;
	private YCCookie ycCookie = null;
	private Chat chat = null;
	private XMPPConnection conn = null;
	private RealTimeAnswerPADPaintActivity.MyReceiver myReceiver = null;
	private PulseThread pulseThread = null;
	private MultiUserChat muc;
	private int currentTag; // 为1时结束答疑会删除 filePath 指向的文件
	private String filePath;
	private String answerSerialNumber;
	private String queueId;
	private TutorRoom tutorRoom;

	/**
	 * Counts right-button clicks; initWindow sets it to 0 and onClick runs the exit sequence only
	 * while it is 0 or below, so the sequence runs at most once per window.
	 */
	private int mClickFlag = 0;

	private MainBackPopupWindow(Context context, View contentView, int w, int h, int tag,
			OutMsgThread outMsgThread, MultiUserChat muc, TutorRoom tutorRoom,
			AnswerQuestionService myService, YCCookie ycc, Chat chat,
			XMPPConnection conn, RealTimeAnswerPADPaintActivity.MyReceiver myReceiver, PulseThread pulseThread,
			int currentTag,String filePath,String answerSerialNumber,String queueId) {
		// super must run first because initWindow reads getContentView; that view must contain
		// backText, bkLeftBtn and bkRightBtn, or findViewById returns null and the setText or
		// listener calls throw.
		super(contentView, w, h);
		this.backTag = tag;
		this.outMsgThread = outMsgThread;
		this.muc = muc;
		this.tutorRoom = tutorRoom;
		this.myService = myService;
		ycCookie = ycc;
		this.chat = chat;
		this.conn = conn;
		this.myReceiver = myReceiver;
		this.pulseThread = pulseThread;
		this.currentTag = currentTag;
		this.filePath = filePath;
		this.answerSerialNumber = answerSerialNumber;
		this.queueId = queueId;
		this.context = context;
		// Called last because it branches on backTag, which is assigned above.
		initWindow(this);
	}

	public static MainBackPopupWindow getPopupWindow(Context context, View view, int w,
			int h, int tag, OutMsgThread outMsgThread, MultiUserChat muc, TutorRoom tutorRoom,
			AnswerQuestionService myService,YCCookie ycc,Chat chat,
			XMPPConnection conn, RealTimeAnswerPADPaintActivity.MyReceiver myReceiver, PulseThread pulseThread,
			int currentTag,String filePath,String answerSerialNumber,String queueId) {
		// Arguments pass straight to the private constructor in the same order, and a fresh window
		// is created even if poupWindow already holds one.
		poupWindow = new MainBackPopupWindow(context,
				view, w, h, tag, outMsgThread, muc, tutorRoom, myService,
				ycc, chat, conn, myReceiver, pulseThread,
				currentTag,filePath,answerSerialNumber,queueId);
		return poupWindow;
	}

	public interface OnWindowHide {
		void onHide();
	}

	private OnWindowHide listener;

	/**
	 * Only one listener is kept, so a later call replaces the earlier one; it fires only when the
	 * left button dismisses a showing window.
	 */
	public void setOnHideWindowListener(OnWindowHide l) {
		listener = l;
	}

	private void initWindow(final MainBackPopupWindow popupWindow) {
		mClickFlag = 0;
		View view = popupWindow.getContentView();

		backText = (TextView) view.findViewById(R.id.backText);
		leftBtn = (ImageView) view.findViewById(R.id.bkLeftBtn);
		rightBtn = (ImageView) view.findViewById(R.id.bkRightBtn);

		if (backTag == 0 || backTag == 2) {
			backText.setText("\u8981\u9000\u51fa\u7b49\u5f85\u961f\u5217\u5417?");
			leftBtn.setImageResource(R.drawable.waiting);
			rightBtn.setImageResource(R.drawable.quitqueue);
		}

		// 结束本次答疑
		if (backTag == 1) {
			// The text set here is also the key that onClick compares against to choose the
			// end-session branch.
			backText.setText("\u8981\u7ed3\u675f\u672c\u6b21\u7b54\u7591\u5417?");
			leftBtn.setImageResource(R.drawable.notstop);
			rightBtn.setImageResource(R.drawable.stop);
		}

		// Both buttons share one handler class, and onClick tells them apart by view id.
		leftBtn.setOnClickListener(new ImgViewClick(popupWindow));
		rightBtn.setOnClickListener(new ImgViewClick(popupWindow));
	}

	class ImgViewClick implements View.OnClickListener {
		MainBackPopupWindow popWindow;

		public ImgViewClick(MainBackPopupWindow popupWindow) {
			this.popWindow = popupWindow;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bkLeftBtn: // 等待和不停止
				// Dismissal and onHide happen only while the window is showing, so a click on a
				// hidden window does nothing.
				if (popWindow != null && popWindow.isShowing()) {
					popWindow.dismiss();
					if (listener != null)
						listener.onHide();
				}
				break;
			case R.id.bkRightBtn:// 退出和停止
				if (mClickFlag <= 0) {
					mClickFlag++;
					String bText = String.valueOf(backText.getText());
					// The branch is chosen by comparing the current prompt with the string
					// initWindow sets for backTag 1; tags 0 and 2, or any other value, fall
					// through to the queue-quit branch.
					if ("\u8981\u7ed3\u675f\u672c\u6b21\u7b54\u7591\u5417?".equals(bText)) {
						/**
						 * 结束本次答疑
						 */
						try {
							if (myService != null) {
								Log.e("=IAnswerQuestionService___answerQuestionFinished__answerSerialNumber:", answerSerialNumber);
								// Sends the serial number with the current time from
								// Conts.getCurTime; any exception is logged, and the file deletion
								// and closing steps still run.
								myService
										.answerQuestionFinished(answerSerialNumber,
												Conts.getCurTime());
							}
						} catch (Exception e) {
							Log.e(TAG, "error", e);
						}

						/**
						 * currentTag 为1时删除 filePath 指向的文件
						 */
						if(currentTag==1){
							// new File throws NullPointerException when filePath is null, which is
							// not caught here and skips the room save and broadcast below.
							File file = new File(filePath);
							if(null!=file){
								file.delete();
							}
						}
					} else {
						/**
						 * 退出等待队列
						 */
						try {
							if (myService != null) {
								Log.e("=IAnswerQuestionService___answerQuestionQuit__studentId:", ycCookie.getString("studentId") + ",subjectID" + ":" + ycCookie.getString("subjectID") + ",queueId:" + answerSerialNumber);
								// The quit call takes studentId and subjectID from the cookie,
								// plus queueId and the current time; with no service, the call is
								// skipped and only logged.
								myService
										.answerQuestionQuit(ycCookie
												.getString("studentId"),ycCookie
												.getString("subjectID"),queueId,
												Conts.getCurTime());
							} else {
								Log.e("=IAnswerQuestionService___answerQuestionQuit__myService:", ""+String.valueOf(myService));
							}
						} catch (Exception e) {
							Log.e("exception====", ""+e.getMessage());
						}
					}

					// Runs after either branch, so both exits save the room, dismiss the window
					// and broadcast.
					try {
						// 保存房间信息
						if (tutorRoom != null) {
							// The room is saved before the window closes and the paint screen is
							// asked to close.
							RoomAction.saveLocalRoom(tutorRoom);
						}
						if (popWindow != null && popWindow.isShowing()) {
							popWindow.dismiss();
						}
						// Any receiver registered for this action gets methodName set to
						// closePaint; failures in this block are only logged at debug level.
						Intent intent = new Intent("receiver_action_name"); 
				    	intent.putExtra("methodName", "closePaint");
				    	context.sendBroadcast(intent);
					} catch (Exception e) {
						Log.d(TAG, "error", e);
					}

				}
				break;
			}
		}
	}
}
