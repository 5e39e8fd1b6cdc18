package com.dalnebex.callteacher.activity;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvovel.bll.Course;
import com.calvovel.bll.Student;
import com.calvovel.im.common.ConstantsChild;
import com.calvovel.im.common.PulseThread;
import com.calvovel.im.common.VoiceRecoder;
import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.draw.MySet;
import com.calvovel.im.common.handler.OutMsgThread;
import com.calvovel.im.common.room.TutorRoom;
import com.calvovel.utils.Conts;
import com.calvovel.utils.YCCookie;
import com.calvovel.view.LocalFilePoupWindow;
import com.calvovel.view.MainBackPopupWindow;
import com.calvovel.view.PalettePopupWindow;
import com.calvovel.view.ShapePopupWindow;
import com.calvovel.view.VolumeSeekBar_N808;
import com.dalnebex.answeronline.android.utils.AnswerQuestionService;
import com.dalnebex.answeronline.android.utils.Constant;
import com.dalnebex.callteacher.mobile.R;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * 实时答疑画板页面
 *
 */
public class RealTimeAnswerPADPaintActivity extends BaseAppActivity {

    /** SD卡是否存在 **/
    private static boolean SD_STATUE = false;

    private String answerSerialNumber;

    private Course bllCourse;

    private Student bllStudent;

    private Chat chat;

    private LayoutInflater layoutInflater;

    private LinearLayout ll_title;

    private AudioManager mAudioManager;

    private TimerTask mTask;

    private Timer mTimer;

    // 声音控件
    private ImageButton soundView;

    // 画笔控件
    public ImageButton scrawlView;

    // 形状控件
    private ImageButton shapeView;

    private DrawBoard paintView;

    private MediaRecorder mediaRecorder;

    private MediaPlayer mp;

    private MyReceiver myReceiver;

    private PulseThread pluseThread;

    private int currentTag;

    private TextView recordTimeText;

    private View.OnClickListener recordListen;

    private PopupWindow popupWindow;

    private String queueId;

    private Timer recordTimer;

    private TutorRoom tutorRoom;

    private ImageView volumeImg;

    private YCCookie ycCookie;

    private ImageView mainBackBtn;

    private XMPPConnection connection = null;

    private MultiUserChat muc = null;

    private OutMsgThread outMsgThread = null;

    private boolean STOP_TIME_THREAD_FLAG = false;

    private AnswerQuestionService myService = null;

    public void showWindow(View parent) {

        // Any popup still showing is dismissed first, so at most one popup from this activity is
        // on screen at a time. Every branch below then replaces popupWindow.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        if (popupWindow == null) {

            switch (parent.getId()) {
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
                        changeSubject.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // A failure in the quit call is only logged. The activity still
                                // exits, so leaving never depends on the service reply.
                                try {
                                    if (myService != null) {
                                        Log.e("=IAnswerQuestionService___answerQuestionQuit__studentId:", new StringBuilder(String.valueOf(ycCookie.getString("studentId"))).append(",subjectID:").append(ycCookie.getString("subjectID")).append(",queueId:").append(answerSerialNumber).toString());
                                        myService.answerQuestionQuit(ycCookie.getString("studentId"), ycCookie.getString("subjectID"), queueId, Conts.getCurTime());
                                    } else
                                        Log.e("=IAnswerQuestionService___answerQuestionQuit__myService:", "" + String.valueOf(myService));
                                } catch (Exception e) {
                                    Log.e("exception====", e.getMessage());
                                }
                                // Only this option sets needToGoToHome before exiting; the other
                                // option exits the same way without setting it.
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
                    // Turns dp into pixels, rounded to the nearest pixel. For example, at density
                    // 1.5 the size is 388 × 1.5 + 0.5 = 582 px wide and 240 × 1.5 + 0.5 = 360 px
                    // high.
                    int width = (int) (388 * dm.density + 0.5f);
                    int height = (int) (240 * dm.density + 0.5f);

                    // The command file path is built from the student and course ids, e.g. user 12
                    // and course 34 give ROOM_FILE_PATH + "command-12-34.txt". bllStudent and
                    // bllCourse must be set before this menu opens.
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
                                    // The dismiss listener only logs; closing the popup does not
                                    // stop mTimer or mTask.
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
                        // On older Android versions a PopupWindow with no background does not
                        // dismiss on outside touches, so an empty drawable is set along with
                        // outside-touchable and focusable.
                        popupWindow.setBackgroundDrawable(new BitmapDrawable());
                        // The palette is placed 60 dp to the right of the brush button and 48 dp
                        // above its bottom edge, so it opens beside the button.
                        popupWindow.showAsDropDown(findViewById(R.id.scrawlView), (int) (60 * dm1.density), -(int) (48 * dm1.density));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.shapeView: {
                    layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View sView = layoutInflater.inflate(R.layout.shape_tool, null);

                    // The shape panel size (660 × 156) and position (105, 240) are raw pixels, not
                    // scaled by density like the other popups.
                    popupWindow = new ShapePopupWindow(sView, 660, 156, this.paintView, new ClickListener(), shapeView);
                    // A failure while showing the popup is logged and not rethrown, so the tool
                    // button stays usable.
                    try {
                        popupWindow.showAtLocation(findViewById(R.id.main), Gravity.LEFT | Gravity.TOP, 105, 240);
                    } catch (Throwable t) {
                        Log.d("PADPaintActivity", "error", t);
                    }

                    // Outside touches do not close the shape panel; it closes through its own
                    // buttons or when another popup replaces it.
                    popupWindow.setOutsideTouchable(false);
                    break;
                }
                case R.id.localImage:
                    DisplayMetrics dm4 = this.getResources().getDisplayMetrics();
                    int width3 = (int) (260 * dm4.density + 0.5f);
                    int height3 = (int) (530 * dm4.density + 0.5f);

                    // Images for the room are looked up under a path keyed by student and course,
                    // e.g. user 12 and course 34 give "drtv-tutor-online/images/room-12-34".
                    String roomId = "drtv-tutor-online/images/room-" + bllStudent.getUserId() + "-"
                            + bllCourse.getCourseId();

                    layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View fView = layoutInflater.inflate(R.layout.local_image, null);
                    popupWindow = new LocalFilePoupWindow(fView, this, width3,
                            height3, new ClickListener(), roomId);

                    try {
                        popupWindow.showAtLocation(findViewById(R.id.main), Gravity.LEFT | Gravity.TOP, 105, 105);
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
                        popupWindow.showAtLocation(findViewById(R.id.main), Gravity.RIGHT, 7, 140);
                    } catch (Throwable t) {
                        Log.d("PADPaintActivity", "error", t);
                    }

                    popupWindow.setOutsideTouchable(true);
                    // The record buttons get recordListen as their click listener, and that field
                    // is only built here, so this call must come before the two setOnClickListener
                    // calls below; otherwise both buttons would get null.
                    init_RecordListeners();
                    quitRecod.setOnClickListener(recordListen);
                    startRecod.setOnClickListener(recordListen);
                    break;
                case R.id.volumeImg:

                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;

                    }

                    mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

                    popupWindow = new PopupWindow(parent, 90, 200);
                    View sView = View.inflate(RealTimeAnswerPADPaintActivity.this,
                            R.layout.volume_adjust, null);
                    popupWindow.setContentView(sView);
                    final VolumeSeekBar_N808 volumeSeekBar = (VolumeSeekBar_N808) sView.findViewById(R.id.volumeSeekBar);
                    int maxVolume = mAudioManager
                            .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // The slider range comes from the music stream's maximum, so a progress value
                    // maps directly to a STREAM_MUSIC volume index.
                    volumeSeekBar.setProgressMax(maxVolume);
                    int currentVolume = mAudioManager
                            .getStreamVolume(AudioManager.STREAM_MUSIC);
                    // Each time the slider opens, the voice-call stream is set to the maximum
                    // index of the music stream.
                    mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

                    volumeSeekBar.setProgressed(currentVolume);
                    if (volumeSeekBar != null) {
                        volumeSeekBar
                                .setOnSeekBarChangeListener(new VolumeSeekBar_N808.OnSeekBarChangeListener() {

                                    @Override
                                    public void onStopTrackingTouch(
                                            VolumeSeekBar_N808 paramVerticalSeekBar) {

                                        // Releasing the slider closes the popup, so one drag sets
                                        // the volume and ends the adjustment.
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

                                        // Each slider move is applied at once and also stored as a
                                        // string under "volumeValue" when a cookie exists.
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

    private void init_RecordListeners() {
        // One listener serves the start, recording and recorded popups and dispatches on the
        // button id. This is why the close and upload branches can rely on popupWindow being the
        // popup that was clicked.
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
                        // The recording timer runs only while the recording popup is up, so only
                        // its close button cancels recordTimer. The start popup's close button
                        // only stops a recorder if there is one.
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
                        // The flag is set to true before re-recording, closing or uploading, to
                        // signal the recording time loop to stop.
                        STOP_TIME_THREAD_FLAG = true;
                        Log.i("PADPaintActivity", "reRecord_button");
                        re_Record();
                        break;
                    case R.id.recordUp_close_button:
                        Log.i("PADPaintActivity", "quitSaveRecord_button");
                        STOP_TIME_THREAD_FLAG = true;
                        // A player that is still playing goes through VoiceRecoder.stopPlay; an
                        // idle one is reset and released here. Either way mp ends up null, so the
                        // next play starts with a new player.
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
        // The start popup is dismissed before the recording popup is built, which keeps to one
        // popup at a time.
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

        // The fourth argument makes this popup focusable, so it takes key and touch focus while
        // recording.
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
            popupWindow.showAtLocation(findViewById(R.id.main),
                    Gravity.RIGHT, 7, 140);
        } catch (Throwable t) {
            Log.d("PADPaintActivity", "error", t);
        }
        // The duration label is looked up after the popup is shown. It is kept in a field so it
        // can be updated outside this method.
        recordTimeText = (TextView) popupWindow.getContentView()
                .findViewById(R.id.recording_micTime_text);

        // Both buttons share recordListen, so init_RecordListeners must already have run.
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
            // SD_STATUE is static, so the result is shared by every instance of this activity. It
            // is false whenever storage is not mounted.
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
        // recordTimer must already be started here, or this call throws; the recording popup is
        // only opened after recording begins.
        recordTimer.cancel();
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        init_SavaRecord_Resource();
        // Always returns true; the popup is shown whatever isRecorded holds.
        return true;
    }


}
