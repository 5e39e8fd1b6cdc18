package com.dalnebex.callteacher.activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.calvovel.im.common.draw.BackImage;
import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.draw.MySet;
import com.calvovel.im.common.handler.InMsgThread;
import com.calvovel.im.common.handler.OutMsgThread;
import com.calvovel.im.common.message.MessageType;
import com.calvovel.im.common.message.QAMessage;
import com.calvovel.im.common.room.TutorRoom;
import com.calvovel.utils.Conts;
import com.calvovel.utils.YCCookie;
import com.dalnebex.answeronline.android.utils.AnswerQuestionService;
import com.dalnebex.answeronline.android.utils.AnswerServiceHttps;
import com.dalnebex.answeronline.android.utils.MyUtils;
import com.dalnebex.answeronline.android.utils.ScreenUtils;
import com.dalnebex.answeronline.android.view.TeacherExitAnswerAlertWindow;
import com.dalnebex.callteacher.mobile.R;
import java.util.Timer;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * 实时答疑界面，包括多种功能的处理
 * 
 */
public class RealTimeAnswerPADPaintActivity extends BaseAppActivity{

	/** 本地、相机 */
	public static ImageButton localView, cameraView;

	/** 是否处于编辑状态 */
	public static boolean isEdit = false;

	/** 连接对象 */
	private XMPPConnection connection = null;

	/** 默认 */
	public ImageButton scrawlView;
	private ImageButton eraserView, shapeView;

	/** 声音 */
	private ImageButton soundView;

	/** 第一页、第二页、热键 */
	private ImageView backDrawBoard, goDrawBoard, viewScaleBottom;

	/** 学生头像、教师头像 */
	private ImageButton ivTeacherPic, ivStudentPic;

	/** 为视图分配一个菜单提示窗口 */
	private PopupWindow popupWindow = null;

	/** 头像下一部分的2个视图 */
	private TextView tvQueueCount, tvTeacherName;

	/** 页码信息 */
	private TextView pageinfo;

	/** 录音时间 */
	private TextView recordTimeText, recordoverTime;

	/** 画板 */
	private DrawBoard paintView;

	/** 停止计时线程的标记 */
	private boolean STOP_TIME_THREAD_FLAG = false;

	/** 用来表示是否接受老师语音或者接受没有结束,默认是还没接受 */
	public boolean bGetYYip = false;

	/** 读取到得语音的线程 */
	private Thread mYYReadThread = null;

	/** 获取布局 */
	private LinearLayout paintViewLayout;

	/** 当前状态标记 */
	private int currentTag;
	
	/** 头像位图 */
	private Bitmap bitmap;

	/** 接收消息的线程 */
	private InMsgThread inMsgThread = null;

	/** 发送消息的线程 */
	private OutMsgThread outMsgThread = null;
	
	/** 中断提示窗口是否正在显示 */
	private boolean isBreakDialogShowing = false;

	/**
	 * Remote answer service. When it is null, cases 200 and 2222 take their fallback paths.
	 */
	private AnswerQuestionService myService = null;// 获取远程服务对象

	private String answerSerialNumber;
	private String queueId;
	private String stuName;
	private String chatTeacherNameStr;
	private Course bllCourse;
	private Student bllStudent;
	private Teacher bllTeacher;
	private com.calvovel.im.common.Course comCourse;
	private com.calvovel.im.common.Student comStudent;
	private View changeTeacherView;
	private Chat chat;
	private Timer dragTimer;
	private Timer recordTimer;
	private Timer sendTimer;
	private MediaRecorder mediaRecorder;
	private MediaPlayer mp;
	private PulseThread pluseThread;
	private TutorRoom tutorRoom;
	private YCCookie ycCookie;
	/**
	 * Shared listener used by cases 10 and 8. Case 100 creates a separate instance for answerMax.
	 */
	public ClickListener clickListener = new ClickListener();
	private ProgressDialog progressDialog = null;
	private ProgressDialog proBar = null;
	
	/**
	 * 界面消息处理
	 */
	private Handler handler = new Handler() {
		// Dispatches on msg.arg1, not msg.what. msg.what is read only as the seconds count for the
		// timer cases 5 and 7.
		@Override
		public void handleMessage(Message msg) {
			int temp = msg.what;
			switch (msg.arg1) {
			
			case 13: {
				showOrHideTopMenu(0);
			}
				break;

			// There is no break here, so arg1 1 also runs case 2 and shows the popup window after
			// the top menu.
			case 1: {
				showOrHideTopMenu(1);
			}
			case 2:
				showPopupWindow();
				break;

			case 333:
				showOrHideTopMenu(1);
				showRecordPopWindow(stuName);
				break;

			case 5:
				if (recordTimeText != null) {
					if (temp < 600 ) {
						Log.i(">>>>>>>>>>>>>>>>>^))>>>>>>>>>^00600?>>>>>>>>>>>>",
								"" + temp);
						// Formats seconds as mm:ss for values under 600. For example, 75 becomes
						// "01:15" and 599 becomes "09:59". Values of 600 and above show "10:00".
						recordTimeText.setText((temp == 600 ? "10:" : "0"
								+ temp / 60 + ":")
								+ (temp % 60 >= 10 ? temp % 60 : "0" + temp % 60));
					} else {
						Log.i(">>>>>>>>>>>>>>>>>^))>>>>>>>>>^00600?>>>>>>>>>>>>",
								"temp");
						recordTimeText.setText("10:" + "00");
					}
				} else {
					Log.i("PADPaintActivity", " recordTimeText is null.....");
				}
				break;
			case 7: {
				if (temp < 600 ) {
				
					recordoverTime.setText((temp == 600 ? "10:" : "0" + temp
							/ 60 + ":")
							+ (temp % 60 >= 10 ? temp % 60 : "0" + temp % 60));
				} else {
				
					recordTimeText.setText("10:00");
				}
				break;
			}
			case 10:
				clickListener.update_QuickSelected_Top(msg);
				break;
			case 11:
				// dragTimer must be non-null when arg1 is 11.
				dragTimer.cancel();
				break;

			case 100:
				tutorRoom = (TutorRoom) msg.obj;
				// Only the first board gets this handler. MySet.drawFullFlag and isEdit are set
				// before answerMax(0) runs.
				DrawBoard db = tutorRoom.getDrawBoards().get(0);
				db.handler = handler;
				MySet.drawFullFlag = true;
				isEdit = true;
				new ClickListener().answerMax(0);
				MySet.clickDrawMenuFlag = true;
				break;
			case 99:
				tutorRoom = (TutorRoom) msg.obj;
				MySet.fromTeacherFlag = true;
				paintViewLayout.removeAllViews();
				
				// Swaps in the room's current board as the visible paint view. The handler and
				// both message threads are attached before the view is added to the layout.
				DrawBoard db2 = tutorRoom.getDrawBoards().get(tutorRoom.getCurrentBoardIndex());
				Log.e("index", "pad index:" + tutorRoom.getCurrentBoardIndex() + "backimage:" + db2.getBackImage().getPicPath());
				// When arg2 is 99, the old board's bitmap is recycled and the background image is
				// rebuilt from its path.
				if(msg.arg2==99){
					paintView.recycleBitmap();
					BackImage img = new BackImage(db2.getBackImage().getPicPath());
					db2.setBackImage(img);
					
				}
				paintView=db2;
				setPaintViewOnClickListener();
				paintView.handler = handler;
				paintView.outMsgThread = outMsgThread;
				paintView.inMsgThread = inMsgThread;
				paintViewLayout.addView(paintView);
				paintViewLayout.invalidate();
				int rate = MySet.rate;
				MySet.fromTeacherFlag = false;
				
				if (paintView.getBoardIndex() == 0) {
					backDrawBoard.setVisibility(View.GONE);
				} else {
					backDrawBoard.setVisibility(View.VISIBLE);
				}
				// On the last board the forward button turns into "add board". With board index 2
				// of 3 boards, the page text reads "第3页/共3页" and the add icon is shown.
				if(tutorRoom.getDrawBoards().size()
						== paintView.getBoardIndex() + 1) {
					goDrawBoard.setImageResource(R.drawable.add_board);
				} else {
					goDrawBoard.setImageResource(R.drawable.go_board);
				}
				pageinfo.setText("第"+(paintView.getBoardIndex()+1)+"页/共"+tutorRoom.getDrawBoards().size()+"页");
				break;
			case 206:
				// 显示答疑信息
				changeTeacherView.setVisibility(View.GONE);
				showToast("老师进入答疑室，正在阅读题目，请等待老师开始答疑...");
				tvQueueCount.setText("老师正在阅读题目...");
				soundView.isShown();
				// currentTag 1 is kept, since case 889 requires it before sending the voice
				// request. Any other value becomes 2.
				if (currentTag != 1) {
					currentTag = 2;
				}
				break;

			case 300:
				if (proBar != null) {
					proBar.dismiss();
				}
				// sendTimer is nulled after cancel so the later cases 700 and 701 skip it.
				if (sendTimer != null) {
					sendTimer.cancel();
					sendTimer = null;
				}
				MySet.downOk = true;
				// Marks the download finished and resets the board id to "def".
				MySet.boardId = "def";
				break;
			case 301:
				// 发消息告诉老师图片下载完毕可以进行下一步操作
				try {
					QAMessage mt = new QAMessage();
					mt.setAnswerId(answerSerialNumber);
					mt.setType(MessageType.fileReceived);
					// Tells the teacher the picture has arrived, keyed by this answer's serial
					// number. Send failures are only printed.
					chat.sendMessage(mt.toJson());
					Log.v("图片下载成功消息", "发往老师");
				} catch (XMPPException e) {

					e.printStackTrace();
				} catch (Exception ee) {

					ee.printStackTrace();
				}
				break;
			case 700:
				if (proBar != null && proBar.isShowing()) {
					proBar.dismiss();
				}
				if (sendTimer != null) {
					sendTimer.cancel();
					sendTimer = null;
				}
				// 0 and 1 select which resend prompt is shown. Both paths first dismiss the
				// progress bar and stop the send timer.
				dialogReSend(0);
				break;
			case 701:
				if (proBar != null && proBar.isShowing()) {
					proBar.dismiss();
				}
				if (sendTimer != null) {
					sendTimer.cancel();
					sendTimer = null;
				}
				dialogReSend(1);
				break;
			case 600:
				// Expects popupWindow to be non-null here. It is dismissed and cleared before the
				// save popup opens.
				popupWindow.dismiss();
				popupWindow = null;
				showSavePop(1);
				break;
			case 3:
				Log.i("PADPaintActivity", " set student HeadPi ");
				bitmap = (Bitmap) msg.obj;
				if (bitmap != null) {
					ivStudentPic.setImageBitmap(bitmap);
				}
				break;
			case 4:
				bitmap = (Bitmap) msg.obj;
				if (bitmap != null) {
					ivTeacherPic.setImageBitmap(bitmap);
				}
				break;
			case 8:
				if (viewScaleBottom != null) {
					clickListener.get_BoardScreen_Bitmap();
				}
				break;
			
			case 1000:
				if (chat != null) {
					try {
						QAMessage mt = new QAMessage();
						mt.setAnswerId(answerSerialNumber);
						mt.setType(MessageType.synchronizeN707Screen);
						mt.setContent("synchronaize_screen|N707");
						String resolution = ScreenUtils.getScreenDpResolution(RealTimeAnswerPADPaintActivity.this);
						// Only this second setContent value is sent. It carries this device's dp
						// resolution after the "synchronaize_screen|" prefix.
						mt.setContent("synchronaize_screen|"+resolution);
						Log.e("YYTAG","send 207 content is: " + resolution);
						chat.sendMessage(mt.toJson());
						Log.d("YYTAG", "message 207 send");
						break;
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}
				// 未建立会话时落入下一分支
			case 1001: // 老师长时间无响应
				// The break dialog opens only while "answerSerialNumber" is still stored under
				// "userInform" and no break dialog is open. This handler only ever sets
				// isBreakDialogShowing to true, so it opens at most one such window.
				boolean isPadClosed = false;
				isPadClosed = !(MyUtils.containsInSP(RealTimeAnswerPADPaintActivity.this, "userInform", "answerSerialNumber"));
				if (!isPadClosed && !isBreakDialogShowing) {
					isBreakDialogShowing = true;
					new TeacherExitAnswerAlertWindow(RealTimeAnswerPADPaintActivity.this)
							.openWindow("老师长时间无响应，请重新选择老师");
				}
				break;
			case 1002: // 老师拒绝答疑
				isPadClosed = false;
				isPadClosed = !(MyUtils.containsInSP(RealTimeAnswerPADPaintActivity.this, "userInform", "answerSerialNumber"));
				if (!isPadClosed && !isBreakDialogShowing) {
					isBreakDialogShowing = true;
					new TeacherExitAnswerAlertWindow(RealTimeAnswerPADPaintActivity.this).openWindow("老师已拒绝答疑，请重新选择老师");
				}
				break;
			case 1003: // 答疑结束
				isPadClosed = false;
				isPadClosed = !(MyUtils.containsInSP(RealTimeAnswerPADPaintActivity.this, "userInform", "answerSerialNumber"));
				if (!isPadClosed && !isBreakDialogShowing) {
					isBreakDialogShowing = true;
					new TeacherExitAnswerAlertWindow(RealTimeAnswerPADPaintActivity.this).openWindow("老师已结束答疑，请从新选择老师");
				}
				break;
			case 2222:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				showToast("现在连不上服务器，请稍后再试！");
				// With the remote service, the student quits the queue through it. Otherwise a
				// background thread closes the queue over HTTPS and removes the stored serial
				// number. The activity exits in both cases.
				if (myService != null && ycCookie != null) {
					Log.e("PADPaintActivity:IAnswerQuestionService___answerQuestionQuit__studentId:",
							ycCookie.getString("studentId") + ",subjectID:" + ycCookie.getString("subjectID") + ",queueId:" + answerSerialNumber);
					try {
						myService.answerQuestionQuit(ycCookie.getString("studentId"),ycCookie.getString("subjectID"),queueId,Conts.getCurTime());
					} catch (Exception e) {
						
					}
				} else {
					new Thread() {
						public void run() {
							AnswerServiceHttps.closeQueue(RealTimeAnswerPADPaintActivity.this, answerSerialNumber);
							MyUtils.removeMySP(RealTimeAnswerPADPaintActivity.this, "userInform", "answerSerialNumber");
						}
					}.start();
				}
				exitPadApp(0);
				finish();
				break;
			case 9:
				paintView.invalidate();
				break;

			case 888:

				Log.v("PADPaintActivity", "handle 888, exit yy");
				exitYY();

				break;

			case 889:

				Log.e("YYTAG", "handle 889, teacher call student,bGetYYip=" + bGetYYip);
				// A false bGetYYip means the voice request is already sent or not wanted, so
				// nothing happens.
				if (!bGetYYip) {
					Log.e("YYTAG", "yy 线程已经在跑，所以已经发送过 requestVoice");
					return;
				} else {
					if (mYYReadThread == null || !mYYReadThread.isAlive()) {
						// Only one polling thread runs at a time. It checks once a second and
						// sends requestVoice only when XMPP is connected, currentTag is 1 and chat
						// is non-null. After the first send attempt the thread ends, but bGetYYip
						// is cleared only if the send did not throw.
						mYYReadThread = new Thread(new Runnable() {
							@Override
							public void run() {
								while (bGetYYip) {

									if (pluseThread != null) {
										// This runs off the UI thread and reads the connection
										// from the pulse thread on each loop.
										connection = pluseThread.getConn();
									}
									if (connection != null && connection.isConnected() && currentTag == 1) {
										// 发送消息
										if (chat != null) {
											try {
												Log.e("YYTAG", "requestVoice start to send,  to: " + chatTeacherNameStr);
												QAMessage mt = new QAMessage();
												mt.setAnswerId(answerSerialNumber);
												mt.setType(MessageType.requestVoice);
												chat.sendMessage(mt.toJson());
												bGetYYip = false;
												Log.e("YYTAG", "requestVoice sent");
											} catch (Exception e) {
												Log.e("YYTAG", "error", e);
											}
											Log.e("YYTAG", "通知老师call学生");
											return;
										} else {
											Log.e("YYTAG", "char对象为null，所以不能发送 requestVoice");
										}
									} else {
										Log.e("YYTAG", "xmpp 连接不上，所以不能发送 requestVoice ， currentTag is: " + currentTag);
									}
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}

								}
							}
						});
						mYYReadThread.start();
					} else {
						Log.e("YYTAG", "yy 线程已经在跑，所以已经发送过 requestVoice");
					}
				}

				break;

			case 901:
				receiverConnection();
				break;

			case 505:// 返回
				recvBackMsg();
				break;

			case 1111:
				Log.i(">>>>>>>>>>>>>>", "login success");
				initTutorRoom();
				set_Menu_Disable();
				paintView.activeTool = 9; // 默认不可操作
				break;


			case 1004: // 语音登入成功
				showToast("语音连接成功，可以正常答疑");
				break;

			case 334: // 开始连接实时语音
				showToast("实时语音开始连接\nPowered by YY");
				consume();
				break;

			case 200: // 老师开始答疑，显示老师信息，关闭录音和播音
			{
				changeTeacherView.setVisibility(View.GONE);
				// 停止播放录音
				if (mp != null&&mp.isPlaying()) {
					STOP_TIME_THREAD_FLAG = true;
					mp.stop();
					mp.reset();
					mp.release();
					mp = null;
					upload_Record_File(15);
					showToast("老师开始答疑了,播放录音结束!");
				}

				if (recordTimer != null) {
					recordTimer.cancel();
				}

				// 停止录音线程
				if (VoiceRecoder.isMicRecordFlag() && mediaRecorder != null) {
					VoiceRecoder.stopRecord(mediaRecorder);
					upload_Record_File(15);
					showToast("老师开始答疑了,录音结束了!");
				}

				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				// 有头像地址时取该头像，否则按老师id获取头像
				if (bllTeacher.getHeadPic() != null && bllTeacher.getHeadPic().length() > 0) {
					Bitmap bit = Conts.getHttpBitmap(bllTeacher.getHeadPic());
					if (bit != null) {
						ivTeacherPic.setImageBitmap(bit);
					}
				} else if (bllTeacher != null) {
					Bitmap bit = Conts.getHttpBitmap(AnswerServiceHttps
							.getTeacherPicUrl(RealTimeAnswerPADPaintActivity.this,
									bllTeacher.getUserId() + ""));
					if (bit != null) {
						ivTeacherPic.setImageBitmap(bit);
					}

				}

				// 调用webService确定领取提问的学生
				try {
					// Confirms the pickup through the remote service when bound. Without it a
					// dialog is shown instead.
					if (myService != null) {
						Log.e("=IAnswerQuestionService___answerQuestionConfirm__studentId:",  comStudent.getUserId() + ",teacherId:" + bllTeacher.getUserId() + ",courceId:" + comCourse.getCourseId());
							myService.answerQuestionConfirm(bllStudent.getUserId() + "",
									bllTeacher.getUserId() + "",
									bllCourse.getCourseId() + "", answerSerialNumber, queueId, bllTeacher.getUserName());
					} else {
						showDialog();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}

			}
				break;
			case 203: // 禁用白板
				showToast("老师发送'禁用白板'命令");
				if (chat != null) {
					try {
						QAMessage mt = new QAMessage();
						mt.setAnswerId(answerSerialNumber);
						mt.setType(MessageType.disableBoard);
						chat.sendMessage(mt.toJson());
					} catch (Exception e) {
						e.printStackTrace();
					}
					Log.e("PADPaintActivity", "老师发送'禁用白板'命令");
				}
				// Disables every tool and page button. activeTool 9 is the same non-operable value
				// that case 1111 sets after login.
				scrawlView.setEnabled(false);
				eraserView.setEnabled(false);
				shapeView.setEnabled(false);
				localView.setEnabled(false);
				cameraView.setEnabled(false);
				soundView.setEnabled(false);

				backDrawBoard.setEnabled(false);
				goDrawBoard.setEnabled(false);
				paintView.activeTool = 9;
				break;
			case 204: // 启用白板
				showToast("老师发送'启用白板'命令");
				if (chat != null) {
					try {
						QAMessage mt = new QAMessage();
						mt.setAnswerId(answerSerialNumber);
						mt.setType(MessageType.enableBoard);
						chat.sendMessage(mt.toJson());
					} catch (Exception e) {
						e.printStackTrace();
					}
					Log.e("PADPaintActivity", "老师发送'启用白板'命令");
				}
				// Re-enables the buttons but leaves paintView.activeTool unchanged, so a tool must
				// be picked again.
				scrawlView.setEnabled(true);
				eraserView.setEnabled(true);
				shapeView.setEnabled(true);
				localView.setEnabled(true);
				cameraView.setEnabled(true);
				soundView.setEnabled(true);

				backDrawBoard.setEnabled(true);
				goDrawBoard.setEnabled(true);
				break;
			case 209: // 老师收到学生确认答疑的消息
				showToast("老师收到学生确认答疑的消息");
				break;
			case 336: // 启用所有按钮
				// Same button set as case 204 but without notifying the teacher.
				scrawlView.setEnabled(true);
				eraserView.setEnabled(true);
				shapeView.setEnabled(true);
				localView.setEnabled(true);
				cameraView.setEnabled(true);
				soundView.setEnabled(true);

				backDrawBoard.setEnabled(true);
				goDrawBoard.setEnabled(true);

				break;
			case 3333:
				String teacherId = (String) msg.obj;
				if (teacherId != null) {
					try {
						String teacherRealName = AnswerServiceHttps.getTeacherRealName(
								RealTimeAnswerPADPaintActivity.this, teacherId);
						// The fetched real name gets the "老师" suffix. Nothing is shown when
						// msg.obj is null.
						tvTeacherName.setText(teacherRealName+"老师");
						Log.i("#####","get teacher name ok!");
					} catch (Exception e) {
						Log.i(">>>>>>>>>>>>>>","get teacher name erro!");
					}
				}
				break;

			}
		}
	};
}
