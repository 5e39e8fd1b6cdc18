package com.dalnebex.callteacher.activity;

import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvovel.bll.Course;
import com.calvovel.bll.Student;
import com.calvovel.bll.Teacher;
import com.calvovel.im.common.PulseThread;
import com.calvovel.im.common.VoiceRecoder;
import com.calvovel.im.common.XmppUtils;
import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.room.TutorRoom;
import com.calvovel.utils.YCCookie;
import com.duowan.mobile.yysimclient.UIEventHandler;
import com.dalnebex.answeronline.android.utils.MyUtils;
import com.dalnebex.callteacher.mobile.R;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import org.jivesoftware.smack.XMPPConnection;

public class RealTimeAnswerPADPaintActivity extends BaseAppActivity {

	private LinearLayout paintViewLayout;
	private TutorRoom tutorRoom;
	private DrawBoard paintView;
	

	private YCCookie ycCookie ;
	private String isShowHelp;
	private String volumeValue;
	private String answerSerialNumber ; 
	private LinearLayout ll_title;
	
	
	private List<ActivityManager.RunningServiceInfo> mServiceList;
	private String queueId;
	private TextView tvTag,tvTeacherName,tvCourseName;
	private ImageButton ivStudentPic,ivTeacherPic,mHideButton;
	public static ImageButton  cameraView,localView ;
	public static Thread pulseThreadObj = null;
	
	private ImageView mainBackBtn;
	private SharedPreferences sharedPreferences;
	
	private ImageView goDrawBoard;
	private ImageView backDrawBoard;
	private ImageButton moveView;
	public ImageButton scrawlView;
	private ImageButton eraserView,shapeView;
	private ImageButton soundView;
	
	private View menuView;
	private View topView;
	private PopupWindow popupWindow;
	private LinearLayout timerView;
	private LinearLayout waitlayout;
	private LinearLayout startlayout;
	
	private MediaRecorder mediaRecorder;
	
	
	private Student bllStudent;
	private Teacher bllTeacher;
	private String stuName;
	private int currentTag;
	private Course bllCourse;
	
	private TextView pageinfo;

	private AudioManager mAudioManager;
	

	private Bundle bundle;
	
	private String chatTeacherStr;
	@SuppressWarnings("unused")
	private int OpenTag;
	private PulseThread pluseThread;


	private XMPPConnection connection = null;

	private UIEventHandler mUIEventHandler = null;
	
	private ImageView volumeImg;
	
	
	private MediaPlayer mp;
	

	private XmppUtils xmppUtils;
	
	
	private void init_Service_ConnectedData() {
		sharedPreferences=getSharedPreferences("hjx_padpaint", MODE_PRIVATE);
		ycCookie = new YCCookie(sharedPreferences);
		isShowHelp = ycCookie.getString("isprompt");
		volumeValue = ycCookie.getString("volumeValue");
		// The stored volume must parse as an integer, or parseInt throws NumberFormatException.
		if(null!=volumeValue&&volumeValue.length()>0){
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Integer.parseInt(volumeValue), 0);
		}
		answerSerialNumber = getIntent().getStringExtra("queueId");
		queueId = answerSerialNumber;
		ycCookie.putString("answerId", queueId);
		Log.d("PADPaintActivity","init_Service_ConnectedData ===>:"+answerSerialNumber);		
		bundle = getIntent().getExtras();

		if(bundle!=null){

			bllStudent = (Student) bundle.getSerializable("student");	
			if(bllStudent!=null){
				stuName = bllStudent.getUserName();
				bllStudent.setUserName(stuName);
				// The student's password is set to its session id.
				bllStudent.setUserPwd(bllStudent.getSessionId());
			}else{
				Log.e("====>bllStudent is ===>:",""+bllStudent);
			}
			bllTeacher = (Teacher) bundle.getSerializable("teacher");	
			if(bllTeacher!=null){
				// tvTeacherName, tvCourseName and tvTag must already be assigned, or these setText
				// calls throw NullPointerException.
				tvTeacherName.setText(bllTeacher.getUserName()+"老师");
			}else{
				Log.e("====>bllTeacher is ===>:",""+bllTeacher);
			}
			bllCourse = (Course) bundle.getSerializable("course");
			tvCourseName.setText(bllCourse.getCourseName());
			currentTag = bundle.getInt("tag");
			OpenTag=currentTag;
			ycCookie.putString("openTag", String.valueOf(currentTag));
			// This replaces the queueId read from the intent above with the value from the same
			// extras.
			queueId = bundle.getString("queueId");
			Log.e("queueId", queueId);
            // Student and course are dereferenced without a check here, so the extras must carry
            // both.
            ycCookie.putString("sessionId", String.valueOf(bllStudent.getUserId()));
            ycCookie.putString("subjectID", String.valueOf(bllCourse.getCourseId()));
			// A tag of 0 means the session is still waiting; any other tag shows the timer, which
			// is looked up here if init() has not found it yet.
			if(currentTag==0){
				tvTag.setText("等待中...");
			}else{
				tvTag.setText("");
				if (timerView==null) {
					timerView=(LinearLayout) findViewById(R.id.timer);
					Log.e("PADPaintActivity", ">>>>>>>>>>>>timeView is null");
				}
				timerView.setVisibility(View.VISIBLE);
			}			
		}else{
			Log.e("PADPaintActivity", ">>>>>>>>>>>>initServerConnection bundle is null");
			
			// When no extras are passed, fixed sample student, teacher and course objects are used
			// so the screen can still be filled in.
			bllStudent = new Student();
			bllStudent.setGrade(1.0F);
			bllStudent.setUserId(777L);
			bllStudent.setUserName("777");
			bllStudent.setUserPwd("7777");
			bllStudent.setState(1);
			bllStudent.setHeadPic("http://www.qqtouxiang8.com/uploads/allimg/c100525/12JLQ43W0-23S51.jpg");
	        
			bllTeacher = new Teacher();
			bllTeacher.setUserId(456L);
			bllTeacher.setUserName("teacher");
			bllTeacher.setUserPwd("123456");
			bllTeacher.setState(1);
			bllTeacher.setSessionId("09876");
			bllTeacher.setHeadPic("http://pic3.qu114.com/userpic/tmp/image/2010-05-23/20100523223041796.jpg");

			bllCourse = new Course();
			bllCourse.setCourseId(1);
			bllCourse.setCourseName("语文");
	
			tvTeacherName.setText(bllTeacher.getUserName()+"老师");
			tvCourseName.setText(bllCourse.getCourseName());
			
			int tag = 0;
			if(tag==0){
				tvTag.setText("等待中...");
			}else{
				tvTag.setText("");	
			}
		}
		if(bllTeacher!=null){
			chatTeacherStr = bllTeacher.getUserId()+"";
		}
		System.out.println("============>"+chatTeacherStr);
    }
    private void login(){
		
		xmppUtils = XmppUtils.getInstance(this);
			new Thread(new Runnable() {

				@Override
				public void run() {
					boolean bLogin = false;

					// Up to 8 connect/login attempts, 500 ms apart, which is roughly 4 seconds
					// before the failure message is sent.
					int icount = 8;
					
					xmppUtils.setHandle(handlerXmpp);
					xmppUtils.setHandleUI(handler); 
					// just keep connect-- login at background
					while(icount-- > 0 && bLogin == false) {
						if(xmppUtils.isLogged()) {
							bLogin = true;
							break;
						}
						if (xmppUtils.connect()) {
							String username = String.valueOf(MyUtils.getMySP(RealTimeAnswerPADPaintActivity.this , "userInform", "nickname", String.class));
							if (xmppUtils.login(username, "YOUR_XMPP_PASSWORD")) {
								bLogin = true;
								Log.d("PADPaintActivity", "xmppUtils.login    ok");
								break;
							} else {
							  Log.d("PADPaintActivity", "xmppUtils.login    failed");
							}
					}
					
						
	
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					 
				}
					
					
					// The UI handler tells the outcome apart by arg1: 2222 means login failed and
					// 1111 means ready to set up the room.
					if(bLogin == false ) { //login failed
						Message m = new Message();
						Log.e("PADPaintActivity","init paint failed, reason: not login xmpp server");
						m.arg1=2222;
						handler.sendMessage(m);
						
					}else {
					// begin to get xmpp connect
					connection = xmppUtils.getXmppConnection();
					
					// start a thread for send heart pulse packet
					pluseThread = new PulseThread(xmppUtils, handler);
					// The thread object is static and created only once, so a later activity
					// instance keeps running the first instance's PulseThread.
					if (null == pulseThreadObj) {
						pulseThreadObj = new Thread(pluseThread);
						pulseThreadObj.setName("dalnebex_paint_pulseThreadObj");
					}
					if (false == pulseThreadObj.isAlive() && pulseThreadObj != null) {
						pulseThreadObj.start();
					}					
					Log.e("PADPaintActivity","将要初始化room,connection状况是："
							+ connection.isConnected()+ "  ,登录状况是："+ connection.isAuthenticated()
							+ " ,调用xmppUtils.connect是："+ xmppUtils.connect()+", 调用xmppUtils.login是：+xmppUtils.login()");						
					Message m = new Message();
						m.arg1=1111;
						handler.sendMessage(m);					
					}
					// This runs after both outcomes, on the background thread, and needs
					// bllStudent and mUIEventHandler set; the long user id is cast to int.
					Log.e("dalnebex yy", "studentId:" + bllStudent.getUserId());	
					mUIEventHandler.setIMNum((int)bllStudent.getUserId(), true);										 
				}

			}).start();		
	}
    /**
     * Needs a tutorRoom with at least one board, and needs backDrawBoard, goDrawBoard and pageinfo
     * already found by init_Menu_Resource.
     */
    public void init(){
		check_mount_sdcard();
		ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		mServiceList = mActivityManager.getRunningServices(30);
		paintViewLayout = (LinearLayout) findViewById(R.id.paintViewLayout);
		paintView = (DrawBoard) tutorRoom.getDrawBoards().get(0);
		paintView.handler = handler;
		paintViewLayout.addView(paintView);
		 
		paintView.setBoardId("default");
		
		tvTag = (TextView) findViewById(R.id.tv_tag);
		ivStudentPic = (ImageButton) findViewById(R.id.iv_student_pic);
		ivTeacherPic = (ImageButton) findViewById(R.id.iv_title);		
		

		
		mainBackBtn = (ImageView)findViewById(R.id.mainBackBtn);
		timerView=(LinearLayout) findViewById(R.id.timer);

		volumeImg = (ImageView) findViewById(R.id.volumeImg);
		volumeImg.setOnClickListener(new ClickListener());
		
		mainBackBtn.setOnClickListener(new ClickListener());
		Timer timer = new Timer();
		
		// The TimerTask runs on a timer thread, so it only posts arg1 = 1 to the handler after 2
		// seconds instead of touching views itself.
		timer.schedule(new initBottomMenu(), 2 * 1000);
		if(paintView.getBoardIndex() == 0){
			backDrawBoard.setVisibility(View.GONE);
		}else{
			backDrawBoard.setVisibility(View.VISIBLE);
		}
		// On the last board the forward button becomes "add board"; with 3 boards this happens at
		// index 2.
		if(tutorRoom.getDrawBoards().size() == paintView.getBoardIndex()+1){
			goDrawBoard.setImageResource(R.drawable.add_board);
		}else{
			goDrawBoard.setImageResource(R.drawable.go_board);
		}
		// Pages are shown 1-based, so board index 0 of 3 reads as 第1页/共3页.
		pageinfo.setText("第" + (paintView.getBoardIndex() + 1) + "页/共" + tutorRoom.getDrawBoards().size() + "页");
	}
	
	
	
	public Bitmap getBitmapFromView(View v) {
		Bitmap returnedBitmap = null;
		// A view that is not laid out yet has zero size, and createBitmap rejects zero dimensions,
		// so null is returned instead.
		if (v != null && v.getWidth() > 0 && v.getHeight() > 0) {
			returnedBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(returnedBitmap);
			v.draw(canvas);
		}
		return returnedBitmap;
	}
	
	private Bitmap quickBitmap;
	
	
	private void getScaleBitMap() {
		Matrix matrixend = new Matrix();
		System.out.println("get scale bitmap.>>>>>");
		// The previous snapshot is recycled before being replaced, so nothing else may still draw
		// the old bitmap.
		if (null != quickBitmap) {
			quickBitmap.recycle();
			quickBitmap = null;
		}

		quickBitmap = getBitmapFromView(paintView);
		Log.e("bitmap", "drawing cache!" + Log.getStackTraceString(new Throwable()));

		// Crop to at most 990x520, then scale by 0.1305 x 0.172625; a full 990x520 crop comes out
		// at about 129x90 (990*0.1305 = 129.2, 520*0.172625 = 89.8).
		matrixend.postScale(0.1305f, 0.172625f);
		
		if (null != quickBitmap) {
			Log.e("bitmap", "width:" + quickBitmap.getWidth() + " -- height:" + quickBitmap.getHeight());
			// Clamping to the source size keeps Bitmap.createBitmap from throwing when the board
			// is smaller than 990x520.
			int width = Math.min(quickBitmap.getWidth(), 990);
			int height = Math.min(quickBitmap.getHeight(), 520);
			quickBitmap = Bitmap.createBitmap(quickBitmap, 0, 0, width, height, matrixend, true);
		}
	}

	private class initBottomMenu extends TimerTask {

		@Override
		public void run() {
			Message msg = new Message();
			msg.arg1 = 1;
			handler.sendMessage(msg);
		}

	}


	public void initMenuView() {
		Timer timer = new Timer();
		TimerTask killProcess = new TimerTask() {
			
			@Override
			public void run() {
				killProcess();
			}
		};
	    // killProcess() runs once, 6 seconds after the menu is set up, on the timer thread.
	    timer.schedule(killProcess, 6 * 1000);
		LayoutInflater mLayoutInfalter = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		menuView = mLayoutInfalter.inflate(R.layout.menu_ex, null);
		topView = mLayoutInfalter.inflate(R.layout.menu_top, null);
		topView = this.findViewById(R.id.t_layout);
		

		ll_title = (LinearLayout) findViewById(R.id.ll_title);
		ll_title.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ignore taps while audio is playing or being recorded
				if((mp != null && mp.isPlaying()) || (VoiceRecoder.isMicRecordFlag() == true && mediaRecorder != null)){
					return;
				}
				// A tap closes the popup if it is open, otherwise it opens it.
				if (popupWindow!=null) {
					popupWindow.dismiss();
					popupWindow=null;
					showOrHideTopMenu(1);
				}else {
					showWindow(v);
				}
			}
		});
		init_Menu_Resource();
		init_Menu_Listeners();
		// The drawing tools and board navigation start out disabled.
		set_Menu_Disable();
	}
	
	public void setPaintViewOnClickListener(){
	}
	
	
	private void init_Menu_Listeners() {
		mHideButton.setOnClickListener(new ClickListener());
		scrawlView.setOnClickListener(new ClickListener());
		moveView.setOnClickListener(new ClickListener());
		eraserView.setOnClickListener(new ClickListener());
		shapeView.setOnClickListener(new ClickListener());
		localView.setOnClickListener(new ClickListener());
		cameraView.setOnClickListener(new ClickListener());
		soundView.setOnClickListener(new ClickListener());
		backDrawBoard.setOnClickListener(new ClickListener());
		goDrawBoard.setOnClickListener(new ClickListener());
		mainBackBtn.setOnClickListener(new ClickListener());
	}
	
	/**
	 * The move and hide buttons stay enabled.
	 */
	private void set_Menu_Disable() {
		scrawlView.setEnabled(false);
		eraserView.setEnabled(false);
		shapeView.setEnabled(false);
		localView.setEnabled(false);
		cameraView.setEnabled(false);
		soundView.setEnabled(false);
		backDrawBoard.setEnabled(false);
		goDrawBoard.setEnabled(false);
	}
	
	private void init_Menu_Resource() {
		mHideButton = (ImageButton) findViewById(R.id.button_hide);
		moveView = (ImageButton) findViewById(R.id.moveView);
		scrawlView = (ImageButton) findViewById(R.id.scrawlView);
		eraserView = (ImageButton) findViewById(R.id.eraserView);
		shapeView = (ImageButton) findViewById(R.id.shapeView);
		localView = (ImageButton) findViewById(R.id.localImage);
		cameraView = (ImageButton) findViewById(R.id.cameraView);
		soundView = (ImageButton) findViewById(R.id.soundView);	
		backDrawBoard = (ImageView) findViewById(R.id.backDarwBoard);
		goDrawBoard = (ImageView) findViewById(R.id.goDarwBoard);
		tvTag = (TextView) findViewById(R.id.tv_tag);
		ivStudentPic = (ImageButton) findViewById(R.id.iv_student_pic);
		ivTeacherPic = (ImageButton) findViewById(R.id.iv_title);	
		mainBackBtn = (ImageView)findViewById(R.id.mainBackBtn);	
		waitlayout = (LinearLayout) findViewById(R.id.wait_layout);
		startlayout = (LinearLayout) findViewById(R.id.start_layout);	
		pageinfo = (TextView) findViewById(R.id.pageinfo);
	}
	
	public void showOrHideTopMenu(int type) {
		Log.e("top menu","show or hide top menu:"+type);
	}
	
	
	/**
	 * Puts the eraser, shape and local-image buttons back to their default backgrounds.
	 */
	private void defaultBackGround() {
		eraserView.setBackgroundResource(R.drawable.menu_02);
		shapeView.setBackgroundResource(R.drawable.menu_03);
		localView.setBackgroundResource(R.drawable.menu_06);
	}
	

}
