package com.dalnebex.callteacher.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.widget.ListView;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.activity.CardTransactionActivity;
import com.dalnebex.callteacher.activity.DalneBexCardProductActivity;
import com.dalnebex.callteacher.activity.DalneBexWebActivity;
import com.dalnebex.callteacher.activity.OrderBulidActivity;
import com.dalnebex.callteacher.mobile.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
		// The demo user opens the centre with a fixed bearer token, the same one that balance()
		// sends.
		Activity centre = host.userCentre("demo", "Bearer demo-token");
		Activity coins = host.tap(centre.findViewById(R.id.usercenter_wodexingbi));
		assertTrue(coins instanceof UserDalnebexCardActivity);
		String text = AppHost.visibleText(coins);
		assertTrue(text, text.contains("800001") && text.contains("800002") && text.contains("120"));

		ListView cards = coins.findViewById(R.id.lv_card);
		// Row 1, the second card, is clicked, and its records open on a screen of their own.
		cards.performItemClick(cards.getChildAt(1), 1, cards.getItemIdAtPosition(1));
		Activity log = host.follow(2000, false);
		assertTrue(log instanceof CardTransactionActivity);
		text = AppHost.visibleText(log);
		assertTrue(text, text.contains("实时答疑 -100 星币") && text.contains("2024-05-11 20:05:00"));
	}

	private static String balance() {
		// The regex replaces the whole body with the digits after totalBalance. For a body such as
		// {"totalBalance":120}, the result is "120". If the key is absent, the body comes back as
		// it was.
		return AppHost.http("GET", "http://account.example/dalnebex/user/balance?username=demo", "Bearer demo-token",
				null, null).replaceAll(".*\"totalBalance\":(\\d+).*", "$1");
	}

	/** Coins screen, "buy", the first card on sale, "buy": the order is built for it. */
	private Activity order(AppHost host) {
		Activity centre = host.userCentre("demo", "Bearer demo-token");
		Activity coins = host.tap(centre.findViewById(R.id.usercenter_wodexingbi));
		Activity products = host.tap(coins.findViewById(R.id.right));
		assertTrue(products instanceof DalneBexCardProductActivity);
		ListView list = products.findViewById(R.id.lv_card);
		// Row 0 is picked before the buy button is tapped, so the order is built for that card,
		// which is checked below as the 30 yuan card.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Activity order = host.tap(products.findViewById(R.id.btn_buy));
		assertTrue(order instanceof OrderBulidActivity);
		String text = AppHost.visibleText(order);
		assertTrue(text, text.contains("30元星币卡") && text.contains("￥30.0"));
		return order;
	}

	@Test
	public void payingThroughTheAlipayClientStaysUnpaid() {
		PackageInfo alipay = new PackageInfo();
		alipay.packageName = "com.alipay.android.app";
		// The Alipay package is added to the shadow package manager before the order is opened, so
		// the app finds that client on the device.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(alipay);
		String before = balance();
		AppHost host = new AppHost();
		Activity order = order(host);
		order.findViewById(R.id.rb_client_pay).performClick();
		host.tap(order.findViewById(R.id.btn_submit));
		String text = AppHost.visibleText(order);
		// The failure text and the code 4000 are read from the order screen, which stays open.
		assertTrue(text, text.contains("支付失败") && text.contains("4000"));
		assertFalse(order.isFinishing());
		assertEquals(before, balance());
	}

	@Test
	public void payingOnTheWebStaysUnpaid() {
		String before = balance();
		AppHost host = new AppHost();
		Activity order = order(host);
		order.findViewById(R.id.rb_web_pay).performClick();
		// Web payment opens DalneBexWebActivity, unlike client payment, which answers on the order
		// screen.
		Activity web = host.tap(order.findViewById(R.id.btn_submit));
		assertTrue(web instanceof DalneBexWebActivity);
		// The page content is read from the WebView, while the activity's own text is read
		// separately below.
		String page = AppHost.browse((WebView) web.findViewById(R.id.wv_dalnebex));
		assertTrue(page, page.contains("30元星币卡") && page.contains("未支付"));
		String text = AppHost.visibleText(web);
		// (?s) lets .* run across line breaks in the screen text, and the order number may be any
		// run of digits.
		assertTrue(text, text.matches("(?s).*订单 \\d+ 未支付.*"));
		assertFalse(web.isFinishing());
		assertEquals(before, balance());
	}
}
