/*
 * Opens the user centre as the demo user, taps its usage-records row and checks that the records
 * list loads in pages. Ten records show first. Once the list is scrolled to its last row and its
 * scroll listener reports idle, a further load brings the count to twelve. The title bar's
 * progress view shows while that load runs and hides when it ends.
 */
package com.dalnebex.callteacher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.mobile.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Usage records: the first ten, then the next page when the list is scrolled to its end. */
@RunWith(RobolectricTestRunner.class)
public class TransactionDetailActivityTest {

	/**
	 * Runs once before any test in the class, so the services the app calls are up before the
	 * first activity opens.
	 */
	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	@Test
	public void recordsArePagedAsTheListIsScrolled() {
		AppHost host = new AppHost();
		Activity centre = host.userCentre("demo", "Bearer demo-token");
		Activity records = host.tap(centre.findViewById(R.id.usercenter_shiyongjilu));
		assertTrue(records instanceof TransactionDetailActivity);
		ListView list = records.findViewById(R.id.lv_log);
		assertEquals(10, list.getCount());
		assertTrue(AppHost.visibleText(records).contains("第12次 -7 星币"));

		list.setSelection(list.getCount() - 1);
		AppHost.run(200);
		// The test calls the list's scroll listener directly with the idle state, as a finished
		// scroll would, so the next page is requested.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Runs only one queued main-thread task, so the load has begun but not finished when the
		// progress view is checked.
		shadowOf(Looper.getMainLooper()).runOneTask();
		// the title's progress shows while the next page loads
		assertEquals(View.VISIBLE, records.getActionBar().getCustomView().findViewById(R.id.myProgress).getVisibility());
		AppHost.run(1500);
		// Ten plus the next page's two gives twelve, and row 11 is the last and oldest record.
		assertEquals(12, list.getCount());
		assertEquals("第1次 -12 星币", ((com.dalnebex.callteacher.datastructure.Transaction) list.getItemAtPosition(11)).getDesc2());
		assertEquals(View.GONE, records.getActionBar().getCustomView().findViewById(R.id.myProgress).getVisibility());
	}
}
