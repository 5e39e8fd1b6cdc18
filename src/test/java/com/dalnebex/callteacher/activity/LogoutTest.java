/*
 * Logs a registered user in, starts the launcher and follows it to the home shell, then reaches
 * the logout confirmation in one of two ways: the menu's row at position 5, or the user centre's
 * button. confirmAndCheck reads the theme colour and selector before confirming. After confirming
 * it expects the login screen, and shared preferences that hold exactly two entries while both
 * theme values read back unchanged. The menu test first cancels the dialog to show that cancelling
 * leaves the home shell running.
 */
package com.dalnebex.callteacher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.Person;
import com.dalnebex.callteacher.android.phone.LoginActivity;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.utils.PreferencesUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Logout from the menu's last row and from the user centre's button. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

	@BeforeClass
	public static void standIns() {
		// Started once for the whole class, before any test opens an activity.
		AppHost.startStandIns();
	}

	/**
	 * The same host opens the launcher in home() and follows activities in confirmAndCheck, so
	 * both see the same chain of started screens.
	 */
	private final AppHost host = new AppHost();

	private ParentActivity home() {
		Person.registeredAndLoggedIn(3);
		host.open(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
		Activity home = host.follow(3000, false);
		assertTrue(home instanceof ParentActivity);
		return (ParentActivity) home;
	}

	/** Confirms the logout dialog and checks what is left: the login screen and the theme alone. */
	private void confirmAndCheck() {
		Context app = RuntimeEnvironment.getApplication();
		// The theme is read before logout so it can be compared afterwards; logout must leave it
		// untouched.
		int color = PreferencesUtil.getThemeColor(app);
		int selector = PreferencesUtil.getThemeSelector(app);
		Person.answer(DialogInterface.BUTTON_POSITIVE, 0);
		assertTrue(host.follow(500, false) instanceof LoginActivity);
		SharedPreferences prefs = PreferencesUtil.getSharedPreference(app);
		// Two entries, with both theme values unchanged: nothing but the theme may remain.
		assertEquals(2, prefs.getAll().size());
		assertEquals(color, PreferencesUtil.getThemeColor(app));
		assertEquals(selector, PreferencesUtil.getThemeSelector(app));
	}

	@Test
	public void fromTheMenu() {
		ParentActivity home = home();
		home.getSlidingMenu().showMenu();
		((ListView) home.findViewById(R.id.lv_menu)).performItemClick(null, 5, 5);
		// The negative answer dismisses the dialog; the home shell must keep running.
		Person.answer(DialogInterface.BUTTON_NEGATIVE, 0);
		assertFalse(home.isFinishing());
		((ListView) home.findViewById(R.id.lv_menu)).performItemClick(null, 5, 5);
		confirmAndCheck();
		assertTrue(home.isFinishing());
	}

	@Test
	public void fromTheUserCentre() {
		ParentActivity home = home();
		home.getSlidingMenu().showMenu();
		Person.tap(home, R.id.rl_user, 0);
		// Tapping the user row in the menu opens the user centre.
		Activity centre = host.follow(1000, false);
		assertTrue(centre instanceof UserNewActivity);
		// The user centre's button raises the same confirmation that the menu row does, so the
		// same check applies.
		Person.tap(centre, R.id.bt_bt, 0);
		confirmAndCheck();
	}
}
