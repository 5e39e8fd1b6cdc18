package com.dalnebex.callteacher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.Person;
import com.dalnebex.callteacher.mobile.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The update checks the home shell runs at start (CheckUpdateTask against /app/android/app-update,
 * ReleaseUtils against /app/phone/release), and the user centre's "check for updates" row. The
 * server's newest version is the seed's 1, the manifest's too; an older install is made by
 * lowering the versionCode the package manager reports, as on a device that kept an old build.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	private final AppHost host = new AppHost();

	private Activity home(int installedVersion) {
		PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		installed.versionCode = installedVersion;
		installed.setLongVersionCode(installedVersion);
		Person.registeredAndLoggedIn(5);
		host.open(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
		Activity home = host.follow(3000, false);
		assertTrue(home instanceof ParentActivity);
		return home;
	}

	private static AlertDialog showing(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && title.equals(shadowOf(d).getTitle().toString())) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	@Test
	public void anOlderInstallIsOfferedTheUpdate() {
		Activity home = home(0);
		AlertDialog release = showing("升级提示");
		assertTrue(AppHost.visibleText(home), release != null);
		assertEquals("修复了一些问题", shadowOf(release).getMessage().toString());
		release.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppHost.run(100);
		assertFalse(home.isFinishing());

		AlertDialog update = showing("有新的版本，现在下载升级吗？");
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.run(100);
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://update-server.example/apk/callteacher-1.apk", browser.getDataString());
	}

	@Test
	public void theSameVersionSaysNothingAtStartAndSaysSoWhenAsked() {
		Activity home = home(1);
		AppHost.run(1000);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d.isShowing());
		}
		((ParentActivity) home).getSlidingMenu().showMenu();
		Person.tap(home, R.id.rl_user, 0);
		Activity centre = host.follow(1000, false);
		Person.tap(centre, R.id.usercenter_jianchagengxin, 1000);
		assertEquals("已经是最新版本！", Person.toast());
	}
}
