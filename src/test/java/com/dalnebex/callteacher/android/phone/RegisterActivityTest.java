package com.dalnebex.callteacher.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.Person;
import com.dalnebex.callteacher.Student;
import com.dalnebex.callteacher.activity.ParentActivity;
import com.dalnebex.callteacher.datastructure.Subject;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.utils.PreferencesUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Registration from the chooser: name check, grade, account post, then the new user's home. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	/**
	 * JUnit builds a new instance for each test method, so each test gets its own AppHost.
	 */
	private final AppHost host = new AppHost();

	private Activity registerScreen() {
		Activity register = Student.registerScreen(host);
		// Fails at once if the chooser opened some other activity, so later lookups act on
		// RegisterActivity.
		assertTrue(register instanceof RegisterActivity);
		return register;
	}

	@Test
	public void aNewUserRegistersSeesTheInfoAndCanLogInAgain() {
		// A name built from the nanosecond clock differs from any name registered earlier in the
		// run.
		String name = "u" + System.nanoTime();
		Activity register = registerScreen();
		Student.fill(register, name, "pass123");
		Spinner grades = (Spinner) register.findViewById(R.id.grade_spinner);
		// Position 7 is checked before it is selected, so a reordered grade list fails here rather
		// than later as a wrong subject count.
		assertEquals("初中 七年级", grades.getItemAtPosition(7));
		grades.setSelection(7);
		Person.tap(register, R.id.register, 0);
		Activity home = host.follow(2000, false);
		assertTrue(home instanceof ParentActivity);
		String info = AppHost.visibleText(home);
		assertTrue(info, info.contains(name) && info.contains("注册成功"));
		((TextView) Person.dialog().findViewById(R.id.dialog_confirm)).performClick();
		AppHost.run(1000);
		// the first home lists the subjects of the grade 初中 七年级 (the seed's nine of 初中)
		GridView subjects = (GridView) home.findViewById(R.id.gv_subject);
		assertEquals(9, subjects.getCount());
		assertEquals("语文", ((Subject) subjects.getItemAtPosition(0)).getName());

		((ParentActivity) home).getSlidingMenu().showMenu();
		AppHost.run(200);
		String menu = AppHost.visibleText(home);
		assertTrue(menu, menu.contains(name) && menu.contains("初中 七年级"));

		// Logged out, the new name and password log in again.
		ListView rows = (ListView) home.findViewById(R.id.lv_menu);
		// Row 5 of the menu list is tapped, and the positive button of the dialog that opens
		// confirms it.
		rows.performItemClick(null, 5, 5);
		Person.answer(DialogInterface.BUTTON_POSITIVE, 0);
		Activity login = host.follow(500, false);
		assertTrue(login instanceof LoginActivity);
		Person.type(login, R.id.username_edit, name);
		Person.type(login, R.id.password_edit, "pass123");
		Person.tap(login, R.id.login, 0);
		assertTrue(host.follow(2000, false) instanceof ParentActivity);
		// The stored name is read through the login activity's context after the second login.
		assertEquals(name, PreferencesUtil.getUserName(login));
	}

	@Test
	public void aTakenNameOrAnEmptyFieldIsRefused() {
		Activity register = registerScreen();
		Student.fill(register, "demo", "pass123");
		// The name check happens without a tap on register, and the wait lets its reply reach the
		// hint.
		AppHost.run(1000);
		TextView nameHint = (TextView) register.findViewById(R.id.username_error_hint);
		assertEquals("已经有人使用这个名字啦", nameHint.getText().toString());
		// Clearing the hint first shows that the tap on register sets the text again, rather than
		// the earlier text simply staying there.
		nameHint.setText("");
		Person.tap(register, R.id.register, 1500);
		assertEquals("已经有人使用这个名字啦", nameHint.getText().toString());

		Student.fill(register, "", "pass123");
		Person.tap(register, R.id.register, 500);
		assertEquals("请输入中文，英文或者数字", Person.toast());
		Student.fill(register, "u" + System.nanoTime(), "");
		Person.tap(register, R.id.register, 500);
		assertEquals("请输入6到16个字符", Person.toast());
		// After the three refusals the screen is still open and the stored user name is empty.
		assertFalse(register.isFinishing());
		assertEquals("", PreferencesUtil.getUserName(register));
	}
}
