package com.dalnebex.answeronline.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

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
 * The older version's "your last answer was interrupted" dialog (MessageDialog "2"), opened as its
 * home screen opens it once GET /answer said so: go on (POST /qa/resume, the whiteboard restores
 * the answer) or give up (DELETE /qa/queue/line), after which it can't be resumed.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {

	@BeforeClass
	public static void standIns() {
		OldApp.startApiServer();
	}

	private final AppHost host = new AppHost();

	/** A question the user queued with teacher 105 in 数学 (as the app queued it before it stopped). */
	private static int queued(String user) {
		return Integer.parseInt(AppHost.http("POST", "http://service.example/qa/queue/line", null,
				"application/x-www-form-urlencoded", "gradeId=10&subjectId=2&teacherId=105&username=" + user).trim());
	}

	/** The interrupted answer as HomeActivity leaves it in the preferences, and the dialog it opens. */
	private Activity interrupted(int answerId) {
		RuntimeEnvironment.getApplication().getSharedPreferences("userInform", 0).edit()
				.putInt("answerSerialNumber", answerId).putString("subjectId", "2").putString("subjectName", "数学")
				.putString("teacherName", "赵明").putString("teacherPic", "").putString("teacherId", "105").commit();
		return host.open(new Intent(RuntimeEnvironment.getApplication(), MessageDialog.class).putExtra("ACTION_VIEW", "2"));
	}

	@Test
	public void interruptedAnswerStillQueuedIsRestored() {
		queued("other" + System.nanoTime()); // someone ahead in the teacher's line
		int answerId = queued(OldApp.signedIn(10));
		Activity dialog = interrupted(answerId);
		Person.tap(dialog, R.id.btn_begin_answer, 100);
		Intent board = OldApp.whiteboardStarted(5000);
		assertNotNull(board);
		assertEquals(3, board.getExtras().getInt("tag")); // queued, not yet begun
		assertEquals(String.valueOf(answerId), board.getExtras().getString("queueId"));
		Teacher teacher = (Teacher) board.getExtras().getSerializable("teacher");
		assertEquals(105, teacher.getUserId());
		assertEquals("赵明", teacher.getUserName());
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void givenUpAnswerLeavesTheLineAndCannotBeResumed() {
		int answerId = queued(OldApp.signedIn(10));
		Activity dialog = interrupted(answerId);
		Person.tap(dialog, R.id.btn_giveup_answer, 500);
		assertTrue(dialog.isFinishing());

		dialog = interrupted(answerId);
		Person.tap(dialog, R.id.btn_begin_answer, 500);
		assertNull(OldApp.whiteboardStarted(1000));
		assertEquals("回复失败", Person.toast());
		assertFalse(dialog.getSharedPreferences("userInform", 0).contains("answerSerialNumber"));
	}
}
