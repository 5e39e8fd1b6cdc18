/*
 * Polls a teacher's answering status over HTTP and turns each result into popups shown through
 * AnswerTExcWindow. startOnlinePoll starts two threads that share a one-slot queue: one fetches
 * the status every three seconds, and the other takes it and decides what to do. The deciding
 * thread posts codes to a Handler, which does the window and timer work on its own thread. After
 * five offline results it shows a network popup, starts a 150-second NetWorkDetectDown timer and
 * blocks on the pollThread monitor until recovery, a submit click, the timer's end or stopPolling
 * wakes it.
 */
package com.dalnebex.answeronline.android.services;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.calvovel.im.common.presence.TeacherStatusType;
import com.dalnebex.answeronline.android.utils.Constant;
import com.dalnebex.answeronline.android.utils.HttpUtils;
import com.dalnebex.answeronline.android.utils.MyUtils;
import com.dalnebex.answeronline.android.utils.PaintServiceConnection;
import com.dalnebex.answeronline.android.view.AnswerTExcWindow;
import com.dalnebex.answeronline.android.vo.SearchResult;
import com.dalnebex.callteacher.mobile.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagePoll {

	private static final String TAG = "MessagePolling";
	private static MessagePoll messagePoll;
	/**
	 * Codes posted to handler; sendMessage is also called with the bare numbers 1, 4, 5 and 6,
	 * which equal REMIND_WINDOW, BEGIN_TIME, STOP_TIME and NETWORK_REST.
	 */
	private static final int REMIND_WINDOW = 1;
	private static final int BNETWORK_WINDOW = 2;
	private static final int CWAIT_WINDOW = 3;
	private static final int BEGIN_TIME = 4;
	private static final int STOP_TIME = 5;
	private static final int NETWORK_REST = 6;
	private static final int SYSTEM_DEFAULT  = 7;
	private static final int CLOSE_WINDOW = 8;
	private static final int NOT_RESPONDING = 9;
	/**
	 * Values of RUNSTATUS: ISOnLINE waits for the teacher to come online and shows a reminder,
	 * while any other value, ISConnection included, counts offline results instead.
	 */
	private static final int ISOnLINE = 1; 
	private static final int ISConnection = 3;
	public static long preId;
	public static Thread prePollHandler;
	public static Thread prePollThread;
	/**
	 * Static, so one detection timer exists across all instances; each place that replaces or
	 * stops it cancels the old one first.
	 */
	private static NetWorkDetectDown netWorkDetectDown;
	/**
	 * Per-instance stop flag; both it and the static shareBeRun must stay true for either loop to
	 * keep running.
	 */
	private boolean beRun = false;
	private static boolean shareBeRun = false;
	private boolean isUpdate = true;
	String answerTime;
	int nowNumber;
	int responding;
	private boolean isContinue = true;
	/**
	 * Written by checkNetWork on a timer-spawned thread and read by the handler thread after
	 * threadWait returns; true means the last check saw the teacher online.
	 */
	private static boolean isOkay = false;
	AnswerTExcWindow answerPopWindow;
	private SearchResult seachResult;
	String queueId;
	private String subjectID;
	private String teacherID;
	private BlockingQueue<String> threadQueue;
	private Context mContext;
	private Thread pollHandler;
	private Thread pollThread;
	String waitStr;
	int preNumber =-1;
	private Message msgException;
	private int disconnectCount;
	WindowManager.LayoutParams params;
	private boolean timerFlag=false;
	public int RUNSTATUS;
	PaintServiceConnection paintServiceConnection;
	/**
	 * Built without a Looper argument, so it runs on the thread that constructs this object; every
	 * window change and timer start or stop goes through it.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REMIND_WINDOW:
				answerPopWindow.setSeachResult(seachResult);
				answerPopWindow.openWindow(R.layout.remind_me, REMIND_WINDOW,
						RUNSTATUS);
				break;
			case BNETWORK_WINDOW:
				answerPopWindow.openWindow(R.layout.popup_answer_exception,
						BNETWORK_WINDOW, RUNSTATUS);
				break;
			case CWAIT_WINDOW:
								boolean IsAnswer= MyUtils.containsInSP(mContext, "userInform", "answerSerialNumber");
									if(IsAnswer){
										answerPopWindow.openWindow(R.layout.popup_answer_exception,
												CWAIT_WINDOW, RUNSTATUS);
										
									}
				break;
			// Creating the timer here puts its callbacks on this handler's thread; 150000 ms with
			// a 3000 ms interval gives about 50 ticks.
			case BEGIN_TIME:
				timerFlag=true;
				if (netWorkDetectDown != null) {
					netWorkDetectDown.cancel();
					netWorkDetectDown = null;
				}
				netWorkDetectDown = new NetWorkDetectDown(150000, 3000);
				netWorkDetectDown.start();
				break;
			case STOP_TIME:
				if (netWorkDetectDown != null) {
					netWorkDetectDown.cancel();
					netWorkDetectDown = null;
				}
				timerFlag=false;
				break;
			// The network came back while the consumer was parked, so the timer stops, the popup
			// is swapped for the recovery layout and the waiting thread is woken.
			case NETWORK_REST:
				Log.e("message poll", "message:"+timerFlag+" - timer class:"+netWorkDetectDown);
				 if (netWorkDetectDown != null) {
						netWorkDetectDown.cancel();
						netWorkDetectDown = null;
					}
				 timerFlag=false;
				answerPopWindow.dismiss();
				answerPopWindow.openWindow(R.layout.popup_answer_exception,
						NETWORK_REST, RUNSTATUS);
				 releaseWait();
				 Log.e("AAAAAAA", "bbbbbb");
				break;
			case SYSTEM_DEFAULT:
				answerPopWindow.systemDefault();
				break;
			case CLOSE_WINDOW:
				answerPopWindow.dismiss();
				break;
			case NOT_RESPONDING:
				answerPopWindow.openWindow(R.layout.popup_answer_exception,
						NOT_RESPONDING, RUNSTATUS);
				break;
			}
		}

	};

	/**
	 * 获取是否可以回答状态
	 */
	private Runnable isOnlineRuner = new Runnable() {
		@Override
		public void run() {
			// A failed request or parse is only logged, and the loop goes on after the next
			// three-second sleep.
			while (beRun && shareBeRun) {
				try {
					Thread.sleep(3000);
					String status = checkTeacherStatus();
					Log.d(TAG, status);
					// The queue holds one entry, so this waits until the handler thread takes the
					// previous status or polling stops; at most one status is ever pending.
					while (!threadQueue.offer(status, 3000, TimeUnit.MILLISECONDS)
							&& beRun && shareBeRun) {
					}
				} catch (Exception e) {
					Log.e(TAG, "polling error", e);
				}
			}
		}
	};
	/**
	 * 根据不同的状态相应相应的消息
	 */
	private Runnable handlerRunner = new Runnable() {

		@Override
		public void run() {
			while (beRun && shareBeRun) {
				try {
					Thread.sleep(3000);
					String msg = threadQueue.take();
					Log.e("message poll", "msg: "+msg+"status:"+RUNSTATUS);
					boolean isOnline;
					// "null" means no response was parsed. It triggers a connectivity broadcast,
					// ends this instance's loop and counts as online for disconnectCount, but in
					// ISOnLINE mode shows no reminder.
					if (!msg.equals("null")) {

						isOnline = Boolean.valueOf(msg);
					}else{
						Intent intent = new Intent(Constant.CONNECTIVITY_ACTION);
						mContext.getApplicationContext().sendBroadcast(intent);// 发送広播
						beRun=false;
						isOnline=true;
					}
					Log.e("AAAAAA....", new Boolean(isOnline).toString());
					if(RUNSTATUS==ISOnLINE){
						if(isOnline && !msg.equals("null")){
							sendMessage(1);
							beRun=false;
						}
					}else{
					if (isOnline) {
						Log.e("message poll", "reunstatus:"+RUNSTATUS);
						
						if(RUNSTATUS==ISConnection){
							Log.e("RUNSTATUS", "RUNSTATUS开始沦陷 ");
							Log.e("MSG.....", msg);
						}
					} else {
						// Example: five 'false' statuses, about fifteen seconds at one per cycle,
						// reach the threshold; online or 'null' results do not reset the count,
						// only the code after the wait does.
						disconnectCount++;
						if (disconnectCount >= 5) {
							if (teacherID != null && !teacherID.equals("")) {
								sendMessage(BNETWORK_WINDOW);
								// Blocks until releaseWait is called; isOkay then tells whether
								// the last network check saw the teacher online.
								threadWait();
								if (!isOkay) {
									beRun = false;
									if(RUNSTATUS==ISConnection){
										shareBeRun=false;
									}
									
								}
								Thread.sleep(10000);
								disconnectCount = 0;
							}
						}
					}
					}
				
				} catch (Exception e) {
					// Any exception, including an interrupt from resetPoll during sleep, take or
					// wait, ends this instance's loop.
					beRun = false;
					Log.d("debug", "error: ", e);
				}
			}
			Log.d("debug", "stop polling beRun is: " + beRun
					+ " shareBeRun is: " + shareBeRun);
		}
	};

	/**
	 * Clearing the static flag stops the loops of every instance, and waking the waiter lets a
	 * parked handler thread see the flag and exit.
	 */
	public static void stopPolling() {
		Log.d(TAG, "stop polling");
		shareBeRun = false;
		if (netWorkDetectDown != null) {
			netWorkDetectDown.cancel();
			netWorkDetectDown.releaseWait();
			netWorkDetectDown = null;
		}

	}

	/**
	 * Lazily creates one shared instance with the first caller's context; contexts passed later
	 * are ignored.
	 */
	public static MessagePoll getInstance(Context context) {

		if (messagePoll == null)
			messagePoll = new MessagePoll(context);
		return messagePoll;
	}

	/**
	 * Leaves mContext and answerPopWindow unset, so polling and the window codes need the Context
	 * constructor.
	 */
	public MessagePoll() {
	}

	public MessagePoll(Context context) {
		mContext = context;
		answerPopWindow = new AnswerTExcWindow(context);
	}

	/**
	 * 获取老师的在线状态
	 */
	private String checkTeacherStatus() throws IOException, JSONException {
		// Returns 'true' or 'false' as set by the response parser, or 'null' if the parser never
		// ran; the one-element array lets the anonymous parser hand back the result.
		Map<String, String> map = new HashMap<String, String>();
		map.put("teacherId", teacherID);
		final String[] status = {"null"};
		HttpUtils.executeGetRequest(mContext, Constant.getTeacherInfo, map,
				new HttpUtils.ResponseParser() {
					@Override
					public void parseResponse(InputStream in)
							throws IOException, JSONException {
						String str = HttpUtils.convertStreamToString(in);
						boolean isOnline = isTeacherOnline(str);
						status[0] = String.valueOf(isOnline);
					}
				});
		return status[0];
	}
	

	private boolean isTeacherOnline(String str) throws JSONException {
		JSONObject jsonObject = new JSONObject(str);
		String status = jsonObject.getString("answerStatus");
		Log.d(TAG, status);
		// Any answerStatus other than the offline value counts as online; a missing key throws
		// JSONException.
		return !status.equals(TeacherStatusType.qa_offline_teacher.toString());
	}

	private void sendMessage(int msgDown) {
		msgException = new Message();
		msgException.what = msgDown;
		handler.sendMessage(msgException);
	}

	/**
	 * 发送显示等待人数的广播
	 * 
	 * @param waitNum
	 */
	private void sendWaitNumBReceiver(String waitNum) {
		// Broadcasts CONNECTIVITY_ACTION with MODE set to updateMode and the count as waitNum,
		// unlike the bare broadcast sent on a 'null' status.
		Intent intent = new Intent(Constant.CONNECTIVITY_ACTION);
		intent.putExtra("MODE", "updateMode");
		intent.putExtra("waitNum", waitNum);
		mContext.getApplicationContext().sendBroadcast(intent);// 发送広播
	}

	/**
	 * 发送显示等待人数的广播
	 * 
	 * @param waitNum
	 */
	private void sendAnswerTimeBReceiver(String waitNum) {
		Intent intent = new Intent(Constant.CONNECTIVITY_ACTION);
		intent.putExtra("MODE", "updateMode");
		intent.putExtra("waitNum", waitNum);
		intent.putExtra("waitNum", waitNum);
		mContext.getApplicationContext().sendBroadcast(intent);// 发送広播
	}

	public boolean isRun() {
		return beRun && shareBeRun;
	}

	/**
	 * Interrupts the threads saved in ISOnLINE mode; the handler thread stops through its catch,
	 * while the status thread logs and loops on as long as the flags stay true.
	 */
	public void resetPoll() {
		if (prePollHandler == null || prePollThread == null) {

		} else {
			prePollHandler.interrupt();
			prePollThread.interrupt();
		}

	}

	/**
	 * 开始轮询，两个线程
	 */
	public void startOnlinePoll() {
		try {
			// Live threads are reused by only setting the flags again, so teacherID and the queue
			// keep their earlier values.
			if (pollThread != null
					&& pollHandler != null
					&& pollThread.isAlive() 
					&& pollHandler.isAlive()) {
				shareBeRun = true;
				beRun = true;
			} else {

				Log.d(TAG, "start polling");
				// If the preferences lookup returns null, toString throws, the catch below
				// swallows it and no thread starts.
				teacherID = MyUtils.getMySP(mContext, "userInform",
						"teacherId", String.class).toString();
				subjectID = MyUtils.getMySP(mContext, "userInform",
						"subjectId", String.class).toString();
				beRun = true;
				shareBeRun = true;
				// Capacity one makes the status thread wait until the handler thread has taken the
				// previous status.
				threadQueue = new ArrayBlockingQueue<String>(1);

				pollThread = new Thread(isOnlineRuner);
				pollHandler = new Thread(handlerRunner);
				if (seachResult != null) {
					if (RUNSTATUS == ISOnLINE) {

						// In ISOnLINE mode the search result's teacher replaces the stored one,
						// and the threads go into the static fields resetPoll uses.
						teacherID = String.valueOf(seachResult.teacherId);
						prePollHandler = pollHandler;
						prePollThread = pollThread;
						Log.e("TID...............", "" + preId);
					}
				}

				pollThread.start();
				pollHandler.start();
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 挂起线程
	 * @throws InterruptedException 
	 */
	private void threadWait() throws InterruptedException{
		 // Posts BEGIN_TIME before waiting so the timer runs while this thread is blocked; wait
		 // and notify share the pollThread monitor.
		 synchronized (pollThread) {
					sendMessage(4);
					pollThread.wait();
		 }
	}
	/**
	 * Wakes the handler thread parked in threadWait, on the same pollThread monitor.
	 */
	private void releaseWait() {
		synchronized (pollThread) {
			pollThread.notify();
		}
	}
	/**
	 * 检查网络是否恢复
	 */
	private void checkNetWork(){
		// Runs on a fresh thread for each tick; recovery is posted only while timerFlag shows the
		// timer active, so a late check after STOP_TIME posts nothing.
		try {
			String str = checkTeacherStatus();
			isOkay = false;
			if (!str.equals("null")) {
				isOkay = Boolean.valueOf(str);
			}
			Log.e("answer", new Boolean(isOkay).toString());
			if (isOkay) {
				if (timerFlag) {
					sendMessage(5);
					sendMessage(6);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 提交按钮是否点击
	 */
	private void checkOnclick(){
		
		// A click on the popup's submit stops the timer, ends this instance's loop and wakes the
		// parked handler thread.
		if (AnswerTExcWindow.isClick) {
			sendMessage(STOP_TIME);
			beRun = false;
			releaseWait();
		}
	}
	/**
	 * 停止网络检测计时
	 */
	public void checkRunStatus() {
		
			// Posts STOP_TIME only; a handler thread parked in threadWait stays blocked.
			sendMessage(STOP_TIME);
			
	}

	public void setSeachResult(SearchResult seachResult) {
		this.seachResult = seachResult;
	}

	/**
	 * Detection timer started by BEGIN_TIME: each tick checks the network and the submit click.
	 */
	class NetWorkDetectDown extends CountDownTimer {
		public NetWorkDetectDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/** Lets the static stopPolling reach the poll this timer belongs to. */
		private void releaseWait() {
			MessagePoll.this.releaseWait();
		}

		@Override
		public void onFinish() {
			// After the full 150 seconds without recovery, the handler thread wakes with isOkay as
			// last set, and the wait popup opens only if the answerSerialNumber preference exists.
			releaseWait();
			sendMessage(CWAIT_WINDOW);
		}

		@Override
		public void onTick(long millisUntilFinished) {
				// The status request runs on its own thread so the HTTP call does not hold up the
				// looper that delivers these ticks.
				new Thread(new Runnable() {
					@Override
					public void run() {
						checkNetWork();
					}
				}).start();
			
			 checkOnclick();
			
			Log.e("TIME......", "" + millisUntilFinished / 1000);
			if (!AnswerTExcWindow.isClick) {
				if (millisUntilFinished / 1000 == 269) {
					sendMessage(CLOSE_WINDOW);
				}
			}
		}
	}

}
