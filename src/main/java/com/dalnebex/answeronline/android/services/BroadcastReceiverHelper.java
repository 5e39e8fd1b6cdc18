/*
 * Watches wifi state and the commands carried in a "MODE" extra, and drives the network-error
 * window, the whiteboard connection and the message poll. An intent without MODE while wifi is
 * down reads the stored run state, posts DISCONNECT_NETWORK and starts a NetWorkDetectDown
 * countdown. The countdown's ticks post RESTORATION_NETWORK once wifi is back, and its end posts
 * OVER or CDISCONNECT_NETWORK. Each of these goes to one Handler, which opens and dismisses
 * AnsewerSExcWindow, cancels or replaces the countdown and restarts MessagePoll. An intent with
 * MODE instead starts polling, updates queue info, or opens or closes the whiteboard through
 * PaintServiceConnection.
 */
package com.dalnebex.answeronline.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalnebex.answeronline.android.utils.Constant;
import com.dalnebex.answeronline.android.utils.MyUtils;
import com.dalnebex.answeronline.android.utils.PaintServiceConnection;
import com.dalnebex.answeronline.android.view.AnsewerSExcWindow;
import com.dalnebex.callteacher.mobile.R;

/**
 * 后台轮询：
 * 
 * 如果意外情况，网络断开则服务停止，网络恢复，则服务重新启动！
 * 
 * MessagePoll:轮询服务，此服务进行消息传递和系统启动后台服务！
 */
public class BroadcastReceiverHelper extends BroadcastReceiver {
	private String TAG=BroadcastReceiverHelper.class.getSimpleName();
	private static final int DISCONNECT_NETWORK=1;
	private static final int RESTORATION_NETWORK=2;
	private static final int CDISCONNECT_NETWORK=3;
	private static final int LINEUPING_RESTORATION_NETWORK=4;
	private static final int ANSWERING_RESTORATION_NETWORK=5;
	
	/**
	 * 本次运行完成状态==1,排队状态==2,答疑时状态==3
	 */
	public static int RUNSTATUS=0;
	private static final int OVER=4;
	private static final int LINEUPING=2;
	private static final int ANSWERING=3;
	private static final int CLOSE_PAINT=6;
	private static final int OPEN_PAINT=7;
	private static final int RECEIVE_PAINT=8;
	
	boolean success = false;

	/**
	 * Static, so it is shared by all instances; set when a non-polling run stays offline past the
	 * first countdown, and cleared when the network returns.
	 */
	public static boolean isContinue = false;

	/**
	 * Chooses onFinish's path: true posts OVER, false posts CDISCONNECT_NETWORK.
	 */
	boolean isOver = true;
	
	/**
	 * 每次运行是老师点评模式还是学生答疑前准备模式
	 */
	private String MODE;
	
	Context mContext = null;

	BroadcastReceiverHelper receiver;

	
	AnsewerSExcWindow ansewerSExcWindow;

	NetWorkDetectDown netWorkDetectDown;

	PaintServiceConnection paintServiceConnection;
	
	
	private static final String POLLMODE="pollMode";
	private static final String UPDATEMODE = "updateMode";
	private static final String OPENMODE = "openMode";
	private static final String RECEIVETUTOR = "receiveTutor";
	private static final String CLOSEMODE = "closeMode";
	
	MessagePoll messagePoll;
	
	private int openType;
	
	
	public BroadcastReceiverHelper(Context context) {
		this.mContext = context;
		// The stored reference is this object, so registerAction registers this instance.
		this.receiver = this;
		RUNSTATUS=0;
		if(paintServiceConnection==null){
			paintServiceConnection=new PaintServiceConnection(mContext);
		}
	}
	
	public void registerAction() {
		//register BroadcastReceiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.CONNECTIVITY_ACTION);
		mContext.registerReceiver(receiver, filter);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// getNetwork only ever sets success to true, so it is reset here for each broadcast.
		success = false;
		//判断MODE：确定是老师进入“后台轮询”还是学生进入“答疑”
		String MODE=intent.getStringExtra("MODE");
			
		Log.e("Mode...", ""+MODE);		
		// Only wifi counts as connected. A broadcast without MODE and without wifi is treated as
		// an outage; with wifi up and no MODE, nothing is done here and recovery is found by the
		// countdown ticks.
		if (!getNetwork()&&MODE==null) {//网络中断！
			Log.e("AAA", "开始............................");
			// Kept in the static RUNSTATUS because the handler's cases branch on it later, with 2
			// taking the polling path.
			RUNSTATUS=(Integer)MyUtils.getMySP(mContext, "userInform", "RUNSTATE", Integer.class);//获取当前软件运行的状态：答疑还是点评	
			Log.e(TAG, "网络已中断..."+RUNSTATUS);			
			ansewerSExcWindow = getASInstance();			
			sendMsg(DISCONNECT_NETWORK);
			// On a first outage this is 120000 ms ticking every 1000 ms, so about 120 wifi checks
			// happen before onFinish.
			netWorkDetectDown = getNWInstance(120000);
			netWorkDetectDown.start();
		} else { //网络重新恢复！
			if(MODE!=null){
				if(MODE.equals(POLLMODE)){//老师在线轮询mode					
					teacherPollMode();
				}else if(MODE.equals(UPDATEMODE)){//更新排队信息
					String waitNum =intent.getStringExtra("waitNum");
					updateMode(waitNum);
				}else if(MODE.equals(OPENMODE)){//打开画板
					String type=intent.getStringExtra("OPEN_TYPE");
					// A missing or non-numeric OPEN_TYPE makes parseInt throw; the value is kept
					// in a field because the OPEN_PAINT case reads it after the message is posted.
					openType=Integer.parseInt(type);
					if(openType==4){
						sendMsg(OPEN_PAINT);
					}else{
						sendMsg(RECEIVE_PAINT);
					}				
				}else{//其它
					Log.e("aaaaaaaaaaaaaaaaaaa", "CLOSE.........................................");
					String closePaint=intent.getStringExtra("closePaint");
					// The close runs whenever a closePaint extra is present, whatever its value.
					if(closePaint!=null){
						Log.e("CLOSE....", "CLOSE_PAINT...");
						paintServiceConnection.closePaint();
					}
					}
			}
		}
	}	
	
	private MessagePoll getMPInstance(){
		if (messagePoll==null){
			messagePoll = new MessagePoll(mContext);
		}
		return messagePoll;
	}
		
	/**
	 * time is used only when a new timer is created; an existing one is returned unchanged, which
	 * is why the handler nulls the field before asking for a new length.
	 */
	private NetWorkDetectDown getNWInstance(long time){
		mTimerFlag=true;
		if(netWorkDetectDown==null){
			netWorkDetectDown=new NetWorkDetectDown(time,1000);
		}		
		return netWorkDetectDown;
	}
	
	private AnsewerSExcWindow getASInstance(){
		if(ansewerSExcWindow==null){
			ansewerSExcWindow=new AnsewerSExcWindow(mContext);
		}
		
		return ansewerSExcWindow;
	}

	/**
	 * 获得当前网络状态：wifi是否打开
	 * @return
	 */
	private boolean getNetwork() {
		ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if (NetworkInfo.State.CONNECTED == wifi) {
			success = true;
		}

		return success;
	}

	/**
	 * 老师端：消息轮询服务
	 */
	private void teacherPollMode(){
		int runState=(Integer)MyUtils.getMySP(mContext, "userInform", "RUNSTATE", Integer.class);
		messagePoll = getMPInstance();
		if(paintServiceConnection==null){
			paintServiceConnection=new PaintServiceConnection(mContext);
		}
		
		
		if(runState==2){
			messagePoll.RUNSTATUS=runState;
			messagePoll.startOnlinePoll();
		}else{
			messagePoll.RUNSTATUS=runState;
			messagePoll.startOnlinePoll();
		}
	}
	
	/**
	 * 学生端：读取当前运行状态
	 */
	private void studentProcess(){
		int runState=(Integer)MyUtils.getMySP(mContext, "userInform", "RUNSTATE", Integer.class);
	}
	
	/**
	 * 刷新排队次序及等待时间!
	 * @param waitNum
	 */
	private void updateMode(String waitNum){
		// A null count is ignored.
		if(waitNum!=null){
			paintServiceConnection.updateQueueInfo(waitNum);
		}
	}

	class NetWorkDetectDown extends CountDownTimer {
		public NetWorkDetectDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			if (isOver) {
				sendMsg(OVER);
			} else {
				sendMsg(CDISCONNECT_NETWORK);
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			Log.e("后台轮询...", "ING.....");
			// mTimerFlag is cleared once recovery is handled, so later ticks do not report it
			// again.
			if (getNetwork() && mTimerFlag) {
				sendMsg(RESTORATION_NETWORK);
			}
		}
	}

	private void sendMsg(int object) {
		Message msg = new Message();
		msg.what = object;
		// The handler was created with this object, so each message is handled on the constructing
		// thread's Looper, where the windows are changed.
		handler.sendMessage(msg);
	}

	private boolean mTimerFlag = false;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISCONNECT_NETWORK:
				ansewerSExcWindow.openWindow(R.layout.answer_exception1, 1,RUNSTATUS);
				break;
			// Closes the error window, then stops and drops the timer so the next outage builds a
			// fresh one, and shows window code 2. In state 2, polling restarts only if the
			// window's isPoll is set; in any other state it restarts every time.
			case RESTORATION_NETWORK:
				Log.e("broad cast", "restoration net work!-runstaus:" + RUNSTATUS + "isContinue:" + isContinue);
				ansewerSExcWindow.dismiss();
				if (netWorkDetectDown != null) {					
					netWorkDetectDown.cancel();
				}
				mTimerFlag = false;
				netWorkDetectDown = null;
				if(RUNSTATUS==2){
					ansewerSExcWindow.openWindow(R.layout.answer_exception1, 2,RUNSTATUS);
					if(ansewerSExcWindow.isPoll){	
						teacherPollMode();
					}
				}else{//学习端
					if (isContinue) {//正在答疑
						ansewerSExcWindow.openWindow(R.layout.answer_exception1, 2,RUNSTATUS);
						isContinue = false;
					}else{
						ansewerSExcWindow.openWindow(R.layout.answer_exception1, 2,RUNSTATUS);
					}
					teacherPollMode();
				}				
				break;
			// In state 2 the wait restarts without a window, lasting 999999999 ms (about 11.6
			// days). Otherwise window code 3 is shown, a 480000 ms (8 minute) wait starts, and
			// isContinue marks the interrupted session.
			case CDISCONNECT_NETWORK:				
				if (netWorkDetectDown != null) {
					netWorkDetectDown.cancel();
					netWorkDetectDown = null;
				}
				mTimerFlag = true;
				if(RUNSTATUS==2){
					netWorkDetectDown = getNWInstance(999999999L);// 重新计时
					netWorkDetectDown.start();
				}else{
					ansewerSExcWindow.dismiss();
					ansewerSExcWindow.openWindow(R.layout.answer_exception1, 3,RUNSTATUS);
					netWorkDetectDown = getNWInstance(480000);// 重新计时
					netWorkDetectDown.start();
					isContinue = true;
				}								
				isOver = true;
				break;
			// The outage lasted past the countdown: stop the timer and show window code 4.
			case OVER:
				ansewerSExcWindow.dismiss();
				if (netWorkDetectDown != null) {
					netWorkDetectDown.cancel();
					mTimerFlag = false;
				}
				netWorkDetectDown = null;
				ansewerSExcWindow.openWindow(R.layout.answer_exception1, 4,RUNSTATUS);
				break;
			case CLOSE_PAINT:				
				paintServiceConnection.closePaint();
				break;
			case OPEN_PAINT:
				paintServiceConnection.openWhiteboard(openType);
				break;
			case RECEIVE_PAINT:
				paintServiceConnection.receiveTutor();
				break;				
			}
		}
	};
}
