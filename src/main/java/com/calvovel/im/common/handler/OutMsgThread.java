/*
 * Runs a background thread with its own Looper that takes room command JSON strings from a
 * Handler. For each one it uploads any voice or image file the command refers to, applies the
 * command to the shared TutorRoom, saves the room locally and broadcasts the command to the
 * multi-user chat. The handler exists only once run has begun, so the thread must be started
 * before messages are posted to it. Messages are handled one at a time, in order, on this thread.
 * Status and network errors go back to the main handler as Messages tagged in arg1, and
 * stopOutMsgThread ends the loop.
 */
package com.calvovel.im.common.handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.calvovel.im.common.ConstantsChild;
import com.calvovel.im.common.draw.BackImage;
import com.calvovel.im.common.message.MessageType;
import com.calvovel.im.common.message.QAMessage;
import com.calvovel.im.common.room.AskVoice;
import com.calvovel.im.common.room.Command;
import com.calvovel.im.common.room.RoomAction;
import com.calvovel.im.common.room.TutorRoom;
import com.calvovel.im.common.utils.GlobalConfig;
import com.calvovel.im.common.utils.fileutil.HttpFileUpload;

import java.io.File;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * 输出用户信息线程
 */
public class OutMsgThread extends Thread {
    protected static final String TAG = "OutMsgThread";

    /**
     * If this is true before the thread starts, run does nothing; stopOutMsgThread sets it when it
     * ends the thread.
     */
    private boolean isOutMsg = false;

    /**
     * Makes the started notice go to the main handler only on the first run of this object.
     */
    private boolean hasStarted = true;

    private Context context;
    private MultiUserChat muc;

    /**
     * Created inside run and bound to this thread's Looper, so it stays null until the thread has
     * started; a handler set earlier through the setter is kept instead.
     */
    private Handler outMsgotherHandler;

    /**
     * Receives status Messages: arg1 336 carries the started notice and arg1 335 a network error
     * notice.
     */
    private Handler mainHandle;

    private TutorRoom room;

    private File voiceFile;
    private String path;

    private File imgFile;

    private AskVoice voice;

    public OutMsgThread(TutorRoom room, Context context, MultiUserChat muc, Handler mainHandle) {
        this.room = room;
        this.context = context;
        this.muc = muc;
        this.mainHandle = mainHandle;
        this.setName("dalnebex_paint_OutMsgThread");
    }

    public boolean isOutMsg() {
        return isOutMsg;
    }

    public void setOutMsg(boolean isOutMsg) {
        this.isOutMsg = isOutMsg;
    }

    /**
     * Returns null until run has created the handler, unless one was set through the setter.
     */
    public Handler getOutMsgotherHandler() {
        return outMsgotherHandler;

    }

    public void setOutMsgotherHandler(Handler outMsgotherHandler) {
        this.outMsgotherHandler = outMsgotherHandler;
    }

    public TutorRoom getRoom() {
        return room;
    }

    public void setRoom(TutorRoom room) {
        this.room = room;
    }

    public MultiUserChat getMuc() {
        return muc;
    }

    public void setMuc(MultiUserChat muc) {
        this.muc = muc;
    }

    /**
     * Prepares a Looper for this thread and builds the handler that processes each posted command,
     * then blocks in Looper.loop until stopOutMsgThread quits the looper.
     */
    public void run() {
        if (!isOutMsg) {
            // The no-argument Handler below binds to the Looper of the thread that creates it, so
            // the Looper must exist first.
            Looper.prepare();
            if (hasStarted) {
                Message mess = new Message();
                mess.arg1 = 336;
                mess.obj = "线程已启动";
                mainHandle.sendMessage(mess);
                hasStarted = false;
            }
            if (outMsgotherHandler == null) { // 输出信息句柄
                outMsgotherHandler = new Handler() {
                    @Override
                    public void handleMessage(final Message msg) {
                        try {
                            String tempMessage = null;
                            // msg.obj must be the command JSON string; any other type throws, and
                            // the outer catch only logs it.
                            String cmdStr = (String) msg.obj;
                            String downloadPathForTeacher = null;
                            String cmdStrForloadPathFile = null;
                            Command command = Command.fromJSON(cmdStr);
                            if (command != null) {
                                // Type 0 with object type 1 carries an AskVoice whose recorded
                                // parts are uploaded, and type 1 with object type 0 carries a
                                // BackImage whose picture is uploaded; every other command is sent
                                // unchanged.
                                if (command.getType() == (byte) 0) {
                                    if (command.getObjectType() == (byte) 1) {
                                        voice = AskVoice.fromJSON(command.getObjectJSON());
                                        // Parts are numbered from 1 to the split count, for
                                        // example askvoice1.3gp and askvoice2.3gp; with a split
                                        // count of 0 nothing is uploaded and the command goes out
                                        // as a plain message.
                                        for (int i = 1; i <= voice.getSplitCount(); i++) {

                                            voiceFile = new File(ConstantsChild.ROOM_FILE_MAIN_PATH + voice.getSavePath()
                                                    + "askvoice" + i + ".3gp");

                                            String answerId = context.getSharedPreferences("hjx_padpaint", 0).getString("answerId", "");
                                            String uploadUrl = GlobalConfig.getFileUploadServer();
                                            tempMessage = HttpFileUpload.post(uploadUrl, answerId, voiceFile);
                                            // Joins each upload result with '&': the first result
                                            // gives "a" and the second gives "a&b". The joined
                                            // string then replaces the save path in the voice
                                            // JSON.
                                            downloadPathForTeacher = (downloadPathForTeacher == null ? "" : downloadPathForTeacher + "&") + tempMessage;
                                        }
                                        if (!(downloadPathForTeacher == null)) {
                                            voice.setSavePath(downloadPathForTeacher);
                                            cmdStrForloadPathFile = AskVoice.toJSON(voice);
                                        }
                                    }
                                } else if (command.getType() == (byte) 1) {
                                    if (command.getObjectType() == (byte) 0) {
                                        BackImage backImage = new BackImage();
                                        // fromJSON is called on a fresh instance with a null
                                        // second argument, and its result is cast back to
                                        // BackImage.
                                        backImage = (BackImage) backImage.fromJSON(command.getObjectJSON(), null);
                                        imgFile = new File(backImage.getPicPath());

                                        String answerId = context.getSharedPreferences("hjx_padpaint", 0).getString("answerId", "");
                                        String uploadUrl = GlobalConfig.getFileUploadServer();
                                        downloadPathForTeacher = HttpFileUpload.post(uploadUrl, answerId, imgFile);
                                        // If the upload returns null, the picture path is kept and
                                        // the command goes out as a plain message.
                                        if (!(downloadPathForTeacher == null)) {
                                            backImage.setPicPath(downloadPathForTeacher);
                                            cmdStrForloadPathFile = backImage.toJSON();
                                        }
                                    }
                                }
                            }
                            // Uploads finish before the room lock is taken. From here the lock is
                            // held through execution, the local save and the chat send, and the
                            // finally releases it even if one of these throws.
                            room.getRoomLock().lock();
                            try {
                                // The command is applied and stored locally before it is sent, so
                                // a failed send still leaves the local room changed.
                                Command.execute(room, command, context);
                                room.getCommands().add(command); // 增加指令到指令清单中
                                RoomAction.saveLocalRoom(room);
                                try {
                                    QAMessage mt = new QAMessage();
                                    SharedPreferences sp = context.getApplicationContext().getSharedPreferences("hjx_padpaint", Context.MODE_PRIVATE);
                                    mt.setAnswerId(sp.getString("answerId", ""));
                                    // A rewritten object JSON means a file was uploaded, so the
                                    // outgoing message is typed file and carries the new paths;
                                    // otherwise the original string goes out typed message.
                                    if (cmdStrForloadPathFile != null) {
                                        command.setObjectJSON(cmdStrForloadPathFile);
                                        cmdStr = Command.toJSON(command);
                                        mt.setType(MessageType.file);
                                    } else {
                                        mt.setType(MessageType.message);
                                    }
                                    mt.setContent(cmdStr);
                                    muc.sendMessage(mt.toJson());
                                } catch (XMPPException xee) {
                                    Message mess = new Message();
                                    mess.arg1 = 335;
                                    mess.obj = "网络连接出现异常，请检查网络连接!";
                                    mainHandle.sendMessage(mess);
                                } catch (Exception ee) {
                                    Message mess = new Message();
                                    mess.arg1 = 335;
                                    mess.obj = "网络连接出现异常，请检查网络连接!";
                                    mainHandle.sendMessage(mess);
                                }
                            } finally {
                                room.getRoomLock().unlock();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "error", e);
                        }
                    }
                };
            }
            Looper.loop();
        }
    }

    /**
     * Quits this thread's looper so that Looper.loop returns and run ends. The handler must
     * already exist, and once the flag is set a later run does nothing.
     */
    public void stopOutMsgThread() {
        this.isOutMsg = true;
        outMsgotherHandler.getLooper().quit();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
