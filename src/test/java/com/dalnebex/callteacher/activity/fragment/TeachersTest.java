package com.dalnebex.callteacher.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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
		assertTrue(shown, shown.contains("王强") && shown.contains("张伟") && !shown.contains("李娜"));

		((SearchView) home.findViewById(R.id.searcher_view)).setQuery("李", false);
		AppHost.run(1500);
		shown = AppHost.visibleText(home);
		assertTrue(shown, shown.contains("李娜") && !shown.contains("王强"));
	}

	@Test
	public void aFavouriteAddedIsListedAndCanBeDropped() {
		Student.registerFresh();
		ParentActivity home = Student.home(new AppHost());
		Student.menu(home, 1);
		ListView list = (ListView) home.findViewById(R.id.list);
		Student.tapInRow(list, 0, R.id.bottom_function);
		AppHost.run(1000);
		assertTrue(AppHost.visibleText(home).contains("已收藏"));

		Student.menu(home, 2);
		list = (ListView) home.findViewById(android.R.id.list);
		assertEquals(1, list.getCount());
		String shown = AppHost.visibleText(home);
		assertTrue(shown, shown.contains("王强") && shown.contains("已收藏"));

		Student.tapInRow(list, 0, R.id.bottom_function);
		AppHost.run(1000);
		assertTrue(AppHost.visibleText(home).contains("未收藏"));
		Student.menu(home, 1);
		Student.menu(home, 2);
		shown = AppHost.visibleText(home);
		assertTrue(shown, shown.contains("没有收藏的老师") && !shown.contains("王强"));
	}

	@Test
	public void aTeacherRowOpensTheTeacherDetail() {
		Student.logIn("demo", "demo-token");
		AppHost host = new AppHost();
		ParentActivity home = Student.home(host);
		Student.menu(home, 1);
		Student.pickRow((ListView) home.findViewById(R.id.list), 1);
		Activity detail = host.follow(1500, false);
		assertTrue(detail instanceof RealTimeAnswerTeacherDetailActivity);
		String shown = AppHost.visibleText(detail);
		assertTrue(shown, shown.contains("张伟") && shown.contains("高中物理竞赛辅导"));
		assertFalse(detail.isFinishing());
	}
}
