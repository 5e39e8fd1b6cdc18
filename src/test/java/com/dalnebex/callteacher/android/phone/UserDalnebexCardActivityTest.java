package com.dalnebex.callteacher.android.phone;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.activity.CardTransactionActivity;
import com.dalnebex.callteacher.mobile.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My coins: the user's coin cards and balance, and a card's records (over https). */
@RunWith(RobolectricTestRunner.class)
public class UserDalnebexCardActivityTest {

	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	@Test
	public void myCoinsListsTheCardsAndACardsRecords() {
		AppHost host = new AppHost();
		Activity centre = host.userCentre("demo", "Bearer demo-token");
		Activity coins = host.tap(centre.findViewById(R.id.usercenter_wodexingbi));
		assertTrue(coins instanceof UserDalnebexCardActivity);
		String text = AppHost.visibleText(coins);
		assertTrue(text, text.contains("800001") && text.contains("800002") && text.contains("120"));

		ListView cards = coins.findViewById(R.id.lv_card);
		cards.performItemClick(cards.getChildAt(1), 1, cards.getItemIdAtPosition(1));
		Activity log = host.follow(2000, false);
		assertTrue(log instanceof CardTransactionActivity);
		text = AppHost.visibleText(log);
		assertTrue(text, text.contains("实时答疑 -100 星币") && text.contains("2024-05-11 20:05:00"));
	}
}
