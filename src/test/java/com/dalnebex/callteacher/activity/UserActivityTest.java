/*
 * Starts UserActivity with the user's id in the "ID" extra and checks its view pager through the
 * menu-bar tabs: profile, cards, packages and records. It also saves a profile edit and a grade
 * change and reads them back. Each test waits with AppHost.run for the page loads, then checks the
 * visible text.
 */
package com.dalnebex.callteacher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.Person;
import com.dalnebex.callteacher.Student;
import com.dalnebex.callteacher.mobile.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The old user centre, started by the host with the user's id: its pager's pages and a profile edit. */
@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	/**
	 * All three tests open the centre the same way, and the 1500 ms run lets the first page's data
	 * arrive before any text is read.
	 */
	private static Activity centre(AppHost host, String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class);
		intent.putExtra("ID", id);
		Activity centre = host.open(intent);
		AppHost.run(1500);
		return centre;
	}

	/** Taps the tab of the menu bar, then lets the page load. */
	private static String page(Activity centre, int tab) {
		((RadioGroup) centre.findViewById(R.id.mb_menu)).getChildAt(tab).performClick();
		AppHost.run(1500);
		// Confirms that tab n selects pager page n. If the tab order and page order drifted apart,
		// this check would fail before the text is read.
		assertEquals(tab, ((ViewPager) centre.findViewById(R.id.vp_user_center)).getCurrentItem());
		return AppHost.visibleText(centre);
	}

	@Test
	public void thePagesShowProfileCardsPackagesAndRecords() {
		// The demo account is logged in first, and its id is also passed to the centre.
		Student.logIn("demo", "demo-token");
		Activity centre = centre(new AppHost(), "demo");
		String text = AppHost.visibleText(centre);
		assertTrue(text, text.contains("demo") && text.contains("演示学生") && text.contains("13800000000"));
		text = page(centre, 1);
		assertTrue(text, text.contains("800001") && text.contains("800002"));
		text = page(centre, 2);
		assertTrue(text, text.contains("暂无套餐")); // demo has bought none
		text = page(centre, 3);
		assertTrue(text, text.contains("第12次 -7 星币"));
		text = page(centre, 0);
		assertTrue(text, text.contains("演示学生"));
	}

	@Test
	public void aProfileEditIsSavedAndShown() {
		// The edit goes to a freshly registered user, so the demo profile read by the first test
		// keeps its name.
		String name = Student.registerFresh();
		Activity centre = centre(new AppHost(), name);
		Person.tap(centre, R.id.btn_edit, 1500);
		Person.type(centre, R.id.et_officialname, "王小红");
		Person.tap(centre, R.id.btn_submit, 1500);
		// A success toast shows that the server accepted the edit; the name check below then shows
		// that it was reloaded.
		assertEquals(centre.getString(R.string.update_success), Person.toast());
		// back on the profile page, which loads again
		AppHost.run(1000);
		String text = AppHost.visibleText(centre);
		assertTrue(text, text.contains("王小红") && text.contains(name));
	}

	@Test
	public void aChangeToTheOtherSixthGradeIsSaved() {
		// The user is registered with grade 7. The grade spinner below is then moved to a
		// different grade that also ends in "六年级".
		String name = Person.registeredAndLoggedIn(7); // 小学 六年级
		Activity centre = centre(new AppHost(), name);
		Person.tap(centre, R.id.btn_edit, 1500);
		Person.type(centre, R.id.et_officialname, "王小红"); // a name is required
		Spinner grade = (Spinner) centre.findViewById(R.id.s_grade);
		// The grade is matched by its full label, because two grades share the same ending. If no
		// label matches, the selection stays unchanged and the last assertion fails.
		for (int i = 0; i < grade.getCount(); i++) {
			if ("初中 六年级".equals(grade.getItemAtPosition(i))) {
				grade.setSelection(i);
			}
		}
		Person.tap(centre, R.id.btn_submit, 1500);
		assertEquals(centre.getString(R.string.update_success), Person.toast());
		AppHost.run(1000);
		String text = AppHost.visibleText(centre);
		// The reloaded profile must show the new grade, which proves the spinner choice was sent
		// with the name on submit.
		assertTrue(text, text.contains("初中 六年级"));
	}
}
