/*
 * Runs the start-up screen of a student answer room: it checks the device and Wi-Fi, asks a server
 * whether the installed version is current, reads the local account from a content provider, signs
 * in over XMPP, fetches the student record, then fills a grid of subjects and a welcome banner.
 * Work moves from a version-check AsyncTask to a plain login thread and then to several UserTasks,
 * and every step that touches views is sent back through the handler field, whose message codes
 * chain the stages. Shared state lives in the static lrEntity, the userInform preferences and the
 * index counter, which the subject task and the 45-second MyCount both read to decide whether
 * loading failed. Order matters: machineCodeLogin2 must store gradeId before the subject request,
 * and setupViews must create the adapter before the subject task clears it.
 */
package com.dalnebex.answeronline.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvovel.im.common.XmppUtils;
import com.dalnebex.answeronline.android.adapter.FriendsAnswerAdapter;
import com.dalnebex.answeronline.android.adapter.SubjectAdapter;
import com.dalnebex.answeronline.android.popwindow.PopupQuickAction;
import com.dalnebex.answeronline.android.popwindow.QuickAction;
import com.dalnebex.answeronline.android.popwindow.RelativelyAction;
import com.dalnebex.answeronline.android.utils.AnswerServiceHttps;
import com.dalnebex.answeronline.android.utils.CheckDevice;
import com.dalnebex.answeronline.android.utils.Constant;
import com.dalnebex.answeronline.android.utils.ConstantVa;
import com.dalnebex.answeronline.android.utils.HttpManager;
import com.dalnebex.answeronline.android.utils.HttpUtils;
import com.dalnebex.answeronline.android.utils.MyDialog;
import com.dalnebex.answeronline.android.utils.MyUtils;
import com.dalnebex.answeronline.android.utils.ScreenManager;
import com.dalnebex.answeronline.android.utils.SearchListener;
import com.dalnebex.answeronline.android.utils.UIUtilities;
import com.dalnebex.answeronline.android.utils.UserTask;
import com.dalnebex.answeronline.android.vo.AnswerTimeslot;
import com.dalnebex.answeronline.android.vo.LoginReturnEntity;
import com.dalnebex.answeronline.android.vo.SearchResult;
import com.dalnebex.answeronline.android.vo.Subject;
import com.dalnebex.callteacher.mobile.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fields context, mydialog and lrEntity hold this instance's state so that the static
 * getAnswerStudentsInfo can reach it.
 */
public class HomeActivity extends Activity implements View.OnClickListener {
	protected static final String TAG = "HomeActivity";
	
	private GridView disciplineGrid;   //科目按钮
	private ImageView iv_icon;          //自己的头像
	private TextView tv_SelfName, tv_top_info; //自己的名称
	private TextView onlineAnswer_Name; //在线答疑室
	private Button exit_answer;
	private Button btn_begin_answer;
	private Button btn_giveup_answer;
	Button btn_setIp = null;
	private View popuView;
	/**
	 * Static so getAnswerStudentsInfo can pass it to HttpUtils; it refers to this activity from
	 * onCreate on.
	 */
	private static Context context;

	private SubjectAdapter subjectAdapter;
	private FriendsAnswerAdapter friendsAnswerAdapter;
	private RelativelyAction  relativelyAction;

	private String newDeviceId = "";
	private String name = "";
	private String password;
	/**
	 * Loading dialog shared by start-up, the subject task, the timer and the handler; the paths
	 * that dismiss it also set it to null, and SearchSubjectTask only makes a new one when it is
	 * null.
	 */
	private static MyDialog mydialog;
	private final String HI = "HI,";
	private final String WEICOME = ",欢迎来到答疑室!\n";
	private final String YOU = "你在";
	private final String FRIENDS = "位好友中排第";
	private final String WEI = " 位,";
    private final String BEFORE = "距离前一位还差";
    private final String MINUTE = " 分钟.加油!\n";
    private final String NIGHT = "晚上";
    private final String TONIGHT = "到";
    private final String EFFECTIVEDURING = "之间可以找老师答疑哦!";
    private final String FINDTEACHERTOANSWER = "\n你想找哪个科目的老师帮你解答问题呢?";
    
	private int friendsCount = 100; // 所有好友的数量
	private int friendsSort = 20; // 在好友中的排名
	private int distance_minute = 17; //距离前一位好友的多少分钟
	
	/**
	 * Answer window times from the timeslot request; they stay empty until AnswerTimeSlot
	 * finishes, so the first banner is drawn with empty times.
	 */
	private String effect_StartTime = "";
	private String effect_EndTime = "";

	private final String TIME_SUFFIX = " 分钟";
	

	/**
	 * Message codes for handler; only their being distinct from one another matters.
	 */
	private final int SUCCESS_LOGIN = 2000;
	private final int FAIL_LOGIN = 2001;
	private final int LOAD_FAITH = 2002;
	private final int STOP_ASYNCTASK = 2003;
	private final int ISEXCELASTANSWER = 1003;
	
	/**
	 * Account record, public and static so it outlives this instance: first filled from the
	 * content provider, then completed by getAnswerStudentsInfo.
	 */
	public static LoginReturnEntity lrEntity;
	/**
	 * Number of subjects delivered to the grid in the current search; 0 when the timer or the task
	 * ends means nothing arrived, and loading is reported as failed.
	 */
	private int index;
	public static String queueId = "0";
	
	private SearchSubjectTask searchSubjectTask;
	
	private SearchResult seachResultVo;		//查找老师结果对象：用来存储选中科目的老师
	
	private Intent intent = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
            // Allows main-thread disk and network calls.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
            .permitAll().build();
            StrictMode.setThreadPolicy(policy);
		setContentView(R.layout.home);
		context = this;
		// Registered so popAllActivity can close it with the other screens when the user must
		// register or gives up on login.
		ScreenManager.getScreenManager().pushActivity(this);
		// 校验设备
		CheckDevice checkdevice = new CheckDevice();
		// When the device check fails nothing else runs: no dialog, no login, and the screen stays
		// empty.
		boolean checkResult = checkdevice.checkDevice();
		
		if (checkResult) { // 验证通过
			mydialog = new MyDialog(context);
			mydialog.show();
			// Only a connected Wi-Fi network counts; otherwise the network error dialog is shown
			// and neither the timer nor loading starts.
			boolean result = getNetwork();
			if (result) {
				// The 45-second timer watches the whole chain: if no subject has arrived when it
				// ends, it raises the failure prompt and cancels the tasks.
				new MyCount(45 * 1000, 1000).start();
				asyncTaskForData();
			} else {
				try {
					MyUtils.myAlertDialogForNetError(context, "0").show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			MygradeActivity.refreshValues();
		}
	}

	
	// 返回值 0: 无需更新, 1: 有新版本, 2: 网络错误
	private int checkVersion (Context mContext) {
		
		// Compares the installed versionCode with an integer sent as the whole response body;
		// local 5 with body "7" gives 1, body "5" gives 0. A non-200 status also gives 0, so the
		// app proceeds as if current. Any exception, including a body that does not parse as an
		// integer, gives 2.
		int ret = 0;
		HttpEntity entity = null;
		
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			int localVersion = pi.versionCode;
			
			String url = "http://www.answer-vendor.example/sns/api/queuedel/getAppVersion?machinetype=n707&apptype=answeronline_room";
			HttpGet get = new HttpGet(url);
			
			HttpResponse response = HttpManager.execute(get);
			MyUtils.myLog(TAG,"GET=is 200 ? "+response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == 200) {
				
				entity = response.getEntity();
				InputStream in = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String line;
                StringBuilder textBuilder = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                	textBuilder.append(line);
                }
                System.out.println("from server ： "+textBuilder.toString());
                int v = Integer.parseInt(textBuilder.toString());
                if (localVersion < v) {
                	ret = 1;
                }
			}
		} catch (SocketException e1){
			ret = 2;
			MyUtils.myLog(TAG,"SE GET>>>>> "+e1.getMessage());
		} catch (Exception ee) {
			MyUtils.myLog(TAG,"E GET>>>>> "+ee.getMessage());
			ret = 2;
		} finally {
			try {
				// Drains the entity so its connection can be released; this runs whether reading
				// succeeded or not.
				if (entity != null) entity.consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * Runs the version check and the account read off the main thread, then chooses on the main
	 * thread between registration, login and the update notice.
	 */
	private void asyncTaskForData() {
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... passwords) {
				int checkV = 0;
				// Retries only on 2, the network-error code, for at most three attempts; 0 or 1
				// stops the loop early, and three failures leave checkV at 2.
				for (int i=0; i<3; i++) {
					checkV = checkVersion(HomeActivity.this);
					if (checkV != 2) break;
				}
				String ret = "0";
				if (checkV == 0) {
					// The local account is read only when the version is current; with 1 or 2 the
					// name, password and newDeviceId fields keep their earlier values.
					fromRegManagerGetLocalUserinfo();
					
				} else {
					// For 1 and 2 the hex string is "1" or "2", the same as decimal, which is what
					// onPostExecute compares against.
					ret = Integer.toHexString(checkV);
				}
				return ret;
			}
			
			protected void onPostExecute(String result) {
				// Result "2" (still failing after three tries) matches neither branch, so nothing
				// happens here and the MyCount timer later reports failure. For "0", newDeviceId
				// is null only when the provider returned a cursor with no rows; a null cursor or
				// an exception leaves it at "" and the login path is taken.
				if (result.equals("0")) {
					//去注册   
					//没有获取到用户名和密码
					if (newDeviceId ==null) {
						Log.i(TAG,"去注册吧");
						// Closes every registered screen before opening the registration app, so
						// this one does not stay behind it.
						ScreenManager.getScreenManager().popAllActivity();
						intentToRegister();
					} else {//代表匹配
						Log.i(TAG,"go............");
						loginXmppSystem();
					}
					
				} else if (result.equals("1")) {
					try {
						// The dialog's only button finishes the activity, so an out-of-date
						// install goes no further.
						showDialog("此程序有新的版本，请到应用商城中更新后使用！");
					} catch(Exception eee) {
						eee.printStackTrace();
					}
				}
				super.onPostExecute(result);
			};
		}.execute();
	}
	
	/**
	 * Cancels the three loading tasks; each may still be null because they are only created on
	 * SUCCESS_LOGIN.
	 */
	public void stopAsyncTask() {
		try {
			if (studentLastAnsserIsException != null) {
				studentLastAnsserIsException.cancel(true);
			}
			if (mAnswerTimeSlot != null) {
				mAnswerTimeSlot.cancel(true);
			}
			if (searchSubjectTask != null) {
				searchSubjectTask.cancel(true);
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
	
	/**
	 * Update notice: OK calls finish, and onDestroy then ends the process.
	 */
	public void showDialog(String str) {
		final Dialog dialog = new Dialog(this,R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.update_layout);
		TextView text = (TextView) dialog.findViewById(R.id.text_update_notice);
		text.setText(str);
		dialog.findViewById(R.id.btn_update_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		dialog.show();
	}
	/**
	 * Load-failure prompt raised by LOAD_FAITH; mShowFlag is true while it is on screen and false
	 * after either button.
	 */
	public void showDialogWithFaith() {
		final Dialog dialog_stl = new Dialog(this,R.style.CustomProgressDialog);
		dialog_stl.setContentView(R.layout.dialog_style);
		TextView dialog_style_text = (TextView) dialog_stl.findViewById(R.id.dialog_style_text);
		dialog_style_text.setText("加载数据失败，是否刷新？");
		dialog_stl.findViewById(R.id.dialog_style_button_no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_stl.dismiss();
				mShowFlag = false;
			}
		});
		dialog_stl.findViewById(R.id.dialog_style_button_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry reloads the subject list only when the views are set up; otherwise the
				// start-up chain runs again. The login and user data already loaded are kept.
				if (disciplineGrid == null) {
					mydialog = new MyDialog(context);
					mydialog.show();
					new MyCount(45 * 1000, 1000).start();
					asyncTaskForData();
				} else {
					findSubjectAndTeacher();
				}
				dialog_stl.dismiss();
				mShowFlag = false;
			}
		});
		dialog_stl.show();
		mShowFlag = true;
	}
	
	/**
	 * Login-failure prompt: No closes every registered screen, Retry shows a new loading dialog
	 * and runs the XMPP login again with the account already read.
	 */
	private void showDialogWithFaithForLoginXmpp() {
		final Dialog dialog = new Dialog(HomeActivity.this,R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.dialog_style);
		TextView dialog_style_text = (TextView) dialog.findViewById(R.id.dialog_style_text);
		dialog_style_text.setText("登录失败，是否重试？");
		dialog.findViewById(R.id.dialog_style_button_no).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				ScreenManager.getScreenManager().popAllActivity();
			}
		});
		dialog.findViewById(R.id.dialog_style_button_ok).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mydialog = new MyDialog(context);
				mydialog.show();
				loginXmppSystem();
				dialog.dismiss();
			}
		});
		try {
			dialog.show();
		} catch(Exception ex) {}
	}
	
	/**
	 * 判断WIFI网络是否已连接
	 */
	private boolean getNetwork() {
		// Looks only at the Wi-Fi interface, so a device on mobile data alone is treated as
		// offline.
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		return NetworkInfo.State.CONNECTED == state;
	}

	private XmppUtils xmppUtils;
	/**
	 * Connect, login and machineCodeLogin2 all block, so they run on a plain thread; each outcome
	 * goes to the main thread through handler.post, loginSystem on success or the login-failure
	 * prompt on any of the three failures.
	 */
	private void loginXmppSystem() {
		MyUtils.myLog(TAG , "loginXmppSystem");
		xmppUtils = XmppUtils.getInstance(this);
		new Thread(){
			@Override
			public void run() {
				if (xmppUtils.connect()) {
					MyUtils.myLog(TAG , "loginXmppSystem    connect");
					if (xmppUtils.login(name, password)) {
						MyUtils.myLog(TAG , "loginXmppSystem    login");
						// machineCodeLogin2 must run first, here off the main thread as it makes an HTTP
						// request. It stores gradeId in preferences, and serachSubject reads that value
						// to request the subject list.
						try {
							machineCodeLogin2();
						} catch (IOException | JSONException e) {
							MyUtils.myLog(TAG, (e instanceof IOException ? "001-IOException" : "002-JSONException") + e.getMessage());
							handler.post(new Runnable() {
								@Override
								public void run() {
									showDialogWithFaithForLoginXmpp();
								}
							});
							return;
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								loginSystem();
							}
						});
					} else {
						MyUtils.myLog(TAG , "loginXmppSystem    failed");
						handler.post(new Runnable() {
							@Override
							public void run() {
								showDialogWithFaithForLoginXmpp();
							}
						});
					}
				} else {
					MyUtils.myLog(TAG , "loginXmppSystem    failed");
					handler.post(new Runnable() {
						@Override
						public void run() {
							showDialogWithFaithForLoginXmpp();
						}
					});
				}
			}
		}.start();
		
	}

	/**
	 * Watchdog timer started with every full load attempt; onTick only logs, and the work is in
	 * onFinish.
	 */
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onFinish() {
			// index is 0 when no subject has reached the grid, including when login never
			// finished; STOP_ASYNCTASK then raises the failure prompt and cancels the tasks. When
			// subjects did arrive, only the loading dialog is closed.
			if (index == 0) {
				Message msdismiss = new Message();
				msdismiss.what = STOP_ASYNCTASK;
				handler.sendMessage(msdismiss);
			}
			if (mydialog != null) {
				mydialog.dismiss();
				mydialog = null;
			}
		}
		@Override
		public void onTick(long millisUntilFinished) {
			Log.e("onTick", "onTick.");
		}
	}
	
	
	/**
	 * Runs on the main thread after the login thread succeeds; views are looked up and the avatar
	 * set before SUCCESS_LOGIN starts the data tasks. An exception here only shows a toast, and
	 * SUCCESS_LOGIN is not sent.
	 */
	private void loginSystem() {
		try {
			    
				initViews();
				initViewAction();
				initData();

				Message msfine = new Message();
				msfine.what = SUCCESS_LOGIN;
				handler.sendMessage(msfine);				
				
			} catch (Exception ex) {
				UIUtilities.showToast(context, "服务器连接失败！");
				Log.e(TAG, "login error", ex);
			}
	}
	/**
	 * Creates a new SubjectAdapter on each call, so calling it again, as LOAD_FAITH does, drops
	 * whatever the grid showed.
	 */
	private void setupViews() {
		MyUtils.myLog(TAG, "method setupViews");
		
		subjectAdapter = new SubjectAdapter(this);
		disciplineGrid.setAdapter(subjectAdapter);
		// Four columns, so the eight placeholders from initDefAdapter fill two rows.
		disciplineGrid.setNumColumns(4);
		
		disciplineGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long arg3) {
				Subject subject = (Subject) adapter.getItemAtPosition(position);
				Intent intent = new Intent();
				// An item whose subjectId is 0 opens nothing, so taps on entries that still have
				// that value do nothing.
				if (subject.subjectId != 0) {
					intent.putExtra("subjectId", ""+subject.subjectId); 
					intent.putExtra("subjectName", subject.name);
					intent.setClass(HomeActivity.this, AnswerActivity.class);
					startActivity(intent);
				}
			}
		});
		
		//返回按钮
		exit_answer = (Button)findViewById(R.id.exit_answer);
		exit_answer.setOnClickListener(this);
		
		onlineAnswer_Name = (TextView) findViewById(R.id.onlineAnswer_Name);
		onlineAnswer_Name.setOnClickListener(this);
	}
	
	private void setValues() {
		MyUtils.myLog(TAG, "method setValues...........");
		// Falls back to a fixed label when no account record exists.
		tv_SelfName.setText(lrEntity != null ? lrEntity.getNickname() : "未获得");
	}
	/**
	 * 查找科目，老师
	 */
	private void findSubjectAndTeacher() {
		MyUtils.myLog(TAG, "method findSubjectAndTeacher...........");
		try {
			// A new task on each call; the reference is kept so stopAsyncTask and onDestroy can
			// cancel the latest one.
			searchSubjectTask = new SearchSubjectTask();
			searchSubjectTask.execute();
		} catch (Exception e) {
			MyUtils.myLog(TAG, "method findSubjectAndTeacher Exception>...........");
		}
	}
	
	/**
	 * Must run before setupViews, setValues and initData, which use these views without null
	 * checks; a non-null disciplineGrid is also what the retry in showDialogWithFaith tests.
	 */
	private void initViews() {
		MyUtils.myLog(TAG, "method initViews");
		
		iv_icon = (ImageView) findViewById(R.id.iv_icon); //自己头像
		iv_icon.setOnClickListener(this);
		
		tv_SelfName = (TextView) findViewById(R.id.tv_SelfName);  //自己的名字
		tv_top_info = (TextView) findViewById(R.id.tv_top_info);  //顶部提示
		disciplineGrid = (GridView) findViewById(R.id.disciplineGrid); //科目按钮

		friends_button = (Button) findViewById(R.id.friends_button); //好友列表按钮
		historyButton = (Button) findViewById(R.id.history_answer_button); //历史记录
		seachTeacher = (Button) findViewById(R.id.seach_teacher);   //查找老师按钮
		
		friends_button.setOnClickListener(this);
		historyButton.setOnClickListener(this);
		seachTeacher.setOnClickListener(this);
	}
	
	private PopupQuickAction popupQuickAction;
	private QuickAction quickAction;
	private void initViewAction() {
		// The popup's content view is read back from the static PopupQuickAction.vv, which
		// dismissPopuwindow tests with isShown.
		popupQuickAction = new PopupQuickAction(this, 0, R.layout.myinfo);
		popuView = PopupQuickAction.vv;
		quickAction = new QuickAction(this);
	}
	
	private void initData() {
		
		try {
			if(lrEntity != null ) {
				// Tries a cached avatar under the nickname folder first; then, when a portrait
				// path exists, a second location built from the trimmed nickname; otherwise a
				// default picture by sex, 1 for boy and any other value for girl. Only whether
				// portrait is non-null matters, as its value is not used as a path. The bitmap
				// goes into the shared ConstantVa.myPortraitBitmap.
				String pathString = "/sdcard/" + lrEntity.getNickname() + "/headIcon.jpg";
				if (fileIsExists(pathString)) {
					//图片存在
					ConstantVa.myPortraitBitmap = BitmapFactory.decodeFile(pathString);
				} else { //图片不存在
					String portrait = lrEntity.getPortrait();
					// sex here already holds the server value, because machineCodeLogin2 ran
					// before loginSystem.
					int sex = lrEntity.getSex();
					System.out.println("Restore the factory ? portrait: "+portrait);
					if(portrait != null) {
						String path = "/mnt/sdcard/" + lrEntity.getNickname().trim() + "/headIcon.jpg";
						File file = new File(path);
						if (file.exists()) {
							ConstantVa.myPortraitBitmap = BitmapFactory.decodeFile(path);
							MyUtils.myLog(TAG, "read my portrait from local(reg): " + path);
						} else {//本地不存在图片,需要判断性别来使用默认的图像
							if (sex ==1 ) {
								ConstantVa.myPortraitBitmap =  BitmapFactory.decodeResource(getResources(), R.drawable.boy);	
							} else {
								ConstantVa.myPortraitBitmap =  BitmapFactory.decodeResource(getResources(), R.drawable.girl);
							}
						}
						
					} else {//本地不存在图片,需要判断性别来使用默认的图像
						if (sex ==1 ) {
							ConstantVa.myPortraitBitmap =  BitmapFactory.decodeResource(getResources(), R.drawable.boy);	
						} else {
							ConstantVa.myPortraitBitmap =  BitmapFactory.decodeResource(getResources(), R.drawable.girl);
						}
					}
				}
				iv_icon.setImageBitmap(ConstantVa.myPortraitBitmap);
			}
		} catch(Exception ee) {
			MyUtils.myLog(TAG, "read my protrait from local...Exception");
			ee.printStackTrace();
		}
	}
	
	// 判断文件是否存在
	public boolean fileIsExists(String path){
		File f=new File(path);
		return f.exists();
	}
	
	/**
	 * Rebuilds the whole banner on each call; it runs once at SUCCESS_LOGIN with empty times and
	 * again after AnswerTimeSlot fills effect_StartTime and effect_EndTime. Each time is prefixed
	 * by whatever MyUtils.getTimeMark returns for it.
	 */
	private void setTopPrompt() {
		MyUtils.myLog(TAG, "method setTopPrompt");
		
		// 顶部信息：
		StringBuilder strBuilder = new StringBuilder(HI);
		if (lrEntity != null) {
			strBuilder.append(lrEntity.getNickname());
		} else strBuilder.append("未获得");
		strBuilder.append(WEICOME); //欢迎来到答疑室
		
		//答疑时间段显示
		strBuilder.append(MyUtils.getTimeMark(effect_StartTime)+""+effect_StartTime);
		strBuilder.append(TONIGHT);  //到
		strBuilder.append(MyUtils.getTimeMark(effect_EndTime)+""+effect_EndTime);
		strBuilder.append(EFFECTIVEDURING); // 之间可以找老师答疑哦
		strBuilder.append(FINDTEACHERTOANSWER); //你想找哪个科目的老师帮你解答问题呢
		
		SpannableStringBuilder ssb = new SpannableStringBuilder(strBuilder.toString());
		
		tv_top_info.setText(ssb);
	}
	/**
	 * Fetches the answer window in the background; onPostExecute then redraws the banner, saves
	 * the hours and closes the loading dialog.
	 */
	private class AnswerTimeSlot  extends UserTask<String, AnswerTimeslot, Void> {
		@Override
		public Void doInBackground(String... params) {
			getAnswerTimeslot();
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			setTopPrompt();
			saveTimeslotToPerferece();
		}
		
	}
	
	/**
	 * Stores only the hour parts of the window, as parsed by MyUtils.getTimeHours, under
	 * userInform; DIALOGDISMISS then closes the loading dialog even if the subject task is still
	 * running.
	 */
	private void saveTimeslotToPerferece() {
		int hs = MyUtils.getTimeHours(effect_StartTime);
		int he = MyUtils.getTimeHours(effect_EndTime);
		MyUtils.setMySP(this, "userInform", "hoursTimeStart", hs);
		MyUtils.setMySP(this, "userInform", "hoursTimeEnd", he);
		Message mmmd = new Message();
		mmmd.what = DIALOGDISMISS;
		handler.sendMessage(mmmd);
	}
	
	private static final int DIALOGDISMISS = 109;
	
	
	private boolean mShowFlag = false;
	/**
	 * Created while the activity is built on the main thread, so its messages and posted runnables
	 * run there; each view change from background work goes through it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DIALOGDISMISS:
					if (mydialog != null) {
						mydialog.dismiss();
						mydialog = null;
					}
					break;
				case SUCCESS_LOGIN:
					// The login thread has run machineCodeLogin2 by now (see loginXmppSystem).
					// The adapter must be created before findSubjectAndTeacher starts, because
					// onPreExecute clears it.
					setupViews();
					
					// Asks whether the last answer session ended abnormally; the answer comes back
					// later as ISEXCELASTANSWER.
					studentLastAnsserIsException = new StudentLastAnswerIsException();
					studentLastAnsserIsException.execute();
					
					findSubjectAndTeacher();
					setValues();
					
					mAnswerTimeSlot = new AnswerTimeSlot();
					mAnswerTimeSlot.execute();
					
					// Draws the banner now with whatever times are known; AnswerTimeSlot redraws
					// it when its request returns.
					setTopPrompt();
					break;
				case LOAD_FAITH :
					try {
						// setupViews replaces the adapter, removing placeholder or partial
						// subjects, but only once initViews has found the grid.
						if (disciplineGrid != null) setupViews();
						showDialogWithFaith();
					} catch (Exception ex) {
						Log.e(TAG, "load faith");
					}
					break;
				case STOP_ASYNCTASK:
					// LOAD_FAITH is queued before the tasks are cancelled, so the prompt shows
					// only after stopAsyncTask has run.
					Message msgLastAnswerExc = new Message();
					msgLastAnswerExc.what = LOAD_FAITH;
					handler.sendMessage(msgLastAnswerExc);
					stopAsyncTask();
					break;
				case ISEXCELASTANSWER:
					// The prompt opens only when the shared flag in ConstantVa is set; this
					// handler does not set it.
					if (ConstantVa.isExceptionNeedToRestore) {
						openLastAnswerExcPrompt();
					}
					break;
			}
		}
	};
	
	
	/**
	 * Loads the subject list into the grid: eight placeholders first, then each parsed subject
	 * takes the next placeholder slot as onFound publishes it.
	 */
	private class SearchSubjectTask  extends UserTask<String, Subject, Void> implements SearchListener {
		
		@Override 
		public void onPreExecute() {
			
			if (mydialog == null) {
				mydialog = new MyDialog(context);
				mydialog.show();
			}
			
			try {
				index = 0;
				// index is reset together with the clear, so it counts this run's subjects only;
				// if subjectAdapter is still null the exception is caught and the task still runs.
				subjectAdapter.clear();
				initDefAdapter();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
		}
		
		@Override
		public Void doInBackground(String... params) {
			serachSubject(this);
			return null;
		}

		@Override
		public void onProgressUpdate(Subject... values) {
			if (subjectAdapter != null) {
				// index counts calls, not only placed subjects. With eight placeholders, the first
				// subject goes to slot 0 and the eighth to slot 7; a ninth makes index 9, above
				// the count of 8, and is not shown.
				index ++;
				if (index <= subjectAdapter.getCount()) {
					for (Subject subject : values) {
						subjectAdapter.remove((Subject)subjectAdapter.getItem(index - 1));
						subjectAdapter.insert(subject, index - 1);
					}
				}
			}
		}
		
		@Override
		public void onFound(Object obj) {
			// Called from the request's parsing code on the background thread; once the task is
			// cancelled, later subjects are dropped.
			if (obj != null && !isCancelled()) {
				publishProgress((Subject) obj);
			}
		}
		
		@Override
		public void onPostExecute(Void ignore) {
			// No subject arrived: report failure here and set index to 1, so the MyCount timer
			// does not raise the prompt a second time.
			if (index == 0) {
				Message msgLastAnswerExc = new Message();
				msgLastAnswerExc.what = LOAD_FAITH;
				handler.sendMessage(msgLastAnswerExc);
				index = 1;
			}
			if (mydialog != null) {
				mydialog.dismiss();
				mydialog = null;
			}
		}
	}


	/**
	 * Reads the gradeId stored by machineCodeLogin2 and requests that grade's subjects. Each entry
	 * needs subjectId and name; a missing key throws and ends the loop, after earlier entries were
	 * already passed to the listener. Errors are only printed, and index is left as it is.
	 */
	private void serachSubject(final SearchListener listener) {
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("gradeId", MyUtils.getMySP(HomeActivity.this, "userInform", "gradeId", Integer.class).toString());
			HttpUtils.executeGetRequest(context, Constant.subjectListUrl, map, new HttpUtils.ResponseParser() {
				@Override
				public void parseResponse(InputStream in) throws IOException, JSONException {
					String jsonStr = HttpUtils.convertStreamToString(in);
					JSONObject jsonObj = new JSONObject(jsonStr);
					JSONArray jsonArray = jsonObj.getJSONArray("subjects");
					for (int i=0; i<jsonArray.length(); i++) {
						JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
						Subject subject = new Subject();
						subject.subjectId= jsonObject.getInt("subjectId");
						subject.name = jsonObject.getString("name");
						// A subjectId with no picture of its own in subjectMap gets the common one (0).
						subject.cover = getResources().getDrawable(Constant.subjectMap.get(Constant.subjectMap.containsKey(subject.subjectId) ? subject.subjectId : 0).enlarge);
						listener.onFound(subject);
					}
					
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Eight placeholder subjects with the default picture fill the grid while the request runs;
	 * onProgressUpdate replaces them in order, and any not replaced stay visible.
	 */
	private void initDefAdapter() {
		subjectAdapter.add(getSubject(new Subject()));
		subjectAdapter.add(getSubject(new Subject()));
		subjectAdapter.add(getSubject(new Subject()));
		subjectAdapter.add(getSubject(new Subject()));
		subjectAdapter.add(getSubject(new Subject()));
		subjectAdapter.add(getSubject(new Subject()));
		subjectAdapter.add(getSubject(new Subject()));
		subjectAdapter.add(getSubject(new Subject()));

	}
	
	private Subject getSubject(Subject subject) {
		subject.cover = getResources().getDrawable(R.drawable.def);
		return subject;
	}

	/**
	 * Fills effect_StartTime and effect_EndTime from answerBeginTime and answerEndTime; on failure
	 * they keep their previous values, empty at first, and the error is only printed.
	 */
	private void getAnswerTimeslot() {
		try {
			Map<String, String> map = new HashMap<String, String>();
			HttpUtils.executeGetRequest(context, Constant.timeSlotUrl, map, new HttpUtils.ResponseParser() {
				@Override
				public void parseResponse(InputStream in) throws IOException, JSONException {
					String str = HttpUtils.convertStreamToString(in);
					JSONObject jsonObj = new JSONObject(str);
					effect_StartTime = jsonObj.getString("answerBeginTime"); // 起始答疑时间
					effect_EndTime = jsonObj.getString("answerEndTime");       // 结束答疑时间
					
					AnswerTimeslot answerTimeslot = new AnswerTimeslot();
					answerTimeslot.startTime = effect_StartTime;
					answerTimeslot.endTime = effect_EndTime;
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs AnswerServiceHttps.lastAnswerIsException in the background and then posts
	 * ISEXCELASTANSWER whatever that call found.
	 */
	private  class StudentLastAnswerIsException extends UserTask<String, String, Void> {

		@Override
		public Void doInBackground(String... params) {
			
			AnswerServiceHttps.lastAnswerIsException(HomeActivity.this);

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			Message msgLastAnswerExc = new Message();
			msgLastAnswerExc.what = ISEXCELASTANSWER;
			handler.sendMessage(msgLastAnswerExc);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Opens MessageDialog with ACTION_VIEW set to "2"; how that value is handled is up to
	 * MessageDialog.
	 */
	private void openLastAnswerExcPrompt() {
		Intent intent = new Intent();
		intent.setClass(this, MessageDialog.class);
		intent.putExtra("ACTION_VIEW", "2");
		startActivity(intent);
	}
	
	private AnswerTimeSlot mAnswerTimeSlot;
	private StudentLastAnswerIsException studentLastAnsserIsException;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.exit_answer:
			// Removing the listener stops repeat taps while the confirm dialog opens;
			// setExitListen restores it after two seconds.
			exit_answer.setOnClickListener(null);
			MyUtils.myLog(TAG, "click button exit_answer.....1");
			MyUtils.exitConfirmDialog(context).show();
			MyUtils.myLog(TAG, "click button exit_answer.....2");
			setExitListen();
			break;
		case R.id.iv_icon:
			popupQuickAction.show(iv_icon);
			break;
		case R.id.history_answer_button:
			Intent intent = new Intent();
			intent.setClass(this, HistoryAnswerRecordActivity.class);
			this.startActivity(intent);
			break;
		case R.id.seach_teacher:
			Intent seachIntent = new Intent();
			seachIntent.putExtra("subjectName", "");
			// Passes the account record as an extra, which putExtra accepts only because
			// LoginReturnEntity is Serializable or Parcelable.
			seachIntent.putExtra("myinfos", lrEntity);
			seachIntent.setClass(this, SeachActivity.class);
			this.startActivity(seachIntent);
			break;
		
		}
	}
	
	// 两秒后恢复退出按钮的点击监听，防止重复点击
	private void setExitListen() {
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(2000);
					exit_answer.setOnClickListener(HomeActivity.this);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			};
		}).start();
	}
	
	private Button  friends_button;
	private Button  historyButton;
	private Button  seachTeacher;
	
	/**
	 * Opens the separate registration app by explicit component; if no such activity is installed,
	 * startActivity throws.
	 */
	private void intentToRegister() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setComponent(new ComponentName("com.dalnebex.studentregister",
				"com.dalnebex.studentregister.android.activity.HomeActivity"));
		startActivity(intent);
	}
	
	/**
	 * Reads the first row of the local user provider into a new lrEntity and the name, password
	 * and newDeviceId fields. No row sets newDeviceId to null, which sends the user to
	 * registration; a null cursor or an exception leaves newDeviceId at "" and login still runs.
	 */
	private void fromRegManagerGetLocalUserinfo() {
		Cursor cursor = null;
		try {
			ContentResolver resolver = getApplicationContext().getContentResolver();
			String uriString = "content://com.android.userinfo.appprovider/usersInfo";
			Uri uri = Uri.parse(uriString);
			
			lrEntity = new LoginReturnEntity();
			
			cursor = resolver.query(uri, null, null, null, null);
		    if (cursor != null) {
		    	if (cursor.moveToNext()) {
		    		name = cursor.getString(cursor.getColumnIndex("name"));
		    		// Lowercased before it is used both as the XMPP user name and as the nickname.
		    		name = name.toLowerCase();
		    		String realName = cursor.getString(cursor.getColumnIndex("realName"));
		    		int score = cursor.getInt(cursor.getColumnIndex("score"));
		    		String headIcon = cursor.getString(cursor.getColumnIndex("headIcon"));
		    		String headPath = cursor.getString(cursor.getColumnIndex("headPath"));
		    		password = "YOUR_XMPP_PASSWORD";
		    		newDeviceId = cursor.getString(cursor.getColumnIndex("newDeviceId"));
		    		lrEntity.setNickname(name);
		    		lrEntity.setPortrait(headPath);
		    		Log.e("headIcon",headIcon+"");
		    		// The headIcon column is parsed as the sex code; a non-numeric value throws,
		    		// is caught below and leaves realName unset.
		    		lrEntity.setSex(Integer.parseInt(headIcon));
		    		lrEntity.setRealName(realName);
		    	} else {
		    		//告诉注册程序，从没有注册过
		    		newDeviceId = null;
		    		Log.i(TAG,"1-TM");
		    	}
		    } else {
		    	Log.i(TAG,"2-TM");
		    }
		} catch(Exception exception) {
			exception.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
		}
	}
	
	// 机器码登录
	private void machineCodeLogin2() throws IOException,JSONException {
		// Fetches the student record with the session id and name, then copies the account into
		// the userInform preferences, including the gradeId that serachSubject needs. IOException
		// and JSONException from the request propagate to loginXmppSystem, which shows the
		// login-failure prompt instead of going on.
		Map<String, String> map = new HashMap<String, String>();
		Message message = new Message();

		if (lrEntity != null) {
			
			map.clear();
			map.put("sessionId", lrEntity.getSessionId());
			map.put("username", name);
			
			// Must finish before the preferences are written, since gradeId, userId, grade name
			// and the time fields come from this response.
			getAnswerStudentsInfo(map);
			
			MyUtils.setMySP(HomeActivity.this, "userInform", "sessionId", lrEntity.getSessionId());
			MyUtils.setMySP(HomeActivity.this, "userInform", "studentName", lrEntity.getRealName());
			MyUtils.setMySP(HomeActivity.this, "userInform", "newDeviceId", newDeviceId);
			MyUtils.setMySP(HomeActivity.this, "userInform", "password", password);
			MyUtils.setMySP(HomeActivity.this, "userInform", "userId", lrEntity.getUserId());
			
			MyUtils.setMySP(HomeActivity.this, "userInform", "portrait", lrEntity.getPortrait());
			MyUtils.setMySP(HomeActivity.this, "userInform", "nickname", lrEntity.getNickname());
			
			MyUtils.setMySP(HomeActivity.this, "userInform", "answerSurplusTime", lrEntity.getAnswerSurplusTime());
			MyUtils.setMySP(HomeActivity.this, "userInform", "gradeId", lrEntity.getGradeId());
			MyUtils.setMySP(HomeActivity.this, "userInform", "gradeName", lrEntity.getGradeName());
			MyUtils.setMySP(HomeActivity.this, "userInform", "answerAllTime", lrEntity.getAnswerAllTime());
			MyUtils.setMySP(HomeActivity.this, "userInform", "latelyTime", lrEntity.getLatelyTime());
			MyUtils.setMySP(HomeActivity.this, "userInform", "latelyDate", lrEntity.getLatelyDate());
			MyUtils.setMySP(HomeActivity.this, "userInform", "sex", lrEntity.getSex());
			
			MyUtils.myLog(TAG, "2-sessionId is  " + lrEntity.getSessionId());
			MyUtils.myLog(TAG, "sharePerenference success: ");
			MyUtils.myLog(TAG, "newDeviceId is : " + newDeviceId);
			MyUtils.myLog(TAG, "new_sessionId is : " + lrEntity.getSessionId());
			MyUtils.myLog(TAG, "new_password is set : " + (password != null));
			
		}
		if (lrEntity != null) {
			// Also stored in the shared ConstantVa.publicLrentity.
			ConstantVa.publicLrentity = lrEntity;
		}
		
	}

	/**
	 * Relies on the static context and lrEntity already set by this activity, and overwrites
	 * username in the map with the nickname. grade with its gradeId and name, studentID and user
	 * are required and throw JSONException when absent; the three time fields default to "".
	 * gender "male" gives 1, any other value 0, and a missing gender 1.
	 */
	public static void getAnswerStudentsInfo(Map<String, String> map) throws IOException ,JSONException {
		if (lrEntity != null) {
			map.put("username", lrEntity.getNickname());
			HttpUtils.executeGetRequest(context, Constant.answerStudentInfo, map, new HttpUtils.ResponseParser() {
				@Override
				public void parseResponse(InputStream in) throws IOException, JSONException {
					String jsonStr = HttpUtils.convertStreamToString(in);
					JSONObject jsonObject = new JSONObject(jsonStr);
					JSONObject grade = jsonObject.getJSONObject("grade");
					lrEntity.setGradeId(grade.getInt("gradeId"));
					lrEntity.setGradeName(grade.getString("name"));

					lrEntity.setUserId(jsonObject.getString("studentID"));
					if (jsonObject.has("answerAllTime"))
						lrEntity.setAnswerAllTime(jsonObject.getString("answerAllTime"));
					else 
						lrEntity.setAnswerAllTime("");
					if (jsonObject.has("latelyTime")) 
						lrEntity.setLatelyTime(jsonObject.getString("latelyTime"));
					else 
						lrEntity.setLatelyTime("");
					if (jsonObject.has("latelyDate")) 
						lrEntity.setLatelyDate(jsonObject.getString("latelyDate"));
					else 
						lrEntity.setLatelyDate("");

					JSONObject user = jsonObject.getJSONObject("user");
					if (user.has("gender")) {
						lrEntity.setSex(user.getString("gender").equals("male") ? 1 : 0);
					} else {
						lrEntity.setSex(1);
					}
					
				}
			});
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads the subjects each time the screen comes back, such as after AnswerActivity or
		// the history screen closes.
		MyUtils.myLog(TAG, "HomeActivity onRestart.........");
		//重新进入时，刷新科目列表
		findSubjectAndTeacher();
	}
	
	@Override
	protected void onPause() {
		MyUtils.myLog(TAG, "HomeActivity onPause");
		super.onPause();
		// Closes the avatar popup and the loading dialog whenever the screen leaves the
		// foreground.
		dismissPopuwindow();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		MyUtils.myLog(TAG, "HomeActivity onStop");
		super.onStop();
		dismissPopuwindow();
	}

	@Override
	protected void onDestroy() {
		MyUtils.myLog(TAG, "HomeActivity onDestroy");
		super.onDestroy();
		dismissPopuwindow();
		// Only a running search is cancelled; the other tasks are left as they are.
		if (searchSubjectTask != null && searchSubjectTask.getStatus() == UserTask.Status.RUNNING) {
			searchSubjectTask.cancel(true);
		}
		if (xmppUtils != null) {
			xmppUtils.disconnect();
		}
		// Clears the stored answerSerialNumber; the process is then killed, so closing this screen
		// ends every activity and thread of the app.
		MyUtils.removeMySP(HomeActivity.this, "userInform", "answerSerialNumber");
		//关闭程序
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * 关闭弹出窗口和加载对话框
	 */
	private void dismissPopuwindow() {
		try {
			// Short-circuits when the popup was never built; otherwise isShown on the static popup
			// view decides whether it is on screen.
			if (popupQuickAction != null && popuView.isShown()) { popupQuickAction.dismiss(); }
			if (mydialog != null && mydialog.isShow()) { mydialog.dismiss(); mydialog = null; }
		} catch (Exception ee) {
			MyUtils.myLog(TAG,"dismiss>>>:"+ee.getMessage());
		}
	}
	

	/*** 拦截回退键 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean flag = false;
            // Back never finishes the activity directly; it opens the same exit confirmation as
            // the exit button and consumes the event.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
            	MyUtils.exitConfirmDialog(context).show();
            	flag = true;
            } else {
            	flag = super.onKeyDown(keyCode, event);
            }
            return flag;
    }

	@Override
	protected void onResume() {
		super.onResume();
		MyUtils.myLog(TAG, "HomeActivityonResume........");
	}
	
}
