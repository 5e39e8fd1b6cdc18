/*
 * Asks the user to confirm leaving either the waiting queue or a running answer session, and on
 * confirmation tears that state down. init must be called before the dialog is shown: it stores
 * the session objects and turns backTag into the isAnswering flag, which picks both the dialog
 * wording and the branch that quit takes. quit first tells AnswerQuestionService that the session
 * ended or the queue was left. When answering with currentTag 1, it then deletes the file at
 * filePath. Finally it saves the whiteboard room and broadcasts a closePaint request.
 */
package com.dalnebex.callteacher.android.phone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.calvovel.im.common.PulseThread;
import com.calvovel.im.common.handler.OutMsgThread;
import com.calvovel.im.common.room.RoomAction;
import com.calvovel.im.common.room.TutorRoom;
import com.calvovel.utils.Conts;
import com.calvovel.utils.YCCookie;
import com.dalnebex.answeronline.android.utils.AnswerQuestionService;
import com.dalnebex.callteacher.activity.RealTimeAnswerPADPaintActivity;

import java.io.File;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class QuitAnswerRoomDialogFragment extends DialogFragment {

    private OutMsgThread outMsgThread;
    private MultiUserChat muc;
    private TutorRoom tutorRoom;
    private AnswerQuestionService myService;
    private YCCookie ycCookie;
    private Chat chat;
    private XMPPConnection conn;
    private PulseThread pulseThread;
    private RealTimeAnswerPADPaintActivity.MyReceiver myReceiver;
    private Context context;
    private String filePath;
    private String answerSerialNumber;
    private int currentTag;
    private int backTag;
    private String queueId;
    private boolean isAnswering;
    private static final String TAG = "BackDialogFragment";

    /**
     * Returns this so the call can be chained after the constructor. A backTag other than 0, 1 or
     * 2 leaves isAnswering unchanged, which is false on a fresh instance, so the queue wording and
     * the queue-quit path apply.
     */
    public QuitAnswerRoomDialogFragment init(Context context_,
                                             int backTag_,
                                             OutMsgThread outMsgThread_,
                                             MultiUserChat muc_,
                                             TutorRoom tutorRoom_,
                                             AnswerQuestionService myService_,
                                             YCCookie ycCookie_,
                                             Chat chat_,
                                             XMPPConnection conn_,
                                             RealTimeAnswerPADPaintActivity.MyReceiver myReceiver_,
                                             PulseThread pulseThread_,
                                             int currentTag_,
                                             String filePath_,
                                             String answerSerialNumber_,
                                             String queueId_) {
        backTag = backTag_;
        outMsgThread = outMsgThread_;
        muc = muc_;
        tutorRoom = tutorRoom_;
        myService = myService_;
        ycCookie = ycCookie_;
        chat = chat_;
        conn = conn_;
        myReceiver = myReceiver_;
        pulseThread = pulseThread_;
        currentTag = currentTag_;
        filePath = filePath_;
        answerSerialNumber = answerSerialNumber_;
        queueId = queueId_;
        context = context_;
        // Tags 0 and 2 mean still waiting in the queue, 1 means an answer session is running
        if (backTag == 0
                || backTag == 2) {
            isAnswering = false;
        } else if (backTag == 1) {
            isAnswering = true;
        }
        return this;
    }

    private android.content.DialogInterface.OnClickListener onSure = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            dialogInterface.dismiss();
            // 退出队列, or end the answer: it is rated in the one rating window that
            // answerQuestionFinished opens, as after the board's 退出 popup
            quit();
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // These defaults are the queue-waiting texts, and they are replaced only in answering
        // mode.
        String title = "要退出等待队列吗?";
        String sure = "退出队列";
        String cancel = "继续等待";
        if (isAnswering) {
            title = "要结束本次答疑吗?";
            sure = "结束";
            cancel = "不结束";
        }
        // The cancel button has a null listener, so it only closes the dialog; back or an outside
        // tap also closes it without calling quit.
        AlertDialog ret = new AlertDialog.Builder(getActivity()).setTitle(title)
                .setNegativeButton(cancel, null)
                .setPositiveButton(sure, onSure)
                .setCancelable(true)
                .create();
        return ret;
    }

    public void quit() {

        // The service calls sit in their own try, so a failure is logged and the cleanup below
        // still runs.
        try {
            if (isAnswering) {
                // A null service skips the notification, and the cleanup still follows.
                if (myService != null) {
                    Log.e("=IAnswerQuestionService___answerQuestionFinished__answerSerialNumber:",
                            answerSerialNumber);
                    myService.answerQuestionFinished(answerSerialNumber,
                            Conts.getCurTime());
                }
            } else {
                if (myService != null) {
                    Log.e("=IAnswerQuestionService___answerQuestionQuit__studentId:","" + ycCookie.getString("studentId")
                            + ",subjectID:" + ycCookie.getString("subjectID") + ",queueId:" + answerSerialNumber);
                    // The student and subject ids come from the cookie store, while the queue is
                    // identified by the queueId passed to init.
                    myService.answerQuestionQuit(
                            ycCookie.getString("studentId"), ycCookie
                                    .getString("subjectID"), queueId, Conts
                                    .getCurTime());
                }else
                {
                    Log.e("=IAnswerQuestionService___answerQuestionQuit__myService:","" + myService);
                   
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "error", e);
        }
        if (isAnswering) {
            // The file is removed only when an answer was running and currentTag is 1; in every
            // other case it is kept.
            if (currentTag == 1) {
                File file = new File(filePath);
                if (file != null) {
                    file.delete();
                }
            }
        }
        try {
            // 保存白板记录
            if (tutorRoom != null)
                RoomAction.saveLocalRoom(tutorRoom);
            // Any receiver registered for this action gets methodName set to closePaint in the
            // extras. A null context from init throws on the send and is only logged.
            Intent intent = new Intent("receiver_action_name");
            intent.putExtra("methodName", "closePaint");
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.d(TAG, "error", e);
        }
    }

}
