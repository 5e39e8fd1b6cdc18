/*
 * Covers exchanging coins for a package from two entry points: the user centre's packages screen
 * and home menu entry 4. It also checks the confirmation popup on its own. The exchange helper
 * picks a package row, taps buy and returns the popup's message, which tells a confirmation from a
 * refusal. Confirming finishes the exchange screen, and host.deliverResult passes its result back
 * so the packages list gains a row. Counts and balances are read before each exchange and compared
 * with the later values.
 */
package com.dalnebex.callteacher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.android.phone.UsePackOrderDetailActivity;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.widget.MessageDialogYesNo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** My packages and exchanging coins for a package. */
@RunWith(RobolectricTestRunner.class)
public class DalneBexConsumeActivityTest {

	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	/**
	 * The confirmation is a popup window rather than a dialog, so it is found as the application's
	 * latest popup and its content view is searched.
	 */
	private static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Picks the package of the row and taps "exchange": the confirmation asked. */
	private static String exchange(AppHost host, Activity consume, int row) {
		ListView list = consume.findViewById(R.id.lv_card);
		// performItemClick is given the row's view, position and id, as a real tap would give
		// them, before buy is tapped.
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		host.tap(consume.findViewById(R.id.btn_buy));
		return ((TextView) popup().findViewById(R.id.dialog_content)).getText().toString();
	}

	@Test
	public void exchangingCoinsListsThePackageAndSpendsTheCoins() {
		AppHost host = new AppHost();
		Activity centre = host.userCentre("xingbi", "Bearer xingbi-token");
		Activity packs = host.tap(centre.findViewById(R.id.usercenter_wodetaocan));
		assertTrue(packs instanceof UsePackOrderDetailActivity);
		int before = ((ListView) packs.findViewById(R.id.lv_package)).getCount();

		Activity consume = host.tap(packs.findViewById(R.id.right));
		assertTrue(consume instanceof DalneBexConsumeActivity);
		// This is the balance before the exchange. Row 0's package is expected to cost 300 coins,
		// so a balance of 1000 must read 700 when the exchange screen is opened again.
		int coins = Integer.parseInt(((TextView) consume.findViewById(R.id.lastvalue)).getText().toString());
		assertTrue(exchange(host, consume, 0).contains("初中数学月卡"));
		popup().findViewById(R.id.dialog_confirm).performClick();
		AppHost.run(1500);
		// Confirming ends the exchange screen with a result; deliverResult then hands that result
		// to the packages screen, which must list one package more than before.
		assertTrue(consume.isFinishing());

		host.deliverResult(consume);
		ListView list = packs.findViewById(R.id.lv_package);
		assertEquals(before + 1, list.getCount());
		assertTrue(AppHost.visibleText(packs).contains("初中数学月卡"));
		Activity again = host.tap(packs.findViewById(R.id.right));
		assertEquals(String.valueOf(coins - 300), ((TextView) again.findViewById(R.id.lastvalue)).getText().toString());
	}

	@Test
	public void shortCoinsAreRefusedWithAnOfferToBuy() {
		// AppHost.register creates a new account and returns its name and token as user[0] and
		// user[1]; the account starts with a balance of 0.
		String[] user = AppHost.register("pk", "abc123");
		AppHost host = new AppHost();
		Activity centre = host.userCentre(user[0], user[1]);
		Activity packs = host.tap(centre.findViewById(R.id.usercenter_wodetaocan));
		Activity consume = host.tap(packs.findViewById(R.id.right));
		assertEquals("0", ((TextView) consume.findViewById(R.id.lastvalue)).getText().toString());
		// With no coins, row 1 is refused, and the popup's confirm button opens the coin purchase
		// screen instead of exchanging. Backing out leaves the account with no packages.
		assertEquals("星币不足，请购买星币", exchange(host, consume, 1));
		Activity buy = host.tap(popup().findViewById(R.id.dialog_confirm));
		assertTrue(buy instanceof DalneBexCardProductActivity);
		host.tap(buy.findViewById(R.id.back_btn));
		assertEquals(0, ((ListView) packs.findViewById(R.id.lv_package)).getCount());
	}

	@Test
	public void menuItemFourListsAPackageExchangedFromIt() {
		AppHost host = new AppHost();
		Activity home = host.startAs("xingbi", "Bearer xingbi-token");
		((ParentActivity) home).getSlidingMenu().showMenu();
		AppHost.run(300);
		ListView menu = home.findViewById(R.id.lv_menu);
		menu.performItemClick(menu.getChildAt(4), 4, menu.getItemIdAtPosition(4));
		AppHost.run(1500);
		assertTrue(AppHost.visibleText(home).contains("我的套餐"));
		int before = ((ListView) home.findViewById(R.id.lv_package)).getCount();

		Activity consume = host.tap(home.getActionBar().getCustomView().findViewById(R.id.right));
		assertTrue(consume instanceof DalneBexConsumeActivity);
		assertTrue(exchange(host, consume, 1).contains("限时答疑十次包"));
		popup().findViewById(R.id.dialog_confirm).performClick();
		AppHost.run(1500);
		host.deliverResult(consume);
		// The result goes back to the home screen, whose embedded list must gain a row showing the
		// exchanged package.
		assertEquals(before + 1, ((ListView) home.findViewById(R.id.lv_package)).getCount());
		assertTrue(AppHost.visibleText(home).contains("限时答疑十次包"));
	}

	/** The confirmation popup, with or without a cancel button, shows a title only when given one. */
	@Test
	public void confirmationPopupShowsTheTitleGiven() {
		// build takes the button labels; given two labels the popup also has a cancel button, and
		// the title set here must show.
		MessageDialogYesNo both = new MessageDialogYesNo(RuntimeEnvironment.getApplication())
				.build(null, "兑换", "取消").setTitle("兑换套餐").setContent("确定兑换？");
		TextView title = both.getContentView().findViewById(R.id.tv_title);
		assertEquals("兑换套餐", title.getText().toString());
		assertEquals(View.VISIBLE, title.getVisibility());
		// Built with a single label and no title, the popup hides its title view, and setTitle
		// later fills in the text.
		MessageDialogYesNo yes = new MessageDialogYesNo(RuntimeEnvironment.getApplication()).build(null, "知道了");
		assertEquals(View.GONE, yes.getContentView().findViewById(R.id.tv_title).getVisibility());
		yes.setTitle("提示");
		assertEquals("提示", ((TextView) yes.getContentView().findViewById(R.id.tv_title)).getText().toString());
	}
}
