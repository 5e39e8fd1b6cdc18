/*
 * Checks the teacher search of menu 1 and the favourites of menu 2, driving the home shell through
 * Student and reading the screen with AppHost.visibleText. aNewStudentWithAFavourite registers a
 * fresh student and adds one favourite, so each favourite test starts from a list holding exactly
 * one teacher, whatever earlier tests left behind. One test kills the process listening on TCP
 * port 80 to check that a removal which cannot reach the server leaves the favourite in place. It
 * then reruns the server's start script in a finally block so later tests find it running.
 */
package com.dalnebex.callteacher.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.widget.ListView;
import android.widget.SearchView;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.Student;
import com.dalnebex.callteacher.activity.ParentActivity;
import com.dalnebex.callteacher.activity.RealTimeAnswerTeacherDetailActivity;
import com.dalnebex.callteacher.mobile.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Menu items 1 and 2: the teachers a student searches, keeps as favourites and opens. */
@RunWith(RobolectricTestRunner.class)
public class TeachersTest {

	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	@Test
	public void searchShowsTheRecommendedTeachersThenSearchesAsYouType() {
		Student.logIn("demo", "demo-token");
		ParentActivity home = Student.home(new AppHost());
		Student.menu(home, 1);
		String shown = AppHost.visibleText(home);
		// Before any query the list holds the recommended teachers, and one known teacher is not
		// among them.
		assertTrue(shown, shown.contains("王强") && shown.contains("张伟") && !shown.contains("李娜"));

		((SearchView) home.findViewById(R.id.searcher_view)).setQuery("李", false);
		AppHost.run(1500);
		shown = AppHost.visibleText(home);
		assertTrue(shown, shown.contains("李娜") && !shown.contains("王强"));
	}

	@Test
	public void aFavouriteAddedIsListedAndCanBeDropped() {
		ParentActivity home = aNewStudentWithAFavourite();

		Student.menu(home, 2);
		ListView list = (ListView) home.findViewById(android.R.id.list);
		// Exactly one row: the fresh student's only favourite.
		assertEquals(1, list.getCount());
		String shown = AppHost.visibleText(home);
		assertTrue(shown, shown.contains("王强") && shown.contains("已收藏"));

		// bottom_function is the favourite toggle inside the row; tapping it on a favourite drops
		// it.
		Student.tapInRow(list, 0, R.id.bottom_function);
		AppHost.run(1000);
		assertTrue(AppHost.visibleText(home).contains("未收藏"));
		// Leaving for menu 1 and coming back makes menu 2 list its favourites again, and the list
		// must now be empty.
		Student.menu(home, 1);
		Student.menu(home, 2);
		shown = AppHost.visibleText(home);
		assertTrue(shown, shown.contains("没有收藏的老师") && !shown.contains("王强"));
	}

	@Test
	public void aFavouriteDroppedWhileTheServerIsOutOfReachStaysAFavourite() throws Exception {
		ParentActivity home = aNewStudentWithAFavourite();
		ListView list = (ListView) home.findViewById(R.id.list);

		// the system's list of tasks: the app on top
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = home.getComponentName();
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(java.util.Collections.singletonList(task));
		// the API server out of reach (its stand-in stopped), then started anew from its seed
		long server = Long.parseLong(sh("fuser -n tcp 80 2>/dev/null").split("\\s+")[0]);
		try {
			// join waits for the process to exit, so the tap below meets a closed port rather than
			// a server that is still shutting down.
			ProcessHandle.of(server).ifPresent(h -> {
				h.destroy();
				h.onExit().join();
			});
			Student.tapInRow(list, 0, R.id.bottom_function);
			AppHost.run(1500);
			// The favourite label must stay when the removal request cannot reach the server.
			assertTrue(AppHost.visibleText(home).contains("已收藏"));
		} finally {
			// The script's exit status is echoed and must be 0. Because it sits in finally, the
			// restart runs even when the check above fails.
			assertEquals("0", sh("bash stubs/server/start.sh >/dev/null 2>&1; echo $?"));
		}
	}

	/** A student who has just registered and tapped 收藏 on the first teacher of menu 1; returns the home shell. */
	private static ParentActivity aNewStudentWithAFavourite() {
		Student.registerFresh();
		ParentActivity home = Student.home(new AppHost());
		Student.menu(home, 1);
		ListView list = (ListView) home.findViewById(R.id.list);
		// Tapping the toggle on the first row adds that teacher to the favourites.
		Student.tapInRow(list, 0, R.id.bottom_function);
		AppHost.run(1000);
		assertTrue(AppHost.visibleText(home).contains("已收藏"));
		return home;
	}

	/** Runs the command (in the test's network namespace) and returns its output. */
	private static String sh(String command) throws Exception {
		// Standard error is merged into the output, so anything the command prints on it would
		// land in the returned text; both callers redirect it away.
		Process p = new ProcessBuilder("bash", "-c", command).redirectErrorStream(true).start();
		// The output is read to the end before waitFor, so a command that prints a lot cannot
		// stall on a full pipe. The bytes are decoded with the platform charset.
		String out = new String(p.getInputStream().readAllBytes()).trim();
		p.waitFor();
		return out;
	}

	@Test
	public void aTeacherRowOpensTheTeacherDetail() {
		Student.logIn("demo", "demo-token");
		AppHost host = new AppHost();
		ParentActivity home = Student.home(host);
		Student.menu(home, 1);
		// Row 1 rather than row 0 is picked, because the detail checks below expect that teacher's
		// name and description.
		Student.pickRow((ListView) home.findViewById(R.id.list), 1);
		Activity detail = host.follow(1500, false);
		assertTrue(detail instanceof RealTimeAnswerTeacherDetailActivity);
		String shown = AppHost.visibleText(detail);
		assertTrue(shown, shown.contains("张伟") && shown.contains("高中物理竞赛辅导"));
		// The detail must stay open once it has loaded.
		assertFalse(detail.isFinishing());
	}
}
