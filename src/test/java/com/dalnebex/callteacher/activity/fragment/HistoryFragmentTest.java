/*
 * Checks menu item 3 of the home shell, whose pager holds the real-time answers at child 0 and the
 * timed questions at child 1; clicking right_bg switches between them. openAnsweredQuestion is
 * public and static so other tests can reach a question detail. It follows the same path as the
 * test: log in through Student, build the home shell, open menu 3, switch tabs, let the second
 * page load, then pick the answered row and follow the screen it starts.
 */
package com.dalnebex.callteacher.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.Student;
import com.dalnebex.callteacher.activity.AnswerDelayDetailActivity;
import com.dalnebex.callteacher.activity.ParentActivity;
import com.dalnebex.callteacher.mobile.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Menu item 3: the real-time answers, then the timed questions, a row opening the question. */
@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	/** From the start to the detail of demo's answered question, through the history's second page. */
	public static Activity openAnsweredQuestion(AppHost host) {
		Student.logIn("demo", "demo-token");
		ParentActivity home = Student.home(host);
		Student.menu(home, 3);
		home.findViewById(R.id.right_bg).performClick();
		AppHost.run(1500);
		ViewGroup pager = (ViewGroup) home.findViewById(R.id.vp_message_center);
		// Each pager page has its own list with the id list, so the lookup starts from child 1
		// rather than from the activity, which would find the first page's list.
		ListView offline = (ListView) pager.getChildAt(1).findViewById(R.id.list);
		// rowWith matches a row by a piece of its text. Here that piece is the start of the
		// question text that the test below asserts in full.
		Student.pickRow(offline, Student.rowWith(offline, "解方程"));
		return host.follow(2000, false);
	}

	@Test
	public void historyListsRealTimeAnswersAndTimedQuestionsEachOpeningItsDetail() {
		AppHost host = new AppHost();
		Student.logIn("demo", "demo-token");
		ParentActivity home = Student.home(host);
		Student.menu(home, 3);
		ViewGroup pager = (ViewGroup) home.findViewById(R.id.vp_message_center);
		ListView realTime = (ListView) pager.getChildAt(0).findViewById(R.id.list);
		// At least two rows are needed: one with a rating and one without, as the next assertion
		// checks.
		assertTrue(realTime.getCount() >= 2);
		String shown = AppHost.visibleText(home);
		// 1250 s is 21 minutes; point 3 is "understood"; no point is "no rating"
		assertTrue(shown, shown.contains("王强老师") && shown.contains("21分钟") && shown.contains("我懂了")
				&& shown.contains("李娜老师") && shown.contains("小于1分钟") && shown.contains("无评价"));

		home.findViewById(R.id.right_bg).performClick();
		AppHost.run(1500);
		ListView offline = (ListView) pager.getChildAt(1).findViewById(R.id.list);
		assertTrue(offline.getCount() >= 2);
		// The row index is kept so that the same row is picked after the text checks below.
		int answered = Student.rowWith(offline, "解方程 2x+3=11");
		assertTrue(Student.rowWith(offline, "翻译 good morning") >= 0);
		shown = AppHost.visibleText(home);
		assertTrue(shown, shown.contains("已解答") && shown.contains("未解答") && shown.contains("数学"));

		Student.pickRow(offline, answered);
		Activity detail = host.follow(2000, false);
		assertTrue(detail instanceof AnswerDelayDetailActivity);
		// The answered row must hand its question id, 5001, to the detail screen as the QUESTIONID
		// extra.
		assertEquals("5001", detail.getIntent().getStringExtra("QUESTIONID"));
	}
}
