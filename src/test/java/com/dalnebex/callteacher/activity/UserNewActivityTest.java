/*
 * Drives the user centre, opened through AppHost.userCentre for a logged-in user, and checks where
 * each row's click leads by reading Robolectric's record of started activities. The helper started
 * clicks a view and takes the next started intent off that record, so every click must be read
 * exactly once and in order, or a later read would return an earlier intent. A table pairs each
 * row's view id with the activity class its intent must name. Further clicks then check the extras
 * and the share and dial intents.
 */
package com.dalnebex.callteacher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.android.phone.AboutUsActivity;
import com.dalnebex.callteacher.android.phone.FocusUsActivity;
import com.dalnebex.callteacher.android.phone.UsePackOrderDetailActivity;
import com.dalnebex.callteacher.android.phone.UserChangePasswordActivity;
import com.dalnebex.callteacher.android.phone.UserDalnebexCardActivity;
import com.dalnebex.callteacher.android.phone.UserInfoActivity;
import com.dalnebex.callteacher.android.phone.UserSuggestionActivity;
import com.dalnebex.callteacher.mobile.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user centre from the menu header: its rows open their screens; share and dial hand over to other apps. */
@RunWith(RobolectricTestRunner.class)
public class UserNewActivityTest {

	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	private static Intent started(Activity centre, int row) {
		// getNextStartedActivity returns null when the click starts nothing. A row that opens
		// nothing therefore fails below with a NullPointerException on getComponent rather than
		// with an assertion message.
		centre.findViewById(row).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void rowsOpenTheirScreensAndHandOverToOtherApps() {
		AppHost host = new AppHost();
		Activity centre = host.userCentre("demo", "Bearer demo-token");
		assertTrue(centre instanceof UserNewActivity);
		// The centre must show the login name that was passed in.
		assertTrue(AppHost.visibleText(centre).contains("demo"));

		// Each pair holds a view id and the activity class its click must start. The id is boxed
		// as an Integer, hence the cast when it is read back.
		Object[][] rows = { { R.id.usercenter_gerenxinxi, UserInfoActivity.class },
				{ R.id.usercenter_xiugaimima, UserChangePasswordActivity.class },
				{ R.id.usercenter_wodexingbi, UserDalnebexCardActivity.class },
				{ R.id.usercenter_wodetaocan, UsePackOrderDetailActivity.class },
				{ R.id.usercenter_shiyongjilu, TransactionDetailActivity.class },
				{ R.id.usercenter_guanzhuwomen, FocusUsActivity.class },
				{ R.id.usercenter_yijianfankui, UserSuggestionActivity.class },
				{ R.id.usercenter_guanyu, AboutUsActivity.class } };
		for (Object[] row : rows) {
			Intent intent = started(centre, (Integer) row[0]);
			assertEquals(((Class<?>) row[1]).getName(), intent.getComponent().getClassName());
		}
		// The coin and package rows are clicked a second time to check that the login name travels
		// as the userId extra.
		assertEquals("demo", started(centre, R.id.usercenter_wodexingbi).getStringExtra("userId"));
		assertEquals("demo", started(centre, R.id.usercenter_wodetaocan).getStringExtra("userId"));

		Intent share = started(centre, R.id.usercenter_fenxiang);
		// Sharing goes through a chooser. Its EXTRA_INTENT holds the plain-text SEND intent, which
		// must carry non-empty text.
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).length() > 0);

		Intent dial = started(centre, R.id.usercenter_kefudianhua);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// ACTION_DIAL only opens the dialer with the number as a tel: URI; no call is placed.
		assertEquals("tel:4000000000", dial.getDataString());
	}
}
