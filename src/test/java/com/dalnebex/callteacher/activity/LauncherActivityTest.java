package com.dalnebex.callteacher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.Person;
import com.dalnebex.callteacher.android.phone.LoginMainActivity;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.utils.PreferencesUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher checks the network, configures NetCenter, stores the theme, goes on. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	private Activity launch() {
		AppHost host = new AppHost();
		host.open(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
		return host.follow(3000, false);
	}

	@Test
	public void loggedOutLeadsToLoginWithTheThemeStored() {
		Context app = RuntimeEnvironment.getApplication();
		Activity last = launch();
		assertTrue(last instanceof LoginMainActivity);
		assertEquals(app.getResources().getColor(R.color.theme_color), PreferencesUtil.getThemeColor(app));
		assertEquals(R.drawable.selector_home_menu_orange, PreferencesUtil.getThemeSelector(app));
	}

	@Test
	public void loggedInLeadsToTheHomeShellWithTheUsersMenu() {
		PreferencesUtil.getSharedPreference(RuntimeEnvironment.getApplication()).edit()
				.putString("user_login_name", "demo").putString("access_token", "Bearer demo-token").commit();
		Activity last = launch();
		assertTrue(last instanceof ParentActivity);
		// The menu's name and balance come from /student and /dalnebex/user/balance, which answer
		// only to the Authorization header NetCenter was configured with.
		((ParentActivity) last).getSlidingMenu().showMenu();
		AppHost.run(200);
		String menu = AppHost.visibleText(last);
		assertTrue(menu, menu.contains("demo") && menu.contains("120"));
	}

	@Test
	public void backWhileLoadingOpensNoNextScreen() {
		Activity launcher = new AppHost().open(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
		// the network check is done and the loading worker has begun (it takes at least 500 ms)
		assertTrue(AppHost.waitFor(launcher.getString(R.string.string_loading_init), 3000));
		Person.back(launcher);
		assertTrue(launcher.isFinishing());
		AppHost.run(3000);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
