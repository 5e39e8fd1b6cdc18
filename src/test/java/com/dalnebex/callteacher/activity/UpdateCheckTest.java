package com.dalnebex.callteacher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.Person;
import com.dalnebex.callteacher.mobile.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;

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
 * The release's package is the one the build signs with its release key (target/callteacher.apk,
 * pom.xml), served by the API stand-in; the installed app's signature is the host's part.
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

	/** The host's part: the installed app carries the certificate of the key in the key store. */
	private static void installedSignedBy(String keyStore, char[] password, String alias) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, password);
		}
		Certificate cert = ks.getCertificate(alias);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
				RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[] {
						new Signature(cert.getEncoded()) };
	}

	/** 确定 on the release's dialog: the download runs until the app installs it or says why not. */
	private static ProgressDialog update() {
		showing("升级提示").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.run(100);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < 100 && progress.isShowing(); i++) {
			AppHost.run(100);
		}
		assertFalse(progress.isShowing());
		return progress;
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

	@Test
	public void theReleaseSignedAsTheInstalledAppIsDownloadedAndInstalled() throws Exception {
		installedSignedBy("target/release.p12", "release".toCharArray(), "release");
		Activity home = home(0);
		assertEquals(100, update().getProgress());
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertTrue(apk.getName(), apk.getParent().endsWith("/hjx/updateself"));
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File("target/callteacher.apk").toPath()),
				Files.readAllBytes(apk.toPath())));
		assertTrue(home.isFinishing());
	}

	@Test
	public void aReleaseSignedByAnotherKeyIsRefused() throws Exception {
		// installed from another key: the API stand-in's own serves as one
		installedSignedBy("target/stubs/truststore.p12", null, "api");
		Activity home = home(0);
		assertEquals(100, update().getProgress());
		assertEquals("下载升级文件错误，请下次再试", Person.toast());
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			assertFalse(String.valueOf(next), Intent.ACTION_VIEW.equals(next.getAction()));
		}
		assertTrue(home.isFinishing());
	}
}
