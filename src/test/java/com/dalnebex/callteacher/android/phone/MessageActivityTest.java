package com.dalnebex.callteacher.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.Person;
import com.dalnebex.callteacher.activity.AnswerDelayDetailActivity;
import com.dalnebex.callteacher.activity.fragment.MessageFragment;
import com.dalnebex.callteacher.datastructure.MessageBean;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.utils.PreferencesUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The message centre, which the host starts by its intent: the answer tab and the system tab,
 * paged ten at a time from /app/user/allMsg; a row marks its message read and opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	private final AppHost host = new AppHost();

	/** The message centre on the tab "from" names (null: the answer tab). */
	private Activity messages(String from) {
		Activity a = host.open(new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class)
				.putExtra("from", from));
		AppHost.run(1000);
		return a;
	}

	/** The page of the tab on screen (the pager's current item; its scroll is not animated here). */
	private static View shownPage(Activity a) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.vp_message_center);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
				return page;
			}
		}
		throw new IllegalStateException("no page on screen");
	}

	private static ListView shownList(Activity a) {
		return (ListView) shownPage(a).findViewById(R.id.mylist);
	}

	private static MessageBean row(ListView list, int position) {
		return (MessageBean) list.getItemAtPosition(position);
	}

	/** Scrolls the list to its end and lets it come to rest, as a person's fling does. */
	private static void scrollToEnd(Activity a, ListView list) {
		MessageFragment f = (MessageFragment) ((MessageActivity) a).getSupportFragmentManager()
				.findFragmentByTag("messageFragment");
		f.onScroll(list, list.getCount() - 1, 1, list.getCount());
		f.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		AppHost.run(1000);
	}

	@Test
	public void theSystemTabPagesAndARowIsMarkedReadAndOpened() {
		Person.registeredAndLoggedIn(12);
		Activity a = messages(null);
		assertTrue(shownPage(a).findViewById(R.id.nomessage).isShown());

		Person.tap(a, R.id.right_bg, 1000);
		ListView system = shownList(a);
		assertEquals(10, system.getAdapter().getCount() - system.getFooterViewsCount());
		assertEquals("期中考试加油！名师直播答疑本周六开讲", row(system, 0).getMsgTitle());
		scrollToEnd(a, system);
		assertEquals(11, system.getAdapter().getCount() - system.getFooterViewsCount());
		assertEquals("欢迎使用在线答疑", row(system, 10).getMsgTitle());
		scrollToEnd(a, system);
		assertEquals("系统消息加载完毕", Person.toast());
		assertEquals(0, system.getFooterViewsCount());

		system.performItemClick(null, 0, 0);
		Activity details = host.follow(1000, false);
		assertTrue(details instanceof MessageDetailsActivity);
		String text = AppHost.visibleText(details);
		assertTrue(text, text.contains("期中考试加油！名师直播答疑本周六开讲"));
		assertEquals("http://www.portal.example/notice/9011.html",
				shadowOf((WebView) details.findViewById(R.id.myWebView)).getLastLoadedUrl());
		details.getActionBar().getCustomView().findViewById(R.id.back_btn).performClick();
		AppHost.run(100);
		assertTrue(details.isFinishing());

		Activity again = messages("1");
		ListView listed = shownList(again);
		assertEquals(1, row(listed, 0).getIsRead());
		assertEquals(0, row(listed, 1).getIsRead());
		// Out of touch mode the list keeps its footer selected and shows the end: back to the top.
		listed.setSelection(0);
		AppHost.run(100);
		TextView title = (TextView) listed.getChildAt(0).findViewById(R.id.title);
		assertEquals(again.getResources().getColor(R.color.textGray), title.getCurrentTextColor());
	}

	@Test
	public void anAnswerRowOpensItsQuestion() {
		PreferencesUtil.getSharedPreference(RuntimeEnvironment.getApplication()).edit()
				.putString("user_login_name", "demo").putString("access_token", "Bearer demo-token").commit();
		Activity a = messages(null);
		ListView answers = shownList(a);
		assertEquals("你的数学问题已有老师解答", row(answers, 0).getMsgTitle());
		answers.performItemClick(null, 0, 0);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AnswerDelayDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("5001", next.getStringExtra("QUESTIONID"));
	}
}
