/*
 * Handles the student side of an answer session. The constructor builds the paint service
 * connection and answer window, and registers a broadcast receiver helper; free() undoes this by
 * sending closeMode, unregistering the receiver, unbinding the service and stopping message
 * polling. The session callbacks store RUNSTATE in preferences (2 when ready, 3 when running) and
 * broadcast CONNECTIVITY_ACTION with a pollMode or closeMode extra. They also set the XMPP
 * presence, and the confirm and finish callbacks open the answer window in mode 1 or mode 2.
 * Teacher state comes either from preferences or from the queue endpoint; the endpoint also sets
 * the wait-number code that getTeacherWaitNum returns.
 */
package com.dalnebex.answeronline.android.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calvovel.im.common.XmppUtils;
import com.calvovel.im.common.presence.StudentStatusType;
import com.dalnebex.answeronline.android.aidl.Person;
import com.dalnebex.answeronline.android.aidl.Teacher;
import com.dalnebex.answeronline.android.services.BroadcastReceiverHelper;
import com.dalnebex.answeronline.android.services.MessagePoll;
import com.dalnebex.answeronline.android.view.AnswerWindow;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerQuestionService {
	/**
	 * Kept across calls; getAllPerson adds to it and returns this same list.
	 */
	private List<Person> personList = new ArrayList<Person>();
	private Context mContext;
	boolean isSuccess = false;
	private int mTeacherState;
	/**
	 * 0 is the default, 1 means the queued student is this user and 2 means it is someone else;
	 * only getTeacherStateExtra sets it.
	 */
	private int mTeacherWaitNum;
	private static final String TAG = "AnswerQuestionService";
	PaintServiceConnection paintServiceConnection;
	AnswerWindow answerWindow;
	BroadcastReceiverHelper broadcastReceiverHelper;
	
	/**
	 * The receiver registered here must be unregistered through free().
	 */
	public AnswerQuestionService(Context ctx){
		mContext = ctx;
		paintServiceConnection = new PaintServiceConnection(mContext);
		answerWindow = new AnswerWindow(mContext);
		broadcastReceiverHelper = new BroadcastReceiverHelper(mContext);
		broadcastReceiverHelper.registerAction();
		Log.e(TAG, "onCreate called");
	}
	
    /**
     * 答疑正式开始
     */
	public String answerQuestionStarted(String studentID,String teacherID,String subjectID,String timestamp ){
		
		// 更新状态（正在答疑）
		MyUtils.setMySP(mContext, "userInform", "RUNSTATE", 3);
		
		// Running state 3 is stored first, then polling is requested for the live session.
		Intent intent = new Intent(Constant.CONNECTIVITY_ACTION);
		intent.putExtra("MODE", "pollMode");
		mContext.sendBroadcast(intent);
		System.out.println("答疑正式开始....通知PC端开始记时.................");
		Log.e("-------------answerSerialNumber-------------------",
				"答疑正式开始....通知PC端开始记时.................");
		// Presence tells IM contacts that a session is in progress.
		XmppUtils.getInstance(mContext).setPresenceStatusTo(StudentStatusType.qa_on_going_student);
		return "1";
	}
	/**
     * 答疑正常结束
     */
	public String answerQuestionFinished(String answerSerialNumber,String timestamp ){
		Log.e("答疑正常完成", "答疑正常完成被调用....");
		
		// closeMode ends polling, and the stored serial is removed so the finished session's id is
		// not reused.
		Intent intent = new Intent(Constant.CONNECTIVITY_ACTION);
		intent.putExtra("MODE", "closeMode");
		mContext.sendBroadcast(intent);
		
		MyUtils.removeMySP(mContext, "userInform", "answerSerialNumber");
		XmppUtils.getInstance(mContext).setPresenceStatusTo(StudentStatusType.qa_finished_student);
		Map<String, String> params = new HashMap<String, String>();
		params.put("answerId", answerSerialNumber);
		// Mode 2 opens the rating window for this answerId; confirm uses mode 1.
		answerWindow.answerRateAndBeginAnswer(paintServiceConnection, params, 2); // the rating window
		return "1";
	}

	/**
     * 答疑准备完成
     */
	public String answerQuestionGetReady(String studentID,String subjectID,String timestamp ){
		Log.e("-------------白板初始化成功-------------------", "白板初始化成功ss................");
		
		// Running state 2 marks the whiteboard as ready; answerQuestionStarted later moves it to
		// 3.
		MyUtils.setMySP(mContext, "userInform", "RUNSTATE", 2);
		
		Intent intent = new Intent(Constant.CONNECTIVITY_ACTION);
		intent.putExtra("MODE", "pollMode");
		mContext.sendBroadcast(intent);
		
		return "1";
	}
	/**
     * 获取某个好友组中的所有好友
     */
	public List<Person> getAllPerson(String groupID, String uFriendID) {

		// 测试
		Person p = new Person();
		p.setuFriendName("小明");
		p.setPortal("1111");
		p.setState("2222");
		personList.add(p);

		return personList;

	}
	
	public String answerQuestionQuit(String studentID,String subjectID,String queueId,String timestamp ){
		Log.e("答疑未开始即结束", "答疑未开始即结束被调用....");
		XmppUtils.getInstance(mContext).setPresenceStatusTo(StudentStatusType.qa_finished_student);
		MyUtils.removeMySP(mContext, "userInform", "answerSerialNumber");
		// Returns "1" only when closing the queue on the server succeeds, otherwise "0".
		return  AnswerServiceHttps.closeQueue(mContext,queueId)?"1":"0";
	}
	
	public Teacher getTeacherInfo(String thereId){
		return AnswerServiceHttps.imTeacherInfo(mContext,thereId);
	}
	
	//排队老师同意
	public String answerQuestionConfirm(String studentID, String teacherID, String subjectID, String answerSerialNumber, String queueId, String timestamp) {
		
		// Mode 1 starts the session with the queue id, answer serial and teacher id.
		Map<String, String> params = new HashMap<String, String>();
		params.put("queueId", queueId);
		params.put("answerId", answerSerialNumber);
		params.put("teacherId",teacherID);
		
		answerWindow.answerRateAndBeginAnswer(paintServiceConnection, params, 1);
		return "1";
	}
	
	public int getTeacherState() {
		// Reads the locally stored state without any network call.
		return Integer.parseInt(MyUtils.getMySP(mContext, "userInform", "teacherState", Integer.class).toString());
	}

	/**
	 * The argument is not used for the request; the teacher id is read from preferences.
	 */
	public int getTeacherStateHttp(int teacher_id) {
		return getTeacherStateExtra(teacher_id);
	}

	public int getTeacherWaitNum() {
		return mTeacherWaitNum;
	}

	public void free() {
		// Teardown order: closeMode broadcast, receiver unregistration, service unbinding, then
		// stopping the message poll.
		Intent intent = new Intent(Constant.CONNECTIVITY_ACTION);
		intent.putExtra("MODE", "closeMode");
		mContext.sendBroadcast(intent);
		
		Log.e("broadcastReceiverHelper", new Boolean(broadcastReceiverHelper == null).toString());
		
		mContext.unregisterReceiver(broadcastReceiverHelper);
		
		paintServiceConnection.unBindService();
		MessagePoll.stopPolling();
		Log.e(TAG, "onDestory() called");
	}
	
	/**
	 * Starts from the stored state and a wait code of 0, and returns whatever mTeacherState holds
	 * afterwards. If the request or parsing throws, only the exception is printed, and the state
	 * and wait code keep whatever values were reached. Example: a response studentId of 42 with a
	 * stored userId of "42" gives wait code 1; a studentId of 0 gives 2.
	 */
	private int getTeacherStateExtra(final int id) {
		try {
			Map<String, String> postParams = new HashMap<String, String>();
			postParams.put("teacherId", MyUtils.getMySP(mContext, "userInform", "teacherId", String.class).toString());
			
			//从排队数据接口获取老师状态，默认使用本地保存的状态
			mTeacherState = Integer.parseInt(MyUtils.getMySP(mContext, "userInform", "teacherState", Integer.class).toString());
			
			mTeacherWaitNum = 0;// 默认排队人为0
			Log.e("queue", "teahcerid:" + postParams.get("teacherId"));
			HttpUtils.executePostRequest(mContext,
					Constant.getTeacherQueue,
					postParams, new HttpUtils.ResponseParser() {
						public void parseResponse(InputStream inputStream) throws IOException, JSONException {
							String backString = HttpUtils.convertStreamToString(inputStream);
							JSONObject item = new JSONObject(backString).getJSONObject("answer");
							mTeacherState = item.getInt("status");
							int stutendId = item.getInt("studentId");
							int stutendId_ex = Integer.parseInt(MyUtils.getMySP(mContext, "userInform", "userId", String.class).toString());
							Log.e("queue", "stutendid:" + stutendId + "--ex:" + stutendId_ex);
							if (stutendId > 0 && stutendId == stutendId_ex) {
								mTeacherWaitNum = 1;// 1:队列中的学生是当前用户
							} else {
								mTeacherWaitNum = 2;// 2:队列中的学生不是当前用户
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mTeacherState;
	}
}
