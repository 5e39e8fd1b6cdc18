/*
 * Opens the feedback screen from the demo user's centre and taps submit, once with a text and once
 * with blanks only. Each test checks the toast that follows and that submit is still enabled.
 */
package com.dalnebex.callteacher.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.mobile.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Feedback: a text is posted with the student's id; an empty one is refused before sending. */
@RunWith(RobolectricTestRunner.class)
public class UserSuggestionActivityTest {

	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	private Activity feedback(AppHost host) {
		Activity centre = host.userCentre("demo", "Bearer demo-token");
		Activity feedback = host.tap(centre.findViewById(R.id.usercenter_yijianfankui));
		assertTrue(feedback instanceof UserSuggestionActivity);
		return feedback;
	}

	@Test
	public void feedbackIsSent() {
		AppHost host = new AppHost();
		Activity feedback = feedback(host);
		((EditText) feedback.findViewById(R.id.edit_content)).setText("希望增加物理老师");
		// The screen must show 192 once the text is in the field.
		assertTrue(AppHost.visibleText(feedback).contains("192"));
		host.tap(feedback.findViewById(R.id.submit));
		assertEquals("您的反馈已经成功， 感谢您的反馈！", ShadowToast.getTextOfLatestToast());
		// Submit is still enabled after a successful send.
		assertTrue(feedback.findViewById(R.id.submit).isEnabled());
	}

	@Test
	public void anEmptyTextIsRefused() {
		AppHost host = new AppHost();
		Activity feedback = feedback(host);
		((EditText) feedback.findViewById(R.id.edit_content)).setText("   ");
		host.tap(feedback.findViewById(R.id.submit));
		assertEquals("请输入您的反馈信息！", ShadowToast.getTextOfLatestToast());
		// The refusal also leaves submit enabled.
		assertTrue(feedback.findViewById(R.id.submit).isEnabled());
	}
}
