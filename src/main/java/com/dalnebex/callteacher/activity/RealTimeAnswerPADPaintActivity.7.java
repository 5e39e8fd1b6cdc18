package com.dalnebex.callteacher.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvovel.bll.Course;
import com.calvovel.bll.Student;
import com.calvovel.bll.Teacher;
import com.calvovel.im.common.ConstantsChild;
import com.calvovel.im.common.PulseThread;
import com.calvovel.im.common.XmppUtils;
import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.draw.MySet;
import com.calvovel.im.common.handler.InMsgThread;
import com.calvovel.im.common.handler.OutMsgThread;
import com.calvovel.im.common.message.MessageType;
import com.calvovel.im.common.message.QAMessage;
import com.calvovel.im.common.presence.StudentStatusType;
import com.calvovel.im.common.room.RoomAction;
import com.calvovel.im.common.room.TutorRoom;
import com.calvovel.im.common.utils.GlobalConfig;
import com.calvovel.utils.Conts;
import com.calvovel.utils.YCCookie;
import com.dalnebex.answeronline.android.services.MessagePoll;
import com.dalnebex.answeronline.android.utils.AnswerQuestionService;
import com.dalnebex.answeronline.android.utils.Constant;
import com.dalnebex.answeronline.android.utils.MyUtils;
import com.dalnebex.callteacher.android.phone.QuitAnswerRoomDialogFragment;
import com.dalnebex.callteacher.datastructure.DalneBexApplication;
import com.dalnebex.callteacher.utils.PreferencesUtil;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class RealTimeAnswerPADPaintActivity extends BaseAppActivity{
    public static Thread pulseThreadObj = null;
    private int OpenTag;
    private String answerSerialNumber;
    private Course bllCourse;
    private Student bllStudent;
    private Teacher bllTeacher;
    private Chat chat;
    private ChatManager chatManager;
    private String chatTeacherNameStr;
    private ChatListener chatlistener;
    private com.calvovel.im.common.Course comCourse;
    private com.calvovel.im.common.Student comStudent;
    private com.calvovel.im.common.Teacher comTeacher;
    private int currentTag;
    private PopupWindow mPopupWindow;
    private MyReceiver myReceiver;
    private TextView pageinfo;
    private DrawBoard paintView;
    private PulseThread pluseThread;
    private String queueId;
    private String roomName;
    private TutorRoom tutorRoom;
    private YCCookie ycCookie;
    private XMPPConnection connection = null;
    private MultiUserChat muc = null;
    private OutMsgThread outMsgThread = null;
    private InMsgThread inMsgThread = null;
    private boolean roomexists = false;
    private boolean dragTouchFlag = false;
    private boolean loopDragFlag = true;
    private Thread mFeeThread = null;
    private boolean bFee = false;
    private AnswerQuestionService myService = null;
    
    /**
     * Builds the IM-layer student, teacher and course from the bll objects, opens the tutor room,
     * starts the message threads and reports the outcome to handler. connection must be non-null
     * here.
     */
    public void initTutorRoom() {
    	showTip(this);
    	boolean notInRoom = false; // 加入已有房间失败时置为真
		comStudent = new com.calvovel.im.common.Student();
		comStudent.setUserId(bllStudent.getUserId());
		comStudent.setUserName(bllStudent.getUserName());
		comStudent.setUserPwd(bllStudent.getUserPwd());
		comStudent.setGrade(bllStudent.getGrade());
		comStudent.setHeadPic(bllStudent.getHeadPic());
		comStudent.setState(bllStudent.getState());
		comStudent.setSessionId(bllStudent.getSessionId());
		comTeacher = new com.calvovel.im.common.Teacher();
		// bllTeacher may be null; the teacher is then left with default fields.
		if (bllTeacher != null) {
			comTeacher.setUserId(bllTeacher.getUserId());
			comTeacher.setUserName(bllTeacher.getUserName());
			comTeacher.setUserPwd(bllTeacher.getUserPwd());
			comTeacher.setHeadPic(bllTeacher.getHeadPic());
			comTeacher.setState(bllTeacher.getState());
			comTeacher.setSessionId(bllTeacher.getSessionId());
		}
		comCourse = new com.calvovel.im.common.Course();
		comCourse.setCourseId(bllCourse.getCourseId());
		comCourse.setCourseName(bllCourse.getCourseName());
		tutorRoom = RoomAction.loadLocalRoom(comStudent, comCourse, RealTimeAnswerPADPaintActivity.this, currentTag);
		// Every loaded draw board gets this activity's handler before the in/out message threads
		// start.
		for (int i = 0; i < tutorRoom.getDrawBoards().size(); i++) {
			DrawBoard b = (DrawBoard) tutorRoom.getDrawBoards().get(i);
			b.handler = handler;
		}
		if(chatManager != null){
			chatManager = null;
		}
		chatManager = connection.getChatManager();
		Log.e("===>chatManager=1=:", chatManager + "");
		if(chatlistener == null){
			chatlistener = new ChatListener();
		}
		Log.e("===>chatManager=2=:", chatManager + ":" + "ChatListener" + chatlistener);
		// For example, userId 42 and courseId 7 give "room-42-7".
		roomName = "room" + "-" + comStudent.getUserId() + "-" + comCourse.getCourseId();
		Log.e("PADPaintActivity", "房间将要被创建，room name是:" + roomName);
		roomexists = false;
		if (roomexists) {
			Log.e("PADPaintActivity", "房间存在");
			try {
				// 加入已有房间
				DiscussionHistory history = new DiscussionHistory();
				history.setMaxStanzas(100);
				muc = new MultiUserChat(connection, roomName + "@" + GlobalConfig.getRoomServerName());
				Log.e("PADPaintActivity", "bllStudent.getUserName() = " + bllStudent.getUserName());
				muc.join(bllStudent.getUserName(), "", history, SmackConfiguration.getPacketReplyTimeout());
				Log.e("PADPaintActivity", "muc对象创建 并加入:" + muc);
				if(OpenTag == 0){
					Log.e("PADPaintActivity", "直接打开版本，不是回复答疑所以直接删除房间重建");
					RoomAction.leaveRoom(muc, bllStudent.getUserName()
							+ "@" + GlobalConfig.getServerName() + "/android");
					muc = createRoom(connection,
							"@" + GlobalConfig.getRoomServerName(), roomName,
							bllStudent, bllCourse);
					Log.e("PADPaintActivity", "房间已经重建，muc对象为:"
							+ muc);
				}
			} catch (XMPPException e2) {
				notInRoom = true;
				Log.e("PADPaintActivity",
						"join existed room exception", e2);
			} catch (Exception ee) {
				notInRoom = true;
				Log.e("PADPaintActivity",
						"join existed room exception",
						ee);
			}
		} else {
			muc = createRoom(connection, "@" + GlobalConfig.getRoomServerName(), roomName, bllStudent, bllCourse);
			Log.e("PADPaintActivity", "房间不存在，自己创建，muc对象为:" + muc);
		}
		// createRoom returns null after five failed tries, which leads to the failure message
		// below.
		if (muc != null && !notInRoom) {
			// 为房间添加消息监听
			RoomPacketListener listener = new RoomPacketListener();
			muc.addMessageListener(listener);
			// 入房间消息发送线程与接收线程
			inMsgThread = new InMsgThread(handler, tutorRoom, roomName,
					RealTimeAnswerPADPaintActivity.this);// 入线程
			inMsgThread.start();// 开启入线程
			outMsgThread = new OutMsgThread(tutorRoom,
					RealTimeAnswerPADPaintActivity.this, muc, handler);// 发消息线程
			outMsgThread.start();// 开启出线程
			Message r = new Message();
			r.obj = tutorRoom;
			// arg1 100 carries the ready room in obj.
			r.arg1 = 100;
			handler.sendMessage(r);
		} else {
			Message m = new Message();
			Log.e("PADPaintActivity",
					"Init paint failed , reason is: chat room is: " + muc
					+ ", not in room ? : " + notInRoom
					+ ", is room existed: " + roomexists);
			// arg1 2222 tells the handler that no room is available; obj stays empty.
			m.arg1 = 2222;
			handler.sendMessage(m);
		}
		// init() runs on both paths, so outMsgThread handed to paintView is null when room setup
		// failed.
		init();
		paintView.outMsgThread = outMsgThread;
		Log.e("===myService===>", "" + myService);
		if (myService != null) {
			try {
				Log.e(
						"=IAnswerQuestionService___answerQuestionGetReady__studentId:",
						comStudent.getUserId() + "," + "courceId:"
								+ comCourse.getCourseId());
				myService.answerQuestionGetReady(bllStudent.getUserId()
						+ "", bllCourse.getCourseId() + "", Conts
						.getCurTime());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Without the service, RUNSTATE 2 is stored and the broadcast switches to poll mode.
			MyUtils.setMySP(getApplicationContext(), "userInform", "RUNSTATE", 2);
			Intent intent = new Intent(Constant.CONNECTIVITY_ACTION);
			intent.putExtra("MODE", "pollMode");
			getApplicationContext().sendBroadcast(intent);
		}
		// The two presence states are sent in this order: requested, then connected.
		XmppUtils.getInstance(this).setPresenceStatus(StudentStatusType.qa_requested_student);
		XmppUtils.getInstance(this).setPresenceStatus(StudentStatusType.qa_connected_student);
		// OpenTag 4 resumes a session with a known teacher by asking for voice recovery.
		if (OpenTag == 4 && bllTeacher != null && chatManager != null) {
			chatTeacherNameStr = bllTeacher.getUserName();
			try {
				chat = chatManager.createChat(chatTeacherNameStr + "@" + GlobalConfig.getServerName() + "/android", null);
				if (chat != null) {
					QAMessage mt = new QAMessage();
					mt.setAnswerId(answerSerialNumber);
					mt.setType(MessageType.recoverVoice);
					chat.sendMessage(mt.toJson());
				} else {
					Log.e("PADPaintActivity", "devlog--------chatManager.createChat失败," + chatManager);
				}
				// Also reached when createChat returned null; skipped only when an exception is
				// thrown.
				XmppUtils.getInstance(this).setPresenceStatusTo(StudentStatusType.qa_on_going_student);
			} catch (XMPPException e) {
				e.printStackTrace();
			} catch (Exception ee) {
				Log.e(
						"PADPaintActivity", "devlog--------恢复答疑失败," + chatManager);
				ee.printStackTrace();
			}
		}
	}
    
    /**
     * Resolves the teacher id, falling back to the application's id when the given one is empty or
     * not a long. A chat is opened only when the service returns a teacher with a non-empty name;
     * failures are only logged.
     */
    public void initChatTeacherInfo(String teacherIDStr) {
    	Log.e("YYTAG", "teacher id is: " + teacherIDStr);
    	try {
			Long.parseLong(teacherIDStr);
		} catch (Exception e) {
			teacherIDStr = null;
			Log.e("YYTAG", "teacher id invalidate, so set it to be null");
		}
    	if (teacherIDStr == null || teacherIDStr.trim().isEmpty()) {
    		long id = ((DalneBexApplication)getApplication()).getTeacherId();
        	teacherIDStr = String.valueOf(id);
        	Log.e("YYTAG", "teacher id got from application id is: " + teacherIDStr);
		}
    	
    	try {
			Long.parseLong(teacherIDStr);
		} catch (Exception e) {
			teacherIDStr = null;
		}
    	
    	if (teacherIDStr != null) {
	    	bllTeacher = new Teacher();
			Log.e("=IAnswerQuestionService___myService:", myService + "");
			bllTeacher.setUserId(Long.parseLong(teacherIDStr));
			if (myService != null) {
				try {
					Log.e(
							"=IAnswerQuestionService___getTeacherInfo__teacherId:",
							teacherIDStr);
					com.dalnebex.answeronline.android.aidl.Teacher teacher = myService
							.getTeacherInfo(teacherIDStr);
					Log.e(
							"=IAnswerQuestionService___getTeacherInfo__teacher:",
							teacher + "");
					if (teacher != null) {
						Log.e("YYTAG", "teacher name before: " + chatTeacherNameStr);
						chatTeacherNameStr = teacher.getUserName();
						Log.e("YYTAG", "teacher name after: " + chatTeacherNameStr);
						bllTeacher.setHeadPic(teacher.getHeadPic());
						bllTeacher.setUserName(chatTeacherNameStr);
						if(ycCookie != null){
							ycCookie.putString("teacherName", chatTeacherNameStr);
						}
						if (!chatTeacherNameStr.isEmpty()) {
							chat = chatManager
									.createChat(chatTeacherNameStr
											+ "@"
											+ GlobalConfig
													.getServerName()
											+ "/android",
											null);
							Log.e("YYTAG", "chat created");
						} else {
							Log.e("YYTAG", "chat can not be created, chatTeacherNameStr is: " + chatTeacherNameStr);
						}
					} else {
						Log.e("YYTAG", "teacher is null, chat can not be created");
					}

				} catch (Exception e) {
					Log.e("YYTAG", "chat created failed", e);
				}
			} else {
				Log.e("YYTAG", "my service is null, chat can not created");
			}
    	} else {
    		Log.e("YYTAG", "teacherIDStr still be none, chat can not be created");
    	}
	}
    
    /**
     * Tries up to five times with a 500 ms pause after each failure, so at least about 2.5 s of
     * sleeping before null is returned.
     */
    private MultiUserChat createRoom(XMPPConnection connection, String server,
			String roomName, Student student, Course course) {
		for (int i = 0; i != 5; i++) {
			try {
				// From the second try on, reconnects and logs in again before retrying.
				if(i>0){ 
					XmppUtils.getInstance(this).connect();
					String username = String.valueOf(MyUtils.getMySP(
							this, "userInform", "nickname",
							String.class));
					XmppUtils.getInstance(this).login(username, "<XMPP_PASSWORD>");
					connection = XmppUtils.getInstance(this).getXmppConnection();
					// The parameter shadows the field; both are updated so later code uses the new
					// connection.
					this.connection=connection;
				}
				MultiUserChat muc = new MultiUserChat(connection, roomName
						+ server);
				// On retries the room may already exist from a failed try, so it is joined and
				// left before create.
				if(i>0){
					muc.join(student.getUserName());//加入房间
					RoomAction.leaveRoom(muc, roomName + server + "/android");
				}
				muc.create(roomName);
				// 获得聊天室的配置表单
				Form form = muc.getConfigurationForm();
				// 根据原始表单创建一个要提交的新表单。
				Form submitForm = form.createAnswerForm();
				// 向要提交的表单添加默认答复
				submitForm.setAnswer("muc#roomconfig_roomname", roomName);
				// 设置聊天室是持久聊天室，即将要被保存下来
				submitForm.setAnswer("muc#roomconfig_persistentroom", true);
				muc.sendConfigurationForm(submitForm);
				muc.join(student.getUserName());// 加入房间
				 muc.changeSubject("1");  //设置房间主题
				return muc;
			} catch (XMPPException e) {
				Log.e("PADPaintActivity", "创建聊天室失败,尝试次数：" + (i + 1), e);
			} catch (Exception ee) {
				Log.e("PADPaintActivity", "创建聊天室失败,尝试次数：" + (i + 1), ee);
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
    
    /**
     * Starts at most one charging thread. bFee is set first, so a thread that is still alive keeps
     * looping instead of being replaced.
     */
    private void consume() {
		Log.e("PADPaintActivity", "开始扣费逻辑 chat is:" + chat + " connection is:" + connection);
		bFee = true;
		if(mFeeThread == null || !mFeeThread.isAlive()){
			mFeeThread = new Thread(new Runnable() {
				@Override
				public void run() {
					Log.e("PADPaintActivity", "扣费逻辑线程内");
					int icount = 0;// 毫秒累计，满 60 * 1000 通知一次
					while (bFee) {
						if(pluseThread != null){
							// Takes the pulse thread's connection each tick, so a reconnect made
							// there is picked up.
							connection = pluseThread.getConn();
						}
						if (connection != null) {
							if (connection.isConnected() && chat != null) {
								// Counts 2000 ms ticks only while connected with a chat. 30 such
								// ticks reach 60000 and send one charging request, so disconnected
								// time does not count.
								icount += 2000;
								if (icount == 60000) {
									try {
										String token = PreferencesUtil.getString("access_token", "", RealTimeAnswerPADPaintActivity.this);
										QAMessage mt = new QAMessage();
										mt.setAnswerId(answerSerialNumber);
										mt.setContent("{\"access_token\":\"" + token +"\"}");
										mt.setType(MessageType.requestChargingTransaction);
										chat.sendMessage(mt.toJson());
										Log.d("PADPaintActivity", "扣费 send: " + mt.toJson());
										icount = 0;
									} catch (Exception e1) {
										e1.printStackTrace();
									}
									Log.e("PADPaintActivity", "通知老师计费");
								}
							}
						}
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
			});
			mFeeThread.start();
		}
	}
    
    @Override
	protected void onDestroy() {
		Log.v("PADPaintActivity", "onDestroy");
		// Runs off the main thread; any failure is ignored.
		new Thread() {
			@Override
			public void run() {
				try {
					deleteOldLine();
				} catch (Exception ex) {
				}
			}
		}.start();
		MessagePoll.stopPolling();
		// Bitmap recycling errors are swallowed so the cleanup below still runs.
		try{
			//要解决资源回收
			if ( tutorRoom != null ){
				for (int i = 0; i < tutorRoom.getDrawBoards().size(); i++) {
					DrawBoard board = (DrawBoard) tutorRoom.getDrawBoards().get(i);
					if ( !board.backImage.getBitmap().isRecycled())
						//清理掉一些没有清理的bitmap
						board.backImage.getBitmap().recycle();
				}
			}
		}catch ( Exception ee ){
		}
		// All steps share one try, so an exception in an earlier step skips the later ones.
		try {
			if (muc != null) {
				RoomAction.leaveRoom(muc, bllStudent.getUserName() + "@"
						+ GlobalConfig.getServerName() + "/android");
				muc = null;
			}
			if(myReceiver != null){
				unregisterReceiver(myReceiver);
			}
			if (outMsgThread != null && outMsgThread.isAlive()) {
				outMsgThread.stopOutMsgThread();
			}
			if (inMsgThread != null && inMsgThread.isAlive()) {
				inMsgThread.stopInMsgThread();
			}
			if (pluseThread != null) {
				pluseThread.stopPulseThread();
				pluseThread = null;
				// The static thread is interrupted only when pluseThread was set.
				if(pulseThreadObj != null){
					pulseThreadObj.interrupt();
					pulseThreadObj = null;
				}
			}
			if (mPopupWindow != null) {
				mPopupWindow = null;
			}
		} catch (Exception e) {
			Log.v("PADPaintActivity", "onDestroy -- catch");
		}
		super.onDestroy();
	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// First back press shows a hidden action bar; a press while it is showing opens the quit
		// dialog. super is not called, so default back handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			ActionBar acionBar = getActionBar();
			if (acionBar.isShowing()) {
				shouBackMenu();
			} else {
				acionBar.show();
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
    
    private void shouBackMenu(){
    	// The command file is ROOM_FILE_PATH plus, for student 42 and course 7,
    	// "command-42-7.txt".
    	new QuitAnswerRoomDialogFragment().init(RealTimeAnswerPADPaintActivity.this, currentTag, outMsgThread, muc, tutorRoom, myService, ycCookie
    			, chat, connection, myReceiver, pluseThread, currentTag
    			, ConstantsChild.ROOM_FILE_PATH + "command-" + bllStudent.getUserId() + "-" + bllCourse.getCourseId() + ".txt", answerSerialNumber, queueId)
    			.show(getFragmentManager(), "back");
    }
    private void recvBackMsg() {
		// Leaves full-screen drawing and restores the page info before the quit menu is shown.
		if (MySet.drawFullFlag) {
			dragTouchFlag = false;
			loopDragFlag = true;
			pageinfo.setVisibility(View.VISIBLE);
			new ClickListener().quit_FullAnswerRoom();
		}
		shouBackMenu();
	}
}
