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

public class RealTimeAnswerPADPaintActivity extends BaseAppActivity {

	private Bundle bundle;

	/*
	 * 网络状态变化广播接收器
	 * */
	private MyReceiver myReceiver;
	class ConnectionChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("ConnectionChangeReceiver", "receve intent =" + intent.getAction());
			// Any exception, including a null action, is swallowed so a broadcast can never crash
			// the activity.
			try {
				// Every connectivity broadcast drops both media channels, 0 and 1, even when the
				// network has only switched rather than been lost.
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
	public static  String cameraPath = null;
	public static ImageButton cameraView ;
	public static ImageButton localView ;
	
	protected static final String fileDir = "voice";

	private static boolean SD_STATUE = false;

	private static String SD_PATH = null;

	private static String RECORD_PATH = null;
	
	/**
	 * These flags are static, so their state carries over between instances of the paint screen
	 * until something resets them.
	 */
	public static boolean clickAgainScrawFlag  = false;
	public static boolean clickAgainEraserFlag =false;
	public static boolean clickAgainShapeFlag = false;
	public static boolean clickAgainFileFlag =false;
	public static boolean isEdit = false;
	
	
	/**
	 * Static fields like this one are shared by every instance of the activity and outlive it. A
	 * new instance sees whatever the previous one left here.
	 */
	public static Thread pulseThreadObj = null;

	private int OpenTag;

	private DrawBoard paintView;

	private ImageButton upPageButton;
	private ImageButton downPageButton;
	private ImageButton leftPageButton;
	private ImageButton rightPageButton;

	private TextView pageinfo;
	private TextView isstart;

	private TextView recordoverTime;

	private ImageButton moveView;
	public  ImageButton scrawlView;
	private ImageButton eraserView;
	private ImageButton shapeView;
	private ImageButton soundView;

	private LinearLayout subFrameLayout;

	private PopupWindow quickSelectPop;
	private PopupWindow recDrawPop;
	private PopupWindow mPopupWindow;
	private PopupWindow pPopupWindow;
	private PopupWindow popupWindow;

	private LinearLayout leftLayout;
	private LinearLayout rightLayout;

	private LinearLayout inserLayout;
	private LinearLayout leftBoardLayout;

	private ImageView backDrawBoard;
	private ImageView goDrawBoard;

	private View backView;

	private LinearLayout topLayout;

	private LinearLayout paintLayout;

	private LinearLayout titleLayout;

	private LinearLayout waitlayout;
	private LinearLayout startlayout;
	private LinearLayout allLayout;
	private LinearLayout paintViewLayout;
	private ImageButton mHideButton; // 隐藏按钮

	private MediaRecorder mediaRecorder;

	private List<ActivityManager.RunningServiceInfo> mServiceList;

	private int fileListSize;

	private MediaPlayer mp;
	private int playIndex;

	private int timeCount = 0;
	private int secondFileNumber = 1;

	private boolean playStatus = false;
	private boolean playOverStatus = false;

	private int[] layoutW = new int[10];
	private int[] layoutH = new int[10];

	private int maxDistance = 0;
	private int oneDistance = 0;
	private int currentButtonId = 0;
	private int currentTag;
	private int fistGetBitmap = 0;
	private boolean dragTouchFlag = false;
	private boolean dragCanBe = true;
	private boolean loopDragFlag = true;
	private boolean backFlag = false;
	private boolean initArrayFlag = false;

	private PopupWindow[] addPop = new PopupWindow[5];

	private Point selectedPopPoint = new Point(5, 286);
	private Point oriBackPopPoint = new Point();
	private Point quickClickItem = new Point();
	private Point quickSelectedEnd = new Point();

	private TextView recordTimeText;

	private View.OnClickListener recordListen;

	public ClickListener clickListener = new ClickListener();
	private View.OnTouchListener addButtonListener;

	private boolean initExtraFlag = false;
	private boolean initQuickFlag = false;
	private Message picMsgBack = null;
	private ProgressDialog progressDialog = null;
	private ProgressDialog proBar = null;

	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;

	private Timer mTimer;
	private boolean STOP_TIME_THREAD_FLAG = false;

	private Timer recordTimer;
	private TimerTask mTask;
	private ArrayList<File> recordFileList = null;

	private Timer dragTimer;
	private TimerTask dragTask;
	private int timeDragCount;
	private TimerTask cutTask;
	private Timer sendTimer;
	private TimerTask sendTask;

	private TextView tvTag;
	private TextView tvCourseName;
	private TextView tvTeacherName;
	private TextView tvQueueCount;

	private ImageButton ivStudentPic;
	private ImageButton ivTeacherPic;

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
	private YYMedia mMedia = null;
	private YYVideo mYYVideo = null;
	private UIEventHandler mUIEventHandler = null;
	private ChannalMessage mCallingAudio = null; // QA请求语音
	private ChannalMessage mCalledAudio = null;// QA接电话
	private ChannalMessage mCallingVideo = null;// QA请求视频
	private ChannalMessage mCalledVideo = null;// QA接受视频
	private ConnectionChangeReceiver mConnReceiver = null;
	private int mYYConnectionStatus ; // yy链接状态
	private int mMediaType = 0;
	private boolean mixerEnabled = false;
	public  boolean bGetYYip = false;

	/**
	 * The YY read thread and the reconnect timer belong to this activity and must be stopped with
	 * it.
	 */
	private Thread mYYReadThread = null; // yy线程
	private Timer mtimerYYreconnect = null; // 重新连接yy服务器的计时器
	
	private Thread mFeeThread = null; // 计时扣费的线程
	private boolean bFee = false ; // 是否开始扣费的标识
	
	private int mShowType = 0;
	private boolean isLoadingResult = false;

	private String stuName;
	private String roomName;
	private String volumeValue;
	private String queueId;
	private SharedPreferences sharedPreferences;
	private String isShowHelp;
	private LayoutInflater layoutInflater;

	private View topView;
	private View menuView;
	private View changeTeacherView;
	
	private ImageButton backPageButton;

	private XmppUtils xmppUtils;
	private XMPPConnection connection = null;
	private MultiUserChat muc = null;
	private OutMsgThread outMsgThread = null;
	private InMsgThread inMsgThread = null;
	private boolean roomexists = false;
	private Collection<HostedRoom> hostrooms;
	private TutorRoom tutorRoom;
	private PulseThread pluseThread;

	private Chat chat;
	private ChatManager chatManager;
	private ChatListener chatlistener;
	private String chatTeacherStr;
	private String chatTeacherNameStr;

	private String answerSerialNumber;
	private String answerYYip;
	private String answerYYport;

	private YCCookie ycCookie;
	private Student bllStudent;
	private Teacher bllTeacher;
	private Course bllCourse;
	private com.calvovel.im.common.Course comCourse;
	private com.calvovel.im.common.Teacher comTeacher;
	private com.calvovel.im.common.Student comStudent;
	
	private Bitmap bitmap;
	private Bitmap quickBitmap;


	/**
	 * This handler is created without a Looper argument, so it runs on the thread that builds the
	 * activity, normally the UI thread. That is why it may change views directly.
	 */
	private Handler handlerXmpp = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			int mssageWhat = msg.what;
			Log.d(TAG, "handlerXmpp --arg1=" + msg.arg1);
			// Dispatch is keyed on arg1, not what, so senders must put the code in arg1.
			switch (msg.arg1) {
			case 101:
				// The forwarded message is empty: what, arg1 and obj are all unset. Its target is
				// reset to the in-thread's handler by sendMessage.
				Message msg2 = obtainMessage();
				inMsgThread.getInMsgotherHandler().sendMessage(msg2);
				break;
			case 200:
				changeTeacherView.setVisibility(View.GONE);
				// The chat is set up only once. While chat is non-null, later teacher strings from
				// 200 or 206 are ignored and chatTeacherStr keeps its first value.
				if (null == chat) {
					chatTeacherStr = (String) msg.obj;
					initChatTeacherInfo(chatTeacherStr);
				}

				// A new Message is built because msg is still being dispatched and cannot be
				// queued again. Only arg1 is carried over, so the teacher string in msg.obj does
				// not reach handler.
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
				QAMessage message = QAMessage.fromJson((String)msg.obj);
				answerYYip = message.getYYip();
				answerYYport = message.getYYport();
				Log.e(YY_TAG, "answer id: " + answerSerialNumber + ", yyip: " + answerYYip + ", yy port:" + answerYYport);
				short YYport;
				int YYip;
				YYip = 0;
				// The port is narrowed to a Java short, so only values from 1 to 32767 pass the
				// check below. "8080" stays 8080, but "40000" wraps to -25536 and the whole proxy
				// setup is skipped. A null or non-numeric port makes Integer.valueOf throw
				// NumberFormatException, and only UnknownHostException is caught here.
				YYport = Integer.valueOf(answerYYport).shortValue();
				if (YYport > 0) {
					try {
						byte[] b = InetAddress.getByName(answerYYip).getAddress();
						// pack the address bytes in reverse order for the native proxy
						YYip += (b[3] << 24) & 0xFF000000;
						// Bytes are signed, so each shifted byte is masked to keep it in its own
						// octet. Without the masks, an octet such as 200 (stored as -56) would
						// sign-extend and corrupt the higher bits.
						YYip += (b[2] << 16) & 0x00FF0000;
						YYip += (b[1] << 8) & 0x0000FF00;
						YYip += b[0] & 0x000000FF;
						JniManager.getInstance().nativeSetIMProxyAddr(YYip, YYport);
						
						Log.e(YY_TAG, "ip: " + YYip + " port:" + YYport );
						// These flags are set only after the native proxy address has been
						// accepted. An unknown host leaves both bGetYYip and bFee unchanged.
						bGetYYip = true;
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

	
}
