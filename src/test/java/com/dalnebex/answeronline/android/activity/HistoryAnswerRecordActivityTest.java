/*
 * Checks the answer-record list reached from the home screen's icon popup: its initial order, the
 * reversal by the down button, the date filter, and the empty state. answerAt reads the
 * AnswerRecord behind a list row, and pickDate drives the date popup that each date button opens.
 * The first test builds on HomeActivityTest.loggedIn; the second clears ConstantVa.publicLrentity
 * so no student is loaded.
 */
package com.dalnebex.answeronline.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;

import com.dalnebex.answeronline.android.utils.ConstantVa;
import com.dalnebex.answeronline.android.vo.AnswerRecord;
import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.mobile.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The old app's answer records, opened from the my-info popup of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HistoryAnswerRecordActivityTest {

	@BeforeClass
	public static void standIns() {
		// Runs once before both tests so the servers the home screen and record list talk to are
		// up.
		AppHost.startStandIns();
	}

	/**
	 * Row 0 is the top of the list; the adapter items are AnswerRecord objects.
	 */
	private static int answerAt(ListView list, int row) {
		return ((AnswerRecord) list.getAdapter().getItem(row)).answerId;
	}

	/**
	 * month is 1-based here while DatePicker.updateDate takes a 0-based month, hence month - 1:
	 * October, 10, becomes 9.
	 */
	private static void pickDate(Activity screen, int button, int year, int month, int day) {
		screen.findViewById(button).performClick();
		AppHost.run(200);
		// The date popup is taken as the first window AppHost lists.
		View popup = AppHost.windows().get(0);
		((DatePicker) popup.findViewById(R.id.datepicker)).updateDate(year, month - 1, day);
		popup.findViewById(R.id.datepicker_confirm).performClick();
		// 1500 ms after confirming lets the filtered list reload before it is counted.
		AppHost.run(1500);
	}

	@Test
	public void recordsAreListedReversedAndFilteredByDates() {
		AppHost host = new AppHost();
		HomeActivity home = HomeActivityTest.loggedIn(host, "demo");
		home.findViewById(R.id.iv_icon).performClick();
		AppHost.run(300);
		AppHost.tap("答疑记录");
		// Waits up to 2000 ms for the screen the tap started and returns it.
		Activity records = host.follow(2000, false);
		assertTrue(records instanceof HistoryAnswerRecordActivity);
		ListView list = (ListView) records.findViewById(R.id.answer_record_listview);
		// demo's two answers of the seed, in the server's order
		assertEquals(2, list.getCount());
		assertEquals(7001, answerAt(list, 0));
		String shown = AppHost.visibleText(records);
		assertTrue(shown, shown.contains("王强老师") && shown.contains("李娜老师"));
		assertTrue(shown, shown.contains("21分钟") && shown.contains("我懂了") && shown.contains("小于1分钟")
				&& shown.contains("无评价"));

		// After the down button the order is reversed, so the later answer 7002 moves to the top.
		records.findViewById(R.id.answer_record_down).performClick();
		AppHost.run(200);
		assertEquals(7002, answerAt(list, 0));

		// 7001 began on 2025-10-09, 7002 on 2025-10-20
		records.findViewById(R.id.date_filter).performClick();
		// A window of 1 to 15 October keeps 7001, begun on the 9th, and drops 7002, begun on the
		// 20th.
		pickDate(records, R.id.datepicker_start, 2025, 10, 1);
		pickDate(records, R.id.datepicker_end, 2025, 10, 15);
		assertEquals(1, list.getCount());
		assertEquals(7001, answerAt(list, 0));

		// Cancelling the filter reloads the full list, back to both records.
		records.findViewById(R.id.cancel_date_filter).performClick();
		AppHost.run(1500);
		assertEquals(2, list.getCount());
	}

	@Test
	public void withNoStudentLoadedTheScreenOpensEmpty() {
		// With no login entity the screen has no student to ask records for.
		ConstantVa.publicLrentity = null;
		Activity records = new AppHost().open(new Intent(RuntimeEnvironment.getApplication(), HistoryAnswerRecordActivity.class));
		AppHost.run(500);
		assertEquals(0, ((ListView) records.findViewById(R.id.answer_record_listview)).getCount());
		String shown = AppHost.visibleText(records);
		assertTrue(shown, shown.contains("未获得"));
	}
}
