/*
 * Drives the timed-question flow through the app's screens under Robolectric. Each test logs in or
 * registers, opens the compose screen for a subject through the Student helper, types into the
 * text box and taps submit. It then checks the screen AppHost follows to, a toast, or the text of
 * a window. The host's services start once for the whole class, so questions sent by earlier tests
 * stay on the server, and the tests that later search for their text add System.nanoTime() to keep
 * it unique.
 */
package com.dalnebex.callteacher.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.view.ViewGroup;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.Student;
import com.dalnebex.callteacher.android.phone.UserDalnebexCardActivity;
import com.dalnebex.callteacher.mobile.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The timed question: subject, text, price and balance, submit, charge, success page; and its refusals. */
@RunWith(RobolectricTestRunner.class)
public class AnswerDelayActivityTest {

	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	@Test
	public void aTimedQuestionIsAskedChargedAndThenListed() throws Exception {
		Student.logIn("xiaoming", "xiaoming-token");
		AppHost host = new AppHost();
		Activity compose = Student.compose(host, "数学");
		assertTrue(compose instanceof AnswerDelayActivity);
		String shown = AppHost.visibleText(compose);
		// The price must be on the compose screen before anything is sent; the whole visible text
		// is the assertion message, so a failure prints what the screen did show.
		assertTrue(shown, shown.contains("5星币"));

		String question = "鸡兔同笼怎么算 " + System.nanoTime();
		((EditText) compose.findViewById(R.id.et_text)).setText(question);
		compose.findViewById(R.id.submit_btn).performClick();
		// follow waits up to 2500 ms for the submission and the next screen, and the success page
		// is expected only once the question is accepted.
		Activity success = host.follow(2500, false);
		assertTrue(success instanceof AnswerDelaySuccessActivity);

		// back from the success page leaves the question for the subject choice, then home
		success.onBackPressed();
		Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The back intent must resolve to the existing compose instance, not a new one, and both
		// it and the success page finish, so the stack drops back to the subject choice.
		assertTrue(Student.launch(host, back) == compose);
		assertTrue(compose.isFinishing() && success.isFinishing());
		// host.screens keeps screens in the order they were opened, so the entry just before
		// compose is the screen it was opened from.
		Activity choice = host.screens.get(host.screens.indexOf(compose) - 1);
		assertTrue(choice instanceof AnswerDelayChoiceSubjectActivity);
		choice.onBackPressed();
		ParentActivity home = (ParentActivity) host.screens.get(host.screens.indexOf(choice) - 1);
		assertFalse(home.isFinishing());
		// Menu entry 3 is opened on the home screen, and after right_bg is tapped the pager's
		// child at index 1 holds the list that must contain a row with the question text.
		Student.menu(home, 3);
		home.findViewById(R.id.right_bg).performClick();
		AppHost.run(1500);
		ListView offline = (ListView) ((ViewGroup) home.findViewById(R.id.vp_message_center)).getChildAt(1)
				.findViewById(R.id.list);
		Student.rowWith(offline, question);
	}

	@Test
	public void theSuccessPageGoesHomeAndLeavesTheBackStack() {
		Student.logIn("xiaoming", "xiaoming-token");
		AppHost host = new AppHost();
		Activity compose = Student.compose(host, "数学");
		((EditText) compose.findViewById(R.id.et_text)).setText("三角形内角和是多少 " + System.nanoTime());
		compose.findViewById(R.id.submit_btn).performClick();
		Activity success = host.follow(2500, false);
		assertTrue(success instanceof AnswerDelaySuccessActivity);

		success.findViewById(R.id.btn_home).performClick();
		Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(ParentActivity.class.getName().equals(home.getComponent().getClassName()));
		assertTrue(success.isFinishing());
	}

	@Test
	public void anEmptyQuestionIsRefused() {
		Student.logIn("xiaoming", "xiaoming-token");
		AppHost host = new AppHost();
		Activity compose = Student.compose(host, "数学");
		((EditText) compose.findViewById(R.id.et_text)).setText("   ");
		compose.findViewById(R.id.submit_btn).performClick();
		AppHost.run(1500);
		assertTrue(ShadowToast.showedToast("请输入问题内容"));
		// After the refusal the button is enabled again, and follow returns compose itself, which
		// shows that no other screen was opened.
		assertTrue(compose.findViewById(R.id.submit_btn).isEnabled());
		assertTrue(host.follow(1000, false) == compose);
	}

	@Test
	public void shortCoinsAreRefusedWithAnOfferToBuySome() {
		Student.registerFresh();
		AppHost host = new AppHost();
		Activity compose = Student.compose(host, "数学");
		((EditText) compose.findViewById(R.id.et_text)).setText("一加一等于几");
		compose.findViewById(R.id.submit_btn).performClick();
		AppHost.run(1500);
		String shown = Student.windowsText();
		// A freshly registered user cannot pay the price, so the refusal is a window offering to
		// buy coins rather than a toast, and its button leads to the coin card screen.
		assertTrue(shown, shown.contains("您的星币余额不够，是否充值？"));
		assertTrue(compose.findViewById(R.id.submit_btn).isEnabled());
		Student.tapInWindows("前往充值");
		assertTrue(host.follow(1500, false) instanceof UserDalnebexCardActivity);
	}
}
