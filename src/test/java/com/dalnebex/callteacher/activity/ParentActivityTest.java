/*
 * Reaches the home shell by starting LauncherActivity and following the activities it starts,
 * after each test has logged a user in through Person. The shell's current page is read as the
 * fragment in content_frame. One test checks the menu's user details and shows that menu rows 2
 * and 3 switch the content and close the menu. A second calls switchContent directly for the
 * teacher search and the recommended teachers, and checks each title and its visible text. The
 * last shows that back first opens the menu and then asks before leaving.
 */
package com.dalnebex.callteacher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.Person;
import com.dalnebex.callteacher.activity.fragment.HistoryFragment;
import com.dalnebex.callteacher.activity.fragment.RealTimeAnswerFamousFragment;
import com.dalnebex.callteacher.activity.fragment.RealTimeAnswerFavoriteFragment;
import com.dalnebex.callteacher.activity.fragment.SearchTeacherFragment;
import com.dalnebex.callteacher.activity.fragment.SubjectFragment;
import com.dalnebex.callteacher.mobile.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home shell a logged-in start opens: its sliding menu, content switching, back and exit. */
@RunWith(RobolectricTestRunner.class)
public class ParentActivityTest {

	@BeforeClass
	public static void standIns() {
		// Started once for the class, before any test opens an activity.
		AppHost.startStandIns();
	}

	private ParentActivity home() {
		AppHost host = new AppHost();
		host.open(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
		Activity home = host.follow(3000, false);
		assertTrue(home instanceof ParentActivity);
		return (ParentActivity) home;
	}

	/**
	 * Returns the fragment that currently fills the shell's content frame, or null if that frame
	 * holds none.
	 */
	private static Fragment content(ParentActivity home) {
		return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void theMenuShowsTheUserAndItsRowsSwitchTheContent() {
		// The name returned is the one the menu header must show.
		String name = Person.registeredAndLoggedIn(12);
		ParentActivity home = home();
		// A fresh home shell opens on the subject page.
		assertTrue(content(home) instanceof SubjectFragment);
		home.getSlidingMenu().showMenu();
		// Gives the opened menu time to fill in the user's details before they are read.
		AppHost.run(200);
		assertEquals(name, ((TextView) home.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("初中 九年级", ((TextView) home.findViewById(R.id.tv_grade)).getText().toString());
		assertEquals("0", ((TextView) home.findViewById(R.id.tv_last_time)).getText().toString());
		ImageView avatar = (ImageView) home.findViewById(R.id.iv_avatar);
		// The avatar is checked by the resource it was created from: the default male drawable.
		assertEquals(R.drawable.default_male, shadowOf(avatar.getDrawable()).getCreatedFromResId());

		ListView rows = (ListView) home.findViewById(R.id.lv_menu);
		// Position 2 with id 2; no row view is passed.
		rows.performItemClick(null, 2, 2);
		AppHost.run(200);
		assertTrue(content(home) instanceof RealTimeAnswerFavoriteFragment);
		assertFalse(home.getSlidingMenu().isMenuShowing());
		// Picking a row closed the menu, so it is opened again before the next row is picked.
		home.getSlidingMenu().showMenu();
		rows.performItemClick(null, 3, 3);
		AppHost.run(200);
		assertTrue(content(home) instanceof HistoryFragment);
		assertFalse(home.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void theTeacherSearchAndTheRecommendedTeachersOpenAsTheContent() {
		Person.registeredAndLoggedIn(12);
		ParentActivity home = home();
		// no menu row names these two pages: each is switched in as MenuFragment switches its rows' pages
		home.switchContent(SearchTeacherFragment.newInstance());
		// The recommended teachers below get a longer run than the search page, since they come
		// from the server.
		AppHost.run(500);
		assertTrue(content(home) instanceof SearchTeacherFragment);
		assertEquals("搜索老师", home.getActionBar().getTitle());
		String text = AppHost.visibleText(home);
		// The search box's hint followed by the search button's label.
		assertTrue(text, text.contains("输入老师姓名或科目\n搜索\n"));
		home.switchContent(RealTimeAnswerFamousFragment.newInstance());
		AppHost.run(2000);
		assertTrue(content(home) instanceof RealTimeAnswerFamousFragment);
		assertEquals("名师推荐", home.getActionBar().getTitle());
		// the recommended teachers of the server (GET teachers/recommendation)
		text = AppHost.visibleText(home);
		// One named teacher must be present in full form, a second present, a third absent, and no
		// missing field may show up as the text null.
		assertTrue(text, text.contains("王强   高级教师  北京师范大学") && text.contains("张伟")
				&& !text.contains("李娜") && !text.contains("null"));
	}

	@Test
	public void backOpensTheMenuThenAsksBeforeLeaving() {
		String name = Person.registeredAndLoggedIn(12);
		ParentActivity home = home();
		assertFalse(home.getSlidingMenu().isMenuShowing());
		// With the menu closed, back opens it and does not finish the shell.
		Person.back(home);
		assertTrue(home.getSlidingMenu().isMenuShowing());
		assertFalse(home.isFinishing());
		// With the menu open, back raises the exit confirmation, whose text starts with the user's
		// name.
		Person.back(home);
		String text = AppHost.visibleText(home);
		assertTrue(text, text.contains(name + home.getString(R.string.string_confirm_exit)));
		// Accepting the confirmation finishes the shell.
		Person.answer(DialogInterface.BUTTON_POSITIVE, 100);
		assertTrue(home.isFinishing());
	}
}
