package com.dalnebex.callteacher.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import com.calvovel.im.common.XmppUtils;
import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.Person;
import com.dalnebex.callteacher.Student;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.utils.PreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.teacher.TeacherStandIn;

/**
 * What the whiteboard's tests share: the stand-ins, the teacher's app (teacher1, teacher 105) and
 * the way from the home content as student1, or as a student who registers through the app, to the board.
 */
abstract class BoardTestBase {

	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	final AppHost host = new AppHost();
	TeacherStandIn teacher;
	RealTimeAnswerPADPaintActivity board;
	/** The student on the board. */
	String student = "student1";
	/** ms the teacher reads the first question in his queue before he takes it. */
	private final int takeAfter;

	BoardTestBase(int takeAfter) {
		this.takeAfter = takeAfter;
	}

	@Before
	public void setUp() {
		ShadowLog.stream = System.out;
		AppHost.mediaService();
		// a new process of the app: its XMPP session starts with the new application
		XmppUtils.getInstance(RuntimeEnvironment.getApplication()).disconnect();
		XmppUtils.getInstance(RuntimeEnvironment.getApplication());
		teacher = new TeacherStandIn("localhost", 5222, "localhost", "conference.localhost", "teacher1",
				"YOUR_XMPP_PASSWORD", 105, 0, takeAfter);
		teacher.start();
	}

	@After
	public void tearDown() {
		if (board != null)
			host.close(board);
		AppHost.run(1000);
		// the app's XMPP session ends with its process, as the next test starts a new one
		XmppUtils.getInstance(RuntimeEnvironment.getApplication()).disconnect();
		teacher.stop();
	}

	/** From the home content as student1: grade, subject, the teacher, start. */
	RealTimeAnswerPADPaintActivity openBoard() {
		PreferencesUtil.getSharedPreference(RuntimeEnvironment.getApplication()).edit()
				.putString("user_login_name", "student1").putString("access_token", "Bearer student1-token").commit();
		host.open(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
		host.follow(3000, false);
		return toBoard();
	}

	/** As a student who registers through the app (grade 七年级), from his new home content to the board. */
	RealTimeAnswerPADPaintActivity openBoardAsNewStudent() {
		student = "n" + Long.toString(System.nanoTime(), 36);
		Activity register = Student.registerScreen(host);
		Student.fill(register, student, "pass123");
		((Spinner) register.findViewById(R.id.grade_spinner)).setSelection(7);
		Person.tap(register, R.id.register, 0);
		host.follow(2000, false);
		Person.dialog().findViewById(R.id.dialog_confirm).performClick();
		return toBoard();
	}

	private RealTimeAnswerPADPaintActivity toBoard() {
		Activity last = Student.startAnswer(host);
		assertTrue(String.valueOf(last), last instanceof RealTimeAnswerPADPaintActivity);
		return board = (RealTimeAnswerPADPaintActivity) last;
	}

	/** The teacher took the question: the student confirms, and the answer begins. */
	void begin() {
		assertTrue(AppHost.waitFor("嗨," + student + ", 我们开始答疑吧!", 15000));
		AppHost.tap("开始答疑");
		assertTrue(AppHost.waitFor("正在数学答疑...", 5000));
	}

	/** A stroke drawn with the finger from (x0, y0) to (x1, y1). */
	static void stroke(android.view.View v, float x0, float y0, float x1, float y1) {
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 120, android.view.MotionEvent.ACTION_UP, x1, y1, 0));
		AppHost.run(100);
	}
}
