/*
 * Wraps one PadIntfServiceNew, built from the context, and routes whiteboard and tutoring calls to
 * it. openWhiteboard and receiveTutor build Student, Teacher and Course objects from the
 * "userInform" shared preferences through MyUtils. refuseTutor and confirmTutor build them from
 * fixed values. Every service call catches RemoteException and only prints its stack trace, so
 * callers get no error back. confirmTutor also sets the XMPP presence to qa_acknowledged_student
 * after its service call.
 */
package com.dalnebex.answeronline.android.utils;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.calvovel.bll.Course;
import com.calvovel.bll.Student;
import com.calvovel.bll.Teacher;
import com.calvovel.im.common.XmppUtils;
import com.calvovel.im.common.presence.StudentStatusType;
import com.calvovel.service.PadIntfServiceNew;

public class PaintServiceConnection {

	private static final String TAG = "PaintServiceConnection";
	private Context mContext;
	private PadIntfServiceNew padIntfService;

	public PaintServiceConnection(Context context) {
		this.mContext = context;
		padIntfService = new PadIntfServiceNew(mContext);
	}

	/**
	 * 打开画板
	 */
	public void openWhiteboard(int courseTimeType) {
		// userId is stored as text and parsed here; parseLong throws NumberFormatException if that
		// text is not a whole number.
		long userId = Long.parseLong(MyUtils.getMySP(mContext, "userInform",
				"userId", String.class).toString());
		// gradeID (the older screens: gradeId) and answerSerialNumber are stored as Integer; the
		// grade is widened to float for Student.
		float gradeId = ((Integer) MyUtils.getMySP(mContext,
				"userInform", MyUtils.containsInSP(mContext, "userInform", "gradeID") ? "gradeID" : "gradeId", Integer.class)).floatValue();
		String subjectId = MyUtils.getMySP(mContext, "userInform", "subjectId",
				String.class).toString();
		// answerSerialNumber is read as an Integer and passed on to openPaint as its decimal text.
		String answerId = MyUtils.getMySP(mContext, "userInform",
				"answerSerialNumber", Integer.class).toString();
		String subjectName = MyUtils.getMySP(mContext, "userInform",
				"subjectName", String.class).toString();

		// teacherName, teacherPic and portrait stay as Object and may be null; portrait is
		// concatenated as is, so a null value becomes the text "null" in the head picture path.
		Object teacherName = MyUtils.getMySP(mContext, "userInform",
				"teacherName", String.class);
		Object teacherPic = MyUtils.getMySP(mContext, "userInform",
				"teacherPic", String.class);
		Object portrait = MyUtils.getMySP(mContext, "userInform",
				"portrait", String.class);
		String nickname = MyUtils.getMySP(mContext, "userInform",
				"nickname", String.class).toString();
		Student student = new Student();
		student.setGrade(gradeId);
		student.setUserId(userId);
		student.setUserName(nickname);
		student.setUserPwd("");
		student.setState(1);
		student.setSessionId("");
		student.setHeadPic("http://" + "www.app.example/sns/" + portrait);// 读取本地存储配置信息
		Teacher teacher = null;
		long teacherId = 0L;
		// A Teacher is built only when a name or a picture is stored; otherwise openPaint receives
		// a null teacher.
		if (teacherName != null || teacherPic != null) {
			teacher = new Teacher();
			Log.e("NAME", String.valueOf(teacherName));
			Log.e("PIC", String.valueOf(teacherPic));
			teacher.setUserName(teacherName == null ? null : teacherName.toString());
			teacher.setHeadPic(teacherPic == null ? null : teacherPic.toString());
			// Both keys are reset after being copied into locals, so the values passed on below
			// are the ones read in this call.
			MyUtils.setMySP(mContext, "userInform", "teacherName", "");
			MyUtils.setMySP(mContext, "userInform", "teacherPic", "");
			// 类型 3、4 时需要老师 Id
			if (courseTimeType == 3 || courseTimeType == 4) {
				// Only course types 3 and 4 read teacherId, and the session id is teacherId +
				// "$0$" + an empty part; for example, 456 gives "456$0$".
				teacherId = Long.parseLong(MyUtils.getMySP(mContext,
						"userInform", "teacherId", String.class).toString());
				String teacherSessionId = "";
				teacher.setUserId(teacherId);
				teacher.setSessionId(teacherId + "$0$" + teacherSessionId);
			}

		}

		Course course = new Course();
		// new Integer parses the stored subjectId text, so text that is not a number throws
		// NumberFormatException.
		course.setCourseId(new Integer(subjectId));// 学生申请的课程
		course.setCourseName(subjectName);

		MyUtils
				.myLog("openWhiteBorad>>subject>>>", "subjectID=" + subjectId
						+ ",subjectName=" + subjectName);

		MyUtils.myLog("openWhiteBorad>>teacher>>>", "teacherId=" + teacherId
				+ ",teacherName=" + String.valueOf(teacherName)
				+ ",teacherSessionId=teacherSessionId,teacherPic="
				+ String.valueOf(teacherPic));

		MyUtils.myLog("openWhiteBorad>>queueId&answerId>>>",
				"answerSerialNumber=" + answerId);

		try {
			// initPadIm is called before openPaint, with the student id passed as text.
			padIntfService.initPadIm(student.getUserId() + "",
					"222222", "2012-04-14 15:37:20.123");
			// courseTimeType and answerId pass straight through, and teacher may be null here.
			padIntfService.openPaint(student, teacher, course, courseTimeType,
					answerId, "2012-04-14 15:37:20.123");

		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void unBindService() {
	}

	/**
	 * 拒绝接单
	 */
	public void refuseTutor() {
		// Student, teacher and course come from fixed values, not from the stored preferences.
		Student student = new Student();
		student.setGrade(1);
		student.setUserId(333);
		student.setUserName("student1");
		student.setUserPwd("stupwd");
		student.setState(1);
		student.setHeadPic("http://www.avatars.example/uploads/student.jpg");

		Teacher teacher = new Teacher();
		teacher.setUserId(456);
		teacher.setUserName("teacher1");
		teacher.setUserPwd("teapwd");
		teacher.setState(1);
		teacher.setHeadPic("http://pic.avatars.example/userpic/teacher.jpg");

		Course course = new Course();
		course.setCourseId(333);// 学生申请的课程
		course.setCourseName("语文");

		try {
			Log.e("sssssssssssssssss",(padIntfService==null?true:false)+"");
			padIntfService.refuseTutor(student, course, teacher,
					"2012-04-14 15:37:20.123");
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 同意教学，并回答问题
	 */
	public void confirmTutor() {
		Student student = new Student();
		student.setGrade(1);
		student.setUserId(333);
		student.setUserName("student1");
		student.setUserPwd("stupwd");
		student.setState(1);
		student.setHeadPic("http://www.avatars.example/uploads/student.jpg");

		Teacher teacher = new Teacher();
		teacher.setUserId(456);
		teacher.setUserName("teacher1");
		teacher.setUserPwd("teapwd");
		teacher.setState(1);
		teacher.setHeadPic("http://pic.avatars.example/userpic/teacher.jpg");

		Course course = new Course();
		course.setCourseId(333);// 学生申请的课程
		course.setCourseName("语文");

		try {
			padIntfService.confirmTutor(student, course, teacher,
					"2012-04-14 15:37:20.123");
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// This runs even when confirmTutor throws RemoteException, because that exception is
		// caught above.
		XmppUtils.getInstance(mContext).setPresenceStatusTo(
				StudentStatusType.qa_acknowledged_student);
	}

	/**
	 * 关闭画板
	 */
	public void closePaint() {
		try {
			padIntfService.closePaint("", "", "");
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新排队信息
	 */
	public void updateQueueInfo(String queueTips) {
		String tips = queueTips;
		try {
			// userId and subjectId are sent as their stored text without being parsed, unlike in
			// openWhiteboard.
			String userId = MyUtils.getMySP(mContext, "userInform",
					"userId", String.class).toString();
			String subjectId = MyUtils.getMySP(mContext, "userInform",
					"subjectId", String.class).toString();
			padIntfService.updateQueueInfo(userId, subjectId, tips, "");
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 接收消息
	 */
	public void receiveTutor() {
		// Reads the same preferences as openWhiteboard, but portrait is converted with toString()
		// and no teacher id is read for any course type.
		long userId = Long.parseLong(MyUtils.getMySP(mContext, "userInform",
				"userId", String.class).toString());
		float gradeId = ((Integer) MyUtils.getMySP(mContext,
				"userInform", MyUtils.containsInSP(mContext, "userInform", "gradeID") ? "gradeID" : "gradeId", Integer.class)).floatValue();
		String subjectId = MyUtils.getMySP(mContext, "userInform", "subjectId",
				String.class).toString();
		String answerId = MyUtils.getMySP(mContext, "userInform",
				"answerSerialNumber", Integer.class).toString();
		String subjectName = MyUtils.getMySP(mContext, "userInform",
				"subjectName", String.class).toString();

		Object teacherName = MyUtils.getMySP(mContext, "userInform",
				"teacherName", String.class);
		Object teacherPic = MyUtils.getMySP(mContext, "userInform",
				"teacherPic", String.class);
		String portrait = MyUtils.getMySP(mContext, "userInform",
				"portrait", String.class).toString();
		MyUtils.getMySP(mContext, "userInform",
				"nickname", String.class).toString();
		String nickname = MyUtils.getMySP(mContext, "userInform",
				"nickname", String.class).toString();

		Student student = new Student();
		student.setGrade(gradeId);
		student.setUserId(userId);
		student.setUserName(nickname);
		student.setUserPwd("");
		student.setState(1);
		student.setSessionId("");
		student.setHeadPic("http://" + "www.app.example/sns/" + portrait);// 读取本地存储配置信息
		Teacher teacher = null;
		// A Teacher is built under the same rule as in openWhiteboard; the keys are cleared before
		// the fields are set, but the values are already held in locals.
		if (teacherName != null || teacherPic != null) {
			teacher = new Teacher();
			Log.e("NAME", String.valueOf(teacherName));
			Log.e("PIC", String.valueOf(teacherPic));
			MyUtils.setMySP(mContext, "userInform", "teacherName", "");
			MyUtils.setMySP(mContext, "userInform", "teacherPic", "");
			teacher.setUserName(teacherName == null ? null : teacherName.toString());
			teacher.setHeadPic(teacherPic == null ? null : teacherPic.toString());
		}

		Course course = new Course();
		course.setCourseId(new Integer(subjectId));// 学生申请的课程
		course.setCourseName(subjectName);

		try {
			// answerId is the answerSerialNumber text, and teacher may be null.
			padIntfService.receiveTutor(student, course, teacher, answerId,
					"2012-04-14 15:37:20.123");
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
