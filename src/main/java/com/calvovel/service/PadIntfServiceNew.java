/*
 * Turns incoming pad-interface calls into in-app actions. Most methods put their arguments into an
 * Intent with action "receiver_action_name" and a "methodName" extra naming the call, then
 * broadcast it through the application context, so one receiver can dispatch on that name.
 * openPaint and play instead start an activity directly, with the arguments in a Bundle. initPadIm
 * also saves the session id to the "hjx_padpaint" preferences, and refuseTutor also changes the
 * XMPP presence. Every String-returning method returns null except initPadIm, which returns
 * "success".
 */
package com.calvovel.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.calvovel.activity.PADCapturePlayActivity;
import com.calvovel.bll.Course;
import com.calvovel.bll.Student;
import com.calvovel.bll.Teacher;
import com.calvovel.im.common.XmppUtils;
import com.calvovel.im.common.presence.StudentStatusType;
import com.calvovel.utils.YCCookie;
import com.dalnebex.callteacher.activity.RealTimeAnswerPADPaintActivity;

public class PadIntfServiceNew  {
	/**
	 * Context given at construction; broadcasts go through its application context, while
	 * activities are started from it directly.
	 */
	private Context mContext;

	public PadIntfServiceNew(Context mContext) {
		this.mContext = mContext;
	}

	/**
	 * Both this and ycCookie stay null until initPadIm creates them; no other method reads them.
	 */
	private SharedPreferences sharedPreferences;
	private YCCookie ycCookie;

	public String closePaint(String userId, String courseId, String time)
			throws RemoteException {
		// The action literal equals Conts.RECEIVER_ACTION_NAME, and the "methodName" extra equals
		// the matching Conts constant, so the receiver can tell the calls apart.
		Intent intent = new Intent("receiver_action_name");
		Log.e("=IPadIntfService____closePaint___userId:", "" + userId);
		intent.putExtra("methodName", "closePaint");
		intent.putExtra("userId", userId);
		intent.putExtra("courseId", courseId);
		intent.putExtra("time", time);
		mContext.getApplicationContext().sendBroadcast(intent);
		return null;
	}

	public String confirmTutor(Student student, Course course, Teacher teacher,
			String time) throws RemoteException {
		Intent intent = new Intent("receiver_action_name");
		// The log dereferences student, so a null student throws NullPointerException here and
		// nothing is broadcast.
		Log.e("=IPadIntfService__new__confirmTutor___student.getUserId:", ""
				+ student.getUserId());
		intent.putExtra("methodName", "confirmTutor");
		// Student, Course and Teacher go into a Bundle as Serializable values; putExtras then
		// merges them into the intent beside methodName and time.
		Bundle bd = new Bundle();
		bd.putSerializable("student", student);
		bd.putSerializable("course", course);
		bd.putSerializable("teacher", teacher);
		intent.putExtra("time", time);
		intent.putExtras(bd);
		mContext.getApplicationContext().sendBroadcast(intent);
		return null;
	}

	public String forceQuit(String userId, String courseId, String time)
			throws RemoteException {
		Intent intent = new Intent("receiver_action_name");
		Log.e("=IPadIntfService____forceQuit___userId:", "" + userId);
		intent.putExtra("methodName", "forceQuit");
		intent.putExtra("userId", userId);
		intent.putExtra("courseId", courseId);
		intent.putExtra("time", time);
		mContext.getApplicationContext().sendBroadcast(intent);
		return null;
	}

	public String initPadIm(String userId, String sessionId, String time)
			throws RemoteException {
		Log.e("=IPadIntfService__new__initPadIm___userId:", "" + userId);
		String result = "success";
		Bundle bd = new Bundle();
		Intent intent = new Intent("receiver_action_name");
		com.calvovel.im.common.Student student = new com.calvovel.im.common.Student();
		student.setUserName("" + userId);
		// Long.valueOf throws NumberFormatException for a non-numeric userId, before the session
		// id is stored or anything is sent.
		student.setUserId(Long.valueOf(userId));
		student.setUserPwd(sessionId);

		// Mode 0 is Context.MODE_PRIVATE; the session id is stored under the key "sessionId".
		sharedPreferences = mContext.getApplicationContext()
				.getSharedPreferences("hjx_padpaint", 0);
		ycCookie = new YCCookie(sharedPreferences);
		ycCookie.putString("sessionId", sessionId);
		// setPackage limits delivery to receivers in this app's own package, unlike the other
		// broadcasts here.
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("methodName", "initPadIm");
		intent.putExtra("userId", userId);
		intent.putExtra("sessionId", sessionId);
		intent.putExtra("time", time);
		intent.putExtras(bd);
		mContext.getApplicationContext().sendBroadcast(intent);
		return result;
	}

	/**
	 * Always reports false.
	 */
	public boolean isAnswerStarted() {
		return false;
	}

	/**
	 * All four values are forwarded unchanged as strings; nothing is parsed or checked.
	 */
	public String notifyTime(String answerId, String surplusTime,
			String elapsedTime, String time) throws RemoteException {
		Intent intent = new Intent("receiver_action_name");
		intent.putExtra("methodName", "notifyTime");
		intent.putExtra("answerId", answerId);
		intent.putExtra("surplusTime", surplusTime);
		intent.putExtra("elapsedTime", elapsedTime);
		intent.putExtra("time", time);
		mContext.getApplicationContext().sendBroadcast(intent);
		return null;
	}

	public String openChat(String userId, String friendId)
			throws RemoteException {
		return null;
	}

	public String openPaint(Student student, Teacher teacher, Course course,
			int tag, String queueId, String time) throws RemoteException {
		// Starts the paint activity from mContext, with everything in a Bundle rather than a
		// broadcast.
		Intent intent = new Intent(mContext, RealTimeAnswerPADPaintActivity.class);
		Log.e("=IPadIntfService__new__openPaint___student.getSessionId:",
				"queueId:" + queueId);
		Bundle bd = new Bundle();
		bd.putSerializable("student", student);
		// student may be null here; it is stored as null, and only the log line is guarded.
		if (student != null)
			Log.i("=IPadIntfService____refuseTutor___student.getHeadPic:",
					student.getHeadPic() + "");
		if (teacher != null)
			bd.putSerializable("teacher", teacher);
		else {
			bd.putSerializable("teacher", null);
		}
		bd.putSerializable("course", course);
		// tag goes in as an int, while time and queueId go in as strings.
		bd.putInt("tag", tag);
		bd.putString("time", time);
		bd.putString("queueId", queueId);
		intent.putExtras(bd);
		mContext.startActivity(intent);
		return null;
	}

	public String refuseTutor(Student student, Course course, Teacher teacher,
			String time) throws RemoteException {
		Intent intent = new Intent("receiver_action_name");
		// As in confirmTutor, a null student throws at this log line before the broadcast.
		Log.e("=IPadIntfService____refuseTutor___student.getId:", ""
				+ student.getUserId());
		intent.putExtra("methodName", "refuseTutor");
		Bundle bd = new Bundle();
		bd.putSerializable("student", student);
		bd.putSerializable("course", course);
		bd.putSerializable("teacher", teacher);
		intent.putExtra("time", time);
		intent.putExtras(bd);

		mContext.getApplicationContext().sendBroadcast(intent);

		// The presence change happens after the broadcast is sent, using the XmppUtils instance
		// from getInstance.
		XmppUtils tcXmpp = XmppUtils
				.getInstance(mContext);
		tcXmpp.setPresenceStatusTo(StudentStatusType.qa_acknowledge_timeout_student);
		return null;
	}

	public String updateQueueInfo(String userId, String courseId,
			String queueCount, String time) throws RemoteException {
		// queueCount is passed as a string and is not parsed.
		Log.e("=IPadIntfService____updateQueueInfo___queueCount:", ""
				+ queueCount);
		Intent intent = new Intent("receiver_action_name");
		intent.putExtra("methodName", "updateQueueInfo");
		intent.putExtra("userId", userId);
		intent.putExtra("courseId", courseId);
		intent.putExtra("queueCount", queueCount);
		intent.putExtra("time", time);
		mContext.getApplicationContext().sendBroadcast(intent);
		return null;
	}

	public String receiveTutor(Student student, Course course, Teacher teacher,
			String queueId, String time) throws RemoteException {
		// Carries the same Bundle as confirmTutor plus queueId; with no log dereference, a null
		// student is simply stored.
		Intent intent = new Intent("receiver_action_name");
		intent.putExtra("methodName", "receiveTutor");
		Bundle bd = new Bundle();
		bd.putSerializable("student", student);
		bd.putSerializable("course", course);
		bd.putSerializable("teacher", teacher);
		intent.putExtra("time", time);
		intent.putExtra("queueId", queueId);
		intent.putExtras(bd);
		mContext.getApplicationContext().sendBroadcast(intent);
		return null;
	}

	public String play(String answerId, String time) throws RemoteException {
		// Opens the playback activity, passing answerId stored as a Serializable string under
		// "answerId".
		Intent intent = new Intent(mContext, PADCapturePlayActivity.class);
		Bundle bd = new Bundle();
		bd.putSerializable("answerId", answerId);
		intent.putExtras(bd);

		mContext.startActivity(intent);
		return null;

	}

}
