package com.dalnebex.callteacher.activity;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.calvovel.im.common.VoiceRecoder;
import com.calvovel.im.common.draw.BackImage;
import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.draw.MySet;
import com.calvovel.im.common.handler.InMsgThread;
import com.calvovel.im.common.handler.OutMsgThread;
import com.calvovel.im.common.message.QAMessage;
import com.calvovel.im.common.room.Command;
import com.calvovel.im.common.room.TutorRoom;
import com.calvovel.utils.Conts;
import com.dalnebex.callteacher.mobile.R;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;

public class RealTimeAnswerPADPaintActivity extends BaseAppActivity {

    private String answerSerialNumber;
    private Chat chat;
    private String chatTeacherStr;

    private LinearLayout paintViewLayout;
    private DrawBoard paintView;
    private MediaRecorder mediaRecorder;
    private MediaPlayer mp;
    private TutorRoom tutorRoom;
    private OutMsgThread outMsgThread = null;
	private InMsgThread inMsgThread = null;
	private PopupWindow popupWindow;
	private ImageButton soundView;
	public ImageButton scrawlView;
	private ImageButton eraserView;
	private ImageButton shapeView;
	public  static ImageButton cameraView;
	public  static ImageButton localView;
	private TextView pageinfo;
	private ImageView backDrawBoard;
	private ImageView goDrawBoard;
	private ImageView mainBackBtn;
	private ImageView volumeImg;

    public static boolean clickAgainScrawFlag = false;
    public static boolean clickAgainEraserFlag = false;
    public static boolean clickAgainShapeFlag = false;
    public static boolean clickAgainFileFlag = false;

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
                                    chatTeacherStr = formUser.substring(0, formUser.indexOf("@"));
                                    initChatTeacherInfo(chatTeacherStr);
                                }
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

    public class ClickListener implements View.OnClickListener {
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

        public void goBackBorad() {
            if( paintView.getBoardIndex()!= 0){//当前不是开始板  就返回前一个board
                paintView.recycleBitmap();
                paintViewLayout.removeView(paintView);

                DrawBoard db = (DrawBoard) tutorRoom.getDrawBoards().get(paintView.getBoardIndex()-1);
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
        }

}
