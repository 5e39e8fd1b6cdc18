/*
 * Replays a recorded tutoring session section by section. A PADCapture loaded for the answerId
 * from the intent holds, in getMaps(), the current section's events keyed by millisecond offset. A
 * ProgressBarThread releases each event when elapsed time reaches its second: the playVoice marker
 * starts the section's audio in a MediaPlayer, and any other event goes as a drawing message to a
 * CaptureMsgThread that drives a TutorRoom's DrawBoards. All UI work runs in one Handler keyed on
 * Message.arg1, which the loader, the progress thread, the timers and the avatar download threads
 * post to. The progress thread and the UI thread both read and remove events from the map, and
 * each locks on padCapture while it does.
 */
package com.calvovel.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.draw.MySet;
import com.calvovel.im.common.handler.CaptureMsgThread;
import com.calvovel.im.common.room.RoomAction;
import com.calvovel.im.common.room.TutorRoom;
import com.calvovel.utils.Conts;
import com.calvovel.utils.PADCapture;
import com.dalnebex.answeronline.android.utils.UIUtilities;
import com.dalnebex.callteacher.mobile.R;

import java.io.IOException;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 播放重放的活动
 */
public class PADCapturePlayActivity extends Activity {
	private TextView tvQueueCount; // 顶部排队数字面板
	private TextView tvTeacherName;// 老师名字
	private TextView tvCourseName; // 课程名称
	private ImageButton ivStudentPic; // 学生头像
	private ImageButton ivTeacherPic; // 老师头像
	private TextView tvTag; // 学生名字
	private LinearLayout paintViewLayout;// 画图区域
	/**
	 * Binds the views, builds a fresh capture TutorRoom, shows its first DrawBoard and starts the
	 * CaptureMsgThread that drawing events are posted to. onCreate calls this before the
	 * PADCapture is created, so the board and thread already exist when events arrive.
	 */
	public void initView(){
		paintViewLayout = (LinearLayout)findViewById(R.id.paintViewLayout);
		tvQueueCount = (TextView)findViewById(R.id.tv_queueCount);
		tvTeacherName = (TextView)findViewById(R.id.tv_teacher_name);
		tvCourseName = (TextView)findViewById(R.id.tv_course_name);
		ivStudentPic = (ImageButton)findViewById(R.id.iv_student_pic);
		ivTeacherPic = (ImageButton)findViewById(R.id.iv_title);
		tvTag = (TextView)findViewById(R.id.tv_tag);
        mainBackBtn = (ImageView)findViewById(R.id.mainBackBtn);
        // The on-screen back arrow leaves the same way as the back key.
        mainBackBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                exit();
            }

        });
		// Inflated once here. Every popup built in showBottomMenu wraps this same view, so the
		// player widgets found in it stay valid across popups.
		menuView = ((LayoutInflater)
				this.getSystemService(Service.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.menu_player, null);
		
		tutorRoom = RoomAction.captureRoom(getApplicationContext());
		paintView = (DrawBoard) tutorRoom.getDrawBoards().get(0);
		paintViewLayout.addView(paintView);
		paintView.setBoardId("default");
		// The thread is given this activity's handler, so the messages it posts run on the UI
		// thread.
		captureMsgThread = new CaptureMsgThread(tutorRoom, getApplicationContext(), handler);
		captureMsgThread.start();
		initPlayerWidget();
	}
	
	private Button preBut = null;
	private Button nextBut = null;
	private Button crlBut = null;
	private TextView hadTime = null;
	private TextView totalTime = null;
	
	/**
	 * Each button gets its own MusicListener, which tells the buttons apart by comparing the
	 * clicked view with these fields.
	 */
	private void initPlayerWidget(){
        this.hadTime = (TextView)menuView.findViewById(R.id.hadTime);
        this.totalTime = (TextView)menuView.findViewById(R.id.totalTime);
        this.preBut = (Button)menuView.findViewById(R.id.preBut);
        this.nextBut = (Button)menuView.findViewById(R.id.nextBut);
        this.crlBut = (Button)menuView.findViewById(R.id.crlBut);
        this.crlBut.setOnClickListener(new MusicListener());
        this.nextBut.setOnClickListener(new MusicListener());
        this.preBut.setOnClickListener(new MusicListener());
	}
    private PopupWindow mPopupWindow;
    private ImageView mainBackBtn ;
	private View menuView;
	private CaptureMsgThread captureMsgThread; // 声音和画图线程
	private DrawBoard paintView; // 画图面板 
	private PADCapture padCapture; // PAD的回放
	private TutorRoom tutorRoom; // 回放面板
	private TimerTask sendTask; // 发送任务
	private Timer sendTimer; // 发送定时器
	private String answerId; // 上个页面传递过来的ID
	private ProgressDialog progressDialog = null;
	/**
	 * Runs on the UI thread. playCurrentCount is one past the section now showing, because message
	 * 115 increments it after each section loads.
	 */
	public class MusicListener implements View.OnClickListener {
			public void onClick(View v) {
				Button b = (Button) v;
				if(b==PADCapturePlayActivity.this.preBut){ //上一节
					// Example: while section 1 plays, playCurrentCount is 2, so 2-1==1 and only
					// the toast is shown. From any later section the replay restarts at section 1
					// rather than stepping back one.
					if(playCurrentCount-1==1){
						 UIUtilities
						 .showToast(getApplicationContext(), "当前就是第一节视频!");
						return;
					}
					// A fresh room and board replace the drawn state, since events already sent to
					// the old board cannot be taken back.
					paintViewLayout.removeAllViews();
					tutorRoom = RoomAction.captureRoom(getApplicationContext());
					paintView = (DrawBoard) tutorRoom.getDrawBoards().get(0);
					paintViewLayout.addView(paintView);
					paintView.setBoardId("default");
					// The else binds only to this if, so hasGetInfo is cleared only when audio was
					// not playing.
					if(player.isPlaying())
					player.pause();
					else
					hasGetInfo = false;
					// The progress thread, still running, loads section playCurrentCount once
					// audio is idle and hasGetInfo is false.
					playCurrentCount = 1;
					// The old message thread is stopped before a new one is bound to the new room.
					if (captureMsgThread != null)
						captureMsgThread.stopOutMsgThread();
					captureMsgThread = null;
					captureMsgThread = new CaptureMsgThread(tutorRoom, getApplicationContext(), handler);
					captureMsgThread.start();
				}else if(b==PADCapturePlayActivity.this.nextBut){ //下一节
					// A count greater than getPlayCount() means the last section is already
					// loaded. Example with 3 sections: after section 3 loads the count is 4.
					if(playCurrentCount>padCapture.getPlayCount()){
						 UIUtilities
						 .showToast(getApplicationContext(), "当前就是最后一节视频!");
						return;
					} 
					// Every remaining event of the section is sent to the drawing thread at once,
					// so the board reaches the section's final state before the next section
					// loads. The lock keeps the progress thread out of the map meanwhile.
					synchronized (padCapture) {
					Iterator<Integer> iterator = padCapture.getMaps().keySet().iterator();
					while (iterator.hasNext()) {
						int time = iterator.next();
						Message message = new Message();
						message.obj = padCapture.getMaps().get(time);
						captureMsgThread.getOutMsgotherHandler().sendMessage(
								message);
						padCapture.getMaps().remove(time);
						iterator = padCapture.getMaps().keySet().iterator();
					}
					}
					if(player.isPlaying())
						player.pause();
						else
						hasGetInfo = false;
					// startPlay restarts the progress thread, which then loads section
					// playCurrentCount, the next one.
					isPause = false;
					startPlay();
				}else if(b==PADCapturePlayActivity.this.crlBut){
					//播放暂停
					if(isPause == false){
						// isPause halts the progress thread's scan and the seek-bar timer's ticks.
						// pauseTime is kept so the pause can be left out of elapsed time on
						// resume.
						PADCapturePlayActivity.this.crlBut.setBackgroundResource(R.drawable.btn_play);
						isPause = true;
						if(player.isPlaying())
						player.pause();
						pauseTime = System.currentTimeMillis();
					}else{
						PADCapturePlayActivity.this.crlBut.setBackgroundResource(R.drawable.btn_stop);
						// isGoing is false after message 113 or exit. In that case a press replays
						// from section 1 with a fresh room and message thread.
						if(!isGoing ){
							paintViewLayout.removeAllViews();
							tutorRoom = RoomAction.captureRoom(getApplicationContext());
							paintView = (DrawBoard) tutorRoom.getDrawBoards().get(0);
							paintViewLayout.addView(paintView);
							paintView.setBoardId("default");
							playCurrentCount = 1;
							if (captureMsgThread != null)
							captureMsgThread.stopOutMsgThread();
							captureMsgThread = null;
							captureMsgThread = new CaptureMsgThread(tutorRoom, getApplicationContext(), handler);
							captureMsgThread.start();
							startPlay();
						} else
						{
							player.start();
						    // Moving startTime forward by the pause length keeps elapsed time
						    // where it stopped. Example: a 3000 ms pause adds 3000 to startTime.
						    startTime +=  System.currentTimeMillis() - pauseTime;
						}
						isPause = false; // once the voice plays again: the progress thread goes on
					}
				}
			}
		}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The full wake lock is acquired in onResume and released in onPause, so it is held only
		// while the activity is in the foreground.
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"My Lock");
		setContentView(R.layout.main_play);
		answerId = getIntent().getStringExtra("answerId");
		// Static path to this answer's capture directory; exit sets it back to null.
		MySet.capturePath =  "/mnt/sdcard/drtv-tutor-Capture/" +answerId +"/";
		progressDialog = null;
		// The dialog cannot be cancelled; handler cases 110 and 111 dismiss it.
		progressDialog = ProgressDialog.show(PADCapturePlayActivity.this, "答疑视频加载中",
				  "请稍候...", true, false);
		initView();
		// Handler case 110 starts playback when loading is reported, and case 111 leaves on
		// failure.
		padCapture = new PADCapture(getApplicationContext(), answerId, handler);
		padCapture.loadFromFile();
	}
	private PowerManager.WakeLock wakeLock = null;
	private PowerManager powerManager = null;
	protected void onResume() {
		super.onResume();
		wakeLock.acquire();
	}

	@Override
	protected void onPause() {
		super.onPause();
		wakeLock.release();

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a back press calls exit. Every key returns false, leaving it
		// unconsumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			exit();
		}
		return false;
	}
	/**
	 * 退出本页面
	 */
	private void exit() {
		// Clearing isGoing ends the progress loop at its next check.
		if (captureMsgThread != null)
			captureMsgThread.stopOutMsgThread();
		isGoing = false;
		if (sendTimer != null)
			sendTimer.cancel(); // its ticks would go on moving the next replay's (static) seek bar
		MySet.capturePath = null; // the live board's pictures are its own again, not the replay's
		if(player.isPlaying())
		player.pause();
		player.release();
		// Dismissing the popup before finish keeps it from outliving the activity's window.
		if (mPopupWindow != null)
			mPopupWindow.dismiss();
		this.finish();
	}
	
	/**
	 * Written on the UI thread and read by the progress thread, hence volatile.
	 */
	private volatile boolean isGoing = true;
	/**
	 * 1-based number of the next section to load; message 115 increments it.
	 */
	private int playCurrentCount = 1;
	/**
	 * Created with the activity but not started. startPlay joins it and starts a replacement.
	 */
	ProgressBarThread progressBarThread = new ProgressBarThread();

	/**
	 * Loops while isGoing holds. Each pass loads the next section when needed, then fires the
	 * events whose second matches the elapsed time.
	 */
	public class ProgressBarThread extends Thread {
		@Override
		public void run() {
			try {
				while (isGoing) {
					if (isPause)
						continue;		
					if(!player.isPlaying() && !isPause){ // a pause after the check above is no end of the voice
						// A section is loaded only when audio is idle and its info is not yet
						// taken. hasGetInfo stays true until message 112 reports that audio has
						// started, or, when it did not start, until the section's events are all sent.
						if(!hasGetInfo){
							// Past the last section: report the end once and leave the loop.
							if(playCurrentCount>padCapture.getPlayCount()){
								Message m = new Message();
								m.obj = "播放结束";
								m.arg1 = 113;
								handler.sendMessage(m);
								break; // once: the replay has ended
							}else{
								padCapture.play(playCurrentCount);
								hasGetInfo = true;
								// Elapsed time for the new section is measured from here.
								// curProgress is reset so that drags made in the previous section
								// no longer count.
								startTime = System.currentTimeMillis();
								Message m = new Message();
								m.obj = "得到信息";
								m.arg1 = 115;
								handler.sendMessage(m);
								curProgress = 0;
							}
						}else if(padCapture.getMaps().isEmpty()){
							hasGetInfo = false;
						}
					}
					synchronized (padCapture) {
					Iterator<Integer> iterator = padCapture.getMaps().keySet().iterator();
					// Elapsed ms in the section. Example: with the clock 12400 ms past startTime
					// and a 15000 ms drag, endTime is 27400, shown as 00:27.
					int endTime = (int) (System.currentTimeMillis() + curProgress  -  startTime);
					while (iterator.hasNext()) {
						int time = iterator.next();
							// Events match at second resolution. A key of 27050 fires on any pass
							// where endTime formats as 00:27; keys in other seconds are skipped.
							if(!toTime(time).equals(toTime(endTime)))
								continue;
						if( toTime(time).equals(toTime(endTime))){							
							// Success is reported as 112, which clears hasGetInfo so the next
							// section loads when the audio stops. If preparing fails, only the
							// stack trace is printed.
							if(padCapture.getMaps().get(time).equals("playVoice")){
								// 播放声音
								if("".equals(padCapture.getFilePath()))
									continue;	
								player.reset();
								try {
									player.setDataSource(padCapture.getFilePath());
									player.prepare();
									player.start();
									Message m = new Message();
									m.obj = "开始播放";
									m.arg1 = 112;
									handler.sendMessage(m);
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (IllegalStateException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}else{
								// 发送画图消息
								Message message = new Message();
								// Any other value is a drawing message, forwarded to the drawing
								// thread's handler.
								message.obj = padCapture.getMaps().get(time);
								captureMsgThread.getOutMsgotherHandler().sendMessage(
										message);
							}
							// An event, the voice's too, is removed once handled so it runs only
							// once. The iterator is then rebuilt over the changed key set, which
							// restarts the scan.
							padCapture.getMaps().remove(time);
							iterator = padCapture.getMaps().keySet().iterator();

						}
						continue;
					}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 开始播放
	 */
	public void startPlay() {
		try {
			// Clearing isGoing lets the previous loop leave its while. The join waits until it has
			// (at once for a thread never started) before the flag is set true for the new thread.
			isGoing = false;
			progressBarThread.join();
			progressBarThread = null;
			isGoing = true;
			progressBarThread = new ProgressBarThread();
			progressBarThread.start();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

    /**
     * Posts message 1 so the popup menu is built and shown on the UI thread.
     */
    private class initBottomMenu extends TimerTask{

		@Override
		public void run() {
			Message msg = new Message();
			msg.arg1 = 1;
			handler.sendMessage(msg);	
		}
		
	}
	/**
	 * Static, so shared by every instance of this activity. initSeekBarData looks it up again each
	 * time.
	 */
	private static SeekBar seekBar = null;// 拖动条
	/**
	 * Seek-bar progress when the current drag began.
	 */
	private int beginProgress = 0;

	/**
	 * 播放成功后调用该方法，进行控制按钮和拖动条的初始化 此处主要针对拖动条的加载，以及timer的初始化
	 */
	public void initSeekBarData() {
		// 得到该音频的时间
		final int totalTime = (int) padCapture.getCaptureTime();
		// One seek-bar unit per ms, the same unit as the event keys and currentTime.
		seekBar = (SeekBar) menuView.findViewById(R.id.music_go);
		seekBar.setMax((int)padCapture.getCaptureTime());
		seekBar.setProgress(0);
		seekBar.setOnSeekBarChangeListener(new SeekBarListener());
		
		//控制按钮
		this.crlBut.setBackgroundResource(R.drawable.btn_stop);
		// Any timer from an earlier section is cancelled so that only one drives the seek bar.
		if(this.sendTimer != null)
			this.sendTimer.cancel();
		this.sendTimer = null;
		this.sendTimer = new Timer();
		this.currentTime = 1000;
		this.sendTask = new TimerTask(){
			boolean isPa = false;
			@Override
			public void run() {
				// Example with a 3500 ms capture: unpaused ticks report 1000, 2000 and 3000. Once
				// currentTime reaches 4000, every tick reports 3500. isPa keeps that final report
				// from being sent when no tick ever advanced.
				if(padCapture.getCaptureTime() - currentTime > 0 ){
					if (isPause == false) {        //如果没有暂停
						Message m = new Message();
						m.arg2 = currentTime;
						m.arg1 = 114;
						handler.sendMessage(m);
						currentTime += 1000;
						isPa = true;
					}
				}else{
					if(isPa){ //如果所播放视频的最后一个时间段
						Message m = new Message();
						m.arg2 = totalTime;
						m.arg1 = 114;
						handler.sendMessage(m);
					}
				}
			}
		};
		// First tick after 1000 ms, then one every 1000 ms.
		this.sendTimer.schedule(sendTask, 1000 , 1000);
	}

	/**
	 * 处理滚动条后执行逻辑
	 */
	public void seenBarChanged(int seekBarProgress) {
		// Runs on the UI thread when a drag ends. The lock keeps the progress thread from scanning
		// meanwhile.
		synchronized (padCapture) {
		Iterator<Integer> iterator = padCapture.getMaps().keySet().iterator();
		while (iterator.hasNext()) {
			int time = iterator.next();
			// Sends every event whose key falls in [beginProgress, seekBarProgress] ms. Dragging
			// backward sends nothing.
			for(int i = beginProgress;i <= seekBarProgress;i++){
				if( time == i){
					Message message = new Message();
					message.obj = padCapture.getMaps().get(time);
					captureMsgThread.getOutMsgotherHandler().sendMessage(
							message);
					padCapture.getMaps().remove(time);
					iterator = padCapture.getMaps().keySet().iterator();
				}
			}		
		}
		}
		// Offset added to endTime; the drags of one section add up. Example: dragging from 5000 to
		// 20000 adds 15000.
		curProgress += seekBarProgress - beginProgress;
		// The seek-bar timer continues counting from the dropped position.
		currentTime = seekBarProgress ;
		Message m = new Message();
		m.arg2 = currentTime;
		m.arg1 = 114;
		handler.sendMessage(m);
		// The audio moves by the same delta as the drawing. Example: at audio position 8000, a
		// drag from 5000 to 20000 seeks to 23000.
		if(player.isPlaying() || wasPause)
			player.seekTo((int) (player.getCurrentPosition() + (seekBarProgress  -  beginProgress))); 
		isPause = wasPause; // a replay paused before the drag stays paused
	}

	
	class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

		}
		/**
		 * Raising isPause halts the progress thread and the timer during the drag. The prior state
		 * is saved for seenBarChanged to restore.
		 */
		public void onStartTrackingTouch(SeekBar seekBar) {
			beginProgress = seekBar.getProgress();
			wasPause = isPause;
			 isPause = true;	
		}
		/**
		 * Only the release acts; intermediate progress changes are ignored.
		 */
		public void onStopTrackingTouch(SeekBar seekBar) {
			// 调用该方法，进行决定
			seenBarChanged(seekBar.getProgress());
		}
	}

	/**
	 * One player reused across sections through reset; exit releases it.
	 */
	private MediaPlayer player = new MediaPlayer();
	private Bitmap bitmap;// 头像
	/**
	 * Clock time when the current section was loaded, pushed forward by each pause.
	 */
	long startTime = 0;// 设置语音的开始
	private volatile boolean isPause = false; // 控制播放 (read by the progress thread)
	private boolean wasPause = false; // paused before the seek bar was dragged
	private  boolean hasGetInfo = false; // 有没有得到相关信息了
	/**
	 * Next position in ms that the seek-bar timer reports.
	 */
	private int currentTime = 1000;  //当前时间
	/**
	 * Total ms the current section has been dragged forward; added to elapsed time.
	 */
	private int curProgress = 0; //目前的时间
	/**
	 * Clock time of the last pause, read when resuming.
	 */
	private long pauseTime = 0;
	/**
	 * Formats milliseconds as mm:ss with minutes taken modulo 60. Example: 75500 gives 01:15 and
	 * 3661000 gives 01:01.
	 */
	public String toTime(int times) {
		times /= 1000;
		int minute = times / 60;
		int hour = minute / 60;
		int second = times % 60;
		minute %= 60;
		return String.format("%02d:%02d", minute, second);
	}


	/**
	 * Created during activity construction without a Looper argument, so it runs every message on
	 * the UI thread, whichever thread sends it. arg1 selects the action.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.arg1) {
				default:
					break;
				case 99:// 切换画板
					// Shows the room's current board in place of the old one and points that
					// board's handler at this one.
					tutorRoom = (TutorRoom)msg.obj;
					paintViewLayout.removeAllViews();
					DrawBoard db = (DrawBoard) tutorRoom.getDrawBoards().get(tutorRoom.getCurrentBoardIndex());
					paintView = db;
					paintView.handler = handler;
					paintViewLayout.addView(paintView);	
					paintViewLayout.invalidate();
					break;
				case 1:
					showBottomMenu();
					break;
				case 3: //学生头像
					bitmap =(Bitmap) msg.obj;
					if(bitmap != null){
						ivStudentPic.setImageBitmap(bitmap);
					}
					break;
				case 4://老师头像
					bitmap =(Bitmap) msg.obj;
					if(bitmap != null){
						ivTeacherPic.setImageBitmap(bitmap);
					}
					break;
				case 110:// 视频加载出来啦
					// Message 1 shows the popup menu one second later; the timer cancels itself
					// after its single run.
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						public void run() {
							new initBottomMenu().run();
							timer.cancel();
						}
					}, 1000);
					progressDialog.dismiss();
					// Avatars download on background threads and come back as messages 3 and 4.
					showHeadPic(padCapture.getStudent().getHeadPic(), 3);
					showHeadPic(padCapture.getTeacher().getHeadPic(), 4);
					tvTeacherName.setText(padCapture.getTeacher().getUserName());
					tvCourseName.setText(padCapture.getCourse().getCourseName());
					tvTag.setText(padCapture.getStudent().getUserName());
					// Starts the first progress thread, which loads section 1 because hasGetInfo
					// is still false.
					startPlay();
					break;
				case 111:// 下载失败
					progressDialog.dismiss();
					UIUtilities
							.showToast(getApplicationContext(), "下载失败");
					exit();
					break;
				case 112:// 音频播放
					hasGetInfo = false;
					break;
				case 113:// 播放结束
					UIUtilities
							.showToast(getApplicationContext(), "播放结束");
					PADCapturePlayActivity.this.crlBut.setBackgroundResource(R.drawable.btn_play);
					// With isGoing false, the next play press restarts from section 1.
					isGoing = false;
					if(player.isPlaying()){
							player.pause();
							player.release();
					}
					// isPause true sends that next press down the resume branch.
					isPause = true;
					hasGetInfo = false;
					seekBar.setProgress(0);
					hadTime.setText("00:00");		
					break;
				case 114:// 修改时间条
					// arg2 carries the position in ms.
					PADCapturePlayActivity.seekBar.setProgress(msg.arg2);
					hadTime.setText(toTime(msg.arg2));
					break;
				case 115: // 显示当前节数和总时长
					tvQueueCount.setText("现在播放第" + playCurrentCount + "节视频，共"+padCapture.getPlayCount() + "节" );
					totalTime.setText(toTime((int)padCapture.getCaptureTime()));
					// Incremented after the label is set, so it now names the next section to
					// load.
					playCurrentCount ++;
					// Resets the seek bar and its timer for the new section.
					initSeekBarData();
					break;					
			}
		}
	};
	/**
	 * 显示头像
	 * 
	 * @param url 头像地址
	 * @param type 消息类型
	 */
	private void showHeadPic(final String url, final int type) {
		// The download runs off the UI thread. The bitmap, possibly null, is posted back with arg1
		// set to the given type.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = Conts.getHttpBitmap(url);
				Message msg = new Message();
				msg.obj = bitmap;
				msg.arg1 = type;
				handler.sendMessage(msg);
			}
		}).start();
	}

	public void showBottomMenu() {       
		// Any earlier popup is dismissed so that only one shows.
		if(mPopupWindow != null)
			mPopupWindow.dismiss();
		mPopupWindow = null;
        mPopupWindow = new PopupWindow(menuView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // Anchored to the main layout at the bottom, 30 px above the edge.
        mPopupWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM, 0, 30);
    }

}
