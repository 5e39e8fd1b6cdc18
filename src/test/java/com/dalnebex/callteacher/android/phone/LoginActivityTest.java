/*
 * Checks password login against the accounts the server holds, starting each test from
 * LauncherActivity and the login/register chooser. loginScreen opens the launcher, taps gotologin
 * on the chooser and returns the LoginActivity. host is a field, so each test follows its screens
 * through a single AppHost. Success is judged by what the app writes to preferences
 * (user_login_name and access_token) and by the server's report on the token request.
 */
package com.dalnebex.callteacher.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.Person;
import com.dalnebex.callteacher.activity.LauncherActivity;
import com.dalnebex.callteacher.activity.ParentActivity;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.utils.PreferencesUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Password login: from the start, through the chooser, against the accounts the server holds. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	private final AppHost host = new AppHost();

	private Activity loginScreen() {
		host.open(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
		Person.tap(host.follow(3000, false), R.id.gotologin, 0);
		Activity login = host.follow(500, false);
		assertTrue(login instanceof LoginActivity);
		return login;
	}

	private static SharedPreferences prefs() {
		// These are the SharedPreferences the app writes its login to; they are read back after
		// each tap.
		return PreferencesUtil.getSharedPreference(RuntimeEnvironment.getApplication());
	}

	@Test
	public void aGoodPasswordStoresTheLoginAndOpensTheHomeShell() {
		Activity login = loginScreen();
		Person.type(login, R.id.username_edit, "demo");
		Person.type(login, R.id.password_edit, "demo123");
		Person.tap(login, R.id.login, 0);
		Activity home = host.follow(2000, false);
		assertTrue(home instanceof ParentActivity);
		assertEquals("demo", prefs().getString("user_login_name", ""));
		// The token is stored with its Bearer prefix, followed by exactly 32 lower-case hex
		// digits.
		assertTrue(prefs().getString("access_token", "").matches("Bearer [0-9a-f]{32}"));
		// the API stand-in tells whether its last GET /user/access_token came over TLS
		assertEquals("{\"tls\":true}",
				AppHost.http("GET", "http://localhost/stub/tls?route=GET%20/user/access_token", null, null, null));
	}

	@Test
	public void theRegisterButtonOpensRegistration() {
		Activity login = loginScreen();
		Person.tap(login, R.id.register, 0);
		assertTrue(host.follow(500, false) instanceof RegisterActivity);
	}

	@Test
	public void anEmptyFieldOrAWrongPasswordIsRefused() {
		Activity login = loginScreen();
		Person.type(login, R.id.username_edit, "demo");
		// Only the username is filled in, so the empty-field message shows.
		Person.tap(login, R.id.login, 500);
		assertEquals("用户名或密码为空", Person.toast());
		Person.type(login, R.id.password_edit, "wrong1");
		// A wrong password on an existing account is refused with a different message. The screen
		// stays open, the login button is enabled again, and no token is stored.
		Person.tap(login, R.id.login, 1000);
		assertEquals("用户名或密码错误", Person.toast());
		assertFalse(login.isFinishing());
		assertTrue(login.findViewById(R.id.login).isEnabled());
		assertEquals("", prefs().getString("access_token", ""));
	}
}
