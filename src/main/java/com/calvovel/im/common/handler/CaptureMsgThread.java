/*
 * Runs a Looper thread that replays captured commands onto a room. Each message's obj is a JSON
 * string that becomes a Command. That command is executed and appended to the room's command list
 * while the room lock is held. The main handler then gets a message with arg1 99 and the room as
 * obj. Failures are logged and that message is dropped.
 */
package com.calvovel.im.common.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.calvovel.im.common.room.Command;
import com.calvovel.im.common.room.TutorRoom;

/**
 * 消息捕获线程
 * 
 */
public class CaptureMsgThread extends Thread{

	private Handler mainHandle; 	// 负责与主线程进行通信,通知更新作画
	private TutorRoom room;			// 主线程的房间引用
	/**
	 * Checked only when run starts; once stopOutMsgThread has set it, a later run returns at once.
	 */
	private boolean isOutMsg = false;
	private boolean hasStarted = true;
	private Context context;

	private Handler outMsgotherHandler; 
	
	public CaptureMsgThread(TutorRoom room, Context context,Handler mainHandle){
		this.room = room;
		this.context = context;
		this.mainHandle = mainHandle;
	}
	
	public boolean isOutMsg() {
		return isOutMsg;
	}

	public void setOutMsg(boolean isOutMsg) {
		this.isOutMsg = isOutMsg;
	}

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

	public void run() {
		if (!isOutMsg) {
			Looper.prepare();
			if (outMsgotherHandler == null) {
				// Created after Looper.prepare, so it is bound to this thread's looper and stays
				// null until run has started.
				outMsgotherHandler = new Handler() {
					public void handleMessage(Message msg) {
						
						try {
							String cmdStr = (String) msg.obj;
							//json反序列化为对象
							Command command = Command.fromJSON(cmdStr);
							room.getRoomLock().lock();

							try {
								//执行命令
								Command.execute(room, command, context, 1);
							
								//将命令存放到命令集合中
								room.getCommands().add(command);
								//通过主线程的handler通知更新画板
								Message m = new Message();
								m.obj = room;
								m.arg1 =99;
								mainHandle.sendMessage(m);
							}
							finally {
								room.getRoomLock().unlock();
							}
						}
						catch (Exception e) {
							Log.e("CaptureMsgThread", "failed to handle captured message", e);
						}
					}
				};
			}
			Looper.loop();
		}
	}

	/**
	 * Needs run to have created the handler; quitting the looper ends Looper.loop and so ends the
	 * thread.
	 */
	public void stopOutMsgThread(){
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
