/*
 * Checks the dialog the home shell shows when a logged-in launch finds no network. network drives
 * Robolectric's connectivity shadow so that Wi-Fi and mobile both report the same state.
 * offlineHome registers and logs in a student, cuts the network before launching, and checks the
 * dialog's text. The neutral button retries: while offline it replaces the dialog with a new one,
 * and once the network is back it closes the dialog. The positive button opens the wireless
 * settings and finishes the shell; the negative button finishes it.
 */
package com.dalnebex.callteacher.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.Person;
import com.dalnebex.callteacher.activity.LauncherActivity;
import com.dalnebex.callteacher.activity.ParentActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** With no network the home shell offers the settings, a retry, or leaving. */
@RunWith(RobolectricTestRunner.class)
public class NetworkDialogFragmentTest {

	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	private static void network(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both types are set, so neither is left reporting a connection from an earlier state.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			// DetailedState and State are set together so that the two views of the connection
			// agree; subtype is 0 and the network is marked available.
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
					up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
					up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		}
	}

	/** The home shell of a logged-in start without network, with the dialog it shows. */
	private static Activity offlineHome() {
		Person.registeredAndLoggedIn(5);
		// The network is cut before the launch, so the home shell finds it down on its first
		// check.
		network(false);
		AppHost host = new AppHost();
		host.open(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
		Activity home = host.follow(3000, false);
		assertTrue(home instanceof ParentActivity);
		String text = AppHost.visibleText(home);
		assertTrue(text, text.contains("网络貌似不给力") && text.contains("设置网络") && text.contains("重试"));
		return home;
	}

	@Test
	public void retryAsksAgainUntilTheNetworkIsBack() {
		Activity home = offlineHome();
		Dialog first = Person.dialog();
		// Retrying while still offline dismisses the first dialog and shows a different one.
		Person.answer(DialogInterface.BUTTON_NEUTRAL, 300);
		Dialog second = Person.dialog();
		assertNotNull(second);
		assertTrue(first != second && !first.isShowing());
		// Once the network is back, retrying leaves no dialog and the shell stays open.
		network(true);
		Person.answer(DialogInterface.BUTTON_NEUTRAL, 300);
		assertNull(Person.dialog());
		assertFalse(home.isFinishing());
	}

	@Test
	public void settingsOrExitLeaveTheApp() {
		Activity home = offlineHome();
		Person.answer(DialogInterface.BUTTON_POSITIVE, 0);
		Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.getAction());
		assertTrue(home.isFinishing());

		// A fresh launch provides a new shell and dialog for the negative button, since the shell
		// above has already finished.
		home = offlineHome();
		Person.answer(DialogInterface.BUTTON_NEGATIVE, 0);
		assertTrue(home.isFinishing());
	}
}
