package com.dalnebex.callteacher.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.Person;
import com.dalnebex.callteacher.Student;
import com.dalnebex.callteacher.mobile.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rating asked at the end of an answer, shown by its host with the answer's id. */
@RunWith(RobolectricTestRunner.class)
public class RankingDialogFragmentTest {

	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	/** Questions waiting for teacher 105 (subject 2, on duty in the seed). */
	private static int waiting() {
		Matcher m = Pattern.compile("\"teacherId\":105,.*?\"teacherAnsweringCount\":(\\d+)")
				.matcher(AppHost.http("GET", "http://qa.example/teachers/online/?subjectId=2", null, null, null));
		assertTrue(m.find());
		return Integer.parseInt(m.group(1));
	}

	/** A fresh student's question to teacher 105 is rated "不太懂" with a comment; the rating takes it out of the queue. */
	@Test
	public void backDoesNotCloseItAPickedRatingReachesTheServer() {
		String answerId = AppHost.http("POST", "http://qa.example/qa/queue/line", null,
				"application/x-www-form-urlencoded", "gradeId=10&subjectId=2&teacherId=105&username="
						+ AppHost.register("rank", "secret1")[0]).trim();
		int before = waiting();
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		new RankingDialogFragment().init(Integer.parseInt(answerId)).show(host.getFragmentManager(), "rank");
		AppHost.run(300);
		AlertDialog d = (AlertDialog) Person.dialog();
		String text = Student.windowsText();
		assertTrue(text, text.contains("答疑结束啦,请对老师评价") && text.contains("我懂了") && text.contains("不太懂"));

		d.onBackPressed();
		assertTrue("it cannot be cancelled", d.isShowing());
		((android.widget.EditText) d.findViewById(R.id.rank_comment)).setText("  第三步没听懂  ");
		Student.pickRow(d.getListView(), 2);
		AppHost.run(1500);
		assertFalse(d.isShowing());
		assertEquals(before - 1, waiting());
	}
}
