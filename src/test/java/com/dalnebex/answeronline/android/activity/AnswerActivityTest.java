/*
 * Exercises AnswerActivity, opened with string extras subjectId and subjectName, by tapping
 * through its teacher list and checking what it hands to the whiteboard screen. Each test first
 * calls OldApp.signedIn to put a fresh student on the device, then drives the screen through
 * AppHost and waits on the asynchronously loaded list. The queue entry the screen creates is
 * checked twice: as the answerSerialNumber int in the userInform preferences and as the queueId
 * string extra of the whiteboard intent. OldApp.whiteboardStarted polls the started intents and
 * returns null on timeout, so absence of a board is tested the same way.
 */
package com.dalnebex.answeronline.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calvovel.bll.Course;
import com.calvovel.bll.Student;
import com.calvovel.bll.Teacher;
import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.Person;
import com.dalnebex.callteacher.mobile.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The older version's teacher list of a subject, opened as its home screen opens it: the teachers
 * on duty, a teacher's popup (state, introduction, enter), the teacher the app arranges, the
 * recent tab; each entry queues (POST /qa/queue/line) and starts the whiteboard.
 */
@RunWith(RobolectricTestRunner.class)
public class AnswerActivityTest {

	@BeforeClass
	public static void standIns() {
		// Runs the server start script once for the whole class; a non-zero exit becomes an
		// IllegalStateException, so every test of the class fails rather than running against no
		// server.
		OldApp.startApiServer();
	}

	/**
	 * JUnit builds a new test instance per method, so each test gets its own AppHost.
	 */
	private final AppHost host = new AppHost();

	/**
	 * The ids are passed as strings, e.g. "2" for 数学, matching the getStringExtra calls
	 * HomeActivityTest checks on the intent the home screen starts.
	 */
	private Activity subject(String id, String name) {
		return host.open(new Intent(RuntimeEnvironment.getApplication(), AnswerActivity.class)
				.putExtra("subjectId", id).putExtra("subjectName", name));
	}

	@Test
	public void teacherOnDutyTappedQueuesAndOpensTheWhiteboardThenListsUnderRecent() {
		// The returned name is unique per call, so queue entries left by earlier tests never
		// belong to this student; it is compared below with the student extra.
		String me = OldApp.signedIn(10);
		Activity screen = subject("2", "数学");
		assertTrue(AppHost.visibleText(screen).contains("数学答疑"));
		assertTrue(AppHost.waitFor("赵明老师", 10000));
		AppHost.tap("赵明老师");
		// The assertion message is the state text itself, so a failure shows what the popup
		// actually said.
		String state = String.valueOf(((android.widget.TextView) AppHost.findText("赵明")).getText());
		// Either state is accepted because whether the teacher is free or has a line depends on
		// other queue entries at the time.
		assertTrue(state, state.contains("空闲") || state.contains("排队"));
		AppHost.tap("进入");
		Intent board = OldApp.whiteboardStarted(10000);
		assertNotNull(board);
		Bundle extras = board.getExtras();
		assertEquals(0, extras.getInt("tag"));
		// -1 is the default when the key was never written, so a value above zero proves the
		// screen stored its queue entry.
		int answerId = screen.getSharedPreferences("userInform", 0).getInt("answerSerialNumber", -1);
		assertTrue(answerId > 0);
		// The extra is the same number as a string, e.g. 42 stored as int becomes "42".
		assertEquals(String.valueOf(answerId), extras.getString("queueId"));
		assertEquals(2, ((Course) extras.getSerializable("course")).getCourseId());
		assertEquals("数学", ((Course) extras.getSerializable("course")).getCourseName());
		assertEquals("赵明", ((Teacher) extras.getSerializable("teacher")).getUserName());
		assertEquals(me, ((Student) extras.getSerializable("student")).getUserName());
		// 3001 is the userId that OldApp.signedIn writes and the row its user-info provider
		// returns.
		assertEquals(3001, ((Student) extras.getSerializable("student")).getUserId());
		assertEquals(10f, ((Student) extras.getSerializable("student")).getGrade(), 0f); // the grade it stored

		// the teacher who took the question is now under "recent"
		Person.tap(screen, R.id.button_recently, 100);
		// The refresh reloads the recent list; 2000 ms gives the reload time to finish before the
		// text is read.
		Person.tap(screen, R.id.refresh_recent, 2000);
		assertTrue(AppHost.visibleText(screen).contains("赵明老师"));
	}

	@Test
	public void teacherPopupShowsTheTeachersIntroduction() {
		OldApp.signedIn(10);
		subject("2", "数学");
		assertTrue(AppHost.waitFor("赵明老师", 10000));
		AppHost.tap("赵明老师");
		AppHost.tap("简介");
		// Started intents are only recorded, so the dialog is created explicitly with host.open
		// after checking which class was asked for.
		Intent info = OldApp.started();
		assertEquals(TeacherInfoDialog.class.getName(), info.getComponent().getClassName());
		Activity dialog = host.open(info);
		String text = AppHost.visibleText(dialog);
		assertTrue(text, text.contains("赵明老师") && text.contains("数学答疑"));
		Person.tap(dialog, R.id.teacher_info_close, 100);
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void arrangedTeacherQueuesAndOpensTheWhiteboard() {
		OldApp.signedIn(10);
		subject("2", "数学");
		assertTrue(AppHost.waitFor("赵明老师", 10000));
		AppHost.tap("系统分配老师");
		assertTrue(AppHost.waitFor("进入答疑室一边排队一边准备答疑问题吧.", 5000));
		AppHost.tap("进入答疑室");
		Intent board = OldApp.whiteboardStarted(10000);
		assertNotNull(board);
		assertEquals(0, board.getExtras().getInt("tag"));
		// queueId must parse as an int and be positive, the same rule as the stored serial number
		// in the first test.
		assertTrue(Integer.parseInt(board.getExtras().getString("queueId")) > 0);
		assertEquals(2, ((Course) board.getExtras().getSerializable("course")).getCourseId());
	}

	@Test
	public void noTeacherToArrangeWhenNoneOfTheSubjectIsOnDuty() {
		OldApp.signedIn(10);
		Activity screen = subject("3", "英语");
		// There is no teacher name to wait for here, so the screen is simply run for 2000 ms to
		// let the empty list load.
		AppHost.run(2000);
		assertFalse(AppHost.visibleText(screen).contains("李娜"));
		AppHost.tap("系统分配老师");
		assertTrue(AppHost.waitFor("该科目下的老师都不在线，请尝试其他科目", 5000));
		AppHost.tap("确定");
		// Null after 2000 ms of polling means the dialog's confirm button did not go on to the
		// whiteboard.
		assertNull(OldApp.whiteboardStarted(2000));
		// The preference still holds the default -1, so no queue entry was stored.
		assertEquals(-1, screen.getSharedPreferences("userInform", 0).getInt("answerSerialNumber", -1));
	}
}
