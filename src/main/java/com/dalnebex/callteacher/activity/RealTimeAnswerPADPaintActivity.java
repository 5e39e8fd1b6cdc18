/*
 * Runs the student's side of a live tutoring session: a shared whiteboard made of DrawBoard pages,
 * an XMPP multi-user room plus a one-to-one chat with the teacher, a voice channel through the
 * YYMedia SDK, and recorded voice clips and camera pictures sent to the teacher as board commands.
 * onCreate builds the screen and starts login on a worker thread. That thread creates the room and
 * posts 1111 to `handler`. initTutorRoom then loads the boards, starts InMsgThread and
 * OutMsgThread, and posts 100 to enter full-screen edit mode. XMPP, SDK, timer and broadcast
 * events all reach `handlerXmpp` or `handler` as arg1 codes, so view changes happen on the main
 * thread, while board changes leave as JSON Command strings through OutMsgThread's handler.
 * paintView, tutorRoom, chat, currentTag and the static flags in MySet are shared by the UI
 * thread, the timers and the worker loops; exitPadApp and onDestroy tear down the room, the
 * threads and the media service.
 */
package com.dalnebex.callteacher.activity;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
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
import com.calvovel.im.common.XmppUtils;
import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.handler.InMsgThread;
import com.calvovel.im.common.handler.OutMsgThread;
import com.calvovel.im.common.message.QAMessage;
import com.calvovel.im.common.room.TutorRoom;
import com.calvovel.utils.YCCookie;
import com.duowan.mobile.xiaomi.media.YYMedia;
import com.duowan.mobile.xiaomi.videosdk.YYVideo;
import com.duowan.mobile.yysimclient.ChannalMessage;
import com.duowan.mobile.yysimclient.JniManager;
import com.duowan.mobile.yysimclient.UIEventHandler;
import com.dalnebex.callteacher.mobile.R;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.calvovel.im.common.ConstantsChild;
import com.calvovel.im.common.VoiceRecoder;
import com.calvovel.im.common.draw.BackImage;
import com.calvovel.im.common.draw.MySet;
import com.calvovel.im.common.draw.Shape;
import com.calvovel.im.common.message.MessageType;
import com.calvovel.im.common.presence.StudentStatusType;
import com.calvovel.im.common.presence.TeacherStatusType;
import com.calvovel.im.common.room.AskVoice;
import com.calvovel.im.common.room.Command;
import com.calvovel.im.common.room.RoomAction;
import com.calvovel.im.common.utils.GlobalConfig;
import com.calvovel.im.common.utils.fileutil.FileUtils;
import com.calvovel.utils.Conts;
import com.calvovel.view.LocalFilePoupWindow;
import com.calvovel.view.MainBackPopupWindow;
import com.calvovel.view.PalettePopupWindow;
import com.calvovel.view.RecoderErrorPopupWindow;
import com.calvovel.view.ShapePopupWindow;
import com.calvovel.view.VolumeSeekBar_N808;
import com.dalnebex.answeronline.android.services.MessagePoll;
import com.dalnebex.answeronline.android.utils.AnswerQuestionService;
import com.dalnebex.answeronline.android.utils.AnswerServiceHttps;
import com.dalnebex.answeronline.android.utils.Constant;
import com.dalnebex.answeronline.android.utils.MyUtils;
import com.dalnebex.answeronline.android.utils.ScreenUtils;
import com.dalnebex.answeronline.android.utils.UIUtilities;
import com.dalnebex.answeronline.android.view.TeacherExitAnswerAlertWindow;
import com.dalnebex.callteacher.activity.adapter.RealTimeAnswerTeacherItemAdapter;
import com.dalnebex.callteacher.activity.fragment.RealTimeAnswerTeacherFragment;
import com.dalnebex.callteacher.android.phone.QuitAnswerRoomDialogFragment;
import com.dalnebex.callteacher.datastructure.DalneBexApplication;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.HttpUtils;
import com.dalnebex.callteacher.utils.PreferencesUtil;
import com.duowan.mobile.xiaomi.media.IPInfo;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.json.JSONObject;

/**
 * 实时答疑界面，包括多种功能的处理
 * 
 */
public class RealTimeAnswerPADPaintActivity extends BaseAppActivity {

	/**
	 * Intent extras kept after init_Service_ConnectedData has read the student, teacher, course,
	 * tag and queueId from them.
	 */
	private Bundle bundle;

	/*
	 * 网络状态变化广播接收器
	 * */
	private MyReceiver myReceiver;
	/**
	 * Registered by registerConnReceiver for connectivity changes. Any change drops the media link
	 * for audio (type 0) and video (type 1), but disConnectMedia only acts on type 0. Every
	 * exception is swallowed, including the one thrown when the intent has no action.
	 */
	class ConnectionChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("ConnectionChangeReceiver", "receve intent =" + intent.getAction());
			try {
				if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
					sendNotice(getResources().getString(R.string.string_reset_network));
					disConnectMedia(0);
					disConnectMedia(1);
				}
			} catch (Exception e) {
			}
		}
	}
	private final static String TAG = "PADPaintActivity";

	private final static String YY_TAG = "YYTAG";
	/**
	 * Static, so it is shared by every instance of the activity. doCamera sets it to the capture
	 * target file, and localCamareImage reads it when the camera returns through onActivityResult.
	 */
	public static String cameraPath;//图片地址
	/** 本地、相机 */
	public static ImageButton localView, cameraView;
	
	protected static final String fileDir = "voice";

    /** SD卡是否存在 **/
    private static boolean SD_STATUE = false;

	private static String SD_PATH = null;

	private static String RECORD_PATH = null;
	
	/**
	 * Toggle flags for the tool buttons. A tool click in ClickListener clears the other tools'
	 * flags and flips its own, so after any tool click at most one of them is true. They are
	 * static and public, so their values outlive the activity instance.
	 */
	public static boolean clickAgainScrawFlag  = false;
	public static boolean clickAgainEraserFlag = false; //是否第二次点击橡皮按钮
	public static boolean clickAgainShapeFlag = false;//标识是否第二次点击图形按钮
	public static boolean clickAgainFileFlag = false; //标识是否第二次点击文件按钮
	/**
	 * True while the board is in full-screen edit mode. It is set by case 100 and by
	 * get_BoardScreen_Bitmap, and cleared by onCreate, setFullScreenErro and quit_FullAnswerRoom.
	 */
	public static boolean isEdit = false;
	
	
	/**
	 * Static holder for the heartbeat thread. login creates it only when it is null and starts it
	 * only when it is not alive. exitPadApp and onDestroy interrupt it and set it to null, so a
	 * later activity instance builds a fresh one.
	 */
	public static Thread pulseThreadObj = null;

	/**
	 * Launch tag copied from the intent bundle. A value of 4 resumes an answer: onCreate sets
	 * currentTag to 1 and initTutorRoom sends recoverVoice to the teacher. Any other value starts
	 * the screen in the waiting state (currentTag 0).
	 */
	private int OpenTag;

	/** 画板主画布视图. */
	private DrawBoard paintView;

	/**
	 * Full-screen pan buttons, created by init_ExtraButton_Resource. Their shared touch listener
	 * drives drag_Screen while a button is held.
	 */
	private ImageButton upPageButton;
	private ImageButton downPageButton;
	private ImageButton leftPageButton;
	private ImageButton rightPageButton;

	/**
	 * 页数指示视图
	 */
	private  TextView pageinfo;
	/**
	 * initActionBar points this at the same TextView as tvQueueCount, so startAnswer's "answering"
	 * text replaces the queue text.
	 */
	private TextView isstart;

	/** 录音时间 */
	private TextView recordTimeText, recordoverTime;

	private ImageButton moveView;
    // 画笔控件
    public ImageButton scrawlView;
	private ImageButton eraserView;
    // 形状控件
    private ImageButton shapeView;
	/** 声音 */
	private ImageButton soundView;

	private LinearLayout subFrameLayout; // 中部布局

	private PopupWindow quickSelectPop;//快捷选择默认弹窗
	private PopupWindow recDrawPop;//矩形在快捷下方显示弹窗
	private PopupWindow mPopupWindow;
	private PopupWindow pPopupWindow;
	/** 为视图分配一个菜单提示窗口 */
	private PopupWindow popupWindow = null;

	private LinearLayout leftLayout; // 左侧布局
	private LinearLayout rightLayout; // 右侧布局

	private LinearLayout inserLayout;
	private LinearLayout leftBoardLayout; // 左边按钮布局

	/**
	 * 返回上一白板图片
	 */
	private ImageView backDrawBoard;
	/**
	 * 是否需要创建或前往下一白板图片
	 */
	private ImageView goDrawBoard;

	/**
	 * Content view of quickSelectPop. Its touch listener maps a tap to one of four board quadrants
	 * through quickSelected_Touch_Up.
	 */
	private View backView;

	private LinearLayout topLayout; // 顶部布局

	private LinearLayout paintLayout;

	private LinearLayout titleLayout; // 头部布局

	private LinearLayout waitlayout;
	private LinearLayout startlayout;
	private LinearLayout allLayout;
	/** 获取布局 */
	private LinearLayout paintViewLayout;
	private ImageButton mHideButton; // 隐藏按钮

	/*录音部分*/
	private MediaRecorder mediaRecorder;	//	录音实例

	private List<ActivityManager.RunningServiceInfo> mServiceList;

	/**
	 * Number of recorded clip files found when the save popup opened. Playback only starts when it
	 * is positive, and the completion listener stops after playing this many clips.
	 */
	private int fileListSize;//	列表元素个数

	/**
	 * Shared player for reviewing clips. Several handlers stop, release and null it. The title bar
	 * and the tool buttons ignore taps while it is playing.
	 */
	private MediaPlayer mp;//	播放器实例
	private int playIndex;//	播放录制文件列表索引

	/**
	 * Seconds recorded so far. CutFile_Task_Run raises it once a second and stops at 600 (ten
	 * minutes). upload_Record_File sends it as the clip length, and the save popup shows it.
	 */
	private int timeCount = 0;//	计数器
	/**
	 * 1-based number of the clip being recorded. Recording is split into 30-second files, and each
	 * file is named by this number.
	 */
	private int secondFileNumber = 1;//	录音文件索引

	private boolean playStatus = false;//	播放标志
	/**
	 * play_Voice starts from the first clip only while this is true. The completion listener sets
	 * it back to true after the last clip, so a new playback cannot begin mid-way through the
	 * list.
	 */
	private boolean playOverStatus = false;	//	录音文件播放完标志

	/**
	 * Measured sizes of the page panels, saved on the first entry to full screen (initArrayFlag
	 * false) and restored by quit_FullAnswerRoom. Index 0 is the title, 1 the top, 2 the left, 3
	 * the right, 4 the left button column, 6 the colour bar and 7 the middle panel.
	 */
	private int[] layoutW = new int[10];
	private int[] layoutH = new int[10];

	/**
	 * Pan state for drag_Task. maxDistance is the distance to the target edge, measured at the
	 * first tick of a press, and oneDistance is a quarter of it.
	 */
	private int maxDistance = 0;
	private int oneDistance = 0;
	private int currentButtonId = 0;
	/** 当前状态标记 */
	private int currentTag;
	private int fistGetBitmap = 0;
	private boolean dragTouchFlag = false;//是否有按钮被持续按下
	/**
	 * Set by check_Be_Drag. It is false when the view already sits at the edge the pressed button
	 * pans toward, and then the drag timer stops at its first tick.
	 */
	private boolean dragCanBe = true;
	/**
	 * True until drag_Task has measured maxDistance for the current press. It is reset to true on
	 * every touch down and every touch up.
	 */
	private boolean loopDragFlag = true;//拖动是否循环执行
	private boolean backFlag = false;
	private boolean initArrayFlag = false;

	private PopupWindow [] addPop = new PopupWindow[5]; //存放5个全屏下新增按钮窗口对象

	/**
	 * Position of the quick-select highlight. quickSelected_Touch_Up moves it to one of four
	 * cells, and quit_FullAnswerRoom resets it to (5, 286) unless a scale-change rebuild is
	 * running.
	 */
	private Point selectedPopPoint = new Point(5, 286);
	/**
	 * Pan origin saved by quit_FullAnswerRoom. answerMax restores it when get_BoardScreen_Bitmap
	 * rebuilds the layout in the middle of a session.
	 */
	private Point oriBackPopPoint = new Point();
	/**
	 * Column and row (each 0 or 1) of the quick-select cell tapped last.
	 */
	private Point quickClickItem = new Point();
	private Point quickSelectedEnd = new Point();


	/**
	 * One listener for the buttons of all three record popups. init_RecordListeners builds it when
	 * the sound tool opens, and the recording and save popups reuse the same instance.
	 */
	private View.OnClickListener recordListen;

	public ClickListener clickListener = new ClickListener();
	/**
	 * 全屏下新增按钮的触摸监听
	 */
	private View.OnTouchListener addButtonListener;

	/**
	 * These two flags mark the full-screen pan buttons and the quick-select popups as built.
	 * During a scale-change rebuild (MySet.isScaleChangeLoop) the built ones are kept instead of
	 * created again.
	 */
	private boolean initExtraFlag = false;//全屏新增按钮是否已初始化
	private boolean initQuickFlag = false;
	/**
	 * The last voice or picture command. It is kept so that a resend (type 3) can post the same
	 * JSON to OutMsgThread again.
	 */
	private Message picMsgBack = null;//	提交语音返回值
	private ProgressDialog progressDialog = null;
	/**
	 * Dialog shown while an upload waits for the teacher's confirmation. It is closed by code 300,
	 * 700 or 701.
	 */
	private ProgressDialog proBar = null;//	滚动条

	private PowerManager powerManager = null;
	/**
	 * Full wake lock, acquired in onResume and released in onPause, so the screen is kept on only
	 * while the activity is in the foreground.
	 */
	private PowerManager.WakeLock wakeLock = null;

	private Timer mTimer;
	/** 停止计时线程的标记 */
	private boolean STOP_TIME_THREAD_FLAG = false;

	/**
	 * Runs CutFile_Task_Run once a second while recording. init_Timer_Task replaces it with a new
	 * timer for each recording.
	 */
	private Timer recordTimer;
	private TimerTask mTask;
	private ArrayList<File> recordFileList = null;//	录音文件列表

	/**
	 * A new timer is created for each pan press. Code 11 in handler cancels it on the UI thread.
	 */
	private Timer dragTimer;
	private TimerTask dragTask;
	private int timeDragCount;
	private TimerTask cutTask;
	//	超时定时器变量
	private Timer sendTimer;
	/**
	 * Task that fires 40 seconds after a voice or picture upload. If MySet.downOk is still false
	 * at that point, it posts a resend prompt.
	 */
	private TimerTask sendTask;

	private TextView tvTag;
	private TextView tvCourseName;
	/** 头像下一部分的2个视图 */
	private TextView tvQueueCount, tvTeacherName;

	/** 学生头像、教师头像 */
	private ImageButton ivTeacherPic, ivStudentPic;

	private ImageView volumeImg;
	private View scaleTopPop;
	private ImageView viewScaleBottom;
	private LinearLayout timerView;
	private AudioManager mAudioManager;

	private int closePaintType = 2;
	private LinearLayout ll_title;
	private int fromTeacherCount = 0;
	private int fromStudentCount = 0;

	private Activity mActivity = null;
	/** YYMedia instance */
	private YYMedia mMedia = null;
	/** YYVideo instance */
	private YYVideo mYYVideo = null;
	/** UI event handler passed to JniManager */
	private UIEventHandler mUIEventHandler = null;
	/**
	 * Channel descriptors stored by setChannalInfo, split by audio or video and by the calling or
	 * called side.
	 */
	private ChannalMessage mCallingAudio = null; // QA请求语音
	private ChannalMessage mCalledAudio = null;// QA接电话
	private ChannalMessage mCallingVideo = null;// QA请求视频
	private ChannalMessage mCalledVideo = null;// QA接受视频
	/** HANDLE THE CONNECTIVITY CHANGE EVENT */
	private ConnectionChangeReceiver mConnReceiver = null;
	/**
	 * Last status reported by the media connection listener. For example, 901 or 902 is reported
	 * once the channel has been entered.
	 */
	private int mYYConnectionStatus ; // yy链接状态
	private int mMediaType = 0;
	/** 是否开启混流,false表示单流,true表示混流N视M音 */
	private boolean mixerEnabled = false;
	/** 用来表示是否接受老师语音或者接受没有结束,默认是还没接受 */
	public boolean bGetYYip = false;

	/**
	 * Worker started on code 889. It retries every second until it can send requestVoice, and it
	 * ends once bGetYYip turns false.
	 */
	private Thread mYYReadThread = null; // yy线程
	private Timer mtimerYYreconnect = null; // 重新连接yy服务器的计时器
	
	/**
	 * The charging loop started by consume. It keeps running while bFee is true.
	 */
	private Thread mFeeThread = null; // 计时扣费的线程
	/**
	 * Set by consume. It is cleared when a new proxy address arrives (401) and in exitPadApp, and
	 * the charging loop exits at its next two-second check.
	 */
	private boolean bFee = false ; // 是否开始扣费的标识
	
	private int mShowType = 0;
	/**
	 * Guards onActivityResult so that the camera result is not handled twice at the same time.
	 */
	private boolean isLoadingResult = false;

	private String stuName;
	/**
	 * Has the form room-<studentId>-<courseId>. login's thread sets it before it posts 1111, and
	 * receiverConnection matches hosted rooms against it.
	 */
	private String roomName;
	private String volumeValue;
	/**
	 * Queue id passed to the quit and confirm service calls. It starts equal to
	 * answerSerialNumber, but the bundle's queueId, changeTeacher or a receiveTutor broadcast can
	 * each set it on its own.
	 */
	private String queueId;
	/**
	 * The "hjx_padpaint" preferences file behind ycCookie.
	 */
	private SharedPreferences sharedPreferences;
	private String isShowHelp;
	/** 用于该弹出窗口的layout加载器 */
	private LayoutInflater layoutInflater;

	private View topView;
	private View menuView;
	/**
	 * Button that opens the change-teacher list. It is hidden once a teacher arrives (code 200 or
	 * 206).
	 */
	private View changeTeacherView;
	
	private ImageButton backPageButton;

	private XmppUtils xmppUtils;
	/** 连接对象 */
	private XMPPConnection connection = null;
	/**
	 * Multi-user room shared with the teacher. login's thread creates it, receiverConnection
	 * replaces it on a rejoin, and exitPadApp or onDestroy leaves it and sets it to null.
	 */
	private MultiUserChat muc = null;//房间对象
	/** The room's message listener, removed from the room before it is joined anew. */
	private RoomPacketListener roomPacketListener;
	/** 发送消息的线程 */
	private OutMsgThread outMsgThread = null;
	/** 接收消息的线程 */
	private InMsgThread inMsgThread = null;
	private boolean roomexists = false;
	private Collection<HostedRoom> hostrooms;
	/**
	 * 老师、学生所在圈子.
	 */
	private TutorRoom tutorRoom;
	/**
	 * Heartbeat runnable. Worker loops call its getConn on every pass, so they pick up the current
	 * connection after a reconnect.
	 */
	private PulseThread pluseThread;

	/**
	 * One-to-one chat with the teacher. It is created only once a teacher name is known. Most
	 * outgoing QAMessages go through it, so they are skipped, or end in a caught exception, while
	 * it is null.
	 */
	private Chat chat;
	private ChatManager chatManager;
	private ChatListener chatlistener;
	/**
	 * The teacher's user id as text, for example "456".
	 */
	private String chatTeacherStr;
	/**
	 * The teacher's XMPP user name. The chat address is this name, then "@", then the server name,
	 * then "/android".
	 */
	private String chatTeacherNameStr;

	private String answerSerialNumber;
	private String answerYYip;
	private String answerYYport;

	/**
	 * Preferences wrapper holding session values such as answerId, openTag, volumeValue,
	 * teacherName, sessionId and subjectID.
	 */
	private YCCookie ycCookie;
	/**
	 * The bll objects come from the intent extras. initTutorRoom copies them into the
	 * com.calvovel.im.common forms that RoomAction.loadLocalRoom takes.
	 */
	private Student bllStudent;
	private Teacher bllTeacher;
	private Course bllCourse;
	private com.calvovel.im.common.Course comCourse;
	private com.calvovel.im.common.Teacher comTeacher;
	private com.calvovel.im.common.Student comStudent;
	
	/** 头像位图 */
	private Bitmap bitmap;
	/** 快捷选择弹窗中显示的图片. */
	private Bitmap quickBitmap;

	/** 中断提示窗口是否正在显示 */
	private boolean isBreakDialogShowing = false;

	/**
	 * Created in onCreate. Several handlers test it for null and then use HTTP calls, a poll-mode
	 * broadcast or a confirmation dialog instead.
	 */
	private AnswerQuestionService myService = null;// 获取远程服务对象

	private ImageView mainBackBtn;

	private static final String LOG_TAG = "PADPaintActivity";	


	/**
	 * Receives events that XmppUtils posts (login registers this handler), keyed by arg1. The
	 * handler is created while the activity is constructed, so it runs on the main looper. Code
	 * 101 forwards an empty message to InMsgThread. Codes 200 and 206 set up the teacher chat if
	 * none exists yet and re-post the same code to `handler`. Code 401 reads the media proxy
	 * address and passes it to the native layer.
	 */
	private Handler handlerXmpp = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			int mssageWhat = msg.what;
			Log.d(TAG, "handlerXmpp --arg1=" + msg.arg1);
			switch (msg.arg1) {
			case 101:
				// Only InMsgThread's handler receives this; sending it sets the target to that
				// handler.
				Message msg2 = obtainMessage();
				inMsgThread.getInMsgotherHandler().sendMessage(msg2);
				break;
			case 200:
				changeTeacherView.setVisibility(View.GONE);
				// msg.obj carries the teacher id. initChatTeacherInfo uses the Application's
				// stored teacher id instead when this text is not numeric.
				if (null == chat) {
					chatTeacherStr = (String) msg.obj;
					initChatTeacherInfo(chatTeacherStr);
				}

				// A new Message is sent because msg is still in use by this dispatch and cannot be
				// queued again.
				Message message2 = new Message();
				message2.arg1 = 200;
				handler.sendMessage(message2);
				break;
			case 206:
				changeTeacherView.setVisibility(View.GONE);
				if (null == chat) {
					chatTeacherStr = (String) msg.obj;
					initChatTeacherInfo(chatTeacherStr);
				}
				Message message3 = new Message();
				message3.arg1 = 206;
				handler.sendMessage(message3);
				break;
			case 401:// 获取yy地址
				// msg.obj is QAMessage JSON carrying the proxy IP and port as strings.
				QAMessage message = QAMessage.fromJson((String)msg.obj);
				answerYYip = message.getYYip();
				answerYYport = message.getYYport();
				Log.e(YY_TAG, "answer id: " + answerSerialNumber + ", yyip: " + answerYYip + ", yy port:" + answerYYport);
				short YYport;
				int YYip;
				YYip = 0;
				// The port is narrowed to a Java short but checked as an unsigned 16-bit value, so
				// "8080" stays 8080 and "40000" keeps its bit pattern as -25536 and still passes
				// the check below. A null or non-numeric port makes Integer.valueOf throw
				// NumberFormatException, and only UnknownHostException is caught here.
				YYport = Integer.valueOf(answerYYport).shortValue();
				if ((YYport & 0xFFFF) > 0) {
					try {
						byte[] b = InetAddress.getByName(answerYYip).getAddress();
						// pack the address bytes in reverse order for the native proxy
						YYip += (b[3] << 24) & 0xFF000000;
						YYip += (b[2] << 16) & 0x00FF0000;
						YYip += (b[1] << 8) & 0x0000FF00;
						YYip += b[0] & 0x000000FF;
						// After this call, bGetYYip lets the next 889 start the requestVoice loop.
						JniManager.getInstance().nativeSetIMProxyAddr(YYip, YYport);
						
						Log.e(YY_TAG, "ip: " + YYip + " port:" + YYport );
						// Arms case 889 in `handler`, which returns early while this is false.
						bGetYYip = true;
						// Stops any charging loop that is still running until voice reconnects and
						// 334 starts it again.
						bFee = false;
						sendNotice(getResources().getString(R.string.string_miliaoproxy_connecting));
						mUIEventHandler.sendEmptyMessage(1);
					} catch (UnknownHostException e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * 界面消息处理
	 */
	private Handler handler = new Handler() {
		// Central UI dispatcher. Workers, timers, listeners and the media SDK post here with a
		// code in arg1, and sometimes a second value in what or arg2, so all view changes run on
		// the main thread. Codes with no case are ignored.
		@Override
		public void handleMessage(Message msg) {
			// For codes 5 and 7, what carries elapsed seconds.
			int temp = msg.what;
			switch (msg.arg1) {
			
			case 13: {
				showOrHideTopMenu(0);
			}
				break;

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
						// Formats mm:ss for the recording clock. For example, 75 gives "0" + 1 +
						// ":" followed by 15, which is "01:15", and 9 gives "00:09". A value of
						// 600 or more shows 10:00.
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
				
					// Same mm:ss format for playback progress. For example, 130 shows "02:10".
					recordoverTime.setText((temp == 600 ? "10:" : "0" + temp
							/ 60 + ":")
							+ (temp % 60 >= 10 ? temp % 60 : "0" + temp % 60));
				} else {
				
					recordoverTime.setText("10:00");
				}
				break;
			}
			case 10:
				// Code 10 comes from upDate_BackSelected after a pan button is released.
				clickListener.update_QuickSelected_Top(msg);
				break;
			case 11:
				// Posted by the drag timer itself. The timer is cancelled here, on the UI thread,
				// which ends the pan.
				dragTimer.cancel();
				break;

			case 100:
				// Posted by initTutorRoom once the room threads are running. It hands the first
				// board this handler, switches MySet into full-screen drawing and builds the edit
				// layout through answerMax(0).
				tutorRoom = (TutorRoom) msg.obj;
				DrawBoard db = tutorRoom.getDrawBoards().get(0);
				db.handler = handler;
				MySet.drawFullFlag = true;
				isEdit = true;
				// A fresh ClickListener is fine here: its methods act on the activity's fields, so
				// every instance shares the same state.
				new ClickListener().answerMax(0);
				MySet.clickDrawMenuFlag = true;
				break;
			case 99:
				// Switches the visible board to the room's current index after a teacher command.
				// The old view is removed, the target board gets this handler and both message
				// threads, and the page controls are refreshed.
				tutorRoom = (TutorRoom) msg.obj;
				MySet.fromTeacherFlag = true;
				paintViewLayout.removeAllViews();
				
				DrawBoard db2 = tutorRoom.getDrawBoards().get(tutorRoom.getCurrentBoardIndex());
				Log.e("index", "pad index:" + tutorRoom.getCurrentBoardIndex() + "backimage:" + db2.getBackImage().getPicPath());
				// arg2 99 also recycles the current board's bitmap and reloads the target's
				// background from its path.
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
				
				// Back is hidden on page 0, and the forward button shows the "add" icon on the
				// last page. For example, index 2 of 3 boards shows "第3页/共3页" with the add icon.
				if (paintView.getBoardIndex() == 0) {
					backDrawBoard.setVisibility(View.GONE);
				} else {
					backDrawBoard.setVisibility(View.VISIBLE);
				}
				if(tutorRoom.getDrawBoards().size()
						== paintView.getBoardIndex() + 1) {
					goDrawBoard.setImageResource(R.drawable.add_board);
				} else {
					goDrawBoard.setImageResource(R.drawable.go_board);
				}
				pageinfo.setText("第"+(paintView.getBoardIndex()+1)+"页/共"+tutorRoom.getDrawBoards().size()+"页");
				break;
			// The teacher has entered and is reading the question. State 2 is only set when no
			// answer is running yet (currentTag is not 1).
			case 206:
				// 显示答疑信息
				changeTeacherView.setVisibility(View.GONE);
				showToast("老师进入答疑室，正在阅读题目，请等待老师开始答疑...");
				tvQueueCount.setText("老师正在阅读题目...");
				soundView.isShown();
				if (currentTag != 1) {
					currentTag = 2;
				}
				break;

			// The teacher confirmed the upload. This closes the wait dialog and cancels the resend
			// timer, and downOk makes any resend task that still fires post nothing.
			case 300:
				if (proBar != null) {
					proBar.dismiss();
				}
				if (sendTimer != null) {
					sendTimer.cancel();
					sendTimer = null;
				}
				MySet.downOk = true;
				MySet.boardId = "def";
				break;
			// Tells the teacher over chat that the picture finished downloading. A null chat ends
			// in the generic catch.
			case 301:
				// 发消息告诉老师图片下载完毕可以进行下一步操作
				try {
					QAMessage mt = new QAMessage();
					mt.setAnswerId(answerSerialNumber);
					mt.setType(MessageType.fileReceived);
					chat.sendMessage(mt.toJson());
					Log.v("图片下载成功消息", "发往老师");
				} catch (XMPPException e) {

					e.printStackTrace();
				} catch (Exception ee) {

					ee.printStackTrace();
				}
				break;
			// The resend timer fired while downOk was still false. Code 700 is for voice and 701
			// for pictures, and they pass 0 and 1 to dialogReSend.
			case 700:
				if (proBar != null && proBar.isShowing()) {
					proBar.dismiss();
				}
				if (sendTimer != null) {
					sendTimer.cancel();
					sendTimer = null;
				}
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
			// Recording reached ten minutes, so the recording popup is replaced by the save popup,
			// and showSavePop stops the per-second timer.
			case 600:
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
			// Posted after a quick-select tap. It rebuilds full screen so the thumbnail is
			// refreshed, but only once the quick-select view exists.
			case 8:
				if (viewScaleBottom != null) {
					clickListener.get_BoardScreen_Bitmap();
				}
				break;
			
			// Sends the screen resolution from ScreenUtils to the teacher as
			// synchronizeN707Screen. The first setContent is overwritten by the second one. With
			// no chat yet, control continues into 1001.
			case 1000:
				if (chat != null) {
					try {
						QAMessage mt = new QAMessage();
						mt.setAnswerId(answerSerialNumber);
						mt.setType(MessageType.synchronizeN707Screen);
						mt.setContent("synchronaize_screen|N707");
						String resolution = ScreenUtils.getScreenDpResolution(RealTimeAnswerPADPaintActivity.this);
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
			// Start-up failure: no XMPP login, no room, or the update dialog's OK. With the
			// service and the cookie present, it quits through the service. Otherwise a worker
			// thread closes the queue over HTTP and removes the stored answerSerialNumber. Both
			// paths then tear the session down and finish.
			case 2222:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				showToast("现在连不上服务器，请稍后再试！");
				if (myService != null && ycCookie != null) {
					Log.e("PADPaintActivity:IAnswerQuestionService___answerQuestionQuit__studentId:",
							ycCookie.getString("studentId") + ",subjectID:" + ycCookie.getString("subjectID") + ",queueId:" + answerSerialNumber);
					try {
						myService.answerQuestionQuit(ycCookie.getString("studentId"),ycCookie.getString("subjectID"),queueId,Conts.getCurTime());
					} catch (Exception e) {
						
					}
				} else {
					// The network calls run on their own thread, so the UI thread continues
					// straight to exitPadApp.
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

			// The teacher wants to call. This only acts after a proxy address has arrived (401
			// sets bGetYYip); otherwise it returns at once.
			case 889:

				Log.e("YYTAG", "handle 889, teacher call student,bGetYYip=" + bGetYYip);
				if (!bGetYYip) {
					Log.e("YYTAG", "yy 线程已经在跑，所以已经发送过 requestVoice");
					return;
				} else {
					// Only one request loop runs at a time. The loop checks once a second until
					// XMPP is connected, the answer is running (currentTag 1) and a chat exists,
					// then sends one requestVoice and returns.
					if (mYYReadThread == null || !mYYReadThread.isAlive()) {
						mYYReadThread = new Thread(new Runnable() {
							@Override
							public void run() {
								while (bGetYYip) {

									if (pluseThread != null) {
										// Read again on every pass so that a connection rebuilt by
										// the pulse thread is used.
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
												// Clearing the flag ends this loop, and later 889s
												// return early until the next 401 sets it again.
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

			// Runs the rejoin on the UI thread. Network use there is allowed because onCreate
			// relaxed StrictMode.
			case 901:
				receiverConnection();
				break;

			case 505:// 返回
				recvBackMsg();
				break;

			// Login succeeded and the room exists. initTutorRoom loads the boards and starts the
			// message threads. The tools stay disabled, and activeTool 9 keeps drawing off until
			// code 204 or 336 enables the controls.
			case 1111:
				Log.i(">>>>>>>>>>>>>>", "login success");
				initTutorRoom();
				set_Menu_Disable();
				paintView.activeTool = 9; // 默认不可操作
				break;


			case 1004: // 语音登入成功
				showToast("语音连接成功，可以正常答疑");
				break;

			// Voice is connecting, so the charging loop is started.
			case 334: // 开始连接实时语音
				showToast("实时语音开始连接\nPowered by YY");
				consume();
				break;

			// The teacher started the answer. This stops any review playback or recording and
			// uploads what was recorded, loads the teacher's picture, and then confirms the
			// pairing with the service.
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
					// Any type other than 3 builds and sends a fresh voice command from the clip
					// files on disk.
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
					// The stored head picture URL is fetched here; the else branch builds the URL
					// from the teacher id instead.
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
					// The confirm call carries the student, teacher and course ids and both answer
					// ids. Without a service, a local confirmation dialog is shown instead.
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
			// The teacher disabled the board. The disableBoard message is echoed back over chat,
			// every tool and page button is disabled, and activeTool 9 stops drawing.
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
			// Re-enables the same controls and echoes enableBoard. activeTool is left unchanged,
			// so the tool chosen before code 203 comes back.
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
			// Enables the controls without sending anything to the teacher.
			case 336: // 启用所有按钮
				scrawlView.setEnabled(true);
				eraserView.setEnabled(true);
				shapeView.setEnabled(true);
				localView.setEnabled(true);
				cameraView.setEnabled(true);
				soundView.setEnabled(true);

				backDrawBoard.setEnabled(true);
				goDrawBoard.setEnabled(true);

				break;
			// Looks up the teacher's real name for the title. A failure only logs and leaves the
			// old name.
			case 3333:
				String teacherId = (String) msg.obj;
				if (teacherId != null) {
					try {
						String teacherRealName = AnswerServiceHttps.getTeacherRealName(
								RealTimeAnswerPADPaintActivity.this, teacherId);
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
    /**
     * Order matters here. initActionBar and initMenuView must create the views before
     * init_Service_ConnectedData writes into tvTeacherName, tvCourseName and tvTag. initYYEnv must
     * create mUIEventHandler before login's thread calls setIMNum on it. myService exists before
     * login's callbacks can reach it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("PADPaintActivity", "onCreate");
        // Permits network and disk work on the main thread. Several handler cases and
        // receiverConnection depend on this.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        isEdit = false;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 保持屏幕高亮
        powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // Held only between onResume and onPause.
        wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
        // 打开功放
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMicrophoneMute(false);
        // Speakerphone is turned on for the voice call, and exitYY turns it off again.
        // setVolumeControlStream makes the hardware keys change the music stream, which is the
        // stream the volume popup adjusts.
        audioManager.setSpeakerphoneOn(true);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.phone_white_board_main);

        initActionBar();
        initMenuView();

        progressDialog = null;
        // Closed after six seconds by initMenuView's timer, or earlier by the 2222 failure path.
        progressDialog = ProgressDialog.show(this, "答疑板加载中" +
                "                                    ", "请稍候...", true, false);
        registerReceiver();
        initYYEnv();
        registerConnReceiver();
        startAudioService();
        init_Service_ConnectedData();


        myService = new AnswerQuestionService(this);

        login();

        // login's thread has not posted anything yet, so this runs first. It replaces the bundle's
        // tag in currentTag: an OpenTag of 4 gives 1, and any other value gives 0.
        if (OpenTag == 4) {
            currentTag = 1;
        } else {
            currentTag = 0;
        }

    }

    /**
     * Media connection callback. It stores the status and reacts to two cases. Statuses 901 and
     * 902 (channel entered or re-entered) start microphone capture and post 1004. Status 920
     * (re-entering) sends what 21 to the SDK's UI handler.
     */
    YYMedia.OnMediaConnectionStatusListener myinterface = new YYMedia.OnMediaConnectionStatusListener() {
        @Override
        public void onMediaConnectionStatusChange(int connectionStatus) {
            try {
                mYYConnectionStatus = connectionStatus;
                Log.v("PADPaintActivity", "Connection Status Changes to " + connectionStatus);

                // 901/902: 进入或重新进入频道成功, 920: 正在重新进入频道
                if (901 == connectionStatus
                        || 902 == connectionStatus) {
                    mMedia.startRecord();
                    Message m = new Message();
                    m.arg1 = 1004;
                    handler.sendMessage(m);
                } else if (920 == connectionStatus) {
                    mUIEventHandler.sendEmptyMessage(21);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    YYMedia.OnSpeakerChangeListener mSpeakerChangeListener = new YYMedia.OnSpeakerChangeListener() {

        @Override
        public void onSpeakerChange(int[] arg0, int arg1) {
        }
    };

    /**
     * Shows the help tip unless the "never_show_me" preference is set. The checkbox is read only
     * when the popup is dismissed, so dismissing it is what saves the choice.
     */
    private static final void showTip(final Activity activity) {
        if (!PreferencesUtil.getBoolean("never_show_me", false, activity)) {
            float density = activity.getResources().getDisplayMetrics().density;
            // 320 by 190 dp, converted with +0.5 for rounding. At density 2.0 that is 640 by 380
            // pixels.
            int w = (int) ((320 * density) + 0.5f);
            int h = (int) ((190 * density) + 0.5f);
            final PopupWindow popupWindow = new PopupWindow(w, h);
            LayoutInflater inflater = LayoutInflater.from(activity);
            final View contentView = inflater.inflate(R.layout.dialog_answer_tip, null);
            popupWindow.setContentView(contentView);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    CheckBox checkBox = (CheckBox) contentView
                            .findViewById(R.id.never_show_me);
                    boolean never = checkBox.isChecked();
                    PreferencesUtil.putBoolean("never_show_me", never, activity);
                }
            });
            popupWindow.showAtLocation((View) activity.findViewById(R.id.main),
                    Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Replaces the action bar with a custom title view and keeps the teacher, subject and status
     * text views. "exit" opens the quit dialog, and hideOrShowView toggles the bar.
     */
    private void initActionBar() {
        final ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(false);
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayUseLogoEnabled(false);
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        bar.setCustomView(R.layout.phone_title_custom);

        View custom = bar.getCustomView();
        tvTeacherName  = (TextView)custom.findViewById(R.id.phone_teacher_name);
        tvCourseName  = (TextView)custom.findViewById(R.id.phone_subject_name);
        tvQueueCount  = (TextView)custom.findViewById(R.id.phone_info);
        custom.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shouBackMenu();
            }
        });

        findViewById(R.id.hideOrShowView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bar.isShowing()) {
                    bar.hide();
                } else {
                    bar.show();
                }
            }
        });


        changeTeacherView = findViewById(R.id.change_teacher);
        changeTeacherView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangeTeacherPanle(v);
            }
        });

        isstart = tvQueueCount;
    }

    

    /**
     * Re-queues the student with another teacher, off the UI thread. It removes the old queue
     * line, checks the teacher's status, posts a new charged queue line and, on success, stores
     * the new answer id in preferences, in the Application and in both id fields. doInBackground
     * returns -1 for an offline teacher, -2 for an empty reply or any exception, and otherwise the
     * new id.
     */
    private void changeTeacher(final com.dalnebex.answeronline.android.vo.Teacher teacher ) {
        AsyncTask<Void, Void, Integer> async = new AsyncTask<Void, Void, Integer>() {

            private ProgressDialog dialog;
            private final int TEACHER_OFFLINE = -1;
            private final int ANSWER_ID_GET_ERROR = -2;
            protected void onPreExecute() {
                dialog = new ProgressDialog(RealTimeAnswerPADPaintActivity.this);
                dialog.setMessage("请稍等, 努力中...");
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.show();
            };

            protected void onPostExecute(Integer value) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // value is an Integer compared with int constants, so it is unboxed.
                if (value == TEACHER_OFFLINE) {
                    UIUtilities.showToast(RealTimeAnswerPADPaintActivity.this, "老师居然不在线，请选择另外一个老师");
                } else if (value == ANSWER_ID_GET_ERROR){
                    UIUtilities.showToast(RealTimeAnswerPADPaintActivity.this, "服务器貌似出了点问题，请稍候再试");
                } else {
                    SharedPreferences pref = getSharedPreferences("userInform", 0);
                    pref.edit().putInt("answerSerialNumber", value).commit();
                    ((DalneBexApplication) RealTimeAnswerPADPaintActivity.this.getApplication()).setTeacherId(teacher.teacherId);
                    answerSerialNumber = String.valueOf(value);
                    queueId = String.valueOf(value);
                    tvTeacherName.setText(teacher.realName+"老师");
                }
            };

            protected Integer doInBackground(Void... params) {
                try {
                    // The old line is removed before the teacher's status is known.
                    deleteOldLine();
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("teacherId", String.valueOf(teacher.teacherId));
                    String respones =HttpUtils.executeGetRequest("http://api.example/teacher", map);
                    JSONObject object = new JSONObject(respones);
                    String status = object.getString("answerStatus");
                    // Only the status string qa_offline_teacher counts as offline; every other
                    // status goes on to queue.
                    boolean isTeacherOffline = status.equals(TeacherStatusType.qa_offline_teacher.toString());
                    if (isTeacherOffline) {
                        return TEACHER_OFFLINE;
                    }
                    SharedPreferences pref = getSharedPreferences("userInform", 0);
                    // When the preferences lack them, grade and subject default to "-1" and the
                    // user name to an empty string, and these are sent as they are.
                    String gradeId = String.valueOf(pref.getInt("gradeID", -1));
                    String subjectId = pref.getString("subjectId", "-1");
                    String username = pref.getString("username", "");
                    pref.edit()
                            .putString("teacherName", teacher.realName)
                            .putString("teacherPic", teacher.portrait)
                            .putString("portrait", "")
                            .commit();
                    Log.i("PADPaintActivity" , "error: gradeId: "+gradeId
                            +" sujbectId: "+subjectId
                            +" username: "+username);
                    map.clear();
                    map.put("gradeId", gradeId);
                    map.put("subjectId", subjectId);
                    map.put("teacherId", String.valueOf(teacher.teacherId));
                    map.put("username", username);
                    map.put("answerType", "charge");
                    respones = HttpUtils.executePostRequest("http://api.example/qa/queue/line", map);
                    Log.d("PADPaintActivity", "answer id is: "+respones);
                    int answerId = -1;
                    // The reply body is the new answer id as plain text. A non-numeric body
                    // throws, which ends as -2.
                    if (respones != null &&!respones.equals("")) {
                        answerId = Integer.valueOf(respones);
                    } else {
                        return ANSWER_ID_GET_ERROR;
                    }
                    return answerId;
                } catch (Exception e) {
                    Log.d("PADPaintActivity", "enter white board error", e);
                }
                return ANSWER_ID_GET_ERROR;
            };
        };
        async.execute();

    }

    /**
     * Shows a 160 dp wide list under the button at once, and fills it when the online-teacher
     * request returns. Picking the current teacher only shows a toast; any other teacher asks for
     * confirmation and then calls changeTeacher. The popup is kept in popupWindow, so any code
     * that dismisses popupWindow closes it too.
     */
    private void showChangeTeacherPanle(View v) {
        // 可以见范围的老师
        final ListView listView = new ListView(this);
    
        int w = (int)(this.getResources().getDisplayMetrics().density*160);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        listView.setLayoutParams(params);
        listView.setCacheColorHint(0);
        listView.setVerticalFadingEdgeEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        
        popupWindow = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(listView);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // necessary for popup to dismiss , can be dummy drawable
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> listView, View clickedView, int itemPosition,
                    long rowId) {
                RealTimeAnswerTeacherItemAdapter adapter = (RealTimeAnswerTeacherItemAdapter) listView.getAdapter();
                final com.dalnebex.answeronline.android.vo.Teacher teacher = (com.dalnebex.answeronline.android.vo.Teacher) adapter.getItem(itemPosition);
                // Compared with the Application's current teacher id.
                long id = ((DalneBexApplication)RealTimeAnswerPADPaintActivity.this.getApplication()).getTeacherId();
                if (teacher.teacherId == id) {
                    Toast.makeText(RealTimeAnswerPADPaintActivity.this, "您已经在排这个老师，无需更换", Toast.LENGTH_SHORT).show();
                } else {
                    DialogInterface.OnClickListener onSure = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            changeTeacher(teacher);
                        }
                    };
                    AlertDialog alert = new AlertDialog.Builder(RealTimeAnswerPADPaintActivity.this).setTitle("您希望更换老师吗？").setNegativeButton("点错了", null).setPositiveButton("是的", onSure).setCancelable(true).create();
                    alert.show();
                }
                // Dismissed in both branches; the confirmation dialog outlives it.
                popupWindow.dismiss();

            }
        });
        popupWindow.showAsDropDown(v);
        AsyncTask<Void, Void, ArrayList<com.dalnebex.answeronline.android.vo.Teacher>> async = new AsyncTask<Void, Void, ArrayList<com.dalnebex.answeronline.android.vo.Teacher>>() {

            private ProgressDialog dialog;

            @Override
            protected void onPreExecute() {
                dialog = new ProgressDialog(RealTimeAnswerPADPaintActivity.this);
                dialog.setMessage("请稍等, 努力中...");
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.show();
            }

            @Override
            protected ArrayList<com.dalnebex.answeronline.android.vo.Teacher> doInBackground(Void... params) {
                try {
                    SharedPreferences pref = getSharedPreferences(
                            "userInform", MODE_PRIVATE);
                    Map<String, String> data = new HashMap<String, String>();
                    String gradeId = String.valueOf(pref.getInt(
                            "gradeID", -1));
                    String username = pref.getString("username",
                            "");
                    String subjectId = pref.getString("subjectId",
                            "-1");
                    data.put("gradeId", gradeId);
                    data.put("username", username);
                    data.put("subjectId", subjectId);
                    data.put("showvip", "true");
                    String response = HttpUtils.executeGetRequest("http://api.example/teachers/online/", data);
                    return RealTimeAnswerTeacherFragment.parser(response);
                } catch (Exception e) {
                    Log.d("PADPaintActivity", "get teacher info wrong", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(
                    ArrayList< com.dalnebex.answeronline.android.vo.Teacher> teachers) {
                super.onPostExecute(teachers);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // When the request fails (null) or returns no teachers, the list stays empty.
                if (teachers != null && !teachers.isEmpty()) {
                    RealTimeAnswerTeacherItemAdapter adapter = new RealTimeAnswerTeacherItemAdapter(RealTimeAnswerPADPaintActivity.this, teachers);
                    listView.setAdapter(adapter);
                }
            }

        };
        async.execute();

    }

    /**
     * Deletes the student's current queue line, keyed by user name and the stored
     * answerSerialNumber (-1 when none is stored). Errors only log. It does network I/O, so both
     * callers, changeTeacher's background task and onDestroy's thread, run it off the UI thread.
     */
    private void deleteOldLine() {
        try {
            Map<String, String> map = new HashMap<String, String>();
            map.put("username", PreferencesUtil.getUserName(this));
            map.put("answerId", String.valueOf(PreferencesUtil.getInt("answerSerialNumber", -1, this)));
            String response = HttpUtils.executeDeleteRequest(Constant.cacalLineUrl, map);
            Log.i("PADPaintActivity", "remove line: "+response);
        } catch (Exception e) {
            Log.e("PADPaintActivity", "remove line exception"+e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.board, menu);
        return true;
    }

    /**
     * menu_hide hides the bar and then continues into default, so the result is whatever the
     * superclass returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                shouBackMenu();
                handled = true;
                break;
            case R.id.menu_hide:
                getActionBar().hide();
                // falls through
            default:handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
	
	
	/**
	 * Reads the saved volume and the intent's student, teacher, course, tag and queueId into
	 * fields and into ycCookie. It needs tvTeacherName, tvCourseName and tvTag to exist, so it
	 * runs after initActionBar and initMenuView. With no extras, it fills in fixed sample student,
	 * teacher and course objects.
	 */
	private void init_Service_ConnectedData() {
		sharedPreferences=getSharedPreferences("hjx_padpaint", MODE_PRIVATE);
		ycCookie = new YCCookie(sharedPreferences);
		isShowHelp = ycCookie.getString("isprompt");
		volumeValue = ycCookie.getString("volumeValue");
		if(null!=volumeValue&&volumeValue.length()>0){
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The saved value is the last seek-bar progress, so it lies within the music stream's
		// range.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Integer.parseInt(volumeValue), 0);
		}
		// queueId starts equal to answerSerialNumber; the bundle's queueId below replaces it.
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
				// The session id is stored in the password field.
				bllStudent.setUserPwd(bllStudent.getSessionId());
			}else{
				Log.e("====>bllStudent is ===>:",""+bllStudent);
			}
			bllTeacher = (Teacher) bundle.getSerializable("teacher");	
			if(bllTeacher!=null){
				tvTeacherName.setText(bllTeacher.getUserName()+"老师");
			}else{
				Log.e("====>bllTeacher is ===>:",""+bllTeacher);
			}
			bllCourse = (Course) bundle.getSerializable("course");
			tvCourseName.setText(bllCourse.getCourseName());
			// Tag 0 shows the waiting label; any other tag shows the timer.
			currentTag = bundle.getInt("tag");
			OpenTag=currentTag;
			ycCookie.putString("openTag", String.valueOf(currentTag));
			queueId = bundle.getString("queueId");
			Log.e("queueId", queueId);
            ycCookie.putString("sessionId", String.valueOf(bllStudent.getUserId()));
            ycCookie.putString("subjectID", String.valueOf(bllCourse.getCourseId()));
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
    /**
     * On a worker thread, tries up to eight times, 500 ms apart. Each try checks for an existing
     * login, then connects and logs in with the stored nickname. On failure it posts 2222. On
     * success it starts the heartbeat thread, creates the multi-user room with its own retries and
     * posts 1111. Either way it then registers the student's id with the SDK's UI handler.
     */
    private void login(){
		
		xmppUtils = XmppUtils.getInstance(this);
			new Thread(new Runnable() {

				@Override
				public void run() {
					boolean bLogin = false;

					// icount-- > 0 runs the loop for icount 8 down to 1, so there are eight tries
					// at most.
					int icount = 8;
					
					// Both handlers are set before the first connect, so any callback during login
					// reaches this activity.
					xmppUtils.setHandle(handlerXmpp);
					xmppUtils.setHandleUI(handler); 
					// just keep connect-- login at background
					while(icount-- > 0 && bLogin == false) {
						if(xmppUtils.isLogged()) {
							bLogin = true;
							break;
						}
						// connect is called again on every pass, including after a failed login.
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
					// Because the holder is static, a thread from an earlier instance is reused
					// unless exit code cleared it.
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
					// The room is created here, off the UI thread, before 1111 sets up the rest: its
					// network calls and retry sleeps would freeze the screen.
					roomName = "room" + "-" + bllStudent.getUserId() + "-" + bllCourse.getCourseId();
					muc = createRoom(connection, "@" + GlobalConfig.getRoomServerName(), roomName, bllStudent, bllCourse);
					Message m = new Message();
						m.arg1=1111;
						handler.sendMessage(m);					
					}
					Log.e("dalnebex yy", "studentId:" + bllStudent.getUserId());	
					// Runs after both branches, so it also runs after a failed login. The long id
					// is cast to int.
					mUIEventHandler.setIMNum((int)bllStudent.getUserId(), true);										 
				}

			}).start();		
	}
    /**
     * Called from initTutorRoom after tutorRoom is loaded. It checks storage, puts board 0 into
     * paintViewLayout and sets the page controls; tutorRoom must hold at least one board. Two
     * seconds later a one-shot timer posts code 1.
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
		// The timer cancels itself after its single run, which ends its thread.
		final Timer timer = new Timer();
		
		timer.schedule(new TimerTask() {
			public void run() {
				// initBottomMenu is a TimerTask, but its run is called directly here; it only
				// posts arg1 1.
				new initBottomMenu().run();
				timer.cancel();
			}
		}, 2 * 1000);
		if(paintView.getBoardIndex() == 0){
			backDrawBoard.setVisibility(View.GONE);
		}else{
			backDrawBoard.setVisibility(View.VISIBLE);
		}
		if(tutorRoom.getDrawBoards().size() == paintView.getBoardIndex()+1){
			goDrawBoard.setImageResource(R.drawable.add_board);
		}else{
			goDrawBoard.setImageResource(R.drawable.go_board);
		}
		// For example, board index 0 of 1 shows "第1页/共1页".
		pageinfo.setText("第" + (paintView.getBoardIndex() + 1) + "页/共" + tutorRoom.getDrawBoards().size() + "页");
	}
	
	
	
	/**
	 * Renders the view into a new ARGB_8888 bitmap of its current size. It returns null for a null
	 * view or for one that has not been laid out yet (zero width or height).
	 */
	public Bitmap getBitmapFromView(View v) {
		Bitmap returnedBitmap = null;
		if (v != null && v.getWidth() > 0 && v.getHeight() > 0) {
			returnedBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(returnedBitmap);
			v.draw(canvas);
		}
		return returnedBitmap;
	}
	
	
	/**
	 * Refreshes quickBitmap, the quick-select thumbnail. The previous bitmap is recycled first,
	 * then the board is rendered, cropped to at most 990 by 520 from the top-left and scaled by
	 * 0.1305 by 0.172625. A full 990 by 520 crop gives about 129 by 90 pixels.
	 */
	private void getScaleBitMap() {
		Matrix matrixend = new Matrix();
		System.out.println("get scale bitmap.>>>>>");
		if (null != quickBitmap) {
			quickBitmap.recycle();
			quickBitmap = null;
		}

		quickBitmap = getBitmapFromView(paintView);
		Log.e("bitmap", "drawing cache!" + Log.getStackTraceString(new Throwable()));

		matrixend.postScale(0.1305f, 0.172625f);
		
		if (null != quickBitmap) {
			Log.e("bitmap", "width:" + quickBitmap.getWidth() + " -- height:" + quickBitmap.getHeight());
			// Crops never exceed the rendered size, so createBitmap gets valid bounds.
			int width = Math.min(quickBitmap.getWidth(), 990);
			int height = Math.min(quickBitmap.getHeight(), 520);
			quickBitmap = Bitmap.createBitmap(quickBitmap, 0, 0, width, height, matrixend, true);
		}
	}


	/**
	 * Starts a six-second timer that closes the loading dialog, finds the menu buttons, wires them
	 * to ClickListener and disables the drawing tools until the answer flow enables them.
	 */
	public void initMenuView() {
		final Timer timer = new Timer();
		TimerTask killProcess = new TimerTask() {
			
			@Override
			public void run() {
				killProcess();
				timer.cancel();
			}
		};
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
				// A second tap on the title closes the open popup; otherwise showWindow opens the
				// subject and teacher menu.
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
		set_Menu_Disable();
	}
	
	public void setPaintViewOnClickListener(){
	}
	
	
	/**
	 * Each button gets its own ClickListener instance, and they all act on the same activity
	 * state.
	 */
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
	 * Disables the drawing, picture, sound and page buttons. mainBackBtn, the volume icon and the
	 * hide button stay usable. Code 204 or 336 undoes this.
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
	
	/**
	 * Must run before init_Menu_Listeners and set_Menu_Disable, which use these fields.
	 */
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
	 * Resets the eraser, shape and file buttons to their unselected backgrounds before a tool
	 * click applies its own selection.
	 */
	private void defaultBackGround() {
		eraserView.setBackgroundResource(R.drawable.menu_02);
		shapeView.setBackgroundResource(R.drawable.menu_03);
		localView.setBackgroundResource(R.drawable.menu_06);
	}

    /**
     * Opens the popup that belongs to the clicked view. The previous popupWindow is always closed
     * first, so at most one of these popups is open. Sizes given in dp are multiplied by the
     * density and rounded with +0.5; at density 1.5, 388 by 240 dp becomes 582 by 360 pixels.
     */
    public void showWindow(View parent) {

        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        if (popupWindow == null) {

            switch (parent.getId()) {
                // The subject and teacher menu is only offered before the answer starts, while
                // currentTag is not 1.
                case R.id.ll_title:
                    //科目章节选择
                    if (currentTag != 1) {
                        if (popupWindow != null) {
                            popupWindow.dismiss();
                            popupWindow = null;
                        }
                        // 显示popupWindow
                        popupWindow = new PopupWindow(parent, 400, 200);
                        View contentView = View.inflate(RealTimeAnswerPADPaintActivity.this, R.layout.popup_item, null);
                        popupWindow.setContentView(contentView);
                        ImageView changeSubject = (ImageView) contentView.findViewById(R.id.chgcourse);
                        ImageView changeChapter = (ImageView) contentView.findViewById(R.id.chgteacher);
                        // Both choices quit the queue through the service and close the board.
                        // Changing the subject also sets needToGoToHome.
                        changeSubject.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                try {
                                    if (myService != null) {
                                        Log.e("=IAnswerQuestionService___answerQuestionQuit__studentId:", new StringBuilder(String.valueOf(ycCookie.getString("studentId"))).append(",subjectID:").append(ycCookie.getString("subjectID")).append(",queueId:").append(answerSerialNumber).toString());
                                        myService.answerQuestionQuit(ycCookie.getString("studentId"), ycCookie.getString("subjectID"), queueId, Conts.getCurTime());
                                    } else
                                        Log.e("=IAnswerQuestionService___answerQuestionQuit__myService:", "" + String.valueOf(myService));
                                } catch (Exception e) {
                                    Log.e("exception====", e.getMessage());
                                }
                                Constant.needToGoToHome = true;
                                exitPadApp(0);
                                RealTimeAnswerPADPaintActivity.this.finish();
                            }
                        });
                        changeChapter.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    if (myService != null) {
                                        Log.e("=IAnswerQuestionService___answerQuestionQuit__studentId:", new StringBuilder(String.valueOf(ycCookie.getString("studentId"))).append(",subjectID:").append(ycCookie.getString("subjectID")).append(",queueId:").append(queueId).toString());
                                        myService.answerQuestionQuit(ycCookie.getString("studentId"), ycCookie.getString("subjectID"), queueId, Conts.getCurTime());
                                    } else
                                        Log.e("=IAnswerQuestionService___answerQuestionQuit__myService:", "" + String.valueOf(myService));
                                } catch (Exception e) {
                                    Log.e("exception====", e.getMessage());
                                }
                                exitPadApp(0);
                                RealTimeAnswerPADPaintActivity.this.finish();
                            }
                        });
                        popupWindow.showAsDropDown(parent, -70, -20);
                        showOrHideTopMenu(1);
                    }
                    break;
                case R.id.mainBackBtn:

                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;

                    }

                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

                    // 初始化主界面返回列表项
                    View contentView = inflater.inflate(
                            R.layout.back_popup_item, null);

                    DisplayMetrics dm = this.getResources()
                            .getDisplayMetrics();
                    int width = (int) (388 * dm.density + 0.5f);
                    int height = (int) (240 * dm.density + 0.5f);

                    // The popup gets the room, the threads, the chat, the connection, the receiver
                    // and the path of the room's command file. For student 42 and course 7 that
                    // file is command-42-7.txt under ROOM_FILE_PATH.
                    popupWindow = MainBackPopupWindow.getPopupWindow(this,
                            contentView, width, height,
                            currentTag, outMsgThread, muc, tutorRoom,
                            myService, ycCookie, chat, connection, myReceiver,
                            pluseThread, currentTag, ConstantsChild.ROOM_FILE_PATH
                            + "command-" + bllStudent.getUserId() + "-"
                            + bllCourse.getCourseId() + ".txt", answerSerialNumber, queueId);

                    popupWindow
                            .setOnDismissListener(new PopupWindow.OnDismissListener() {
                                public void onDismiss() {
                                    if (mTimer != null && mTask != null) {
                                        Log.e("show window",
                                                "hide window with timer!");
                                    }
                                }
                            });
                    //xoffset, int yoffset
                    popupWindow.showAsDropDown(parent, 350,
                            200);

                    Log.e("show window", "hide window with timer!");

                    showOrHideTopMenu(1);
                    break;
                case R.id.scrawlView:
                    // In full-screen mode (rate 2), opening the palette also selects tool 6.
                    if (MySet.rate == 2) {
                        paintView.activeTool = 6;
                    }
                    try {
                        DisplayMetrics dm1 = this.getResources().getDisplayMetrics();

                        int width1 = (int) (153 * dm1.density + 0.5f);
                        int height1 = (int) (42 * dm1.density + 0.5f);
                        int x = (int) (70 * dm1.density + 0.5f);
                        int y = (int) (110 * dm1.density + 0.5f);
                        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        View pView = layoutInflater.inflate(R.layout.palette_popup_item, null);
                        popupWindow = new PalettePopupWindow(pView, width1, height1, this.paintView, new ClickListener(), scrawlView);

                        popupWindow.setOutsideTouchable(true);
                        popupWindow.setFocusable(true);
                        popupWindow.setBackgroundDrawable(new BitmapDrawable());
                        popupWindow.showAsDropDown(findViewById(R.id.scrawlView), (int) (60 * dm1.density), -(int) (48 * dm1.density));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.shapeView: {
                    layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View sView = layoutInflater.inflate(R.layout.shape_tool, null);

                    popupWindow = new ShapePopupWindow(sView, 660, 156, this.paintView, new ClickListener(), shapeView);
                    try {
                        popupWindow.showAtLocation((View) findViewById(R.id.main), Gravity.LEFT | Gravity.TOP, 105, 240);
                    } catch (Throwable t) {
                        Log.d("PADPaintActivity", "error", t);
                    }

                    popupWindow.setOutsideTouchable(false);
                    break;
                }
                case R.id.localImage:
                    DisplayMetrics dm4 = this.getResources().getDisplayMetrics();
                    int width3 = (int) (260 * dm4.density + 0.5f);
                    int height3 = (int) (530 * dm4.density + 0.5f);

                    // The room's image folder, the same tree doCamera writes to.
                    String roomId = "drtv-tutor-online/images/room-" + bllStudent.getUserId() + "-"
                            + bllCourse.getCourseId();

                    layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View fView = layoutInflater.inflate(R.layout.local_image, null);
                    popupWindow = new LocalFilePoupWindow(fView, this, width3,
                            height3, new ClickListener(), roomId);

                    try {
                        popupWindow.showAtLocation((View) findViewById(R.id.main), Gravity.LEFT | Gravity.TOP, 105, 105);
                    } catch (Throwable t) {
                        Log.d("PADPaintActivity", "error", t);
                    }

                    popupWindow.setOutsideTouchable(true);
                    break;
                case R.id.soundView:
                    layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View voicepopuView = layoutInflater.inflate(R.layout.start_record_item, null);

                    popupWindow = new PopupWindow(voicepopuView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    ImageButton startRecod, quitRecod;
                    startRecod = (ImageButton) popupWindow.getContentView().findViewById(R.id.start_record_button);
                    quitRecod = (ImageButton) popupWindow.getContentView().findViewById(R.id.start_close_button);
                    try {
                        popupWindow.showAtLocation((View) findViewById(R.id.main), Gravity.RIGHT, 7, 140);
                    } catch (Throwable t) {
                        Log.d("PADPaintActivity", "error", t);
                    }

                    popupWindow.setOutsideTouchable(true);
                    // recordListen is built here, before the record popups that use it are shown.
                    init_RecordListeners();
                    quitRecod.setOnClickListener(recordListen);
                    startRecod.setOnClickListener(recordListen);
                    break;
                case R.id.volumeImg:

                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;

                    }

                    // The seek bar maps directly onto STREAM_MUSIC volume. Each change is saved in
                    // ycCookie, and init_Service_ConnectedData restores it the next time the
                    // activity opens.
                    mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

                    popupWindow = new PopupWindow(parent, 90, 200);
                    View sView = View.inflate(RealTimeAnswerPADPaintActivity.this,
                            R.layout.volume_adjust, null);
                    popupWindow.setContentView(sView);
                    final VolumeSeekBar_N808 volumeSeekBar = (VolumeSeekBar_N808) sView.findViewById(R.id.volumeSeekBar);
                    int maxVolume = mAudioManager
                            .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    volumeSeekBar.setProgressMax(maxVolume);
                    int currentVolume = mAudioManager
                            .getStreamVolume(AudioManager.STREAM_MUSIC);
                    mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

                    volumeSeekBar.setProgressed(currentVolume);
                    if (volumeSeekBar != null) {
                        volumeSeekBar
                                .setOnSeekBarChangeListener(new VolumeSeekBar_N808.OnSeekBarChangeListener() {

                                    @Override
                                    public void onStopTrackingTouch(
                                            VolumeSeekBar_N808 paramVerticalSeekBar) {

                                        popupWindow.dismiss();
                                        popupWindow = null;
                                    }

                                    @Override
                                    public void onStartTrackingTouch(
                                            VolumeSeekBar_N808 paramVerticalSeekBar) {
                                    }

                                    @Override
                                    public void onProgressChanged(
                                            VolumeSeekBar_N808 paramVerticalSeekBar,
                                            int progress, boolean paramBoolean) {

                                        mAudioManager.setStreamVolume(
                                                AudioManager.STREAM_MUSIC,
                                                progress, 0);

                                        if (ycCookie != null)
                                            ycCookie.putString("volumeValue", progress + "");
                                    }
                                });
                    }

                    Log.e("show window", "hide window with timer!");

                    showOrHideTopMenu(1);

                    popupWindow
                            .setOnDismissListener(new PopupWindow.OnDismissListener() {
                                public void onDismiss() {
                                    if (mTimer != null
                                            && mTask != null) {
                                        Log.e("show window",
                                                "hide window with timer!");
                                    }
                                }
                            });
                    popupWindow.showAsDropDown(parent, 8, 0);
                    break;
            }
        }
    }

    /**
     * Routes every button of the three record popups: start, recording (close or end) and save
     * (re-record, close, play or upload). Closing or uploading from the save popup first stops
     * review playback and sets STOP_TIME_THREAD_FLAG, so the playback clock stops posting.
     */
    private void init_RecordListeners() {
        recordListen = new View.OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.start_record_button:
                        Log.i("PADPaintActivity", "start record...");
                        start_Record();
                        break;
                    case R.id.start_close_button:
                    case R.id.recording_close_button:
                        Log.i("PADPaintActivity", "close record...");
                        // Closing while recording also stops the per-second clip timer; the start
                        // popup's close only stops a recorder if one exists.
                        if (v.getId() == R.id.recording_close_button && mediaRecorder != null) {
                            VoiceRecoder.stopRecord(mediaRecorder);
                            mediaRecorder = null;
                            recordTimer.cancel();
                        } else if (mediaRecorder != null) {
                            VoiceRecoder.stopRecord(mediaRecorder);
                        }
                        mediaRecorder = null;
                        popupWindow.dismiss();
                        popupWindow = null;
                        break;
                    case R.id.recording_end_record_button:
                        Log.i("PADPaintActivity", "endRecord_button");
                        stop_Record();
                        break;
                    case R.id.recordUp_re_record_button:
                        STOP_TIME_THREAD_FLAG = true;
                        Log.i("PADPaintActivity", "reRecord_button");
                        re_Record();
                        break;
                    case R.id.recordUp_close_button:
                        Log.i("PADPaintActivity", "quitSaveRecord_button");
                        STOP_TIME_THREAD_FLAG = true;
                        // A playing player is stopped through VoiceRecoder; an idle one is reset
                        // and released.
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
                        break;
                    case R.id.recordUp_play_record_button:
                        Log.i("PADPaintActivity", "playRecord_button");
                        play_Voice();
                        break;
                    case R.id.recordUp_upload_button:
                        STOP_TIME_THREAD_FLAG = true;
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
                        upload_Record_File(0);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * 显示正在录音页面
     */
    private void showRecordingPop() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        init_Recording_Resource();
    }

    /**
     * 初始化正在录音页面
     */
    private void init_Recording_Resource() {
        layoutInflater = (LayoutInflater) getSystemService(
                LAYOUT_INFLATER_SERVICE);
        View voicepopuView = layoutInflater.inflate(
                R.layout.recording_item, null);

        // The last argument makes the popup focusable, so it takes key and touch focus.
        popupWindow = new PopupWindow(voicepopuView,
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        ImageButton closeRecord, endRecord;
        closeRecord = (ImageButton) popupWindow.getContentView()
                .findViewById(R.id.recording_close_button);
        endRecord = (ImageButton) popupWindow.getContentView()
                .findViewById(R.id.recording_end_record_button);

        try {
            popupWindow.showAtLocation((View) findViewById(R.id.main),
                    Gravity.RIGHT, 7, 140);
        } catch (Throwable t) {
            Log.d("PADPaintActivity", "error", t);
        }
        // This is the view that code 5 updates each second.
        recordTimeText = (TextView) popupWindow.getContentView()
                .findViewById(R.id.recording_micTime_text);

        closeRecord.setOnClickListener(recordListen);
        endRecord.setOnClickListener(recordListen);
    }

    /**
     * 检测SD卡是否存在
     */
    private void check_mount_sdcard() {
        // 检测SD卡是否存在
        if (!Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {
            showToast("SD卡不存在，请插入SD卡！");
            SD_STATUE = false;
            return;
        }
        SD_STATUE = true;
    }

    /**
     * 停止录音计时并显示保存录音PopupWindow
     *
     * @return 是否显示PopupWindow
     */
    private boolean showSavePop(int isRecorded) {
        // Stops the per-second clip timer. Both the end button and the ten-minute limit come
        // through here.
        recordTimer.cancel();
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        init_SavaRecord_Resource();
        return true;
    }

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
		
		// For 95 seconds this shows 01:35.
		if(timeCount<600){
			recordoverTime.setText(((timeCount==600)?"10:":"0"+timeCount/60+":")
				       +((timeCount%60>=10)?timeCount%60:"0"+(timeCount%60)));
		}else{
			recordoverTime.setText("10:00");
		}
		
		try {
			popupWindow.showAtLocation((View) findViewById(R.id.main), Gravity.RIGHT, 7, 140);
		} catch (Throwable e) {
			Log.d("PADPaintActivity", "error", e);
		}

		reRecord.setOnClickListener(recordListen);
		quitRecordSave.setOnClickListener(recordListen);
		playRecord.setOnClickListener(recordListen);
		sendRecord.setOnClickListener(recordListen);

		//	初始化播放标志
		playStatus = false;
		playOverStatus = true;
		
		//	初始化录音文件list
		recordFileList = new ArrayList<File>();
		// The empty list is replaced at once by the files VoiceRecoder finds.
		recordFileList = VoiceRecoder.get_Record_Files();
		fileListSize = recordFileList.size();

		if (fileListSize > 0) {
			//	当前播放文件列表索引
			playIndex = 0;
			//	当播放完时调用监听器
			OnCompletionListener onCompletionListener = new OnCompletionListener() {
				// Plays the clips in order. Each completion advances playIndex, and after the last
				// one (playIndex equals fileListSize) playback stops and playOverStatus is set
				// again. With three clips: the end of clip 0 plays clip 1, the end of clip 1 plays
				// clip 2, and the end of clip 2 stops. The mp parameter is the player that
				// finished, which hides the field.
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

			// An existing player is reused, so the listener is attached to the player that
			// play_Voice will use.
			if (mp == null) {
				mp = new MediaPlayer();
			}
			mp.setOnCompletionListener(onCompletionListener);

		}
	}
	
	//	录音计时器任务
	private void timer_Task() {
		// Counters and timer are reset before scheduling, so each recording starts at 0 seconds
		// and clip 1.
		init_Timer_Task();
		cutTask = new TimerTask() {
			public void run() {
				CutFile_Task_Run();//每隔1秒执行一次
			}
		};
		// First tick after 10 ms, then one tick every second.
		recordTimer.schedule(cutTask, 10, 1000);//10毫秒后执行
	}
	
	//	录音计时器运行方法
	protected void CutFile_Task_Run() {//多长时间送一次时间的标识给界面
		if (timeCount >= 600) {
			Message msg = new Message();
			msg.arg1 = 600;
			handler.sendMessage(msg);
		} else {
			timeCount++;

			Message recordTimeMessage = new Message();
			recordTimeMessage.arg1 = 5;//5为录音时间标识
			recordTimeMessage.what = timeCount;

			handler.sendMessage(recordTimeMessage);
			if (timeCount == secondFileNumber * 30) {
				if (mediaRecorder != null)
					VoiceRecoder.stopRecord(mediaRecorder);
				secondFileNumber = secondFileNumber + 1;
			}

			if (timeCount == (secondFileNumber - 1) * 30 + 1
					&& secondFileNumber != 1) {
				// A null recorder means recording was closed, so no new clip is started.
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
		// Re-recording stops or releases the player, deletes the old clips and starts clip 1 again
		// with a fresh clock.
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
		// downOk stays false until the teacher confirms (code 300), and the resend timer checks
		// it.
		MySet.downOk = false;
		// Only when currentTag is not 0, that is, while a teacher is present or answering, does it
		// wait for confirmation. While still waiting in the queue, the command is sent with no
		// dialog or timer.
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

			// Scheduled to run first after 40 seconds, with a period of 100000000 ms, about 28
			// hours, so in practice it fires once.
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
		// Type 3 resends picMsgBack unchanged; every other type builds a new voice command from
		// the clip files.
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
			// Tells the teacher where the clips are, how many files there are and the total
			// seconds. Student 42 and course 7 give /voices/room-42-7/.
			askVoice.setSavePath("/voices/room-" + bllStudent.getUserId() + "-"
					+ bllCourse.getCourseId() + "/");
			askVoice.setSplitCount(VoiceRecoder.get_Record_Files().size());
			askVoice.setSeconds(timeCount);
			command.setObjectJSON(AskVoice.toJSON(askVoice));

			String commandStr = Command.toJSON(command);
			Message message = new Message();
			message.obj = commandStr;

			// The same JSON is kept so dialogReSend can post it again with type 3.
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
			// Starts only when the previous playback ran to its end.
			if (playOverStatus == true) {
				playOverStatus = false;
				VoiceRecoder.play(recordFileList.get(0).getAbsolutePath(), mp);
					// The runnable runs once on a new thread and then re-posts itself to the UI
					// handler every second. Each run sends the elapsed seconds as code 7, until
					// the count passes timeCount or STOP_TIME_THREAD_FLAG is set.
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
		// Any touch that reaches the activity itself closes the open popup.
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
		// 3023 is the camera request started by doCamera. On RESULT_OK the picture at cameraPath
		// is placed on a board.
		case 3023:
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

	/**
	 * Listens for the app's "receiver_action_name" broadcasts, which MyReceiver dispatches. It is
	 * registered at most once, and onDestroy unregisters it.
	 */
	private void registerReceiver() {
		if (myReceiver == null) {
			myReceiver = new MyReceiver();
			IntentFilter filter = new IntentFilter(
					"receiver_action_name");
			// Not exported: only the app's own broadcasts reach it, not other apps'.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(myReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(myReceiver, filter);
			}
		}
	}

	// 重新连接
	private void receiveLoadConnection() {
		// Rejoins the room and the chat, returns to the waiting state and tells the service the
		// student is ready again.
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

	/**
	 * Rebuilds the session after a reconnect. It rejoins the named room with a fresh MultiUserChat
	 * and listener, recreates the teacher chat, restarts both message threads and points paintView
	 * at them. While an answer is running it also stops local media and asks the teacher to
	 * recover voice. With no live connection it only logs.
	 */
	public void receiverConnection() {
		 Log.e("PADPaintActivity","receiverConnection");
		try {
			connection = pluseThread.getConn();
			if (connection != null && connection.isConnected()) {
					// A rejoin only happens if the server still lists a room whose name is exactly
					// roomName.
					hostrooms = MultiUserChat.getHostedRooms(connection,GlobalConfig.getRoomServerName());
					for (HostedRoom entry : hostrooms) {
						if (entry.getName().equals(roomName)){
							try {
								Log.e("PADPaintActivity","will rejoin chat room");
								DiscussionHistory history = new DiscussionHistory();
								history.setMaxStanzas(0); // 加入房间时不接收历史消息
								// The old listener is removed first, so room messages are not
								// handled twice after the rejoin.
								if (muc != null && roomPacketListener != null) {
									muc.removeMessageListener(roomPacketListener);
								}
								muc = new MultiUserChat(connection, roomName
										+ "@" + GlobalConfig.getRoomServerName());
								muc.join(bllStudent.getUserName(), "", history,
										SmackConfiguration.getPacketReplyTimeout());
								roomPacketListener = new RoomPacketListener();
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
					if(chatTeacherNameStr != null && !chatTeacherNameStr.isEmpty()) {
						chat = chatManager
								.createChat(chatTeacherNameStr + "@"
										+ GlobalConfig.getServerName()
										+ "/android", null);
						Log.e("YYTAG","receiverConnection " + chatTeacherNameStr + ";chat = " + chat);
					} else {
						Log.e("YYTAG","chat can not be craeted, chatTeacherNameStr is: " + chatTeacherNameStr);
					}
					// The old threads are stopped before new ones start on the new room.
					if (outMsgThread != null) {
						outMsgThread.stopOutMsgThread();
					}
					if (inMsgThread != null) {
						inMsgThread.stopInMsgThread();
					}
					// 通知老师重新建立语音通话
					try {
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
					} catch (Exception e) {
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
    
    /**
     * Runs on the UI thread for code 1111. It copies the intent objects into the common model,
     * loads the room's boards from local storage with OpenTag, hooks every board to this handler
     * and gets the chat manager. With a room from login it adds the packet listener, starts
     * InMsgThread and OutMsgThread and posts 100; otherwise it posts 2222. It then calls init,
     * reports readiness through the service or a poll-mode broadcast, updates presence, and for
     * OpenTag 4 sends recoverVoice to the teacher.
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
		tutorRoom = RoomAction.loadLocalRoom(comStudent, comCourse, RealTimeAnswerPADPaintActivity.this, OpenTag);
		for (int i = 0; i < tutorRoom.getDrawBoards().size(); i++) {
			DrawBoard b = (DrawBoard) tutorRoom.getDrawBoards().get(i);
			b.handler = handler;
		}
		if(chatManager != null){
			chatManager = null;
		}
		// connection was set by login's thread before it posted 1111.
		chatManager = connection.getChatManager();
		Log.e("===>chatManager=1=:", chatManager + "");
		if(chatlistener == null){
			chatlistener = new ChatListener();
		}
		Log.e("===>chatManager=2=:", chatManager + ":" + "ChatListener" + chatlistener);
		// Set by login's thread, which created the room: for example, userId 42 and courseId 7 give
		// "room-42-7".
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
			Log.e("PADPaintActivity", "房间不存在，自己创建，muc对象为:" + muc);
		}
		// notInRoom stays false on this path, so success depends only on createRoom having
		// returned a room.
		if (muc != null && !notInRoom) {
			// 为房间添加消息监听
			RoomPacketListener listener = new RoomPacketListener();
			muc.addMessageListener(listener);
			// Kept so receiverConnection can remove it before rejoining.
			roomPacketListener = listener;
			// 入房间消息发送线程与接收线程
			inMsgThread = new InMsgThread(handler, tutorRoom, roomName,
					RealTimeAnswerPADPaintActivity.this);// 入线程
			inMsgThread.start();// 开启入线程
			outMsgThread = new OutMsgThread(tutorRoom,
					RealTimeAnswerPADPaintActivity.this, muc, handler);// 发消息线程
			outMsgThread.start();// 开启出线程
			Message r = new Message();
			r.obj = tutorRoom;
			r.arg1 = 100;
			handler.sendMessage(r);
		} else {
			Message m = new Message();
			Log.e("PADPaintActivity",
					"Init paint failed , reason is: chat room is: " + muc
					+ ", not in room ? : " + notInRoom
					+ ", is room existed: " + roomexists);
			m.arg1 = 2222;
			handler.sendMessage(m);
		}
		// init runs on both paths. A 2222 posted above is handled only after this method returns.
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
			MyUtils.setMySP(getApplicationContext(), "userInform", "RUNSTATE", 2);
			Intent intent = new Intent(Constant.CONNECTIVITY_ACTION);
			intent.putExtra("MODE", "pollMode");
			getApplicationContext().sendBroadcast(intent);
		}
		// Presence is set to requested and then to connected.
		XmppUtils.getInstance(this).setPresenceStatus(StudentStatusType.qa_requested_student);
		XmppUtils.getInstance(this).setPresenceStatus(StudentStatusType.qa_connected_student);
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
     * Resolves the teacher from an id string. A non-numeric or empty id is replaced by the
     * Application's teacher id, which is then checked again. A valid id replaces bllTeacher with a
     * new Teacher holding only that id. The service's record then fills in the name and picture,
     * the name is saved in ycCookie, and a chat to name@server/android is created with the
     * existing chatManager. For example, "123" is kept, while "abc" becomes the stored id.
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
     * Creates and configures a persistent room named roomName at the given server suffix, then
     * joins it as the student. It tries up to five times, 500 ms apart, and returns null if all
     * tries fail. From the second try on, it connects and logs in again, stores the new connection
     * in this.connection, and joins and leaves the room before creating it.
     */
    private MultiUserChat createRoom(XMPPConnection connection, String server,
			String roomName, Student student, Course course) {
		for (int i = 0; i != 5; i++) {
			try {
				if(i>0){ 
					XmppUtils.getInstance(this).connect();
					String username = String.valueOf(MyUtils.getMySP(
							this, "userInform", "nickname",
							String.class));
					XmppUtils.getInstance(this).login(username, "YOUR_XMPP_PASSWORD");
					connection = XmppUtils.getInstance(this).getXmppConnection();
					this.connection=connection;
				}
				MultiUserChat muc = new MultiUserChat(connection, roomName
						+ server);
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
     * Starts the charging loop unless one is still alive. Every two seconds it checks the
     * connection and chat, and after 30 connected checks (60 seconds) it sends
     * requestChargingTransaction with the stored access token. Checks while disconnected or
     * without a chat do not count, so each message needs a minute of connected time. The loop ends
     * once bFee turns false.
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
							connection = pluseThread.getConn();
						}
						if (connection != null) {
							if (connection.isConnected() && chat != null) {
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
    
    /**
     * Deletes the queue line on a worker thread, stops polling, recycles each board's background
     * bitmap, leaves the room, unregisters both receivers and stops the message and heartbeat
     * threads. Failures are caught, so super.onDestroy is always reached.
     */
    @Override
	protected void onDestroy() {
		Log.v("PADPaintActivity", "onDestroy");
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
		try {
			if (muc != null) {
				RoomAction.leaveRoom(muc, bllStudent.getUserName() + "@"
						+ GlobalConfig.getServerName() + "/android");
				muc = null;
			}
			if(myReceiver != null){
				unregisterReceiver(myReceiver);
			}
			unRegisterConnReceiver();
			if (outMsgThread != null && outMsgThread.isAlive()) {
				outMsgThread.stopOutMsgThread();
			}
			if (inMsgThread != null && inMsgThread.isAlive()) {
				inMsgThread.stopInMsgThread();
			}
			if (pluseThread != null) {
				pluseThread.stopPulseThread();
				pluseThread = null;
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
    
    /**
     * Back with the bar showing opens the quit dialog; with the bar hidden it only shows the bar.
     * Repeated presses and other keys go to the superclass.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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
    
    /**
     * Passes the whole session to the quit dialog fragment: threads, room, chat, connection,
     * receiver, ids and the command file path.
     */
    private void shouBackMenu(){
    	new QuitAnswerRoomDialogFragment().init(RealTimeAnswerPADPaintActivity.this, currentTag, outMsgThread, muc, tutorRoom, myService, ycCookie
    			, chat, connection, myReceiver, pluseThread, currentTag
    			, ConstantsChild.ROOM_FILE_PATH + "command-" + bllStudent.getUserId() + "-" + bllCourse.getCourseId() + ".txt", answerSerialNumber, queueId)
    			.show(getFragmentManager(), "back");
    }
    /**
     * Handles the teacher's 505. It leaves full screen first if full screen is active, then shows
     * the quit dialog.
     */
    private void recvBackMsg() {
		if (MySet.drawFullFlag) {
			dragTouchFlag = false;
			loopDragFlag = true;
			pageinfo.setVisibility(View.VISIBLE);
			new ClickListener().quit_FullAnswerRoom();
		}
		shouBackMenu();
	}
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要离开答疑室吗?");
		builder.setTitle("温馨提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.i("===>close paint==>",currentTag+"");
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
				// Both buttons cancel the resend timer. Confirming resends the saved voice command
				// (type 0) or picture command (any other type) with type 3, which arms the wait
				// dialog and the timer again.
				if (sendTimer != null) sendTimer.cancel();
				sendTimer = null;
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
	 * Type 0 is the full shutdown of media, room, message threads and heartbeat. Other types only
	 * stop media, charging and the service. Media is stopped first in both cases, through exitYY.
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
		// Reached from case 200 when no service exists. The neutral button leads to a second
		// dialog whose reject button ends the session.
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

		// The boardTime message carries type 200 and the current time formatted as
		// yyyy-MM-dd.HH:mm:ss.SSS.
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
		// From here the answer counts as running. The requestVoice loop and receiverConnection's
		// recoverVoice both key on currentTag 1.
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
				myService.answerQuestionStarted(comStudent.getUserId()+"",bllTeacher.getUserId()+"",comCourse.getCourseId()+"",Conts.getCurTime());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		wakeLock.acquire(); //*锁屏时能够继续执行,保持屏幕恒亮
	}

	@Override
	protected void onPause() {
		super.onPause();
		wakeLock.release();
	}
	
	/**
	 * Only closes the loading dialog from onCreate.
	 */
	private void killProcess(){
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
			
			// Shown for code 333 with the student's name.
			pPopupWindow = new RecoderErrorPopupWindow(pView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,stuName);
			
			try {
				pPopupWindow.showAtLocation((View) findViewById(R.id.main), Gravity.CENTER, 0, 100);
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
		// onCreate calls this, so Looper.myLooper is the main looper and the SDK's UI events come
		// back on the main thread.
		mUIEventHandler = new UIEventHandler(Looper.myLooper());
		UIEventHandler.setActivity(this);
		UIEventHandler.setHanlder(handler);
		JniManager.setHanlder(mUIEventHandler);
		JniManager.getInstance();
    }
	/**
	 * Registered at most once. unRegisterConnReceiver sets the field to null, so the receiver can
	 * be registered again later.
	 */
	private void registerConnReceiver() {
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
            byte[] parts = InetAddress.getByName(ipString).getAddress(); 
            // 按小端序把IPv4地址拼成int
            int ip = 0;
            ip += (((int)parts[3]) << 24) & 0xFF000000;
            ip += (((int)parts[2]) << 16) & 0x00FF0000;
            ip += (((int)parts[1]) << 8) & 0x0000FF00;
            ip += ((int)parts[0]) & 0x000000FF;
            short port = Integer.valueOf(portString).shortValue();
            
            JniManager.getInstance().nativeSetIMProxyAddr(ip, port);
            
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/** SDK内部请求打印 */
	public void sendNotice(String notice) {
		Log.e("YYTAG", notice);
	}
	
	/**
	 * Stores a channel descriptor: type 0 is audio and any other type is video. called true marks
	 * the answering side, false the calling side.
	 */
	public void setChannalInfo(ChannalMessage msg, boolean called, int type){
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
					// The last audio entry (mType 0) wins, and its server list goes to the media
					// object with op 301. Video entries are ignored.
					ChannalMessage MediaMSlist = null;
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
	 /**
	  * Same as onRegetChannelRes but with op 305, the code connectMedia also uses for its server
	  * list.
	  */
	 public void onResetChannelReq(ArrayList<ChannalMessage> serverList)
					{
					 Log.v(LOG_TAG, "Enter onResetChannelReq serverList.size():" + serverList.size());
					 ChannalMessage MediaMSlist = null;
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
			// Only audio (type 0) is handled. Capture is stopped before the disconnect.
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
	
	/**
	 * Configures and connects the audio channel from a ChannalMessage. Only type 0 with a non-null
	 * message does anything, and mMedia must already exist (startAudioService). It uses two
	 * connections when the message lists more than one server, VAD 1200 and 400, the mixer
	 * according to mixerEnabled, 16000 as the encoder rate, buffer sizes 120 and 3000, and
	 * jitter-buffer delays from 80 to 1000.
	 */
	public void connectMedia(int type, ChannalMessage msg) {
		if(msg != null){
			try {
				if(0 == type){
					// The listeners are set before connect, so the first status change reaches
					// myinterface.
					mMedia.setMediaReadyListener(myinterface);
					mMedia.setOnSpeakerChangeListener(mSpeakerChangeListener);
					mMedia.prepare(msg.mUid, msg.mSid, msg.mSid, msg.mCookie, msg.mTimestamp, 220090707);
					mMedia.networkOP(305, msg.mServerList);
					mMedia.setConnectionNumber(msg.getServerSize() > 1 ? 2 : 1);
					mMedia.setVadConfig(1200, 400);
					mMedia.enableMixer(mixerEnabled);
					mMedia.setMicType(1);
					mMedia.setEncoderType(2, 16000, false);
					mMedia.setBufferSize( 120, 3000 );
					mMedia.setJBMaxDelay( 1000 );
					mMedia.setJBMinDelay( 80 );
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
		// The bound callback only logs.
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
		
		// Disconnects, stops capture, turns off file recording and releases, in that order. mMedia
		// is then null, so a second call does nothing.
		try {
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
	
	/**
	 * Called by both exitYY and onDestroy. The null check makes the second call do nothing.
	 */
	private void unRegisterConnReceiver() {
		if (mConnReceiver != null) {
			unregisterReceiver(mConnReceiver);
			mConnReceiver = null;
		}
	}
	
	/**
	 * Stops the native epoll loop, the connectivity receiver and the media service, then turns off
	 * the speakerphone that onCreate turned on.
	 */
	public void exitYY() {
		
		Log.v(LOG_TAG, "[YYRecoder] exitYY");
		
		/** release YY epoll resources */
		JniManager.getInstance().nativeStopEpoll();
		
		unRegisterConnReceiver();
		stopAudioService();
		
		/** 重新设置speakerphone为off */
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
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
						// OK leads to the same shutdown as a failed login (code 2222).
						Message m = new Message();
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

    /**
     * Listener for new chats. Each chat gets a MessageListener that parses the body as a
     * QAMessage, reads the inner MessageType from its content and posts types 200, 203, 204, 206,
     * 300 and 505 to the handler under the same code. Messages with no body, or with no inner
     * type, are ignored.
     */
    private class ChatListener implements ChatManagerListener {

        @Override
        public void chatCreated(Chat chat, boolean arg1) {
            chat.addMessageListener(new MessageListener() {
                @Override
                public void processMessage(Chat c, org.jivesoftware.smack.packet.Message msg) {
                    Log.d("PADPaintActivity","ChatListener====msg.getBody()===>:"+msg.toXML());
                    if (msg.getBody() != null) {
                        QAMessage qam = QAMessage.fromJson(msg.getBody());
                        com.calvovel.bean.MessageType mt = com.calvovel.bean.MessageType.getJson(qam.getContent());
                        Log.d("PADPaintActivity", "ChatListener=getFrom=>" + msg.getFrom());
                        Log.d("PADPaintActivity", "ChatListener=etType=>" + qam.getType());
                        if (mt != null) {
                            Log.e("MessageType=getType=>", "" + mt.getType());
                            Log.e("QAMessage=getType=>", "" + qam.getType());
                            if (mt.getType() == 200) {
                                System.out.println("收到点对点消息200");
                                // No chat with a teacher yet: take the teacher id from the sender
                                if (RealTimeAnswerPADPaintActivity.this.chat == null) {
                                    String formUser = msg.getFrom();
                                    // The sender looks like "123@server/android"; the part before
                                    // "@" is the teacher id "123".
                                    chatTeacherStr = formUser.substring(0, formUser.indexOf("@"));
                                    initChatTeacherInfo(chatTeacherStr);
                                }
                                // The teacher's answer id replaces the local one.
                                answerSerialNumber = mt.getAnswerId();
                                Message message = new Message();
                                message.arg1 = 200;
                                handler.sendMessage(message);
                            } else if (mt.getType() == 203) {
                                System.out.println("收到点对点消息203");
                                Message message = new Message();
                                message.arg1 = 203;
                                handler.sendMessage(message);
                            } else if (mt.getType() == 204) {
                                System.out.println("收到点对点消息204");
                                Message message = new Message();
                                message.arg1 = 204;
                                handler.sendMessage(message);
                            } else if (mt.getType() == 206) {
                                System.out.println("\u93c0\u8dfa\u57cc\u9410\u7470\ue1ee\u9410\u89c4\u79f7\u93ad?06");
                                String formUser = msg.getFrom();
                                chatTeacherStr = formUser.substring(0, formUser.indexOf("@"));
                                initChatTeacherInfo(chatTeacherStr);
                                Message message = new Message();
                                message.arg1 = 206;
                                handler.sendMessage(message);
                            } else if (mt.getType() == 300) {
                            	Message mg = new Message();
                            	mg.arg1 = 300;
                            	handler.sendMessage(mg);
                            } else if (mt.getType() == 505) {
                            	Message mg = new Message();
                            	mg.arg1 = 505;
                            	handler.sendMessage(mg);
                            }
                        }
                    }
                }
            });
        }
    }

	/**
	 * 快客按钮监听器
	 */
    public class ClickListener implements View.OnClickListener {
        /**
         * Tool taps are ignored while a clip is playing or being recorded, and before the board
         * exists. Each tool click clears the other tools' toggle flags. Scrawl, eraser, shape and
         * file flip their own flag, so a second tap on the same tool deselects it.
         */
        @Override
        public void onClick(final View v) {
            if ((mp == null || !mp.isPlaying()) && (!VoiceRecoder.isMicRecordFlag() || mediaRecorder == null)) {
                if (paintView != null) {
                    switch (v.getId()) {
                        case R.id.goDarwBoard:
                            nextBoard();
                            break;
                        case R.id.backDarwBoard:// 后退
                            goBackBorad();
                            break;
                        case R.id.show_top_menu:
                            showOrHideTopMenu(1);
                            break;
                        case R.id.mainBackBtn:
                            showWindow(v);
                            break;
                        case R.id.scrawlView:
                            defaultBackGround();
                            clickAgainEraserFlag = false;            //橡皮擦
                            clickAgainFileFlag = false;                //文件
                            clickAgainShapeFlag = false;            //图形
                            // With the pen toggled off in full screen, tool 7 is chosen.
                            clickAgainScrawFlag = !clickAgainScrawFlag ? true : false;
                            if(!clickAgainScrawFlag && MySet.drawFullFlag){
                                paintView.activeTool = 7;
                                Log.i("PADPaintActivity", "scraw set activeTool zhizhen");
                            }
                            showWindow(v);
                            break;
                        case R.id.eraserView:
                            defaultBackGround();
                            clickAgainScrawFlag = false;
                            clickAgainFileFlag = false;
                            clickAgainShapeFlag = false;
                            clickAgainEraserFlag = !clickAgainEraserFlag ? true : false;
                            if (clickAgainEraserFlag) {
                                // 点击之后的状态
                                eraserView.setImageDrawable(null);
                                eraserView.setBackgroundResource(R.drawable.menu_erase_selected);
                                // Eraser on selects tool 8; eraser off returns to tool 7.
                                paintView.activeTool = 8;
                            } else {
                                eraserView.setImageDrawable(null);
                                eraserView.setBackgroundResource(R.drawable.menu_2);
                                paintView.activeTool = 7;
                                Log.i("PADPaintActivity", "erase menu set activeTool zhizhen");
                            }
                            if (popupWindow != null && popupWindow.isShowing()) {
                                popupWindow.dismiss();
                                popupWindow = null;
                            }
                            break;
                        case R.id.shapeView:
                            defaultBackGround();
                            clickAgainScrawFlag = false;
                            clickAgainFileFlag = false;
                            clickAgainEraserFlag = false;
                            clickAgainShapeFlag = !clickAgainShapeFlag ? true : false;
                            if (clickAgainShapeFlag) {
                                shapeView.setImageDrawable(null);
                                shapeView.setBackgroundResource(R.drawable.menu_shape_selected);
                                // 点击之后的状态
                            } else {
                                shapeView.setImageDrawable(null);
                                shapeView.setBackgroundResource(R.drawable.menu_3);
                            }
                            // After a second tap the flag is false, so the popup is closed;
                            // otherwise showWindow opens it.
                            if (popupWindow != null && clickAgainShapeFlag == false) {
                                popupWindow.dismiss();
                                popupWindow = null;
                            } else {
                                showWindow(v);
                            }
                            break;
                        case R.id.cameraView:
                            defaultBackGround();
                            clickAgainScrawFlag = false;
                            clickAgainShapeFlag = false;
                            clickAgainEraserFlag = false;
                            clickAgainFileFlag = false;
                            if (popupWindow != null) {
                                popupWindow.dismiss();
                                popupWindow = null;
                            }
                            doCamera();// 调用照相机
                            break;
                        case R.id.localImage:
                            defaultBackGround();
                            clickAgainScrawFlag = false;
                            clickAgainShapeFlag = false;
                            clickAgainEraserFlag = false;
                            clickAgainFileFlag = !clickAgainFileFlag ? true : false;
                            if (clickAgainFileFlag) {
                                localView.setImageDrawable(null);
                                localView.setBackgroundResource(R.drawable.menu_file_selected);
                            } else {
                                localView.setImageDrawable(null);
                                localView.setBackgroundResource(R.drawable.menu_5);
                            }
                            if (popupWindow != null && clickAgainFileFlag == false) {
                                popupWindow.dismiss();
                                popupWindow = null;
                            } else {
                                showWindow(v);
                            }
                            break;
                        case R.id.soundView:
                            defaultBackGround();
                            clickAgainScrawFlag = false;
                            clickAgainShapeFlag = false;
                            clickAgainEraserFlag = false;
                            clickAgainFileFlag = false;
                            showWindow(v);
                            break;
                        case R.id.volumeImg:
                            showWindow(v);
                            break;
                        case R.id.button_hide:
                            showOrHideTopMenu(0);
                            break;
                    }
                }
            }
        }

        /**
         * Shows the previous board. It recycles the current board's bitmap, swaps in board index-1
         * with a reloaded background, updates the room index and the page controls, and sends an
         * operType 1 command with the board's JSON. It does nothing on page 0.
         */
        public void goBackBorad() {
            if( paintView.getBoardIndex()!= 0){//当前不是开始板  就返回前一个board
                paintView.recycleBitmap();
                paintViewLayout.removeView(paintView);

                DrawBoard db = (DrawBoard) tutorRoom.getDrawBoards().get(paintView.getBoardIndex()-1);
                    // A new BackImage is built from the path because this board's bitmap may have
                    // been recycled when the user left it.
                    BackImage img = new BackImage(db.getBackImage().getPicPath());
                    db.setBackImage(img);

                db.handler = handler;
                paintView = db;
                setPaintViewOnClickListener();
                tutorRoom.setCurrentBoardIndex(paintView.getBoardIndex());
                paintView.outMsgThread = outMsgThread;
                paintView.inMsgThread = inMsgThread;
                paintViewLayout.addView(paintView);

                if( paintView.getBoardIndex()== 0){
                    backDrawBoard.setVisibility(View.GONE);
                }else{
                    backDrawBoard.setVisibility(View.VISIBLE);
                }
                if( tutorRoom.getDrawBoards().size() == paintView.getBoardIndex() + 1){
                    goDrawBoard.setImageResource(R.drawable.add_board);
                }else{
                    goDrawBoard.setImageResource(R.drawable.go_board);
                }
                pageinfo.setText("第" + (paintView.getBoardIndex() + 1)+"页/共"+tutorRoom.getDrawBoards().size()+"页");
                paintViewLayout.postInvalidate();

                Command command = new Command();
                command.setType(Short.valueOf("0"));
                command.setOperType(Short.valueOf("1"));
                command.setOperTime(Conts.getCurTime());
                command.setBoardId(paintView.getBoardId());
                command.setObjectType(0);
                command.setSaved(false);
                command.setObjectJSON(paintView.toJSON());
                String commandStr = Command.toJSON(command);

                Message message = new Message();
                message.obj = commandStr;
                outMsgThread.getOutMsgotherHandler().sendMessage(message);

                System.out.println(tutorRoom.getCurrentBoardIndex()+"\u5f53\u524d\u767d\u677f\u7d22\u5f15\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
                }
            }
		
		/**
		 * On the last page it adds a new board, unless that page has no shapes and no background.
		 * It then sends an operType 0 command followed by an operType 1 command for the new board.
		 * On any other page it moves to the next board in the same way goBackBorad moves back.
		 */
		public void nextBoard() {

			paintView.recycleBitmap();

			if (tutorRoom.getDrawBoards().size() == paintView.getBoardIndex() + 1) // 如果为最后一个画板那么添加一页
			{

				DrawBoard dBoard = tutorRoom.getDrawBoards().get(tutorRoom.getDrawBoards().size() - 1);
				List<Shape> list = dBoard.graphicsList.getDrawList();
				// Example: a blank last page whose picture path is "" shows a toast instead of
				// adding a page.
				if (!dBoard.graphicsList.isHasShape(list) && "".equals(dBoard.getBackImage().getPicPath())) {
					showToast("当前白板为空,不允许添加白板");
				} else {
					DrawBoard db = new DrawBoard(RealTimeAnswerPADPaintActivity.this, tutorRoom.getDrawBoards().size(), handler);
					paintViewLayout.removeView(dBoard);
					tutorRoom.addDrawBoard(db);
					paintView = db;
					setPaintViewOnClickListener();
					tutorRoom.setCurrentBoardIndex(paintView.getBoardIndex());
					paintView.outMsgThread = outMsgThread;
					paintView.inMsgThread = inMsgThread;
					paintViewLayout.addView(paintView);

					if (paintView.getBoardIndex() == 0)
						backDrawBoard.setVisibility(View.GONE);
					else
						backDrawBoard.setVisibility(View.VISIBLE);

					if ((tutorRoom.getDrawBoards().size() == paintView.getBoardIndex() + 1))
						goDrawBoard.setImageResource(R.drawable.add_board);
					else
						goDrawBoard.setImageResource(R.drawable.go_board);

					pageinfo.setText("第" + (paintView.getBoardIndex() + 1) + "页/共" + tutorRoom.getDrawBoards().size() + "页");

					paintViewLayout.postInvalidate(); // 强制画面重绘

					Command command = new Command();
					command.setType(Short.valueOf("0"));
					command.setOperType(Short.valueOf("0"));
					command.setOperTime(Conts.getCurTime());
					String bid = paintView.getBoardId();
					command.setBoardId(bid);
					command.setObjectType(0);
					command.setSaved(false);
					command.setObjectJSON(paintView.toJSON());
					String commandStr = Command.toJSON(command);
					Message message = new Message();
					message.obj = commandStr;
					System.out.println("学生新增白板时时间"+Conts.getCurTime());
					outMsgThread.getOutMsgotherHandler().sendMessage(message);

					Command cmd = new Command();
					cmd.setType(Short.valueOf("0"));
					cmd.setOperType(Short.valueOf("1"));
					cmd.setOperTime(Conts.getCurTime());
					String bd = paintView.getBoardId();
					cmd.setBoardId(bd);
					cmd.setObjectType(0);
					cmd.setSaved(false);
					cmd.setObjectJSON(paintView.toJSON());
					String cmdStr = Command.toJSON(cmd);
					Message msg = new Message();
					msg.obj = cmdStr;
					outMsgThread.getOutMsgotherHandler().sendMessage(msg);

					paintView.activeTool = 6;
				}

			} else {
				paintViewLayout.removeView(tutorRoom.getDrawBoards().get(paintView.getBoardIndex()));

				DrawBoard db = tutorRoom.getDrawBoards().get(paintView.getBoardIndex() + 1);
				db.handler = handler;
				BackImage img = new BackImage(db.getBackImage().getPicPath());
				db.setBackImage(img);
				paintView = db;
				setPaintViewOnClickListener();
				tutorRoom.setCurrentBoardIndex(paintView.getBoardIndex());
				paintView.outMsgThread = outMsgThread;
				paintView.inMsgThread = inMsgThread;
				paintViewLayout.addView(paintView);

				if (paintView.getBoardIndex() == 0)
					backDrawBoard.setVisibility(View.GONE);
				else
					backDrawBoard.setVisibility(View.VISIBLE);

				if ((tutorRoom.getDrawBoards().size() == paintView.getBoardIndex() + 1))
					goDrawBoard.setImageResource(R.drawable.add_board);
				else
					goDrawBoard.setImageResource(R.drawable.go_board);

				pageinfo.setText("第" + (paintView.getBoardIndex() + 1) + "页/共" + tutorRoom.getDrawBoards().size() + "页");

				paintViewLayout.postInvalidate(); // 强制画面重绘

				Command command = new Command();
				command.setType(Short.valueOf("0"));
				command.setOperType(Short.valueOf("1"));
				command.setOperTime(Conts.getCurTime());
				String bid = paintView.getBoardId();
				command.setBoardId(bid);
				command.setObjectType(0);
				command.setSaved(false);
				command.setObjectJSON(paintView.toJSON());
				String commandStr = Command.toJSON(command);
				Message message = new Message();
				message.obj = commandStr;
				outMsgThread.getOutMsgotherHandler().sendMessage(message);

				System.out.println(tutorRoom.getCurrentBoardIndex() + "当前白板索引！！！！！！！！！！！！！！！！！！");
			}
		}
		
		public void setFullScreenErro() {
			MySet.drawFullFlag = false;
			paintView.drawMode = DrawBoard.DrawBoardModeEnum.view;
			MySet.rate = 1;
			isEdit = false;
		}
		
		/**
		 * Enters full-screen edit mode. It snapshots the board for quick-select, sets the scale
		 * factors to 1.02 by 1.19 and rate to 2, restores the pan origin during a scale-change
		 * rebuild, picks a drawing tool, resizes the layouts and shows the five pan buttons.
		 * jumpType 0 sets jumpFillScreenFlag.
		 */
		public void answerMax(int jumpType) {
			getScaleBitMap();

			MySet.widthScale = 1.02;
			MySet.heightScale = 1.19;
			
			if(jumpType == 0) {
				MySet.jumpFillScreenFlag = true;
			}else {
				MySet.jumpFillScreenFlag = false;
			}
				
			paintView.handler = handler;
			init_Quick_Selected_Resources();
			paintView.drawMode = DrawBoard.DrawBoardModeEnum.edit;

			MySet.rate = 2;
			Log.e("YYTAG", " x: " + MySet.rate*MySet.widthScale + " y: " + MySet.rate*MySet.heightScale);
			// 拷贝原点坐标
			if(!MySet.isScaleChangeLoop) {
				// A fresh entry starts at (0, 0); a scale-change rebuild keeps the origin that
				// quit_FullAnswerRoom saved.
				MySet.originPoint = new Point(0, 0);
			}else {
				MySet.originPoint = new Point(oriBackPopPoint.x, oriBackPopPoint.y);
			}

			System.out.println("进入全屏模式初始化画板>original>>>>>>>>>" + MySet.originPoint.x + "," + MySet.originPoint.y);
			MySet.quitFillScreenFlag = false;

			paintView.postInvalidate(); // 强制画面重绘
			Log.e("==shap activeTool ==>", paintView.activeTool+"");
			// Tool 9 becomes 6, and any tool other than 6 or 8 becomes 7, so full screen always
			// ends with tool 6, 7 or 8 active.
			if(paintView.activeTool == 9)
				paintView.activeTool = 6;
			if(!(paintView.activeTool == 6 || paintView.activeTool == 8)) {
				paintView.activeTool = 7;	
			}
			
			init_Edit_AnswerRoom();
			
			showAddButton();
		}
		
		/**
		 * Acts only in full-screen mode. It collapses the title, top, left and right panels, lets
		 * the left board column fill the width and sets the middle and side heights to 714 dp,
		 * which is 1071 pixels at density 1.5. On the first call (initArrayFlag false) it saves
		 * each panel's measured size in layoutW and layoutH for quit_FullAnswerRoom to restore.
		 */
		private void init_Edit_AnswerRoom() {
			float scale = getResources().getDisplayMetrics().density;
			if(MySet.drawFullFlag) {
				ViewGroup.LayoutParams layoutParams;
				allLayout = (LinearLayout) findViewById(R.id.paint_layout);
				RelativeLayout.LayoutParams relayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				relayoutParams.topMargin = 0;
				allLayout.setLayoutParams(relayoutParams);
				if(!initArrayFlag) {
					titleLayout = (LinearLayout) findViewById(R.id.t_layout); // 头部布局
					layoutW[0] = titleLayout.getMeasuredWidth();
					layoutH[0] = titleLayout.getMeasuredHeight();
					 layoutParams = titleLayout.getLayoutParams();
					 layoutParams.height = 0;
					titleLayout.setLayoutParams(layoutParams);
				}else {
					titleLayout = (LinearLayout) findViewById(R.id.t_layout); // 头部布局
					 layoutParams = titleLayout.getLayoutParams();
					 layoutParams.height = 0;
					titleLayout.setLayoutParams(layoutParams);
				}
				
				inserLayout = (LinearLayout) findViewById(R.id.inser_color_layout); // 颜色布局
				if(!initArrayFlag) {
					layoutW[6] = inserLayout.getMeasuredWidth();
					layoutH[6] = inserLayout.getMeasuredHeight();
				}
				layoutParams = inserLayout.getLayoutParams();
				layoutParams.height = 0;
				
				leftBoardLayout = (LinearLayout) findViewById(R.id.left_board_layout); // 左边按钮布局
				if(!initArrayFlag) {
					layoutH[4] = leftBoardLayout.getMeasuredHeight();
					layoutW[4] = leftBoardLayout.getMeasuredWidth();
				}
				layoutParams = leftBoardLayout.getLayoutParams();
				layoutParams.width = ViewGroup.LayoutParams.FILL_PARENT;
				leftBoardLayout.setLayoutParams(layoutParams);
				
				subFrameLayout = (LinearLayout) findViewById(R.id.sub_frame_layout); // 中部布局
				if(!initArrayFlag) {
					layoutH[7] = subFrameLayout.getMeasuredHeight();
					layoutW[7] = subFrameLayout.getMeasuredWidth();
				}
				layoutParams = subFrameLayout.getLayoutParams();
				layoutParams.height = (int) (714.0F * scale);
				subFrameLayout.setLayoutParams(layoutParams);
				
				paintLayout = (LinearLayout) findViewById(R.id.paintViewLayout); // 画板布局
				layoutParams = paintLayout.getLayoutParams();
				layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
				paintLayout.setLayoutParams(layoutParams);
				
				topLayout = (LinearLayout) findViewById(R.id.top_frame_layout); // 顶部布局
				if(!initArrayFlag) {
					layoutH[1] = topLayout.getMeasuredHeight();
					layoutW[1] = topLayout.getMeasuredWidth();
				}
				layoutParams = topLayout.getLayoutParams();
				layoutParams.height = 0;
				topLayout.setLayoutParams(layoutParams);
				
				leftLayout = (LinearLayout) findViewById(R.id.left_frame_layout); // 左侧布局
				if(!initArrayFlag) {
					layoutW[2] = leftLayout.getMeasuredWidth();
					layoutH[2] = leftLayout.getMeasuredHeight();
				}
				layoutParams = leftLayout.getLayoutParams();
				layoutParams.width = 0;
				layoutParams.height = (int) (714.0F * scale);
				leftLayout.setLayoutParams(layoutParams);
				
				rightLayout = (LinearLayout) findViewById(R.id.right_frame_layout); // 右侧布局
				if(!initArrayFlag) {
					layoutW[3] = rightLayout.getMeasuredWidth();
					layoutH[3] = rightLayout.getMeasuredHeight();
				}
				layoutParams = rightLayout.getLayoutParams();
				layoutParams.width = 0;
				layoutParams.height = (int) (714.0F * scale);
				rightLayout.setLayoutParams(layoutParams);
				
			}
			backFlag = false;
			initArrayFlag = true;
		}

		/**
		 * During a scale-change rebuild with the buttons already built, it returns at once.
		 * Otherwise it builds five fresh popups, attaches the pan touch listener and shows them.
		 */
		protected void showAddButton() {
			if(MySet.isScaleChangeLoop&&initExtraFlag) return;

			init_ExtraButton_Resource();
			init_ExtraButton_Listeners();
			backPageButton.setOnTouchListener(addButtonListener);
			upPageButton.setOnTouchListener(addButtonListener);
			downPageButton.setOnTouchListener(addButtonListener);
			leftPageButton.setOnTouchListener(addButtonListener);
			rightPageButton.setOnTouchListener(addButtonListener);
			// shown over the board's edges, right of the tool column: back, up, down, left, right
			// (quit_FullAnswerRoom dismisses them)
			int[] edges = { Gravity.RIGHT | Gravity.TOP, Gravity.TOP, Gravity.BOTTOM, Gravity.LEFT, Gravity.RIGHT };
			for (int i = 0; i < addPop.length; i++)
				addPop[i].showAtLocation((View) findViewById(R.id.main), edges[i], i == 3 ? findViewById(R.id.left_board_layout).getWidth() : 0, 0);
		}
		
		
		/**
		 * 全屏下新增按钮初始化，并放入在五个PopupWindow中
		 */
		public void init_ExtraButton_Resource(){
			// The order in addPop (back, up, down, left, right) must match the gravity array in
			// showAddButton.
			LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View returnBack = layoutInflater.inflate(R.layout.back, null);	
			PopupWindow backWindow = new PopupWindow(returnBack, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			backPageButton = (ImageButton)backWindow.getContentView().findViewById(R.id.back);	
			backWindow.setOutsideTouchable(true);
			addPop[0] = backWindow;


			View upPage = layoutInflater.inflate(R.layout.up_page, null);	
			PopupWindow upWindow = new PopupWindow(upPage, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			upPageButton = (ImageButton)upWindow.getContentView().findViewById(R.id.up_page);	
			upWindow.setOutsideTouchable(true);
			addPop[1] = upWindow;


			View downPage = layoutInflater.inflate(R.layout.down_page, null);	
			PopupWindow downWindow = new PopupWindow(downPage, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			downPageButton = (ImageButton)downWindow.getContentView().findViewById(R.id.down_page);	
			downWindow.setOutsideTouchable(true);
			addPop[2] = downWindow;


			View leftPage = layoutInflater.inflate(R.layout.left_page, null);	
			PopupWindow leftWindow = new PopupWindow(leftPage, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			leftPageButton = (ImageButton)leftWindow.getContentView().findViewById(R.id.left_page);	
			leftWindow.setOutsideTouchable(true);
			addPop[3] = leftWindow;


			View rightPage = layoutInflater.inflate(R.layout.right_page, null);	
			PopupWindow rightWindow = new PopupWindow(rightPage, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rightPageButton = (ImageButton)rightWindow.getContentView().findViewById(R.id.right_page);	
			rightWindow.setOutsideTouchable(true);
			addPop[4] = rightWindow;

			initExtraFlag = true;
		}
		
		
		/**
		 * 创建全屏下新增按钮的触摸监听
		 */
		private void init_ExtraButton_Listeners() {
			// Pressing a pan button starts the drag timer, and releasing it stops the timer. The
			// back button ignores the press and acts on release by leaving full screen. Returning
			// true consumes every event.
			addButtonListener = new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int temp = v.getId();
					switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						if(temp != R.id.back) drag_Touch_Down(temp);
						break;
					case MotionEvent.ACTION_UP :
						drag_Touch_Up(temp);
						break;
					default:break;
					}			
					return true;
				}
			};
		}
		
		/**
		 * Ends the pan. Back leaves full screen; any other button posts code 10 to refresh the
		 * quick-select marker.
		 */
		private void drag_Touch_Up(int _id) {
			dragTouchFlag = false;
			loopDragFlag = true;
			if(_id == R.id.back){
				quit_FullAnswerRoom();
			}else {
				upDate_BackSelected();
			}
		}
		
		private void drag_Touch_Down(int _id) {
			loopDragFlag = true;
			dragTouchFlag = true;
			drag_Screen(_id);
		}

		/**
		 * 访问sd卡中图片
		 * @param type 为3时不更换白板背景
		 */
		public void localCamareImage(int type) {
			
			/**
			 * 标记需要去服务器端下载图片
			 */
			MySet.downOk = false;

			// Unless the student is still waiting in the queue, this shows the wait dialog and
			// arms the 40-second resend check, which posts 701.
			if (currentTag !=0){
				if(proBar != null && proBar.isShowing())  proBar.dismiss();
				proBar=  null;
				proBar = ProgressDialog.show(RealTimeAnswerPADPaintActivity.this,
							"等待对方确认                                    ", "请稍候...", true, false);
				
				//对方40秒内未确认时通知重发
				if(sendTimer !=null)sendTimer.cancel();
				sendTimer = null;
				sendTimer = new Timer();
				sendTask = new TimerTask(){
						@Override
						public void run(){
							if(!MySet.downOk){
								Message msgResend = new Message();
						        msgResend.arg1 = 701;
						        handler.sendMessage(msgResend);
							}
						}
					};
				// First run after 40000 ms, then a period of about 2.8 hours, so in practice it
				// fires once.
				sendTimer.schedule(sendTask, 40000,10000000);
			}			
			
			// Type 3 arms the dialog and timer and resends the saved picture command; the board
			// background is left alone.
			if(type == 3){
				// Message.obtain copies picMsgBack, so the saved message itself is never queued
				// and can be resent again.
				outMsgThread.getOutMsgotherHandler().sendMessage(Message.obtain(picMsgBack));
			}
			if(type != 3){
				defaultBackGround();
				clickAgainFileFlag = false;
				clickAgainScrawFlag = false;
				clickAgainShapeFlag = false;
				clickAgainEraserFlag = false;
				BackImage backImage = new BackImage(cameraPath);
				DrawBoard dBoard = (DrawBoard)tutorRoom.getDrawBoards().get(tutorRoom.getDrawBoards().size()-1);
				
				List<Shape> DrawList = dBoard.graphicsList.getDrawList();
				// A new board is added when the last board has shapes, or when it has no shapes
				// but already has a background. Only a blank board without a picture takes the
				// photo directly. For example, a blank last page gets the photo as its background,
				// while a drawn-on last page sends the photo to a new page.
				if(dBoard.graphicsList.isHasShape(DrawList)
					 ||DrawList !=null && DrawList.size() == 0 
					 && !"".equals(dBoard.getBackImage().getPicPath())){
					
					DrawBoard db = new DrawBoard(RealTimeAnswerPADPaintActivity.this, tutorRoom.getDrawBoards().size(), handler);
					db.setBackImage(backImage);
					paintViewLayout.removeView(paintView);
					tutorRoom.addDrawBoard(db);
					MySet.boardId = paintView.getBoardId();			
					paintView = db;
					setPaintViewOnClickListener();
			        tutorRoom.setCurrentBoardIndex(paintView.getBoardIndex());
					paintView.outMsgThread = outMsgThread;
					paintView.inMsgThread = inMsgThread;
					paintViewLayout.addView(paintView);
					paintView.invalidate();
						
					//通知服务器端新增白板信息
					Command command = new Command();
					command.setType(Short.valueOf("0"));
					command.setOperType(Short.valueOf("0"));
					command.setOperTime(Conts.getCurTime());
					command.setBoardId(paintView.getBoardId());
					command.setObjectType(0);
					command.setSaved(false);
					command.setObjectJSON(paintView.toJSON());
					String commandStr = Command.toJSON(command);
					Message message = new Message();
					message.obj = commandStr;
					outMsgThread.getOutMsgotherHandler().sendMessage(message);
							
					//同步服务器白板的信息
					Command cmd = new Command();
					cmd.setType(Short.valueOf("0"));
					cmd.setOperType(Short.valueOf("1"));
					cmd.setOperTime(Conts.getCurTime());
					cmd.setBoardId(paintView.getBoardId());
					cmd.setObjectType(0);
					cmd.setSaved(false);
					cmd.setObjectJSON(paintView.toJSON());
					String cmdStr = Command.toJSON(cmd);
					Message msg = new Message();
					msg.obj = cmdStr;
					outMsgThread.getOutMsgotherHandler().sendMessage(msg);

					if(paintView.getBoardIndex()==0){
						backDrawBoard.setVisibility(View.GONE);
					}else{
						backDrawBoard.setVisibility(View.VISIBLE);
					}
					if(tutorRoom.getDrawBoards().size() == paintView.getBoardIndex()+1){
						goDrawBoard.setImageResource(R.drawable.add_board);
					}else{
						goDrawBoard.setImageResource(R.drawable.go_board);
					}
					pageinfo.setText("第" + (paintView.getBoardIndex() + 1) + "页/共"+ tutorRoom.getDrawBoards().size() + "页");
					
					// Only the part from "images" on is sent to the teacher. For example,
					// ".../drtv-tutor-online/images/room-42-7/a.jpg" becomes
					// "images/room-42-7/a.jpg".
					int index = cameraPath.indexOf("images");
					String cmdPicPath = cameraPath.substring(index);
					
					/**
					 * 发送图片命令
					 */
					Command cmd1 = new Command();
					cmd1.setType(Short.valueOf("1"));
					cmd1.setOperType(Short.valueOf("0"));
					cmd1.setOperTime(Conts.getCurTime());
					cmd1.setBoardId(paintView.getBoardId());
					cmd1.setObjectType(0);
					cmd1.setSaved(false);
					backImage.setPicPath(cmdPicPath);
					cmd1.setObjectJSON(backImage.toJSON());
					String str = Command.toJSON(cmd1);
					Message mg = new Message();
					mg.obj = str;
				
					// Saved for a resend through dialogReSend.
					picMsgBack = null;
					picMsgBack = new Message();
					picMsgBack.obj = str;
							  
					outMsgThread.getOutMsgotherHandler().sendMessage(mg);
				
				}else{
					MySet.boardId = dBoard.getBoardId();
					dBoard.setBackImage(backImage);
					dBoard.postInvalidate();
					
					int index = cameraPath.indexOf("images");
					String cmdPicPath = cameraPath.substring(index);
					
					/**
					 * 发送图片命令
					 */
					Command cmd = new Command();
					cmd.setType(Short.valueOf("1"));
					cmd.setOperType(Short.valueOf("0"));
					cmd.setOperTime(Conts.getCurTime());
					cmd.setBoardId(dBoard.getBoardId());
					cmd.setObjectType(0);
					cmd.setSaved(false);
					backImage.setPicPath(cmdPicPath);
					cmd.setObjectJSON(backImage.toJSON());
					String cmdStr = Command.toJSON(cmd);
					Message msg = new Message();
					msg.obj = cmdStr;
					
					picMsgBack = null;
					picMsgBack = new Message();
					picMsgBack.obj = cmdStr;
					
					outMsgThread.getOutMsgotherHandler().sendMessage(msg);
					
					paintViewLayout.removeView((View)tutorRoom.getDrawBoards().get(paintView.getBoardIndex()));
					dBoard.handler=handler;
					BackImage bi=new BackImage(dBoard.getBackImage().getPicPath());
					dBoard.setBackImage(bi);
					paintView = dBoard;
					setPaintViewOnClickListener();
			        tutorRoom.setCurrentBoardIndex(paintView.getBoardIndex());
					paintView.outMsgThread = outMsgThread;
					paintView.inMsgThread = inMsgThread;
					paintViewLayout.addView(paintView);
					
					if(paintView.getBoardIndex()==0){
						backDrawBoard.setVisibility(View.GONE);
					}else{
						backDrawBoard.setVisibility(View.VISIBLE);
					}
					if(tutorRoom.getDrawBoards().size() == paintView.getBoardIndex()+1){
						goDrawBoard.setImageResource(R.drawable.add_board);
					}else{
						goDrawBoard.setImageResource(R.drawable.go_board);
					}
					pageinfo.setText("第" + (paintView.getBoardIndex() + 1) + "页/共"+ tutorRoom.getDrawBoards().size() + "页");
					paintViewLayout.postInvalidate();
					
					//同步服务器白板的信息
					Command command = new Command();
					command.setType(Short.valueOf("1"));
					command.setOperType(Short.valueOf("0"));
					command.setOperTime(Conts.getCurTime());
					command.setBoardId(paintView.getBoardId());
					command.setObjectType(0);
					command.setSaved(false);
					command.setObjectJSON(paintView.toJSON());
					String commandStr = Command.toJSON(command);
					Message message = new Message();
					message.obj = commandStr;
					outMsgThread.getOutMsgotherHandler().sendMessage(message);
					System.out.println(tutorRoom.getCurrentBoardIndex()+"当前白板索引！！！！！！！！！！！！！！！！！！");
				}
				paintView.activeTool = 6;
			}
		}//end localCamareImage ---------------------------------------------------

		/**
		 * 拖拽时的不同button所做的自己响应事件程序块.
		 * 
		 * @param x
		 *            点击原始点x
		 * @param y
		 *            点击原始点y
		 * @param timeDragCount
		 *            各按钮拖动的次数（运动效果的次数循环）
		 * @param _id
		 *            拖动button的资源Id
		 */
		private void drag_Task(int x, int y, int timeDragCount, int _id) {
			// Moves MySet.originPoint toward an edge, one step per tick. The first tick of a press
			// measures the distance to the edge: y for up, 598 − y for down, x for left and 1003 −
			// x for right. A quarter of that distance is one step. When the distance divides by 4,
			// ticks 1 to 4 each move one step and reach the edge; otherwise only tick 4 moves, by
			// one step plus the remainder. Example: up from y 200 moves 50 per tick down to 0,
			// while up from y 202 waits three ticks and then goes to 150.
			switch (_id) {
			case R.id.up_page:
				if (loopDragFlag) {
					maxDistance = y;
					oneDistance = maxDistance / 4;
					loopDragFlag = false;
				}
				if (maxDistance % 4 > 0) {
					if (timeDragCount == 4) {
						MySet.originPoint
								.set(x, y - oneDistance - maxDistance % 4);
					}
				} else {
					MySet.originPoint.set(x, y - oneDistance);
				}
				break;
			case R.id.down_page:
				if (loopDragFlag) {
					maxDistance = 598 - y;
					oneDistance = maxDistance / 4;

					loopDragFlag = false;
				}
				if (maxDistance % 4 > 0) {
					if (timeDragCount == 4) {
						MySet.originPoint
								.set(x, y + oneDistance + maxDistance % 4);
					}
				} else {
					MySet.originPoint.set(x, y + oneDistance);
				}
				break;
			case R.id.left_page:
				if (loopDragFlag) {
					maxDistance = x;
					oneDistance = maxDistance / 4;
					loopDragFlag = false;
				}
				if (maxDistance % 4 > 0) {
					if (timeDragCount == 4) {
						MySet.originPoint
								.set(x - oneDistance - maxDistance % 4, y);
					}
				} else {
					MySet.originPoint.set(x - oneDistance, y);
				}
				break;
			case R.id.right_page:
				if (loopDragFlag) {
					maxDistance = 1003 - x;
					oneDistance = maxDistance / 4;
					loopDragFlag = false;
				}
				if (maxDistance % 4 > 0) {
					if (timeDragCount == 4) {
						MySet.originPoint
								.set(x + oneDistance + maxDistance % 4, y);
					}
				} else {
					MySet.originPoint.set(x + oneDistance, y);
				}
				break;
			default:
				break;
			}
			paintView.postInvalidate();
		}

		// 初始点击后判断是否可以拖动当前抽屉.
		public void check_Be_Drag(int _id) {
			// Blocks a pan that would start at the edge already reached. Down stops at y 714 when
			// the board has a background picture and at 600 without one; right stops at x 1024 or
			// 1000 in the same way; left and up stop at 0.
			switch (_id) {
			case R.id.down_page:
				if (paintView.backImage.getBitmap() != null) {
					if (MySet.originPoint.y == 714) {
						dragCanBe = false;
					} else {
						dragCanBe = true;
					}
				} else {
					if (MySet.originPoint.y == 600) {
						dragCanBe = false;
					} else {
						dragCanBe = true;
					}
				}

				break;

			case R.id.right_page:
				if (paintView.backImage.getBitmap() != null) {
					if (MySet.originPoint.x == 1024) {
						dragCanBe = false;
					} else {
						dragCanBe = true;
					}

				} else {
					if (MySet.originPoint.x == 1000) {
						dragCanBe = false;
					} else {
						dragCanBe = true;
					}
				}

				break;

			case R.id.left_page:
				if (MySet.originPoint.x == 0) {
					dragCanBe = false;
				} else {
					dragCanBe = true;
				}
				break;
			case R.id.up_page:
				if (MySet.originPoint.y == 0) {
					dragCanBe = false;
				} else {
					dragCanBe = true;
				}
				break;
			default:
				break;
			}
		}

		/**
		 * 拖动抽屉执行类.
		 * 
		 * @param _id
		 *            抽屉Id
		 */
		private void drag_Screen(int _id) {
			// Each press gets a new timer that ticks every 500 ms, starting after 10 ms. Ticks 1
			// to 4 call drag_Task. The fifth tick, or any tick after release or when the pan is
			// blocked, posts 11 so the UI thread cancels the timer. A full pan therefore takes
			// about two seconds.
			timeDragCount = 0;
			dragTimer = new Timer();
			currentButtonId = _id;
			check_Be_Drag(_id);
			dragTask = new TimerTask() {
				@Override
				public void run() {
					if (dragTouchFlag && dragCanBe) {// 首先判断是否存在另一个拖动事件，其次判断是否可以拖动.
						timeDragCount++;
						if (timeDragCount >= 5) {
							timeDragCount = 0;
							Message msg = new Message();
							msg.arg1 = 11;
							handler.sendMessage(msg);
							dragTouchFlag = false;
							
						} else {
							drag_Task(MySet.originPoint.x,MySet.originPoint.y,timeDragCount, currentButtonId);
						}
					} else {
						timeDragCount = 0;
						Message msg = new Message();
						msg.arg1 = 11;
						handler.sendMessage(msg);
						dragTouchFlag = false;
					}
				}
			};
			dragTimer.schedule(dragTask, 10, 500);
		}

		/** 退出全屏，恢复各布局的原始尺寸. */
		private void quit_FullAnswerRoom() {

			// Restores each panel's saved size, resets the scales, rate and origin, and keeps the
			// origin in oriBackPopPoint. Unless a scale-change rebuild is running, it also
			// dismisses the pan buttons and quick-select popups and sets tool 9. It needs
			// init_Edit_AnswerRoom to have filled the layout fields first.
			isEdit = false;
			MySet.widthScale = 1.000;
			MySet.heightScale = 1.000;
			MySet.quitFillScreenFlag = true;
			System.out.println("drawfullfla" + MySet.drawFullFlag + ",isEdit" + isEdit + ",scalechnage" + MySet.isScaleChange);

			allLayout = (LinearLayout) findViewById(R.id.paint_layout);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = 87;
			allLayout.setLayoutParams(params);

			ViewGroup.LayoutParams layoutParams = inserLayout.getLayoutParams();
			layoutParams.height = layoutH[6];
			layoutParams.width = layoutW[6];
			inserLayout.setLayoutParams(layoutParams);

			ViewGroup.LayoutParams linearParams = titleLayout.getLayoutParams();
			linearParams.height = layoutH[0];
			linearParams.width = layoutW[0];
			titleLayout.setLayoutParams(linearParams);

			ViewGroup.LayoutParams leftBoardLinearParams = leftBoardLayout
					.getLayoutParams();
			leftBoardLinearParams.height = 714;
			leftBoardLinearParams.width = layoutW[4];
			leftBoardLayout.setLayoutParams(leftBoardLinearParams);

			ViewGroup.LayoutParams subFrameLinearParams = subFrameLayout.getLayoutParams();
			subFrameLinearParams.height = layoutH[7];
			subFrameLinearParams.width = layoutW[7];
			subFrameLayout.setLayoutParams(subFrameLinearParams);

			ViewGroup.LayoutParams topLinearParams = topLayout.getLayoutParams();
			topLinearParams.height = layoutH[1];
			topLinearParams.width = layoutW[1];
			topLayout.setLayoutParams(topLinearParams);

			ViewGroup.LayoutParams leftLinearParams = leftLayout.getLayoutParams();
			leftLinearParams.width = layoutW[2];
			leftLinearParams.height = layoutH[2];
			leftLayout.setLayoutParams(leftLinearParams);

			ViewGroup.LayoutParams rightLinearParams = rightLayout.getLayoutParams();
			rightLinearParams.width = layoutW[3];
			rightLinearParams.height = layoutH[3];
			rightLayout.setLayoutParams(rightLinearParams);

			if (!MySet.isScaleChangeLoop) {
			for (int i = 0; i < addPop.length; i++) {
				addPop[i].dismiss();
				initExtraFlag = false;
			}
		}
			if (!MySet.isScaleChangeLoop) {
			selectedPopPoint.set(5, 286);
		}
			if (!MySet.isScaleChangeLoop) {
			if (recDrawPop != null) {
				recDrawPop.dismiss();

			}
			if (quickSelectPop != null) {
				quickSelectPop.dismiss();

			}
			initQuickFlag = false;
		}
			fistGetBitmap = 0;
			MySet.drawFullFlag = false;

			MySet.isScaleChange = false;
			backFlag = true;

			paintView.drawMode = DrawBoard.DrawBoardModeEnum.edit;
			MySet.rate = 1;
			oriBackPopPoint.set(MySet.originPoint.x, MySet.originPoint.y);
			MySet.originPoint = new Point(0, 0);
			if (!MySet.isScaleChangeLoop) {
			paintView.activeTool = 9;
			}
			paintView.invalidate();
			System.out.println("quit_full,..end....");

			if (paintView.getBoardIndex() == 0) {
				backDrawBoard.setVisibility(View.GONE);
			} else {
				backDrawBoard.setVisibility(View.VISIBLE);
			}
			goDrawBoard.setVisibility(View.VISIBLE);
			if (tutorRoom.getDrawBoards().size() == (paintView.getBoardIndex() + 1)) {
				goDrawBoard.setImageResource(R.drawable.add_board);
			} else {
				goDrawBoard.setImageResource(R.drawable.go_board);
			}
		}

		/** 快捷选择初始化资源. */
		protected void init_Quick_Selected_Resources() {
			// Builds the quick-select and marker popups on each full-screen entry; only a
			// scale-change rebuild with them already built skips this. It then shows the latest
			// thumbnail from getScaleBitMap.
			try {
				// 当悬浮窗口初始化后，不再进入初始化代码块.
				if (!MySet.isScaleChangeLoop || !initQuickFlag) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					backView = inflater.inflate(
							R.layout.quick_selected_item, null);
					quickSelectPop = new PopupWindow(backView,
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					if (!isFinishing()) {
						findViewById(R.id.main).post(new Runnable() {
							@Override
							public void run() {
							}

						});
					}
					quickSelectPop.setOutsideTouchable(true);
					viewScaleBottom = (ImageView) quickSelectPop
							.getContentView().findViewById(
									R.id.quick_selected_back_view);

					scaleTopPop = inflater.inflate(
							R.layout.quick_rec_item, null);
					scaleTopPop.clearFocus();

					recDrawPop = new PopupWindow(scaleTopPop,
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					recDrawPop.setOutsideTouchable(true);
					if (!MySet.isScaleChangeLoop) {
					if (!isFinishing()) {
						findViewById(R.id.main).post(new Runnable() {
							@Override
							public void run() {
							}
						});
					}
				} else {
					if (!isFinishing()) {
						findViewById(R.id.main).post(new Runnable() {
							@Override
							public void run() {
							}
						});
					}
				}

					// Releasing a tap on the thumbnail picks the quadrant to show.
					backView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {

							return qucik_Selected_Change(event);

						}
					});
					initQuickFlag = true;

				}

				viewScaleBottom.setImageBitmap(quickBitmap);
			} catch (Throwable etc) {
			Log.e("PADPaintActivity","error",etc);
		}

		}

		/**
		 * 快捷图形选择button被点击后，操作的改动
		 * 
		 * @param event
		 * @return boolean
		 */
		private boolean qucik_Selected_Change(MotionEvent event) {

			// Only ACTION_UP acts. Returning true keeps the rest of the gesture coming to this
			// listener.
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				quickSelected_Touch_Up(event);
				break;
			default:
				break;
			}
			return true;
		}

		/**
		 * Replaces the marker popup with a fresh one for code 10, without showing it.
		 */
		private void update_QuickSelected_Top(Message msg) {
			if (null != recDrawPop)
				recDrawPop.dismiss();
			recDrawPop = new PopupWindow(scaleTopPop, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);

			int x = MySet.originPoint.x;
			int y = MySet.originPoint.y;
		}

		/**
		 * Posts code 10 to the UI handler.
		 */
		public void upDate_BackSelected() {
			Message msg = new Message();
			msg.arg1 = 10;
			handler.sendMessage(msg);
		}

		/**
		 * Rebuilds full screen to refresh the thumbnail. With isScaleChangeLoop set to true,
		 * quit_FullAnswerRoom and answerMax keep the popups and the origin; the flag is cleared
		 * afterwards.
		 */
		public void get_BoardScreen_Bitmap() {
			MySet.isScaleChangeLoop = true;
			quit_FullAnswerRoom();
			MySet.drawFullFlag = true;
			answerMax(0);
			MySet.isScaleChangeLoop = false;

			RealTimeAnswerPADPaintActivity.isEdit = true;
		}

		/**
		 * Maps the release point in the 2 by 2 thumbnail to a quadrant. x from 2 to 72 is column 0
		 * and 73 to 143 is column 1; y from 0 to 58 is row 0 and 59 to 116 is row 1. The origin
		 * becomes column × 1024 and row × 714 with a background picture, or column × 1000 and row
		 * × 600 without one, and code 8 refreshes the thumbnail. Example: a release at (100, 80)
		 * picks cell (1, 1) and moves the origin to (1000, 600) on a plain board. A point outside
		 * these ranges keeps the previous cell.
		 */
		private void quickSelected_Touch_Up(MotionEvent event) {
			int xWidth1 = 2;
			int xWidth2 = 72;
			int xWidth3 = 144;

			int yHeight1 = 0;
			int yHeight2 = 58;
			int yHeight3 = 116;

			int xPos1 = 8;
			int xPos2 = 8 + 70;

			int yPos1 = 44 + 242;
			int yPos2 = 111 + 242;

			try {
				System.out.println("drag selected up......"
						+ RealTimeAnswerPADPaintActivity.this.quickSelectedEnd.x
						+ "," + RealTimeAnswerPADPaintActivity.this.quickSelectedEnd.y);
				if (null != RealTimeAnswerPADPaintActivity.this.recDrawPop) {
					RealTimeAnswerPADPaintActivity.this.recDrawPop.dismiss();
				}
				int x = (int) event.getX();
				int y = (int) event.getY();
				System.out.println("x: y:" + x + "," + y);
				Log.e("drag selected up", "x:" + x + " --y:" + y);
				if (xWidth1 <= x && x <= xWidth2) {
					if (yHeight1 <= y && y <= yHeight2) {
						RealTimeAnswerPADPaintActivity.this.quickClickItem.set(0, 0);
						RealTimeAnswerPADPaintActivity.this.selectedPopPoint
								.set(xPos1, yPos1);
					} else if (yHeight2 < y && y <= yHeight3) {
						RealTimeAnswerPADPaintActivity.this.selectedPopPoint
								.set(xPos1, yPos2);
						RealTimeAnswerPADPaintActivity.this.quickClickItem.set(0, 1);

					}
				} else if (xWidth2 < x && x < xWidth3) {
					if (yHeight1 <= y && y <= yHeight2) {
						RealTimeAnswerPADPaintActivity.this.selectedPopPoint
								.set(xPos2, yPos1);
						RealTimeAnswerPADPaintActivity.this.quickClickItem.set(1, 0);

					} else if (yHeight2 < y && y <= yHeight3) {
						RealTimeAnswerPADPaintActivity.this.selectedPopPoint
								.set(xPos2, yPos2);
						RealTimeAnswerPADPaintActivity.this.quickClickItem.set(1, 1);

					}
				}

				if (RealTimeAnswerPADPaintActivity.this.paintView.backImage.getBitmap() != null) {
					MySet.originPoint = new Point(
							RealTimeAnswerPADPaintActivity.this.quickClickItem.x
									* 1024,
							RealTimeAnswerPADPaintActivity.this.quickClickItem.y
									* 714);
				} else {
					MySet.originPoint = new Point(
							RealTimeAnswerPADPaintActivity.this.quickClickItem.x
									* 1000,
							RealTimeAnswerPADPaintActivity.this.quickClickItem.y
									* 600);
				}
				RealTimeAnswerPADPaintActivity.this.recDrawPop.setOutsideTouchable(true);
				RealTimeAnswerPADPaintActivity.this.paintView.invalidate();
				Message msg = new Message();
				msg.arg1 = 8;
				RealTimeAnswerPADPaintActivity.this.handler.sendMessage(msg);
			} catch (Throwable localThrowable) {
				Log.e("PADPaintActivity", "error", localThrowable);
			}
		}

		/**
		 * Makes sure the room's image folder exists, names the file after the current time down to
		 * milliseconds and asks the camera app to write the photo there. The result comes back in
		 * onActivityResult with request 3023, and cameraPath keeps the file path.
		 */
		private void doCamera() {
			if (FileUtils.isSdExist()) {
				String dirPath = FileUtils.getSDPATH()
						+ "drtv-tutor-online/images" + "/" + "room-"
						+ bllStudent.getUserId() + "-"
						+ bllCourse.getCourseId();

				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				File dirpath = new File(dirPath);
				// list() returns null when the folder does not exist, which leads to mkdirs.
				if (dirpath.list() == null) {
					dirpath.mkdirs();
				}
				SimpleDateFormat dateformat = new SimpleDateFormat(
						"yyyyMMddhhmmss-SSS");
				String filename = dateformat.format(new Date());
				cameraPath = dirPath + "/" + filename + ".jpg";
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(cameraPath)));
				intent.putExtra("answer", "answer_online");
				intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

				startActivityForResult(intent, 3023);
			} else {
				showToast("请确认sd卡是否插入...");
			}
		}
        }

	/**
	 * Room message listener. A message whose resource (the sender's room nick) differs from the
	 * student's user name is forwarded as its raw body to InMsgThread; the student's own echoes
	 * are only counted. Packets with no body are ignored.
	 */
	private class RoomPacketListener implements PacketListener {
		@Override
		public void processPacket(Packet packet) {
			org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;
			if (message.getBody() != null) {
				// parseResource takes the part after "/", so "room@service/nick" gives "nick".
				String sendUser = StringUtils.parseResource(packet.getFrom());
				Log.i("rece message >>>>>>>>>>>>>>", message.getBody()
						+ "sender :" + message.getFrom());
				Log.i("====sendUser==>", sendUser);
				Log.i("====bllTeacher.getUserName()==>",
						(bllTeacher != null ? bllTeacher.getUserName() : null) + "");

				if (!(sendUser).equals(bllStudent.getUserName() + "")) {
					fromTeacherCount++;
					Message msg = new Message();
					msg.obj = message.getBody();
					Log.i("PADPaintActivity", "message from teacher: "+ msg.obj);
					inMsgThread.getInMsgotherHandler().sendMessage(msg);
				} else {
					fromStudentCount++;
				}
			}

		}
	}

	/**
	 * Posts code 1 to the UI handler.
	 */
	private class initBottomMenu extends TimerTask {
		@Override
		public void run() {
			Message msg = new Message();
			msg.arg1 = 1;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 刷新UI界面
	 */
	public class MyReceiver extends BroadcastReceiver {
		/**
		 * Dispatches on the "methodName" extra. confirmTutor starts the answer, refuseTutor quits
		 * the queue through the service, closePaint shuts down, receiveTutor reconnects using the
		 * intent's queueId, and updateQueueInfo updates the queue text and, if the name is blank,
		 * the teacher name. initPadIm, forceQuit and notifyTime do nothing.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String functionName = intent.getStringExtra("methodName");
			if ("initPadIm".equals(functionName)) {
				// 不做处理
			} else if ("confirmTutor".equals(functionName)) {// IM发送过来确认接听消息
				startAnswer();
				timerView.setVisibility(LinearLayout.VISIBLE);// 显示计时器
			} else if ("refuseTutor".equals(functionName)) // IM拒绝答疑
			{
				RealTimeAnswerPADPaintActivity.this.closePaintType = 0;
				com.calvovel.bean.MessageType tryIm = new com.calvovel.bean.MessageType();
				tryIm.setType(201);
				tryIm.setContent("拒绝答疑");
				try {
					if (RealTimeAnswerPADPaintActivity.this.myService != null) {
						Log.e("=IAnswerQuestionService___answerQuestionQuit__studentId:",
								RealTimeAnswerPADPaintActivity.this.ycCookie.getString("studentId")
										+ ",subjectID:"
										+ RealTimeAnswerPADPaintActivity.this.ycCookie.getString("subjectID")
										+ ",queueId:" + queueId
										+ ">>>>>>>>>>>>>>>>>>>>>>");
						RealTimeAnswerPADPaintActivity.this.myService.answerQuestionQuit(RealTimeAnswerPADPaintActivity.this.ycCookie
								.getString("studentId"),
								RealTimeAnswerPADPaintActivity.this.ycCookie.getString("subjectID"),
								queueId, Conts.getCurTime());
					} else
						Log.e("=IAnswerQuestionService___answerQuestionQuit__myService:",
								myService + "");
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if ("closePaint".equals(functionName)) { // IM关闭答疑界面
				exitPadApp(0);
				finish();
			} else if ("receiveTutor".equals(functionName)) // 接听答疑
			{
				queueId = getIntent().getStringExtra("queueId");
				receiveLoadConnection();// 建立答疑房间连接
			} else if ("forceQuit".equals(functionName) // 强制退出
					|| "notifyTime".equals(functionName)) { // 答疑时间
			} else if ("updateQueueInfo".equals(functionName)) // 更新排队人数
			{
				String queueCount = intent.getStringExtra("queueCount");
				// queueCount must be numeric. A negative count leaves the text unchanged; for
				// example, 3 shows "前面还有3位同学".
				int count = Integer.parseInt(queueCount);
				if (count > 0)
					RealTimeAnswerPADPaintActivity.this.tvQueueCount
							.setText("前面还有" + count + "位同学");
				else if (count == 0)
					RealTimeAnswerPADPaintActivity.this.tvQueueCount
							.setText(R.string.wait_answer);

				if ("".equals(RealTimeAnswerPADPaintActivity.this.tvTeacherName.getText().toString()
						.trim())) {
					String teacherId = intent.getStringExtra("teacherId");
					String tutorName = AnswerServiceHttps
							.getTeacherRealName(RealTimeAnswerPADPaintActivity.this,
									teacherId);
					RealTimeAnswerPADPaintActivity.this.tvTeacherName.setText(tutorName
							+ "老师");
				}
			}
		}
	}

	
}
