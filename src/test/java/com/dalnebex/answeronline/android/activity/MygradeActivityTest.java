/*
 * Logs in a freshly registered grade-10 student through HomeActivityTest.loggedIn, opens the grade
 * choice from the home screen's icon popup, and checks what the screen received and shows. Tapping
 * another grade must update the label and store both the grade id and a combined grade name in the
 * userInform preferences.
 */
package com.dalnebex.answeronline.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.GridView;
import android.widget.TextView;

import com.dalnebex.answeronline.android.vo.LoginReturnEntity;
import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.Person;
import com.dalnebex.callteacher.mobile.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The old app's grade choice, opened from the my-info popup of the home screen (edit grade). */
@RunWith(RobolectricTestRunner.class)
public class MygradeActivityTest {

	@BeforeClass
	public static void standIns() {
		// Runs once before the test so the home screen's login and grade list can be served.
		AppHost.startStandIns();
	}

	@Test
	public void gradesOfPrimaryAndJuniorSchoolAreListedAndATapStoresTheChosenGrade() {
		AppHost host = new AppHost();
		// Returns the name of the new account, used below to find it in the popup.
		String user = Person.registeredAndLoggedIn(10);
		HomeActivity home = HomeActivityTest.loggedIn(host, user);
		home.findViewById(R.id.iv_icon).performClick();
		AppHost.run(300);
		// the my-info popup: the student and his grade as the server gave them
		assertTrue(AppHost.findText(user) != null && AppHost.findText("七年级") != null);
		AppHost.tap("修改年级");
		Activity grade = host.follow(2000, false);
		assertTrue(grade instanceof MygradeActivity);
		// The LoginReturnEntity passed as "myinfos" carries grade id 10, which the label shows as
		// 七年级.
		assertEquals(10, ((LoginReturnEntity) grade.getIntent().getParcelableExtra("myinfos")).getGradeId());
		assertEquals("七年级", ((TextView) grade.findViewById(R.id.tv_mygrade)).getText().toString());
		// 小学 has six grades, 初中 four (the seed's tree)
		assertEquals(6, ((GridView) grade.findViewById(R.id.gv_xiaoxue)).getAdapter().getCount());
		assertEquals(4, ((GridView) grade.findViewById(R.id.gv_chuzhong)).getAdapter().getCount());

		// Moving from id 10 to 八年级 gives id 11; the stored name joins level and grade with a
		// space, "初中 八年级".
		AppHost.tap("八年级");
		AppHost.run(300);
		assertEquals("八年级", ((TextView) grade.findViewById(R.id.tv_mygrade)).getText().toString());
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("userInform", 0);
		assertEquals(11, prefs.getInt("gradeId", -1));
		assertEquals("初中 八年级", prefs.getString("gradeName", ""));
	}
}
