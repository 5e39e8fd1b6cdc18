/*
 * Opens the complaint screen directly, with a QUESTIONID extra and a login stored in shared
 * preferences. A complaint of only spaces is refused with a toast and the screen stays open. A
 * written complaint is accepted, which finishes the screen with RESULT_OK for its caller.
 */
package com.dalnebex.callteacher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.Person;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.utils.PreferencesUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A complaint about a question's answer, on the screen the host starts with the question's id. */
@RunWith(RobolectricTestRunner.class)
public class AnswerDelayComplainActivityTest {

	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	/** demo complains about the answer to its question 5001. */
	@Test
	public void anEmptyComplaintIsRefusedAWrittenOneIsSent() {
		// commit writes synchronously, so the login name and the Bearer-prefixed token are stored
		// before the screen reads them when it is created.
		PreferencesUtil.getSharedPreference(RuntimeEnvironment.getApplication()).edit()
				.putString("user_login_name", "demo").putString("access_token", "Bearer demo-token").commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnswerDelayComplainActivity.class);
		intent.putExtra("QUESTIONID", "5001");
		Activity complain = new AppHost().open(intent);
		assertTrue(AppHost.visibleText(complain), AppHost.visibleText(complain).contains("投诉"));

		Person.type(complain, R.id.et_text, "   ");
		Person.tap(complain, R.id.submit_btn, 500);
		assertEquals("内容不能为空", Person.toast());
		assertFalse(complain.isFinishing());

		Person.type(complain, R.id.et_text, "老师的解答步骤有误，第二步移项符号错了");
		// The longer wait after this tap lets the request answer before the screen's finish and
		// result code are checked.
		Person.tap(complain, R.id.submit_btn, 1000);
		assertTrue(complain.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(complain).getResultCode());
	}
}
