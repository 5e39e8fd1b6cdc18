/*
 * Checks the follow-us and about screens reached from the user centre, and how the web screen
 * builds the URL it loads. host.tap clicks a view and returns the activity that click starts, so
 * each step begins from the screen the previous tap opened. The parameter test opens the web
 * screen directly with URL and PARAMS extras. It then reads, through Robolectric's shadow, the URL
 * its WebView last loaded.
 */
package com.dalnebex.callteacher.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.activity.DalneBexWebActivity;
import com.dalnebex.callteacher.mobile.R;

import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Follow us (the weibo page from the app's assets, the site) and About (the version name). */
@RunWith(RobolectricTestRunner.class)
public class FocusUsActivityTest {

	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	@Test
	public void followUsShowsTheWeiboPageAndOpensTheSite() {
		AppHost host = new AppHost();
		Activity centre = host.userCentre("demo", "Bearer demo-token");
		Activity focus = host.tap(centre.findViewById(R.id.usercenter_guanzhuwomen));
		assertTrue(focus instanceof FocusUsActivity);
		Activity weibo = host.tap(focus.findViewById(R.id.guanzhuxinlangweibo));
		assertTrue(weibo instanceof DalneBexWebActivity);
		AppHost.browse((WebView) weibo.findViewById(R.id.wv_dalnebex));
		// The title lives in the action bar's custom view, not in the activity's content view.
		assertEquals("关注新浪微博", ((TextView) weibo.getActionBar().getCustomView().findViewById(R.id.tv_web_title)).getText().toString());

		Activity site = host.tap(focus.findViewById(R.id.guanzhuhaojixing));
		// The site link is checked only through the URL extra that the started screen receives.
		assertEquals("http://www.brand-site.example/", site.getIntent().getStringExtra("URL"));
	}

	/** The web screen opened for a GET with parameters puts each one, as given, in the query. */
	@Test
	public void aPageAskedWithParametersGetsThemWhole() {
		HashMap<String, String> params = new HashMap<String, String>();
		// The value holds &, = and a space, along with non-ASCII text. getQueryParameter returns
		// it whole only if the screen encodes it. Unencoded, the & would end q at a and start a
		// parameter named b with the value c.
		params.put("q", "a&b=c 数学");
		AppHost host = new AppHost();
		Activity web = host.open(new Intent(RuntimeEnvironment.getApplication(), DalneBexWebActivity.class)
				.putExtra("URL", "http://www.brand-site.example/search").putExtra("PARAMS", params));
		Uri loaded = Uri.parse(shadowOf((WebView) web.findViewById(R.id.wv_dalnebex)).getLastLoadedUrl());
		assertEquals("/search", loaded.getPath());
		assertEquals("a&b=c 数学", loaded.getQueryParameter("q"));
	}

	@Test
	public void aboutShowsTheVersionName() {
		AppHost host = new AppHost();
		Activity centre = host.userCentre("demo", "Bearer demo-token");
		Activity about = host.tap(centre.findViewById(R.id.usercenter_guanyu));
		assertTrue(about instanceof AboutUsActivity);
		// The about screen must show the build's version name, 1.0.
		assertEquals("1.0", ((TextView) about.findViewById(R.id.versionCode)).getText().toString());
	}
}
