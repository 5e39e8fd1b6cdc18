/*
 * Changes a password from the user centre and checks the result by logging in again. change()
 * types the same value into both new-password fields, taps reset and returns the latest toast.
 * login() opens a fresh LoginActivity, fills in its fields and returns the screen the tap leads
 * to. A LoginActivity result means the login was refused, and a ParentActivity result means it
 * succeeded. Each test registers its own user first.
 */
package com.dalnebex.callteacher.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.activity.ParentActivity;
import com.dalnebex.callteacher.mobile.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Change password: the new one then logs in, the old one no more; one failing the pattern is refused. */
@RunWith(RobolectricTestRunner.class)
public class UserChangePasswordActivityTest {

	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	/**
	 * Both fields get the same text, so only the format check can refuse the change, never a
	 * mismatch between the two.
	 */
	private static String change(AppHost host, Activity screen, String password) {
		((EditText) screen.findViewById(R.id.new_password_edit)).setText(password);
		((EditText) screen.findViewById(R.id.new_password_verified_edit)).setText(password);
		host.tap(screen.findViewById(R.id.reset));
		// The latest toast is read right after the tap and serves as the answer to the change.
		return ShadowToast.getTextOfLatestToast();
	}

	private static Activity login(AppHost host, String user, String password) {
		Activity login = host.open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		((EditText) login.findViewById(R.id.username_edit)).setText(user);
		((EditText) login.findViewById(R.id.password_edit)).setText(password);
		// The returned activity is what tells success from failure.
		return host.tap(login.findViewById(R.id.login));
	}

	@Test
	public void theNewPasswordLogsIn() {
		String[] user = AppHost.register("pw", "abc123");
		AppHost host = new AppHost();
		Activity centre = host.userCentre(user[0], user[1]);
		Activity screen = host.tap(centre.findViewById(R.id.usercenter_xiugaimima));
		assertTrue(screen instanceof UserChangePasswordActivity);
		assertEquals("更新密码成功", change(host, screen, "xyz789"));

		// With the old password the screen stays on LoginActivity and shows the error toast.
		assertTrue(login(host, user[0], "abc123") instanceof LoginActivity);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertTrue(login(host, user[0], "xyz789") instanceof ParentActivity);
	}

	@Test
	public void aPasswordFailingThePatternIsRefused() {
		String[] user = AppHost.register("pw", "abc123");
		AppHost host = new AppHost();
		Activity centre = host.userCentre(user[0], user[1]);
		Activity screen = host.tap(centre.findViewById(R.id.usercenter_xiugaimima));
		// A password containing a space and a two-character password each get the same refusal
		// toast.
		assertEquals("新密码格式不对", change(host, screen, "new pass"));
		assertEquals("新密码格式不对", change(host, screen, "ab"));
		// The old password still logs in, so neither refused change reached the server.
		assertTrue(login(host, user[0], "abc123") instanceof ParentActivity);
	}
}
