/*
 * Opens the first-run guide through an AppHost and checks its four-page pager and its row of dots,
 * where the current page's dot is the disabled one. The test jumps to the last page by its dot and
 * taps the go button, and the guide then finishes and starts LauncherActivity. Opening the guide a
 * second time finishes it at once and starts the launcher again, so leaving by the last page holds
 * across openings.
 */
package com.dalnebex.callteacher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.Person;
import com.dalnebex.callteacher.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first-run guide, which the host starts by its intent: four pages, then the app. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

	/**
	 * JUnit makes a new test instance for each test method, so each test gets a fresh host that
	 * both calls to guide() share.
	 */
	private final AppHost host = new AppHost();

	private Activity guide() {
		return host.open(new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class));
	}

	@Test
	public void theLastPagesButtonLeavesTheGuideForGood() {
		Activity guide = guide();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guild_viewpage);
		ViewGroup dots = (ViewGroup) guide.findViewById(R.id.roundLayout);
		assertEquals(4, pager.getAdapter().getCount());
		assertFalse(dots.getChildAt(0).isEnabled());

		// Clicking the fourth dot (index 3) turns the pager to that page; the run lets the change
		// settle before the pager and dots are read.
		dots.getChildAt(3).performClick();
		AppHost.run(100);
		assertEquals(3, pager.getCurrentItem());
		assertFalse(dots.getChildAt(3).isEnabled());
		assertTrue(dots.getChildAt(0).isEnabled());
		// The go button sits on the last page.
		Person.tap(guide, R.id.go, 100);
		assertTrue(guide.isFinishing());
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());

		// The guide is opened a second time: it must finish unasked and start the launcher again.
		Activity again = guide();
		assertTrue(again.isFinishing());
		next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
	}
}
