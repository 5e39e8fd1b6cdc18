package com.dalnebex.callteacher.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvovel.bll.Course;
import com.calvovel.bll.Student;
import com.calvovel.im.common.PulseThread;
import com.calvovel.im.common.VoiceRecoder;
import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.draw.MySet;
import com.calvovel.im.common.handler.InMsgThread;
import com.calvovel.im.common.handler.OutMsgThread;
import com.calvovel.im.common.message.MessageType;
import com.calvovel.im.common.message.QAMessage;
import com.calvovel.im.common.room.AskVoice;
import com.calvovel.im.common.room.Command;
import com.calvovel.im.common.room.TutorRoom;
import com.calvovel.im.common.utils.GlobalConfig;
import com.calvovel.utils.Conts;
import com.duowan.mobile.xiaomi.media.YYMedia;
import com.dalnebex.answeronline.android.utils.AnswerQuestionService;
import com.dalnebex.callteacher.mobile.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class RealTimeAnswerPADPaintActivity extends BaseAppActivity {

	/*连接部分*/
	private XMPPConnection connection = null;
	private MultiUserChat muc = null;//房间对象
	private DrawBoard paintView;//画图类
	private TutorRoom tutorRoom;//老师教室
	private String roomName;
	private OutMsgThread outMsgThread = null;//发送消息线程
	private InMsgThread inMsgThread = null;//接收消息线程
	private Chat chat;
	private ChatManager chatManager;
	private ChatListener chatlistener;

	/*录音部分*/
	private MediaRecorder mediaRecorder;	//	录音实例
	private ArrayList<File> recordFileList = null;//	录音文件列表
	
	private Timer recordTimer;
	private TimerTask cutTask;
	private int timeCount = 0;//	计数器
	private int secondFileNumber = 1;//	录音文件索引
	private int playIndex;//	播放录制文件列表索引
	private int fileListSize;//	列表元素个数

	private boolean playStatus = false;//	播放标志
	private boolean playOverStatus = false;	//	录音文件播放完标志
	private MediaPlayer mp;//	播放器实例

	private static boolean SD_STATUE = false;

	private Message picMsgBack = null;//	提交语音返回值
	private ProgressDialog proBar = null;//	滚动条
	private Timer sendTimer;
	private TimerTask sendTask;
	private String answerSerialNumber;

	/** 用于该弹出窗口的layout加载器 */
	private LayoutInflater layoutInflater;
	// 弹出窗口
	private PopupWindow popupWindow;
	private View.OnClickListener recordListen;
	private TextView recordoverTime;
	private LinearLayout timerView;
	private String chatTeacherNameStr;
	private boolean STOP_TIME_THREAD_FLAG = false;
	private YYMedia mMedia = null;
	private boolean isLoadingResult = false;
	private AnswerQuestionService myService = null;
	private Bitmap bitmap;
	private int currentTag;
	private com.calvovel.im.common.Course comCourse;
	private com.calvovel.im.common.Student comStudent;

	//	初始化保存窗口
	private void init_SavaRecord_Resource() {
		layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// 弹出窗口的layout
		View voicepopuView = layoutInflater.inflate(R.layout.record_up_item, null);
		popupWindow = new PopupWindow(voicepopuView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);
		popupWindow.setOutsideTouchable(true);

		ImageButton reRecord = (ImageButton) popupWindow.getContentView()
				.findViewById(R.id.recordUp_re_record_button);
		ImageButton quitRecordSave = (ImageButton) popupWindow.getContentView()
				.findViewById(R.id.recordUp_close_button);
		ImageButton playRecord = (ImageButton) popupWindow.getContentView()
				.findViewById(R.id.recordUp_play_record_button);
		ImageButton sendRecord = (ImageButton) popupWindow.getContentView()
				.findViewById(R.id.recordUp_upload_button);

		recordoverTime = (TextView) popupWindow.getContentView().findViewById(  
				R.id.recordUp_micTime_text);
		
		// Shows the length as mm:ss, e.g. 75 seconds gives "01:15" and 9 seconds gives "00:09";
		// 600 seconds or more always shows "10:00".
		if(timeCount<600){
			recordoverTime.setText(((timeCount==600)?"10:":"0"+timeCount/60+":")
				       +((timeCount%60>=10)?timeCount%60:"0"+(timeCount%60)));
		}else{
			recordoverTime.setText("10:00");
		}
		
		try {
			popupWindow.showAtLocation(findViewById(R.id.main), Gravity.RIGHT, 7, 140);
		} catch (Throwable e) {
			Log.d("PADPaintActivity", "error", e);
		}

		reRecord.setOnClickListener(recordListen);
		quitRecordSave.setOnClickListener(recordListen);
		playRecord.setOnClickListener(recordListen);
		sendRecord.setOnClickListener(recordListen);

		//	初始化播放标志
		playStatus = false;
		// Starts as "over" so the first press of play is accepted.
		playOverStatus = true;
		
		//	初始化录音文件list
		recordFileList = new ArrayList<File>();
		// fileListSize is a snapshot taken here. The completion listener compares against it, so
		// files added later are not played.
		recordFileList = VoiceRecoder.get_Record_Files();
		fileListSize = recordFileList.size();

		if (fileListSize > 0) {
			//	当前播放文件列表索引
			playIndex = 0;
			//	当播放完时调用监听器
			OnCompletionListener onCompletionListener = new OnCompletionListener() {
				// Chains the segment files: each completion plays the next one. When the index
				// reaches the list size, playback is marked over so play_Voice can restart from
				// file 0.
				public void onCompletion(MediaPlayer mp) {
					playIndex++;
					if (playIndex < fileListSize) {
						if (mp != null)
							VoiceRecoder.stopPlay(mp);
						VoiceRecoder.play(
								recordFileList.get(playIndex).getAbsolutePath(),
								mp);
					}
					if (playIndex == fileListSize) {
						VoiceRecoder.stopPlay(mp);
						playOverStatus = true;
					}
				}
			};

			if (mp == null) {
				mp = new MediaPlayer();
			}
			mp.setOnCompletionListener(onCompletionListener);

		}
	}
	
	//	录音计时器任务
	private void timer_Task() {
		init_Timer_Task();
		cutTask = new TimerTask() {
			public void run() {
				CutFile_Task_Run();//每隔1秒执行一次
			}
		};
		// The first tick comes after 10 ms, then one every 1000 ms, so timeCount counts whole
		// seconds.
		recordTimer.schedule(cutTask, 10, 1000);//10毫秒后执行
	}
	
	//	录音计时器运行方法
	protected void CutFile_Task_Run() {//多长时间送一次时间的标识给界面
		// 600 ticks of one second is the 10-minute cap. After that, timeCount stops growing and
		// arg1=600 is sent on every tick.
		if (timeCount >= 600) {
			Message msg = new Message();
			msg.arg1 = 600;
			handler.sendMessage(msg);
		} else {
			timeCount++;

			Message recordTimeMessage = new Message();
			// Here arg1 carries the message kind (5 = elapsed recording time) and what carries the
			// second count, so the handler must branch on arg1.
			recordTimeMessage.arg1 = 5;//5为录音时间标识
			recordTimeMessage.what = timeCount;

			handler.sendMessage(recordTimeMessage);
			// Recording is split into 30-second files. At tick 30 file "1" stops and the index
			// becomes 2; at tick 31 ((2-1)*30+1) file "2" starts, and so on every 30 ticks.
			if (timeCount == secondFileNumber * 30) {
				if (mediaRecorder != null)
					VoiceRecoder.stopRecord(mediaRecorder);
				secondFileNumber = secondFileNumber + 1;
			}

			if (timeCount == (secondFileNumber - 1) * 30 + 1
					&& secondFileNumber != 1) {
				// A new segment starts only while a recorder object still exists; if it is null,
				// recording stays stopped for the rest of the count.
				if (mediaRecorder == null) {
					System.out.println("mediaRecorder is null:");
				} else {
					mediaRecorder = new MediaRecorder();
					VoiceRecoder.record(
							mediaRecorder,
							"room-" + bllStudent.getUserId() + "-"
									+ bllCourse.getCourseId(),
							String.valueOf(secondFileNumber));

				}
			}
		}
	}

	//	初始化计时器
	private void init_Timer_Task() {
		// Resets both counters so segment numbering and the 30-second boundaries start again from
		// file "1".
		timeCount = 0;
		secondFileNumber = 1;
		if (recordTimer != null) {
			recordTimer.purge();
			recordTimer = null;
		}
		recordTimer = new Timer();
	}

	//	重录事件处理
	protected void re_Record() {
		// Releases the player whether or not it is playing, then deletes the old files and
		// restarts from segment 1. timer_Task also resets timeCount.
		if (mp != null) {
			if (mp.isPlaying()) {
				VoiceRecoder.stopPlay(mp);
				mp = null;
			} else {
				mp.reset();
				mp.release();
				mp = null;
			}
		}
		popupWindow.dismiss();
		popupWindow = null;

		//重录
		VoiceRecoder.delete_Record_Files();
		secondFileNumber = 1;

		mediaRecorder = new MediaRecorder();

		VoiceRecoder.record(mediaRecorder,
				"room-" + bllStudent.getUserId() + "-" + bllCourse.getCourseId(), // voices/room-1-12
				String.valueOf(secondFileNumber));

		timer_Task();
		showRecordingPop();
	}

	//	上传录音事件处理-----
	private void upload_Record_File(int type) {
		MySet.downOk = false;
		// When currentTag is non-zero, a blocking dialog is shown. If MySet.downOk is still false
		// when the timer fires, arg1=700 is posted to ask for a resend.
		if (currentTag != 0) {// 非0时弹出等待确认滚动条
			if (proBar != null && proBar.isShowing()) {
				proBar.dismiss();
			}
			proBar = null;
			proBar = ProgressDialog.show(this,
					"等待对方确认                                    ", "请稍候...",
					true, false);
			if (sendTimer != null) {
				sendTimer.cancel();
			}
			sendTimer = null;
			sendTimer = new Timer();

			sendTask = new TimerTask() {
				// 每隔一段时间再提交录音
				@Override
				public void run() {
					if (!MySet.downOk) {
						Message msgResend = new Message();
						msgResend.arg1 = 700;
						handler.sendMessage(msgResend);
					}

				}
			};
			// 该部分等待服务返回确认信息
			sendTimer.schedule(sendTask, 40 * 1000, 100000000);
		}
		// Type 3 resends the saved command and builds nothing new. Any other type builds the voice
		// command and stores a second Message with the same JSON in picMsgBack, because a Message
		// already handed to a Handler cannot be sent again.
		if (type != 3) {
			popupWindow.dismiss();
			popupWindow = null;
			Command command = new Command();
			command.setType(Short.valueOf("0"));
			command.setOperType(Short.valueOf("0"));
			command.setOperTime(Conts.getCurTime());
			command.setBoardId("");
			command.setObjectType(1);
			command.setSaved(false);

			AskVoice askVoice = new AskVoice();
			askVoice.setSavePath("/voices/room-" + bllStudent.getUserId() + "-"
					+ bllCourse.getCourseId() + "/");
			// splitCount is the number of 30-second files on disk, and seconds is the total ticks
			// counted.
			askVoice.setSplitCount(VoiceRecoder.get_Record_Files().size());
			askVoice.setSeconds(timeCount);
			command.setObjectJSON(AskVoice.toJSON(askVoice));

			String commandStr = Command.toJSON(command);
			Message message = new Message();
			message.obj = commandStr;

			this.picMsgBack = null;
			this.picMsgBack = new Message();
			this.picMsgBack.obj = commandStr;
			outMsgThread.getOutMsgotherHandler().sendMessage(message);
		}

		if (type == 3) {
			outMsgThread.getOutMsgotherHandler().sendMessage(this.picMsgBack);
		}

	}

	//	停止录音事件处理
	private void stop_Record() {
		VoiceRecoder.stopRecord(mediaRecorder);
		popupWindow.dismiss();
		popupWindow = null;
		showSavePop(0);
	}

	//	开始录音事件处理
	private void start_Record() {
		VoiceRecoder.delete_Record_Files();
		timer_Task();
		// Without SD_STATUE no recorder is started, yet the timer and the recording popup still
		// run.
		if (SD_STATUE) {
			if (mediaRecorder != null) {
				mediaRecorder = null;
			}
			mediaRecorder = new MediaRecorder();
			popupWindow.dismiss();
			popupWindow = null;
			VoiceRecoder.record(mediaRecorder,
					"room-" + bllStudent.getUserId() + "-"
							+ bllCourse.getCourseId(), // voices/room-1-12
					String.valueOf(secondFileNumber));
		}

		showRecordingPop();
	}

	//	播放录音事件处理
	private void play_Voice() {
		STOP_TIME_THREAD_FLAG = false;
		playStatus = !playStatus;
		if (mp != null && fileListSize > 0) {
			if (playOverStatus == true) {
				// A new playback starts only after the previous one has finished. Pressing play
				// mid-playback only flips playStatus.
				playOverStatus = false;
				VoiceRecoder.play(recordFileList.get(0).getAbsolutePath(), mp);
					// Sends arg1=7 with what set to the elapsed second, once per second, until it
					// passes timeCount or STOP_TIME_THREAD_FLAG is set. After the first run, it
					// keeps itself going by re-posting to the handler.
					new Thread (new Runnable() {
						int temp = 0;
						@Override
						public void run() {
							Log.i("PADPaintActivity","currentCount:"+temp);
							if(temp>timeCount||STOP_TIME_THREAD_FLAG){
								handler.removeCallbacks(this);
							}else{
								handler.postDelayed(this, 1000);
								Message msg =new Message();
								msg.arg1 = 7;
								msg.what = temp;
								handler.sendMessage(msg);
								temp++;
							}
						}
					}).start();
					
			}

		}
	}

	public void showPopupWindow() {
	}

	//监听触摸事件
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch on the activity closes the open popup and drops the reference, so later code
		// must not assume popupWindow is non-null.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		return super.onTouchEvent(event);
	}

	
	//	处理拍照返回结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 3023:
			// The flag keeps a second result for request 3023 from being processed while one is in
			// progress.
			if (!isLoadingResult) {
				isLoadingResult = true;
				if (resultCode == RESULT_OK) {
					try {
						new ClickListener().localCamareImage(0);
					} catch (NullPointerException e) {
						e.printStackTrace();
					}

				}
				isLoadingResult = false;
			}
			break;
		default:
			break;
		}

	}

	private MyReceiver myReceiver;
	private PulseThread pluseThread;
	private Collection<HostedRoom> hostrooms;
	private Course bllCourse;
	private Student bllStudent;

	private void registerReceiver() {
		// Registers only once per receiver instance.
		if (myReceiver == null) {
			myReceiver = new MyReceiver();
			IntentFilter filter = new IntentFilter(
					"receiver_action_name");
			registerReceiver(myReceiver, filter);
		}
	}

	// 重新连接
	private void receiveLoadConnection() {
		// receiverConnection reads currentTag to decide whether to send recoverVoice, so it must
		// run before currentTag is reset to 0.
		receiverConnection();
		timerView.setVisibility(View.INVISIBLE);
		currentTag = 0;
		if(myService!=null){
			
		try { 
			Log.e("=IAnswerQuestionService___answerQuestionGetReady__studentId:","" + comStudent.getUserId()+",courceId:"+comCourse.getCourseId());
			myService.answerQuestionGetReady(bllStudent.getUserId()+"", bllCourse.getCourseId()+"",Conts.getCurTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
	}
	
	private void showHeadPic(final String url,final int type) {
		// Downloads off the UI thread. The bitmap reaches the handler with arg1=type, and nothing
		// is sent if the download returns null.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = Conts.getHttpBitmap(url);
				if(bitmap != null){
					Message msg = new Message();
					msg.obj = bitmap;
					msg.arg1 = type;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	public void receiverConnection() {
		 Log.e("PADPaintActivity","receiverConnection");
		try {
			connection = pluseThread.getConn();
			if (connection != null && connection.isConnected()) {
					hostrooms = MultiUserChat.getHostedRooms(connection,GlobalConfig.getRoomServerName());
					for (HostedRoom entry : hostrooms) {
						// Joins the first hosted room whose name matches. On a join failure, it
						// moves on to any further entry with the same name.
						if (entry.getName().equals(roomName)){
							try {
								Log.e("PADPaintActivity","will rejoin chat room");
								DiscussionHistory history = new DiscussionHistory();
								history.setMaxStanzas(0); // 加入房间时不接收历史消息
								muc = new MultiUserChat(connection, roomName
										+ "@" + GlobalConfig.getRoomServerName());
								muc.join(bllStudent.getUserName(), "", history,
										SmackConfiguration.getPacketReplyTimeout());
								RoomPacketListener roomPacketListener = new RoomPacketListener();
								muc.addMessageListener(roomPacketListener);
								 Log.e("PADPaintActivity","rejoin chat room successed ");
								break;
							} catch (XMPPException e) {
								Log.e("PADPaintActivity", "reconnection error", e);
								continue;
							} catch (Exception ee){
                                Log.e("PADPaintActivity", "reconnection error", ee);
								continue;
							}
						}
					}
					chatManager = connection.getChatManager();
					if (chatlistener == null) {
						chatlistener = new ChatListener();
					}
					// With no teacher name, chat keeps its previous value, which the recoverVoice
					// send below relies on.
					if(chatTeacherNameStr != null && !chatTeacherNameStr.isEmpty()) {
						chat = chatManager
								.createChat(chatTeacherNameStr + "@"
										+ GlobalConfig.getServerName()
										+ "/android", null);
						Log.e("YYTAG","receiverConnection " + chatTeacherNameStr + ";chat = " + chat);
					} else {
						Log.e("YYTAG","chat can not be craeted, chatTeacherNameStr is: " + chatTeacherNameStr);
					}
					// The old message threads are stopped before new ones are built around the
					// freshly joined muc. paintView is then pointed at the new threads so drawing
					// uses them.
					if (outMsgThread != null) {
						outMsgThread.stopOutMsgThread();
					}
					if (inMsgThread != null) {
						inMsgThread.stopInMsgThread();
					}
					// 通知老师重新建立语音通话
					try {
						// The current media session is stopped and disconnected before the teacher
						// is asked to rebuild the voice call.
						if(null != mMedia) {
							mMedia.stopRecord();
							mMedia.disconnect();
						}
						if (currentTag == 1) {
							QAMessage mt = new QAMessage();
							mt.setAnswerId(answerSerialNumber);
							mt.setType(MessageType.recoverVoice);
							chat.sendMessage(mt.toJson());
							Log.e("====send open voiceThread===>","通知老师重新建立语音通讯");
							//发送间断，请稍候
							showToast("语音中断，正在重新连接…");
						}
					} catch (XMPPException e) {
						Log.e("PADPaintActivity", "通知老师重新建立语音通讯出错", e);
					}
					inMsgThread = new InMsgThread(handler, tutorRoom,roomName, this);
					inMsgThread.start();
					outMsgThread = new OutMsgThread(tutorRoom, this, muc,handler);
					outMsgThread.start();
					paintView.outMsgThread = outMsgThread;
					paintView.inMsgThread = inMsgThread;
			} else {
				 Log.e("PADPaintActivity","not connected failed");
			}
		} catch (Exception ee) {
			 Log.e("PADPaintActivity", "re join room failed", ee);
		}
	}

}
