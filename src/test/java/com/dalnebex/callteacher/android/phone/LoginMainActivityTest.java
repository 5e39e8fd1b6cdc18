/*
 * Checks the chooser that a logged-out launch leads to; each test reaches it by opening
 * LauncherActivity and following what it starts. Opening registration leaves the chooser in place,
 * while opening login finishes it, so the first test must tap register before login. Back raises
 * an exit dialog, which Person.answer closes with the given button.
 */
package com.dalnebex.callteacher.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.Person;
import com.dalnebex.callteacher.activity.LauncherActivity;
import com.dalnebex.callteacher.mobile.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The login / register chooser a logged-out start leads to, and its exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class LoginMainActivityTest {

	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	private final AppHost host = new AppHost();

	private Activity chooser() {
		host.open(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
		Activity main = host.follow(3000, false);
		assertTrue(main instanceof LoginMainActivity);
		return main;
	}

	@Test
	public void itsButtonsOpenLoginAndRegister() {
		Activity main = chooser();
		Person.tap(main, R.id.gotoregister, 0);
		assertTrue(host.follow(500, false) instanceof RegisterActivity);
		assertFalse(main.isFinishing());
		Person.tap(main, R.id.gotologin, 0);
		assertTrue(host.follow(500, false) instanceof LoginActivity);
		assertTrue(main.isFinishing());
	}

	@Test
	public void backAsksBeforeLeaving() {
		Activity main = chooser();
		Person.back(main);
		String text = AppHost.visibleText(main);
		// The exit dialog is found by looking for its string resource in the screen's visible
		// text.
		assertTrue(text, text.contains(main.getString(R.string.string_exit_suggest)));
		Person.answer(DialogInterface.BUTTON_NEGATIVE, 100);
		// The negative answer keeps the chooser open. The second back raises the dialog again, and
		// the positive answer finishes the chooser.
		assertFalse(main.isFinishing());
		Person.back(main);
		Person.answer(DialogInterface.BUTTON_POSITIVE, 100);
		assertTrue(main.isFinishing());
		// No dialog may be left showing after the positive answer.
		assertEquals(null, Person.dialog());
	}
}
