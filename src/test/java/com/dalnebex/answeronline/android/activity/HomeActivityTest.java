package com.dalnebex.answeronline.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;

import com.calvovel.im.common.XmppUtils;
import com.dalnebex.answeronline.android.utils.HttpManager;
import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.Person;
import com.dalnebex.callteacher.mobile.R;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The old app's home screen: its device check refuses this device; the jobs behind the check are
 * run from where onCreate would go on after a pass.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	/**
	 * The register app's part (another app on the device): its user record, one row or none, at
	 * content://com.android.userinfo.appprovider/usersInfo.
	 */
	public static class UserRecord extends ContentProvider {
		static String user;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { "name", "realName", "score", "headIcon", "headPath",
					"newDeviceId", "studentId", "password" });
			if (user != null) {
				c.addRow(new Object[] { user, user, 0, "1", null, "device-" + user, "", "" });
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	static HomeActivity open(AppHost host, String user) {
		UserRecord.user = user;
		Robolectric.buildContentProvider(UserRecord.class).create("com.android.userinfo.appprovider");
		return (HomeActivity) host.open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
	}

	/**
	 * The home screen of the user behind the device check: the user record read, then what the
	 * XMPP login thread runs once logged in; returns once the subjects are in the grid.
	 */
	public static HomeActivity loggedIn(AppHost host, String user) {
		HomeActivity home = open(host, user);
		ReflectionHelpers.callInstanceMethod(home, "fromRegManagerGetLocalUserinfo");
		ReflectionHelpers.callInstanceMethod(home, "machineCodeLogin2");
		ReflectionHelpers.callInstanceMethod(home, "loginSystem");
		AppHost.waitFor("数学", 10000);
		AppHost.run(500);
		return home;
	}

	@Test
	public void deviceCheckRefusesAndTheScreenLoadsNothing() {
		AppHost host = new AppHost();
		Activity home = open(host, "demo");
		AppHost.run(2000);
		// on a refusal onCreate sets up nothing: no loading dialog, no subjects, no taps answered
		assertNull(Person.dialog());
		assertNull(((GridView) home.findViewById(R.id.disciplineGrid)).getAdapter());
		assertFalse(home.findViewById(R.id.iv_icon).hasOnClickListeners());
		assertFalse(home.findViewById(R.id.history_answer_button).hasOnClickListeners());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void versionCheckPassesAndAStudentNeverRegisteredIsSentToTheRegisterApp() {
		AppHost host = new AppHost();
		HomeActivity home = open(host, null);
		ReflectionHelpers.callInstanceMethod(home, "asyncTaskForData");
		Intent next = null;
		for (int i = 0; i < 50 && next == null; i++) {
			AppHost.run(100);
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertEquals("com.dalnebex.studentregister.android.activity.HomeActivity", next.getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	@Test
	public void aStudentLogsInAndTheSubjectsOfHisGradeAndAnswerHoursShowAndASubjectOpensItsTeachers() {
		AppHost host = new AppHost();
		XmppUtils.getInstance(RuntimeEnvironment.getApplication()).disconnect();
		try {
			// student1 (grade 10) is an account of the XMPP server stand-in and of the API stand-in
			HomeActivity home = open(host, "student1");
			// the threads that ask for the student's info
			final List<Thread> askedFrom = new CopyOnWriteArrayList<Thread>();
			HttpRequestInterceptor watch = (request, context) -> {
				if (request.getRequestLine().getUri().contains("/student?"))
					askedFrom.add(Thread.currentThread());
			};
			((DefaultHttpClient) ReflectionHelpers.getStaticField(HttpManager.class, "client")).addRequestInterceptor(watch);
			// where onCreate goes on after a pass: version check, user record, XMPP login, then loginSystem
			ReflectionHelpers.callInstanceMethod(home, "asyncTaskForData");
			boolean subjects = AppHost.waitFor("数学", 15000);
			((DefaultHttpClient) ReflectionHelpers.getStaticField(HttpManager.class, "client")).removeRequestInterceptorByClass(watch.getClass());
			assertTrue(AppHost.visibleText(home), subjects);
			// asked once, and not from the screen's thread
			assertEquals(1, askedFrom.size());
			assertNotEquals(Looper.getMainLooper().getThread(), askedFrom.get(0));
			AppHost.run(500);
			assertTrue(XmppUtils.getInstance(RuntimeEnvironment.getApplication()).isLogged());
			String shown = AppHost.visibleText(home);
			// grade 10 is in 初中, which has all nine subjects of the seed; the grid holds eight
			assertTrue(shown, shown.contains("语文") && shown.contains("数学") && shown.contains("地理"));
			assertTrue(shown, shown.contains("HI,student1") && shown.contains("晚上19:00到晚上21:00"));
			AppHost.tap("数学");
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(AnswerActivity.class.getName(), next.getComponent().getClassName());
			assertEquals("2", next.getStringExtra("subjectId"));
			assertEquals("数学", next.getStringExtra("subjectName"));
		} finally {
			XmppUtils.getInstance(RuntimeEnvironment.getApplication()).disconnect();
		}
	}

	@Test
	public void anAnswerLeftOpenInTheQueueIsOfferedForResuming() {
		AppHost host = new AppHost();
		String user = Person.registeredAndLoggedIn(10);
		// the last run of the app queued for teacher 105 and ended without leaving the queue
		String answerId = AppHost.http("POST", "http://service.example/qa/queue/line", null,
				"application/x-www-form-urlencoded", "subjectId=2&teacherId=105&username=" + user).trim();
		RuntimeEnvironment.getApplication().getSharedPreferences("userInform", 0).edit()
				.putInt("answerSerialNumber", Integer.parseInt(answerId)).commit();
		try {
			loggedIn(host, user);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(MessageDialog.class.getName(), next.getComponent().getClassName());
			assertEquals("2", next.getStringExtra("ACTION_VIEW"));
			assertEquals(105 + "", RuntimeEnvironment.getApplication().getSharedPreferences("userInform", 0)
					.getString("teacherId", ""));
		} finally {
			AppHost.http("DELETE", "http://service.example/qa/queue/line?username=" + user + "&answerId=" + answerId,
					null, null, null);
		}
	}
}
