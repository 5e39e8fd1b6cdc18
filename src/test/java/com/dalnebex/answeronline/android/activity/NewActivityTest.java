/*
 * Drives NewActivity's countdown, started by the showButton tap, by advancing the clock with
 * AppHost.run and reading the last toast and the showTv text. The second test closes the screen
 * mid-count and expects no further toasts.
 */
package com.dalnebex.answeronline.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.Person;
import com.dalnebex.callteacher.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The old app's 30-second countdown. */
@RunWith(RobolectricTestRunner.class)
public class NewActivityTest {

	@Test
	public void startCountsDownThirtySecondsTellingTheLastTenThenFinishes() {
		Activity screen = new AppHost().open(new Intent(RuntimeEnvironment.getApplication(), NewActivity.class));
		// Tap then run 15000 ms: 15 seconds are left, above the last ten, so no toast has appeared
		// yet.
		Person.tap(screen, R.id.showButton, 15000);
		assertNull(Person.toast());
		// At 21 seconds about 9 remain; the accepted range 7 to 10 leaves slack for where the
		// toasts fall in time.
		AppHost.run(6000);
		// one toast a second with the seconds left, from ten down
		int left = Integer.parseInt(Person.toast());
		assertTrue(String.valueOf(left), left >= 7 && left <= 10);
		assertEquals("", ((TextView) screen.findViewById(R.id.showTv)).getText().toString());
		// 31 seconds in total passes the 30-second end, so the text turns to "finish".
		AppHost.run(10000);
		assertEquals("finish", ((TextView) screen.findViewById(R.id.showTv)).getText().toString());
	}

	@Test
	public void countdownTellsNothingOnceTheScreenIsGone() {
		AppHost host = new AppHost();
		Activity screen = host.open(new Intent(RuntimeEnvironment.getApplication(), NewActivity.class));
		Person.tap(screen, R.id.showButton, 15000);
		// Closing before any toast, at 15 seconds, then running past the last ten seconds must
		// show nothing.
		host.close(screen);
		AppHost.run(6000);
		assertNull(Person.toast());
	}
}
