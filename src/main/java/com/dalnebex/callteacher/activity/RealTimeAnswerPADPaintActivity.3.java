package com.dalnebex.callteacher.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.calvovel.im.common.presence.TeacherStatusType;
import com.duowan.mobile.xiaomi.media.YYMedia;
import com.duowan.mobile.yysimclient.UIEventHandler;
import com.dalnebex.answeronline.android.utils.AnswerQuestionService;
import com.dalnebex.answeronline.android.utils.Constant;
import com.dalnebex.answeronline.android.utils.UIUtilities;
import com.dalnebex.callteacher.activity.adapter.RealTimeAnswerTeacherItemAdapter;
import com.dalnebex.callteacher.activity.fragment.RealTimeAnswerTeacherFragment;
import com.dalnebex.callteacher.datastructure.DalneBexApplication;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.utils.HttpUtils;
import com.dalnebex.callteacher.utils.PreferencesUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class RealTimeAnswerPADPaintActivity extends BaseAppActivity {

    public static boolean isEdit = false;

    // 弹出选择老师面板
    private PopupWindow popupWindow;

    private int OpenTag;

    private TextView tvTeacherName;

    private TextView tvCourseName;

    private TextView tvQueueCount;

    private TextView isstart;

    private View changeTeacherView;

    private String answerSerialNumber;

    private String queueId;

    // 当前显示
    private int currentTag;

    private int mShowType = 0;

    private ProgressDialog progressDialog = null;

    private PowerManager powerManager = null;

    private PowerManager.WakeLock wakeLock = null;

    private YYMedia mMedia = null;

    private UIEventHandler mUIEventHandler = null;

    private boolean isBreakDialogShowing = false;

    private AnswerQuestionService myService = null;

    private int mYYConnectionStatus;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("PADPaintActivity", "onCreate");
        // permitAll stops StrictMode from flagging disk or network work on the main thread for
        // this thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // isEdit is static and outlives this instance, so each new board starts with it reset.
        isEdit = false;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 保持屏幕高亮
        powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
        // 打开功放
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMicrophoneMute(false);
        audioManager.setSpeakerphoneOn(true);
        // While this activity is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The layout must be set before initActionBar, which looks up hideOrShowView and
        // change_teacher in it.
        setContentView(R.layout.phone_white_board_main);

        initActionBar();
        initMenuView();

        progressDialog = null;
        // Indeterminate and not cancelable, so the user cannot dismiss it while the board loads.
        progressDialog = ProgressDialog.show(this, "答疑板加载中" +
                "                                    ", "请稍候...", true, false);
        registerReceiver();
        initYYEnv();
        startAudioService();
        init_Service_ConnectedData();


        myService = new AnswerQuestionService(this);

        login();

        // currentTag is 1 only when OpenTag is 4, otherwise 0.
        if (OpenTag == 4) {
            currentTag = 1;
        } else {
            currentTag = 0;
        }

    }

    YYMedia.OnMediaConnectionStatusListener myinterface = new YYMedia.OnMediaConnectionStatusListener() {
        @Override
        public void onMediaConnectionStatusChange(int connectionStatus) {
            try {
                // The latest status is stored before branching, so it is updated even for codes
                // that trigger nothing.
                mYYConnectionStatus = connectionStatus;
                Log.v("PADPaintActivity", "Connection Status Changes to " + connectionStatus);

                // 901/902: 进入或重新进入频道成功, 920: 正在重新进入频道
                if (901 == connectionStatus
                        || 902 == connectionStatus) {
                    mMedia.startRecord();
                    // The handler is signalled through arg1, not what.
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
     * The tip appears until the user dismisses it with the box ticked. The preference defaults to
     * false, so it shows the first time.
     */
    private static final void showTip(final Activity activity) {
        if (!PreferencesUtil.getBoolean("never_show_me", false, activity)) {
            float density = activity.getResources().getDisplayMetrics().density;
            // dp to px with rounding: 320 dp at density 1.5 gives 480.5, stored as 480.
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
                    // Saved on every dismissal, so unticking the box later brings the tip back.
                    PreferencesUtil.putBoolean("never_show_me", never, activity);
                }
            });
            popupWindow.showAtLocation(activity.findViewById(R.id.main),
                    Gravity.CENTER, 0, 0);
        }
    }

    private void initActionBar() {
        // The theme must provide an action bar; without one getActionBar returns null and the
        // calls below throw.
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

        // isstart and tvQueueCount are one view, so text set through either replaces the other.
        isstart = tvQueueCount;
    }

    

    /**
     * The Integer result is either a queue answer id or one of the two negative codes below, so a
     * server id of -1 or -2 would be read as an error. Non-numeric replies throw inside the try
     * and also end as ANSWER_ID_GET_ERROR.
     */
    private void changeTeacher(final com.dalnebex.answeronline.android.vo.Teacher teacher ) {
        AsyncTask<Void, Void, Integer> async = new AsyncTask<Void, Void, Integer>() {

            private ProgressDialog dialog;
            private final int TEACHER_OFFLINE = -1;
            private final int ANSWER_ID_GET_ERROR = -2;
            protected void onPreExecute() {
                // Cancelling this dialog only hides it; the task keeps running and onPostExecute
                // still applies its result.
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
                // value is never null here because doInBackground returns an int on every path, so
                // unboxing cannot throw.
                if (value == TEACHER_OFFLINE) {
                    UIUtilities.showToast(RealTimeAnswerPADPaintActivity.this, "老师居然不在线，请选择另外一个老师");
                } else if (value == ANSWER_ID_GET_ERROR){
                    UIUtilities.showToast(RealTimeAnswerPADPaintActivity.this, "服务器貌似出了点问题，请稍候再试");
                } else {
                    // The id is stored as an int under the same key deleteOldLine reads, so the
                    // next teacher change cancels this entry.
                    SharedPreferences pref = getSharedPreferences("userInform", 0);
                    pref.edit().putInt("answerSerialNumber", value).commit();
                    ((DalneBexApplication) RealTimeAnswerPADPaintActivity.this.getApplication()).setTeacherId(teacher.teacherId);
                    // Both fields hold the same answer id after a change.
                    answerSerialNumber = String.valueOf(value);
                    queueId = String.valueOf(value);
                    tvTeacherName.setText(teacher.realName+"老师");
                }
            };

            protected Integer doInBackground(Void... params) {
                try {
                    // The previous entry, read from "answerSerialNumber" with -1 as default, is
                    // cancelled before the teacher's status is checked. deleteOldLine catches its
                    // own exceptions, so a failed cancel never stops the new request.
                    deleteOldLine();
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("teacherId", String.valueOf(teacher.teacherId));
                    String respones =HttpUtils.executeGetRequest("http://api.example/teacher", map);
                    JSONObject object = new JSONObject(respones);
                    String status = object.getString("answerStatus");
                    boolean isTeacherOffline = status.equals(TeacherStatusType.qa_offline_teacher.toString());
                    if (isTeacherOffline) {
                        return TEACHER_OFFLINE;
                    }
                    SharedPreferences pref = getSharedPreferences("userInform", 0);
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

    private void showChangeTeacherPanle(View v) {
        // 可以见范围的老师
        final ListView listView = new ListView(this);
    
        // 160 dp to px without rounding: density 1.5 gives 240, and 1.33 gives 212.8 truncated to
        // 212.
        int w = (int)(this.getResources().getDisplayMetrics().density*160);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        listView.setLayoutParams(params);
        listView.setCacheColorHint(0);
        listView.setVerticalFadingEdgeEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        
        // The field is replaced on each call, so only the newest panel is reachable from the click
        // handler.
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
                // This cast relies on the adapter set in onPostExecute; rows exist only after
                // that.
                RealTimeAnswerTeacherItemAdapter adapter = (RealTimeAnswerTeacherItemAdapter) listView.getAdapter();
                final com.dalnebex.answeronline.android.vo.Teacher teacher = (com.dalnebex.answeronline.android.vo.Teacher) adapter.getItem(itemPosition);
                long id = ((DalneBexApplication)RealTimeAnswerPADPaintActivity.this.getApplication()).getTeacherId();
                // Compared against the teacher id kept in the application object, which
                // changeTeacher updates only on success.
                if (teacher.teacherId == id) {
                    Toast.makeText(RealTimeAnswerPADPaintActivity.this, "您已经在排这个老师，无需更换", Toast.LENGTH_SHORT).show();
                } else {
                    DialogInterface.OnClickListener onSure = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            changeTeacher(teacher);
                        }
                    };
                    // Only the positive button starts the change; the negative one and cancelling
                    // do nothing.
                    AlertDialog alert = new AlertDialog.Builder(RealTimeAnswerPADPaintActivity.this).setTitle("您希望更换老师吗？").setNegativeButton("点错了", null).setPositiveButton("是的", onSure).setCancelable(true).create();
                    alert.show();
                }
                // The panel closes in both branches, before any confirm dialog is answered.
                popupWindow.dismiss();

            }
        });
        // The panel opens empty and is filled when the teacher list arrives. On a failed or empty
        // result no adapter is set and it stays blank.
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
                    // Missing preferences are sent as their defaults: gradeId "-1", subjectId "-1"
                    // and an empty username.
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
                    // Any exception in the request or parsing yields null, which onPostExecute
                    // treats like an empty list.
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
                if (teachers != null && !teachers.isEmpty()) {
                    RealTimeAnswerTeacherItemAdapter adapter = new RealTimeAnswerTeacherItemAdapter(RealTimeAnswerPADPaintActivity.this, teachers);
                    listView.setAdapter(adapter);
                }
            }

        };
        async.execute();

    }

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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The home item is handled here and never passed to super.
            case android.R.id.home:
                shouBackMenu();
                handled = true;
                break;
            // After hiding the bar this case falls through, so super also sees the item and its
            // result is returned.
            case R.id.menu_hide:
                getActionBar().hide();
                // falls through
            default:handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
