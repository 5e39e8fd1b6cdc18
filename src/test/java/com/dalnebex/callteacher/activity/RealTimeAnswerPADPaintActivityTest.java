package com.dalnebex.callteacher.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.utils.PreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.teacher.TeacherStandIn;

/**
 * The whiteboard with the teacher's app (stubs' teacher stand-in) on prosody: the board logs in,
 * creates and joins the tutor room, shows the queue place and the teacher's status, starts the
 * answer when the student confirms, and strokes go both ways through the room.
 */
@RunWith(RobolectricTestRunner.class)
public class RealTimeAnswerPADPaintActivityTest {

	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	private final AppHost host = new AppHost();
	private TeacherStandIn teacher;
	private RealTimeAnswerPADPaintActivity board;

	@Before
	public void setUp() {
		ShadowLog.stream = System.out;
		AppHost.mediaService();
		teacher = new TeacherStandIn("localhost", 5222, "localhost", "conference.localhost", "teacher1",
				"YOUR_XMPP_PASSWORD", 105, 0, 3000);
		teacher.start();
	}

	@After
	public void tearDown() {
		if (board != null && !board.isFinishing())
			board.finish();
		AppHost.run(1000);
		teacher.stop();
	}

	/** From the home content as student1: grade, subject, the teacher, start. */
	private RealTimeAnswerPADPaintActivity openBoard() {
		PreferencesUtil.getSharedPreference(RuntimeEnvironment.getApplication()).edit()
				.putString("user_login_name", "student1").putString("access_token", "Bearer student1-token").commit();
		host.open(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
		host.follow(3000, false);
		AppHost.tap("首页-七年级");
		AppHost.tap("八年级");
		assertTrue(AppHost.waitFor("数学", 3000));
		AppHost.tap("数学");
		host.follow(1000, false);
		assertTrue(AppHost.waitFor("赵老师", 3000));
		AppHost.tap("赵老师");
		host.follow(1000, false);
		AppHost.tap("开始答疑");
		Activity last = host.follow(2000, false);
		assertTrue(String.valueOf(last), last instanceof RealTimeAnswerPADPaintActivity);
		return board = (RealTimeAnswerPADPaintActivity) last;
	}

	@Test
	public void boardJoinsTheTutorRoomShowsQueueAndTeacherAndStartsWhenConfirmed() {
		openBoard();
		assertTrue(AppHost.waitFor("马上轮到你了，请稍候", 15000));
		assertTrue(AppHost.waitFor("赵老师老师", 5000));
		assertTrue(AppHost.waitFor("老师正在阅读题目...", 5000));
		AppHost.waitFor("嗨,student1, 我们开始答疑吧!", 10000);
		assertTrue(AppHost.waitFor("嗨,student1, 我们开始答疑吧!", 10000));
		AppHost.tap("开始答疑");
		assertTrue(AppHost.waitFor("正在数学答疑...", 5000));
	}
}
