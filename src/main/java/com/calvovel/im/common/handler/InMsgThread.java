/*
 * Receives room messages on its own Looper thread, fetches any media they refer to and applies
 * them to the shared room. Each message string is parsed as a QAMessage whose content is a
 * Command. Voice-question commands start downloads of every recording part, and background-image
 * commands get a local picture path plus a download; each is followed by a 301 message to the main
 * handler. Every parsed command is then executed, stored and saved under the room lock, and the
 * main handler gets a 99 message with the room. Downloads run on their own threads, so execution
 * does not wait for them.
 */
package com.calvovel.im.common.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.calvovel.im.common.ConstantsChild;
import com.calvovel.im.common.FileManager;
import com.calvovel.im.common.draw.BackImage;
import com.calvovel.im.common.draw.MySet;
import com.calvovel.im.common.message.QAMessage;
import com.calvovel.im.common.room.AskVoice;
import com.calvovel.im.common.room.Command;
import com.calvovel.im.common.room.RoomAction;
import com.calvovel.im.common.room.TutorRoom;

/**
 * 接收消息并处理的线程
 * 
 */
public class InMsgThread extends Thread {

	// 负责与主线程进行通信,通知更新作画
	private Handler mainHandler;
	private Handler inMsgotherHandler;
	private boolean isInMsg = false;

	private TutorRoom room;

	/**
	 * Shared across messages and overwritten by each media command; worker threads read final
	 * copies instead.
	 */
	private String path; // 要下载的资源地址
	private String fileName; // 图片名称 asdf.jpg
	private String roomName;

	private Context context;

	public InMsgThread(Handler mainHandler, TutorRoom room, String roomName,
			Context context) {
		this.mainHandler = mainHandler;
		this.room = room;
		this.roomName = roomName;
		this.context = context;
		this.setName("dalnebex_paint_InMsgThread");
	}

	public void run() {
		if (!isInMsg) {
			Looper.prepare();
			inMsgotherHandler = new Handler() {

				public void handleMessage(Message msg) {

					// 消息捕获并优先处理图片文件的下载
					String cmdStr = (String) msg.obj;

					// An unparsable message leaves mt and command null, so nothing is executed.
					QAMessage mt = null;
					try {
						mt = QAMessage.fromJson(cmdStr);
					} catch (Exception e) {
						Log.e("InMsgThread",
								"invalid message: " + e.getMessage());
					}

					Command command = null;
					if (mt != null) {
						command = Command.fromJSON(mt.getContent());
					}
					if (command != null) {
						if (command.getType() == 0) {
							if (command.getObjectType() == 1) {
								// 语音提问的录音
								AskVoice voice = AskVoice.fromJSON(command
										.getObjectJSON());
								path = "/drtv-tutor-online"
										+ voice.getSavePath();
								
								// Parts are numbered from 1 to getSplitCount and saved as
								// askvoice<i>.3gp. Each part sends its own 301 message, so three
								// parts give three messages, and a count of 0 downloads nothing.
								for (int i = 1; i <= voice.getSplitCount(); i++) {
									final int part = i;
									final String partPath = path;
									// The first attempt runs on this thread and blocks it; only
									// retries move to the worker.
									final int firstResult = FileManager
											.downloadFile(
													path,
													ConstantsChild.ROOM_VOICES_PATH
															+ "-" + roomName
															+ "+" + "/",
													"askvoice" + i + ".3gp");

									new Thread(new Runnable() {
										@Override
										public void run() {
											// 下载失败时一直重试
											int result = firstResult;
											// Results 0 and 1 end the loop; any other result
											// retries with no limit, and only after that is 301
											// sent.
											while (result != 0
													&& 1 != result) {

												result = FileManager
														.downloadFile(
																partPath,
																ConstantsChild.ROOM_VOICES_PATH
																		+ "-"
																		+ roomName
																		+ "+"
																		+ "/",
																"askvoice"
																		+ part
																		+ ".3gp");
											}

											Message msg = new Message();
											msg.arg1 = 301;
											mainHandler.sendMessage(msg);
											Log.v("图片下载成功消息", "发往老师1");
										}
									}).start();

								}
							}
						} else {
							if (command.getType() == 1) {
								if (command.getObjectType() == 0) {
									System.out
											.println("获取背景图消息准备下载>>>>>>>>>>>>>>>>>>>>>>>>>>");

									// 如果是背景图
									BackImage backImage = null;
									try {
										backImage = (BackImage) new BackImage()
												.fromJSON(
														command.getObjectJSON(),
														null);
									} catch (Exception e) {
										System.out
												.println("从JSON获取背景图消息异常>>>>>>>>>>>>>>>>>>>>>>>>>>");
										e.printStackTrace();
										// Returns from handleMessage, so a background command with
										// bad JSON is neither executed nor stored.
										return;

									}

									fileName = backImage.getPicPath()
											.substring(
													backImage.getPicPath()
															.lastIndexOf("/") + 1);

									int index = backImage.getPicPath().indexOf(
											"http://");
									if (index == -1)
										index = 0;

									path = backImage.getPicPath().substring(
											index);
									// The command's JSON is rewritten before execution, so the
									// executed and stored command names the local file.
									backImage
											.setPicPath(ConstantsChild.ROOM_FILE_MAIN_PATH
													+ "/images/"
													+ roomName
													+ "/"
													+ fileName);
									command.setObjectJSON(backImage.toJSON());

									System.out
											.println(">>>>>>>>>>>>>>>>>>>>>>>>>call down method>>>>>>>>>>>>>>"
													+ path);
									final String imagePath = path;
									final String imageName = fileName;
									final int firstImageResult = FileManager.downloadFile(
											imagePath, "/drtv-tutor-online/images/" + roomName
													+ "/", imageName);

									new Thread(new Runnable() {

										@Override
										public void run() {
											int requestCount = 1;
											int result = firstImageResult;
											// requestCount starts at 1 and the pre-increment stops
											// the loop at 5, so at most three retries follow the
											// first attempt, four tries in all. If all of them
											// fail, no 301 message is sent.
											while (result != 0
													&& 1 != result
													&& 5 > ++requestCount) {

												result = FileManager
														.downloadFile(
																imagePath,
																"/drtv-tutor-online/images/"
																		+ roomName
																		+ "/",
																imageName);
												System.out
														.println("网络不好再次请求》》》》》》》》");
											}

											if (result != 0
													&& 1 != result)
												return;

											System.out
													.println("已经下到资源》》》》》》》》");

											Message msg = new Message();
											msg.arg1 = 301;
											mainHandler.sendMessage(msg);
											Log.v("图片下载成功消息", "发往老师1");
										}
									}).start();

								}

							}
						}

						room.getRoomLock().lock();

						try {

							room.setLockFlag(0);

							Command.execute(room, command, context, 1);
							room.getCommands().add(command);
							// 每执行完一条命令存储一次
							RoomAction.saveLocalRoom(room);
						
							Message m = new Message();
							// arg2 99 marks a background image for a board other than
							// MySet.boardId.
							if (command.getObjectType() == 0) {
								if (!MySet.boardId.equals(command.getBoardId()))
									m.arg2 = 99;
							}
							m.obj = room;
							m.arg1 = 99;
							mainHandler.sendMessage(m);
						} finally {
							room.getRoomLock().unlock();
						}
					}
				}
			};
			Looper.loop();
		}

	}

	/**
	 * Needs run to have created the handler; the flag keeps a later run from starting a new loop.
	 */
	public void stopInMsgThread() {
		this.isInMsg = true;
		inMsgotherHandler.getLooper().quit();
	}

	public Handler getInMsgotherHandler() {
		return inMsgotherHandler;
	}

	public void setInMsgotherHandler(Handler inMsgotherHandler) {
		this.inMsgotherHandler = inMsgotherHandler;
	}

	public void setRoom(TutorRoom room) {
		this.room = room;
	}

	public TutorRoom getRoom() {
		return room;
	}

	public void setMainHandler(Handler mainHandler) {
		this.mainHandler = mainHandler;
	}

	public Handler getMainHandler() {
		return mainHandler;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

}
