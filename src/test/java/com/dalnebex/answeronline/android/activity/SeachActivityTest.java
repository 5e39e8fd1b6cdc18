/*
 * Exercises SeachActivity, opened with the caller's intent extras: an empty subjectName searches
 * all subjects, while subjectId and subjectName narrow the search to one. search() types a name
 * and taps go, then tests read the result count line, the teacher popup, and either the
 * MessageDialog subject pick or the whiteboard intent. The last test puts another user in 赵明's
 * line first and removes that entry in finally, so the queue state does not carry into other
 * tests.
 */
package com.dalnebex.answeronline.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.calvovel.bll.Course;
import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.Person;
import com.dalnebex.callteacher.mobile.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The older version's teacher search (GET /teachers), opened as its home screen (all subjects) or
 * a subject's teacher list opens it; from the home screen a teacher's subject is picked in
 * MessageDialog before the whiteboard starts.
 */
@RunWith(RobolectricTestRunner.class)
public class SeachActivityTest {

	@BeforeClass
	public static void standIns() {
		// Runs the server start script once; failure throws and fails the class.
		OldApp.startApiServer();
	}

	private final AppHost host = new AppHost();

	/**
	 * setClass keeps the extras the caller put on the intent; 1500 ms after go lets the results
	 * load.
	 */
	private Activity search(Intent intent, String name) {
		Activity screen = host.open(intent.setClass(RuntimeEnvironment.getApplication(), SeachActivity.class));
		Person.type(screen, R.id.input_search_query, name);
		Person.tap(screen, R.id.button_go, 1500);
		return screen;
	}

	@Test
	public void teacherFoundFromHomeIsAskedInTheSubjectPicked() {
		OldApp.signedIn(10);
		// The empty subjectName marks the search as coming from the home screen, across all
		// subjects.
		Activity screen = search(new Intent().putExtra("subjectName", ""), "赵");
		assertTrue(AppHost.waitFor("找到可能叫\"赵\"的老师:1个", 5000));
		// on duty: his status as the teacher's app told it (free, or answering with a queue)
		String found = AppHost.visibleText(screen);
		// Which state shows depends on whether someone is in his line at the time.
		assertTrue(found, found.contains("空闲") || found.contains("答疑中"));
		AppHost.tap("赵明老师");
		AppHost.tap("进入");
		// From the all-subject search, entering starts MessageDialog to pick a subject, not the
		// whiteboard.
		Intent pick = OldApp.started();
		assertEquals(MessageDialog.class.getName(), pick.getComponent().getClassName());
		Activity dialog = host.open(pick);
		assertTrue(AppHost.visibleText(dialog).contains("赵明老师可以答疑数学1个科目哦"));
		AppHost.tap("数学");
		Intent board = OldApp.whiteboardStarted(10000);
		assertNotNull(board);
		assertEquals(0, board.getExtras().getInt("tag"));
		assertTrue(Integer.parseInt(board.getExtras().getString("queueId")) > 0);
		assertEquals("数学", ((Course) board.getExtras().getSerializable("course")).getCourseName());
		// The dialog stores the chosen teacher's id, "105", in the preferences.
		assertEquals("105", dialog.getSharedPreferences("userInform", 0).getString("teacherId", ""));
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void aSearchFromHomeIsNotNarrowedToTheSubjectOfAnEarlierResult() {
		OldApp.signedIn(10);
		// The second search, 李, must still find 李娜 of 英语, showing the first result's subject 数学
		// did not narrow it.
		Activity screen = search(new Intent().putExtra("subjectName", ""), "王");
		assertTrue(AppHost.waitFor("找到可能叫\"王\"的老师:1个", 5000));
		// 王强 teaches 数学, 李娜 英语
		Person.type(screen, R.id.input_search_query, "李");
		Person.tap(screen, R.id.button_go, 1500);
		assertTrue(AppHost.waitFor("找到可能叫\"李\"的老师:1个", 5000));
		assertTrue(AppHost.visibleText(screen).contains("李娜"));
	}

	@Test
	public void teacherOffDutyCannotBeEnteredAndUnknownNamesFindNone() {
		OldApp.signedIn(10);
		// With subjectId "2" the count line names 数学 and only its teachers are matched.
		Intent subject = new Intent().putExtra("subjectId", "2").putExtra("subjectName", "数学");
		Activity screen = search(subject, "王");
		assertTrue(AppHost.waitFor("找到可能叫\"王\"的数学老师:1个", 5000));
		AppHost.tap("王强老师");
		assertTrue(AppHost.waitFor("王强老师现在没在答疑室啦,来的时候是否需要提醒你呢?", 2000));
		// The popup for a teacher off duty hides its enter button.
		assertEquals(View.GONE, AppHost.windows().get(0).findViewById(R.id.enter_Answer_Room).getVisibility());
		AppHost.tap("关闭");
		assertNull(OldApp.whiteboardStarted(1000));

		Person.type(screen, R.id.input_search_query, "李");
		Person.tap(screen, R.id.button_go, 1500);
		// The zero-result line is matched literally, including the space before 个.
		assertTrue(AppHost.waitFor("找到可能叫\"李\"的数学老师:0 个", 5000));
	}

	@Test
	public void theQueueCountIsTheRedPartOfTheWaitMessage() {
		// someone in 赵明's line, so he is answering with a queue
		String ahead = "other" + System.nanoTime();
		// The response body is the new entry's id; trim removes surrounding whitespace before it
		// is reused in the DELETE.
		String answerId = AppHost.http("POST", "http://service.example/qa/queue/line", null,
				"application/x-www-form-urlencoded", "gradeId=10&subjectId=2&teacherId=105&username=" + ahead).trim();
		try {
			OldApp.signedIn(10);
			search(new Intent().putExtra("subjectName", ""), "赵");
			assertTrue(AppHost.waitFor("找到可能叫\"赵\"的老师:1个", 5000));
			AppHost.tap("赵明老师");
			Spanned message = (Spanned) ((TextView) AppHost.windows().get(0).findViewById(R.id.answer_state_message))
					.getText();
			// The first ForegroundColorSpan of the wait message marks the queue count, so its text
			// must begin with a digit.
			ForegroundColorSpan red = message.getSpans(0, message.length(), ForegroundColorSpan.class)[0];
			String redText = message.subSequence(message.getSpanStart(red), message.getSpanEnd(red)).toString();
			assertTrue(redText, Character.isDigit(redText.charAt(0)));
		} finally {
			// Deleting the entry with its user and answer id leaves 赵明's line as it was before the
			// test.
			AppHost.http("DELETE", "http://service.example/qa/queue/line?username=" + ahead + "&answerId=" + answerId,
					null, null, null);
		}
	}
}
