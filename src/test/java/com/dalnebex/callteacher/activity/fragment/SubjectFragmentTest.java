package com.dalnebex.callteacher.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.calvovel.im.common.XmppUtils;
import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.Student;
import com.dalnebex.callteacher.activity.LauncherActivity;
import com.dalnebex.callteacher.activity.ParentActivity;
import com.dalnebex.callteacher.activity.RealTimeAnswerPADPaintActivity;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.utils.PreferencesUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The home content: the student picks grade and subject, then a teacher of the subject or the
 * teacher the app settles, queues (POST /qa/queue/line) and the whiteboard opens; the settling
 * is refused when the student's coins are short.
 */
@RunWith(RobolectricTestRunner.class)
public class SubjectFragmentTest {

	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	private AppHost host = new AppHost();

	private ParentActivity home(String user) {
		AppHost.mediaService();
		PreferencesUtil.getSharedPreference(RuntimeEnvironment.getApplication()).edit()
				.putString("user_login_name", user).putString("access_token", "Bearer " + user + "-token").commit();
		host.open(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
		Activity home = host.follow(3000, false);
		assertTrue(String.valueOf(home), home instanceof ParentActivity);
		return (ParentActivity) home;
	}

	@Test
	public void gradeSubjectAndTeacherPickedOpenTheWhiteboardForTheQueuedQuestion() {
		home("student1");
		Activity board = Student.startAnswer(host);
		assertTrue(String.valueOf(board), board instanceof RealTimeAnswerPADPaintActivity);
		assertTrue(Integer.parseInt(board.getIntent().getStringExtra("queueId")) > 0);
		assertEquals(11, PreferencesUtil.getInt("gradeID", -1, board));
		assertEquals("2", PreferencesUtil.getString("subjectId", "", board));
		// the board ends once it is in its tutor room: a board closed while still logging in would
		// leave its connection watchdog running in the app's process
		assertTrue(AppHost.waitFor("第1页/共1页", 15000));
		host.close(board);
		XmppUtils.getInstance(board).disconnect(); // the app's XMPP session ends with its process
	}

	@Test
	public void settlingATeacherIsRefusedWhenTheCoinsAreShort() {
		ParentActivity home = home("student2");
		AppHost.tap("首页-七年级");
		AppHost.tap("八年级");
		assertTrue(AppHost.waitFor("数学", 10000));
		shadowOf(home).clickMenuItem(R.id.action_settle_teacher);
		AppHost.run(200);
		AppHost.tap("数学");
		AppHost.tap("确定");
		assertTrue(AppHost.waitFor(home.getString(R.string.string_ozingcion_limit_tip), 3000));
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// the API stand-in tells whether its last balance check (which carries the token) came over TLS
		assertEquals("{\"tls\":true}", AppHost.http("GET",
				"http://localhost/stub/tls?route=GET%20/app/user/answeronlineblance", null, null, null));
	}
}
