package com.dalnebex.callteacher.activity;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvovel.bll.Course;
import com.calvovel.bll.Student;
import com.calvovel.bll.Teacher;
import com.calvovel.im.common.PulseThread;
import com.calvovel.im.common.handler.InMsgThread;
import com.calvovel.im.common.handler.OutMsgThread;
import com.calvovel.im.common.message.MessageType;
import com.calvovel.im.common.message.QAMessage;
import com.calvovel.im.common.room.RoomAction;
import com.calvovel.im.common.utils.GlobalConfig;
import com.calvovel.utils.Conts;
import com.calvovel.utils.YCCookie;
import com.calvovel.view.RecoderErrorPopupWindow;
import com.duowan.mobile.xiaomi.media.IPInfo;
import com.duowan.mobile.xiaomi.media.YYMedia;
import com.duowan.mobile.xiaomi.videosdk.YYVideo;
import com.duowan.mobile.yysimclient.ChannalMessage;
import com.duowan.mobile.yysimclient.JniManager;
import com.duowan.mobile.yysimclient.UIEventHandler;
import com.dalnebex.answeronline.android.utils.AnswerQuestionService;
import com.dalnebex.answeronline.android.utils.UIUtilities;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Timer;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class RealTimeAnswerPADPaintActivity extends BaseAppActivity
{
	private static final String LOG_TAG = "PADPaintActivity";	
	/**
	 * Static, so it is shared by every instance of this activity and outlives any single one.
	 */
	public static Thread pulseThreadObj = null;
	private String answerSerialNumber;
	private Course bllCourse;
	private Student bllStudent;
	private Teacher bllTeacher;
	private Chat chat;
	private com.calvovel.im.common.Course comCourse;
	private com.calvovel.im.common.Student comStudent;
	//示意变量
	private int currentTag;
	private TextView isstart;
	private PopupWindow pPopupWindow;
	private PulseThread pluseThread;
	//	超时定时器变量
	private Timer sendTimer;
	private LinearLayout startlayout;
	private LinearLayout timerView;
	private LinearLayout waitlayout;
	private YCCookie ycCookie;
	private MultiUserChat muc = null;
	private OutMsgThread outMsgThread = null;
	private InMsgThread inMsgThread = null;
	private ProgressDialog progressDialog = null;
	private PowerManager.WakeLock wakeLock = null;
	
	private Activity mActivity = null;

	/** YYMedia instance */
	private YYMedia mMedia = null;
	/** YYVideo instance */
	private YYVideo mYYVideo = null;
	
	/** UI event handler passed to JniManager */
	private UIEventHandler mUIEventHandler = null;
	
	/** Channel info of the audio and video calls */
	private ChannalMessage mCallingAudio = null;
	private ChannalMessage mCalledAudio = null;
	private ChannalMessage mCallingVideo = null;
	private ChannalMessage mCalledVideo = null;
	
	/** HANDLE THE CONNECTIVITY CHANGE EVENT */
	private ConnectionChangeReceiver mConnReceiver = null;
	
	/** 是否开启混流,false表示单流,true表示混流N视M音 */
	private boolean mixerEnabled = false;
	private boolean bFee = false;
	private AnswerQuestionService myService = null;
	
	class ConnectionChangeReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("ConnectionChangeReceiver", "receve intent =" + intent.getAction());
			try {
				// A null action throws here and is swallowed by the empty catch, as is any failure
				// while disconnecting.
				if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) )
				{							
					sendNotice(getResources().getString(R.string.string_reset_network));
					disConnectMedia(0);
					disConnectMedia(1);					
				}
			} catch (Exception e) {
			}
		}
	}
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要离开答疑室吗?");
		builder.setTitle("温馨提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.i("===>close paint==>",currentTag+"");
				// currentTag is 1 only after startAnswer. In that case exitPadApp(1) releases
				// media and the service but leaves the chat room and message threads running.
				if(currentTag==1){
					dialog.dismiss();
					exitPadApp(1);
					RealTimeAnswerPADPaintActivity.this.finish();
				}else {
					dialog.dismiss();
					RealTimeAnswerPADPaintActivity.this.finish();
				}
			}
		});
		builder.setCancelable(false);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
//	提交发送失败，点击是弹出框
	protected void dialogReSend(final int type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("需要重发么");
		builder.setTitle("温馨提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancels the pending send timeout before retrying so it cannot fire during the
				// resend. Nulling it makes later checks skip it.
				if (sendTimer != null) sendTimer.cancel();
				sendTimer = null;
				// Type 0 re-uploads the recording; any other type re-sends the camera image.
				if(type==0){
				
					upload_Record_File(3);
				}else {
					 new ClickListener().localCamareImage(3);			
				} 
			}
		});
		builder.setCancelable(false);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (sendTimer != null) sendTimer.cancel();
				sendTimer = null;
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Type 0 also leaves the room and stops the message and pulse threads. Any other value only
	 * does exitYY and frees the service. exitYY runs first and outside the try, so its exceptions
	 * are not caught here.
	 */
	private void exitPadApp(int type){
		//关闭录音设备
        exitYY();
    	
        try {
			if(type==0){
				//断开多人聊天
		        if (null != muc) {
		            RoomAction.leaveRoom(muc, bllStudent.getUserName() + "@" + GlobalConfig.getServerName() + "/android");
		            muc = null;
		        }
		        
		        if((null != outMsgThread) && outMsgThread.isAlive()){
		        	outMsgThread.stopOutMsgThread();
		        }
		        
		        if((null != inMsgThread) && inMsgThread.isAlive()){
		        	inMsgThread.stopInMsgThread();
		        }
		        
		        if(pluseThread != null) {
					pluseThread.stopPulseThread();
					pluseThread = null;
					// The static pulse thread is interrupted only when pluseThread is set. Both
					// are nulled so a second call skips them.
					if(pulseThreadObj!=null){
						pulseThreadObj.interrupt();
						pulseThreadObj=null;
					}
				}
			}
			bFee = false;
	
			if (myService != null) {
				myService.free();
			}
		}
		catch (Exception e) {			
			Log.v(LOG_TAG, "onDestroy -- catch");
		}
	}
	/**
	 * 显示二次询问对话框
	 */
	private void showDialog() {
		AlertDialog.Builder alert_info = new AlertDialog.Builder(this);
		alert_info.setMessage("老师点击开始答疑是否确认答疑(模拟调用接口弹出提示)")
				.setCancelable(false)
				.setPositiveButton("确认答疑",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								startAnswer();
							}
						})
				.setNegativeButton("拒绝答疑",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).setNeutralButton("模拟10秒钟拒绝", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showDialog2();
					}
				});
		AlertDialog alert = alert_info.create();
		alert.show();
	}
	/**
	 * 显示二次询问对话框
	 */
	private void showDialog2() {
		AlertDialog.Builder alert_info = new AlertDialog.Builder(this);
		alert_info.setMessage("老师点击开始答疑是否确认答疑(模拟调用接口弹出第二次超时提示框)")
				.setCancelable(false)
				.setPositiveButton("确认答疑",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								 startAnswer();
							}
						})
				.setNegativeButton("拒绝答疑",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Full teardown before finishing, since answering never started.
								exitPadApp(0);
								RealTimeAnswerPADPaintActivity.this.finish();
							}
						});
		AlertDialog alert = alert_info.create();
		alert.show();
	}
	/**
	 * 发送按钮事件回调函数，发送确认消息并开始计时和显示计时开始文字
	 */
	public void startAnswer() {

		com.calvovel.bean.MessageType msgt = new com.calvovel.bean.MessageType();
		msgt.setType(200);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd.HH:mm:ss.SSS");
		msgt.setContent(sdf.format(new Date()));
		try {
			QAMessage mt=new QAMessage();
			mt.setAnswerId(answerSerialNumber);
			mt.setType(MessageType.boardTime);
			mt.setContent(com.calvovel.bean.MessageType.toJson(msgt));
			chat.sendMessage(mt.toJson());
		} catch (XMPPException e) {
			e.printStackTrace();
		}catch (Exception ee) {
			ee.printStackTrace();
		}
		// Runs after both catches, so the UI switches to answering and currentTag becomes 1 even
		// if the start message was never sent.
		currentTag=1;
		waitlayout.setVisibility(View.GONE);
		startlayout.setVisibility(View.VISIBLE);
		isstart.setText("正在"+bllCourse.getCourseName()+"答疑...");
		timerView.setVisibility(View.VISIBLE);
		// 设置答疑开始标志
		ycCookie.putString("openTag", "1");
		//发送答疑已经开始的消息
		
		try {
			if (myService != null) {
				Log.e("=IAnswerQuestionService___answerQuestionStarted__studentId:",comStudent.getUserId()+",teacherId:"+bllTeacher.getUserId()+",courceId:"+comCourse.getCourseId());
				// IDs are passed as strings through concatenation. A failure here is logged and
				// does not undo the UI switch above.
				myService.answerQuestionStarted(comStudent.getUserId()+"",bllTeacher.getUserId()+"",comCourse.getCourseId()+"",Conts.getCurTime());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Must stay paired with release in onPause. Acquiring twice without a release would leave
		// the lock held after the activity stops.
		wakeLock.acquire(); //*锁屏时能够继续执行,保持屏幕恒亮
	}

	@Override
	protected void onPause() {
		super.onPause();
		wakeLock.release();
	}
	
	private void killProcess(){
			// Only dismisses the progress dialog. Nothing else is stopped.
			if(progressDialog != null){
			progressDialog.dismiss();
			}
	}
	
	//	弹出录音错误提示窗
    public void showRecordPopWindow(String stuName){
			//加载弹窗布局  
			LayoutInflater inflater = (LayoutInflater) getApplicationContext()  
			        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
			View pView = inflater.inflate(R.layout.recorderror, null);
			
			// Each call creates a new popup and replaces the field.
			pPopupWindow = new RecoderErrorPopupWindow(pView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,stuName);
			
			try {
				// Showing can throw if the activity window is not attached. Throwable is caught so
				// the popup can never crash the screen.
				pPopupWindow.showAtLocation(findViewById(R.id.main), Gravity.CENTER, 0, 100);
			} catch (Throwable e) {
				Log.d(LOG_TAG, "error", e);
            }
    }
    
    /**
     * YY音视频相关的函数实现
     * 
     */  
	public void initYYEnv() {
		mActivity =  this;
		// Binds the handler to the calling thread's looper. Call this from a thread that has one,
		// normally the UI thread.
		mUIEventHandler = new UIEventHandler(Looper.myLooper());
		UIEventHandler.setActivity(this);
		UIEventHandler.setHanlder(handler);
		JniManager.setHanlder(mUIEventHandler);
		JniManager.getInstance();
    }
	private void registerConnReceiver() {
		// The null check prevents registering twice. unRegisterConnReceiver clears the field so
		// the receiver can be registered again.
		if (mConnReceiver == null) {
			mConnReceiver = new ConnectionChangeReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(mConnReceiver, filter);
		}
	}
	private void prepareConfig() {
		// read from properties file
        try {
            InputStream is = getResources().openRawResource(R.raw.clientini);
		    Properties properties = new Properties();
		    properties.load(is);
            String ipString = properties.getProperty("improxy.ip");
            String portString = properties.getProperty("improxy.port");
            // Only the first four address bytes are read, so improxy.ip is expected to resolve to
            // an IPv4 address.
            byte[] parts = InetAddress.getByName(ipString).getAddress(); 
            // 按小端序把IPv4地址拼成int
            int ip = 0;
            ip += (((int)parts[3]) << 24) & 0xFF000000;
            ip += (((int)parts[2]) << 16) & 0x00FF0000;
            ip += (((int)parts[1]) << 8) & 0x0000FF00;
            ip += ((int)parts[0]) & 0x000000FF;
            // Keeps the low 16 bits. A port above 32767 becomes negative, e.g. 40000 becomes
            // -25536, with the bit pattern unchanged.
            short port = Integer.valueOf(portString).shortValue();
            
            JniManager.getInstance().nativeSetIMProxyAddr(ip, port);
            
			// Reached only when loading and the native call succeed.
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/** SDK内部请求打印 */
	public void sendNotice(String notice) {
		Log.e("YYTAG", notice);
	}
	
	public void setChannalInfo(ChannalMessage msg, boolean called, int type){
		// Type 0 stores audio channel info, any other value stores video. called picks the called
		// slot over the calling one.
		if(0 == type){

			if(called)
				mCalledAudio = msg;
			else
				mCallingAudio = msg;
		}else{

			if(called)
				mCalledVideo = msg;
			else
				mCallingVideo = msg;
		}	
	}
	
	 /** from application notice that send broadcast to sdk */ 
	 public void onRegetChannelRes(ArrayList<ChannalMessage> serverList)
					{
					Log.v(LOG_TAG, "Enter onRegetChannelRes serverList.size():" + serverList.size());
					ChannalMessage MediaMSlist = null;
					// If several entries have mType 0, the last one wins. With an empty list
					// nothing is passed to mMedia.
					for(int i=0; i < serverList.size(); i++)
					{
					ChannalMessage temp = serverList.get(i);
					if(temp.mType == 0)
					MediaMSlist = temp;
					else if(temp.mType == 1)
					{
					}
					}
					
	                if(mMedia != null && MediaMSlist != null)
	                {
	                	int opCode = 301;
	                	List<IPInfo> mslist = MediaMSlist.mServerList;
	                	mMedia.networkOP(opCode, mslist);
	                }
	                else if(mYYVideo != null)
	                {
	                	
	                }
			}
	 public void onResetChannelReq(ArrayList<ChannalMessage> serverList)
					{
					 Log.v(LOG_TAG, "Enter onResetChannelReq serverList.size():" + serverList.size());
					 ChannalMessage MediaMSlist = null;
					 // As in onRegetChannelRes, the last mType 0 entry is used. Entries with mType
					 // 1 are only logged.
					 for(int i=0; i < serverList.size(); i++)
					 {
					     ChannalMessage temp = serverList.get(i);
						 if(temp.mType == 0)
						 {
						     MediaMSlist = temp;
						     Log.v(LOG_TAG, "Enter onResetChannelReq MediaMSlist:" + MediaMSlist.toString());
						 }
						 else if(temp.mType == 1)
						 {
						 		Log.v(LOG_TAG, "Enter onResetChannelReq VideooMSlist:" + temp.toString());
						 }
					 }
					
					 if(mMedia != null && MediaMSlist != null)
					 {
						 int opCode = 305;
						 List<IPInfo> mslist = MediaMSlist.mServerList;
						 mMedia.networkOP(opCode, mslist);
					 }
					 else if(mYYVideo != null)
					 {
					
					 }
			}


	 public void onKillUser(int uid){
		 Log.v(LOG_TAG, "Enter onKillUser uid=" + uid);
	 }
    /**
      * 
      * @param type 0 audio 1 video
      */
	public void disConnectMedia(int type) {
		Log.v(LOG_TAG, "Enter disConnectMedia");
		try {
			// Only audio is handled, so calls with type 1 do nothing.
			if(0 == type){
				if (mMedia != null) {
					mMedia.stopRecord();
					mMedia.disconnect();					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	YYMedia.OnSpeakerChangeListener mSpeakerChangeListener = new YYMedia.OnSpeakerChangeListener(){

		@Override
		public void onSpeakerChange(int[] arg0, int arg1) {
		}
		
	};
	
	public void connectMedia(int type, ChannalMessage msg) {
		// A null msg is ignored. Otherwise mMedia must already exist (see startAudioService), or
		// the call fails and is only logged.
		if(msg != null){
			try {
				if(0 == type){
					mMedia.setMediaReadyListener(myinterface);
					mMedia.setOnSpeakerChangeListener(mSpeakerChangeListener);
					mMedia.prepare(msg.mUid, msg.mSid, msg.mSid, msg.mCookie, msg.mTimestamp, 220090707);
					mMedia.networkOP(305, msg.mServerList);
					// Uses two connections when more than one server is listed, else one.
					mMedia.setConnectionNumber(msg.getServerSize() > 1 ? 2 : 1);
					mMedia.setVadConfig(1200, 400);
					mMedia.enableMixer(mixerEnabled);
					mMedia.setMicType(1);
					mMedia.setEncoderType(2, 16000, false);
					mMedia.setBufferSize( 120, 3000 );
					mMedia.setJBMaxDelay( 1000 );
					mMedia.setJBMinDelay( 80 );
					// connect comes last, after every setting has been applied.
					mMedia.connect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void showToast(String str) {
		UIUtilities.showToast(this, str);
	}
	
	/** 开启音视频服务 */
	public void startAudioService() {
		mMedia = new YYMedia(this);
        mMedia.bind(new YYMedia.OnMediaServiceBoundListener() {
			
			@Override
			public void onMediaServiceBound() {
				Log.v(LOG_TAG, "YYMediaService connected!");
			}
		});
	
	}
	/** 关闭音视频服务 */
	public void stopAudioService() {
		
		try {
			// Nulls mMedia after release, so a repeated call does nothing.
			if (mMedia != null) {
				mMedia.disconnect();
				Log.d(LOG_TAG, "[YYRecoder] yy client stopping audio service.");
				mMedia.stopRecord();
				mMedia.enableRecordToFile(false);
	            mMedia.release();
	            mMedia = null;
	        } 
		}
		catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	private void unRegisterConnReceiver() {
		if (mConnReceiver != null) {
			unregisterReceiver(mConnReceiver);
			mConnReceiver = null;
		}
	}
	
	public void exitYY() {
		
		Log.v(LOG_TAG, "[YYRecoder] exitYY");
		
		/** release YY epoll resources */
		JniManager.getInstance().nativeStopEpoll();
		
		unRegisterConnReceiver();
		stopAudioService();
		
		/** 重新设置speakerphone为off */
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Leaves the shared audio route with the speakerphone off when the room is exited.
		if (am.isSpeakerphoneOn()) {
			am.setSpeakerphoneOn(false);
		}
	}
	
	
    /**
     * 更新版本对话框方法
     */
	protected void dialogupdataVersion(String strTip) {
    	final Dialog dialog = new Dialog(this,
				R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.update_layout);
		TextView text = (TextView) dialog
				.findViewById(R.id.text_update_notice);
		text.setText(strTip);
		dialog.findViewById(R.id.btn_update_ok).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						Message m = new Message();
						// The handler tells this message apart by arg1 alone; what and obj are
						// left unset.
						m.arg1 = 2222;
						handler.sendMessage(m);
					}
				});
		dialog.show();
	}
	
	@Override
	protected PageInfo trackPage() {
		return new PageInfo(getString(R.string.string_tracker_whitebroad), "/whiteBroad");
	}
}
