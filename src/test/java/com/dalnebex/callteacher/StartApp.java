package com.dalnebex.callteacher;

import android.content.Intent;

import com.dalnebex.callteacher.activity.LauncherActivity;
import com.dalnebex.callteacher.utils.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the stand-ins, then the app from its launcher until the next
 * screen settles. With -Dstart.user and -Dstart.token, the login a past session stored.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() {
		AppHost.startStandIns();
		AppHost.mediaService();
		// the teacher's app, for the live tutoring the student may start
		new standin.teacher.TeacherStandIn("localhost", 5222, "localhost", "conference.localhost", "teacher1",
				"YOUR_XMPP_PASSWORD", 105, 0, 3000).start();
		String user = System.getProperty("start.user", "");
		if (!user.isEmpty()) {
			PreferencesUtil.getSharedPreference(RuntimeEnvironment.getApplication()).edit()
					.putString("user_login_name", user)
					.putString("access_token", System.getProperty("start.token", "")).commit();
		}
		AppHost host = new AppHost();
		host.open(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
		host.follow(Long.getLong("start.settle", 5000), true);
	}
}
