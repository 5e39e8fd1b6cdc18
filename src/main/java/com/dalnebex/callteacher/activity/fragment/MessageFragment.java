/*
 * Shows a two-tab message center backed by a remote service. The left page lists LIMITANSWER
 * messages and the right page lists SYSTEM and PROMOTION messages, each in a ListView inside a
 * ViewPager, loaded one page at a time. Swiping or tapping a title goes through changeToLeftTitle
 * or changeToRightTitle, which restyle the titles, reset paging and call loadUserMessage, and
 * scrolling to the bottom of a list loads the next page. sendRequest fetches asynchronously, and
 * handleListData sorts the result into the lists and posts numbered messages to the handler, which
 * refreshes adapters, footers and empty-text views. Most state is keyed by currentIndex, so the
 * tab selected when code runs decides which list a load or scroll affects.
 */
package com.dalnebex.callteacher.activity.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jxl.netframe.NetCenter;
import com.jxl.netframe.RequestParameter;
import com.dalnebex.callteacher.activity.CompressAsyncHttpResponseHandler;
import com.dalnebex.callteacher.activity.adapter.MessageListAdapter;
import com.dalnebex.callteacher.activity.adapter.MessagePagerAdapter;
import com.dalnebex.callteacher.datastructure.MessageAllBean;
import com.dalnebex.callteacher.datastructure.MessageBean;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.parser.MessageParser;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class MessageFragment extends BaseFragment implements OnClickListener,
		OnScrollListener {

	private static final String LOAD_TYPE_SYSTEM = "SYSTEM";

	/* 促销 */
	private static final String LOAD_TYPE_PROMOTION = "PROMOTION";

	/**
	 * Type sent when loading the right tab; handleListData keeps only the SYSTEM and PROMOTION
	 * entries of the response.
	 */
	private static final String LOAD_TYPE_SYSTEM_PROMOTION = "SYSTEMALL";

	/**
	 * Type sent when loading the left tab.
	 */
	private static final String LOAD_TYPE_LIMITANSWER = "LIMITANSWER";

	/**
	 * Static, so the page set by newInstance(Handler, int) also applies to later instances made
	 * with newInstance(Handler), which leaves it unchanged; 1 opens on the right tab and any other
	 * value on the left.
	 */
	private static int enterIndex = 0;

	/**
	 * Footer row shown at the end of the left list while more pages may follow; handler message 2
	 * removes it and refreshLeftFootView adds it back.
	 */
	private View loadingView;

	private View rightLoadingView;

	/**
	 * Pages already requested past the first on the left tab; multiplied by visibleCount it gives
	 * firstResult.
	 */
	private int loadTimesLeft = 0;

	private int loadTimesRight = 0;

	/**
	 * Page size, sent as maxResults with every request.
	 */
	private int visibleCount = 10;

	/**
	 * Set when a load finds no page left, so that returning to the tab adds the footer back
	 * through handler message 4 or 5.
	 */
	private boolean leftLoadFinished;

	private boolean rightLoadFinished;

	/* 界面逻辑部分 */
	// 左侧按钮，和左右两侧根绝当前的Item进行切换
	private RelativeLayout leftBg, rightBg;

	// 页面显示
	private List<View> listViews;

	private List<MessageBean> limitAnswer, systemList, promotionList;

	private MessageListAdapter limitAnswerListAdapter, systemListAdapter;

	private ListView limitAnswerListView, systemListView;

	private ViewPager vp;

	private MessagePagerAdapter adapter;

	/**
	 * Set only by newInstance; null for a fragment the system recreated.
	 */
	private Handler parentHandler;

	public int visibleIndex = 0;

	private TextView leftText, rightText;

	private String id;

	// 左右两个切换圆角背景
	private ImageView leftCornor, rightCornor;

	/**
	 * Totals from the last response for each tab; while a total is 0, loadUserMessage sends the
	 * request without checking for the end.
	 */
	private int leftTotalCount = 0, rightTotalCount = 0;

	// 0为left，1为right
	private int currentIndex = 0;

	private TextView rightNoMessage, leftNoMessage;

	/**
	 * Runs UI updates on the thread that created the fragment. Messages 0 and 1 push systemList or
	 * limitAnswer into its adapter and hide that page's empty text, 2 and 3 remove the left or
	 * right footer, 4 and 5 hide the empty text and rebuild the left or right adapter with its
	 * footer, and 6 shows the empty text.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				systemListAdapter.setMessageBeans(systemList);
				rightNoMessage.setVisibility(View.GONE);
				break;
			case 1:
				limitAnswerListAdapter.setMessageBeans(limitAnswer);
				leftNoMessage.setVisibility(View.GONE);
				break;
			case 2:
				limitAnswerListView.removeFooterView(loadingView);
				break;
			case 3:
				systemListView.removeFooterView(rightLoadingView);
				break;
			case 4:
				leftNoMessage.setVisibility(View.GONE);
				refreshLeftFootView();
				break;
			case 5:
				rightNoMessage.setVisibility(View.GONE);
				refreshRightFootView();
				break;
			case 6:
				// Decided by currentIndex when the message is handled, not when it was sent.
				if (currentIndex == 0) {
					leftNoMessage.setVisibility(View.VISIBLE);
				} else {
					rightNoMessage.setVisibility(View.VISIBLE);
				}
				break;
			}
		}

	};

	/**
	 * Index of the last visible row of the left list, footer included, kept current by onScroll.
	 */
	private int leftLastVisibileItem;

	private int rightLastVisibileItem;

	/**
	 * 控制actionbar显示
	 */
	@Override
	public void onDestroyView() {
		// Turns off the custom action bar view that initActionBar turned on.
		getActivity().getActionBar().setDisplayShowCustomEnabled(false);
		super.onDestroyView();
	}

	public static MessageFragment newInstance(Handler handler) {
		MessageFragment fragment = new MessageFragment();
		fragment.parentHandler = handler;
		return fragment;
	}

	public static MessageFragment newInstance(Handler handler, int page) {
		MessageFragment fragment = new MessageFragment();
		fragment.parentHandler = handler;
		enterIndex = page;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The ID argument is used whenever arguments exist, so arguments without an ID give null;
		// otherwise the stored user name is used.
		id = getArguments() != null ? getArguments().getString("ID")
				: PreferencesUtil.getUserName(getActivity());
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initViewParams must run before initView, because initView gives listViews to the pager
		// adapter.
		initActionBar(inflater);
		initViewParams(inflater);
		View layout = inflater.inflate(R.layout.fragment_message_main,
				container, false);
		initView(layout);
		return layout;
	}

	/**
	 * 复用的界面初始化
	 * 
	 * @param inflater
	 */
	private void initViewParams(LayoutInflater inflater) {
		// Each list gets its own footer instance because a view can have only one parent.
		loadingView = inflater.inflate(R.layout.message_loading, null);
		rightLoadingView = inflater.inflate(R.layout.message_loading, null);
		// The adapter gets limitAnswer as it is at this point, which is null when the fragment
		// first builds its views, because initListViewDateSource runs only at the end of this
		// method; handler messages 0 and 1 later pass the lists in through setMessageBeans.
		limitAnswerListAdapter = new MessageListAdapter(getActivity(),
				limitAnswer);
		View listModel2 = inflater.inflate(R.layout.fragment_message_main_list,
				null);
		limitAnswerListView = (ListView) listModel2.findViewById(R.id.mylist);
		leftNoMessage = (TextView) listModel2.findViewById(R.id.nomessage);
		// The footer is added before setAdapter, the order that older ListView versions require.
		limitAnswerListView.addFooterView(loadingView);
		limitAnswerListView.setAdapter(limitAnswerListAdapter);
		limitAnswerListView.setOnItemClickListener(limitAnswerListAdapter);
		limitAnswerListView.setOnScrollListener(this);

		systemListAdapter = new MessageListAdapter(getActivity(), systemList);
		View listModel1 = inflater.inflate(R.layout.fragment_message_main_list,
				null);
		systemListView = (ListView) listModel1.findViewById(R.id.mylist);
		rightNoMessage = (TextView) listModel1.findViewById(R.id.nomessage);
		systemListView.addFooterView(rightLoadingView);
		systemListView.setAdapter(systemListAdapter);
		systemListView.setOnItemClickListener(systemListAdapter);
		systemListView.setOnScrollListener(this);
		listViews = new ArrayList<View>();
		// This order sets the page indices: page 0 is the left, limit-answer list and page 1 the
		// right, system list, matching currentIndex 0 and 1.
		listViews.add(listModel2);
		listViews.add(listModel1);
		initListViewDateSource();
	}

	/**
	 * Reached through handler message 4 after loading ended and the footer was removed; it builds
	 * a new adapter and sets it only after adding the footer, keeping the footer-before-adapter
	 * order.
	 */
	private void refreshLeftFootView() {
		limitAnswerListAdapter = new MessageListAdapter(getActivity(),
				limitAnswer);
		limitAnswerListView.addFooterView(loadingView);
		limitAnswerListView.setAdapter(limitAnswerListAdapter);
		limitAnswerListView.setOnItemClickListener(limitAnswerListAdapter);
		limitAnswerListView.setOnScrollListener(this);
	}

	private void refreshRightFootView() {
		systemListAdapter = new MessageListAdapter(getActivity(), systemList);
		systemListView.addFooterView(rightLoadingView);
		systemListView.setAdapter(systemListAdapter);
		systemListView.setOnItemClickListener(systemListAdapter);
		systemListView.setOnScrollListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 一次性初始化ListView DataSource
	 */
	private void initListViewDateSource() {
		// Clearing an existing list instead of replacing it keeps the list that adapters may still
		// hold.
		if (systemList == null) {
			systemList = new ArrayList<MessageBean>();
		} else {
			systemList.clear();
		}
		if (promotionList == null) {
			promotionList = new ArrayList<MessageBean>();
		} else {
			promotionList.clear();
		}
		if (limitAnswer == null) {
			limitAnswer = new ArrayList<MessageBean>();
		} else {
			limitAnswer.clear();
		}
	}

	// 分页请求的起始位置与条数
	private int leftStart = 0, leftEnd = 0, rightStart = 0, rightEnd = 0;

	/**
	 * 加载用户消息
	 */
	private void loadUserMessage(String type) {
		if (currentIndex == 0) {
			if (leftTotalCount == 0) {
				// Example: for the third page, loadTimesLeft 2 gives firstResult 20 and maxResults
				// 10.
				leftStart = loadTimesLeft * visibleCount;
				leftEnd = (visibleCount);
			} else {
				leftStart = loadTimesLeft * visibleCount;
				leftEnd = (visibleCount);
				// Example: with 25 left messages, loadTimesLeft 3 gives start 30, past the total,
				// so the footer is removed, a toast reports the end and no request is sent;
				// loadTimesLeft 2 gives start 20 and fetches the last 5.
				if (leftStart >= leftTotalCount) {
					leftStart = leftTotalCount;
					handler.sendEmptyMessage(2);
					Toast.makeText(getActivity(), "解答提醒加载完毕",
							Toast.LENGTH_SHORT).show();
					leftLoadFinished = true;
					return;
				}
				leftLoadFinished = false;
			}
			sendRequest(type, leftStart, leftEnd);
		} else {
			if (rightTotalCount == 0) {
				rightStart = loadTimesRight * visibleCount;
				rightEnd = (visibleCount);
			} else {
				rightStart = loadTimesRight * visibleCount;
				rightEnd = (visibleCount);
				if (rightStart >= rightTotalCount) {
					rightStart = rightTotalCount;
					handler.sendEmptyMessage(3);
					Toast.makeText(getActivity(), "系统消息加载完毕",
							Toast.LENGTH_SHORT).show();
					rightLoadFinished = true;
					return;
				}
				rightLoadFinished = false;
			}
			sendRequest(type, rightStart, rightEnd);
		}
	}

	private void sendRequest(String type, int start, int end) {
		RequestParameter rq = RequestParameter
				.build("https://service.example/app/user/allMsg");
		// The stored token is expected as two space-separated words, such as a scheme and the
		// token; only the second word is sent; a value without one sends no request.
		String[] tokenParts = getActivity().getApplicationContext()
				.getSharedPreferences("userInform", Context.MODE_PRIVATE)
				.getString("access_token", "").split(" ");
		if (tokenParts.length < 2) {
			return;
		}
		rq.put("access_token", tokenParts[1]);
		rq.put("type", type);
		rq.put("firstResult", String.valueOf(start));
		rq.put("maxResults", String.valueOf(end));
		// The tab at send time is captured so that a response arriving after a tab switch is
		// dropped instead of mixed into the other tab's list.
		final int index = currentIndex;
		NetCenter.getInstance().get(
				rq,
				new CompressAsyncHttpResponseHandler<MessageAllBean>(
						getActivity()) {

					@Override
					protected MessageAllBean cOnParser(String arg0)
							throws Exception {
						// Runs the response text through MessageParser to build the bean that
						// cOnFinished receives.
						return new MessageParser().parse(arg0);
					}

					@Override
					protected void cOnFinished(RequestParameter arg0,
							MessageAllBean arg1) {
						if (index == currentIndex)
							handleListData(arg1);
					}

					// A failed request changes no state and leaves the footer in place.
					@Override
					protected void cOnFailed(RequestParameter arg0,
							Exception arg1) {

					}

					@Override
					protected void cOnCompleted(RequestParameter arg0) {

					}

				});
	}

	/**
	 * 处理ListView数据源
	 * 
	 * @param data
	 */
	private void handleListData(MessageAllBean data) {
		// The total is stored for the tab that is current when the response is handled, which the
		// check in sendRequest makes the tab that sent the request.
		if (currentIndex == 0) {
			leftTotalCount = data.getTotal();
		} else {
			rightTotalCount = data.getTotal();
		}
		if (data != null && data.getTotal() > 0) {
			List<MessageBean> messageBeans = data.getMessages();
			if (currentIndex == 0) {
				// When the total equals the size of this page, everything fit in one page, so the
				// footer is removed at once; for example, a total of 7 with 7 rows returned.
				if (leftTotalCount == messageBeans.size()) {
					handler.sendEmptyMessage(2);
				}
			} else {
				if (rightTotalCount == messageBeans.size()) {
					handler.sendEmptyMessage(3);
				}
			}
			if (messageBeans != null && messageBeans.size() > 0)
				for (int i = 0; i < messageBeans.size(); i++) {
					MessageBean message = messageBeans.get(i);
					String type = message.getMsgType();
					// Entries are sorted by their own type, not by the tab: SYSTEM and PROMOTION
					// rows go to systemList, LIMITANSWER rows go to limitAnswer, and other types
					// are dropped.
					if (type.equals("SYSTEM") || type.equals("PROMOTION")) {
						systemList.add(message);
					}
					if (message.getMsgType().equals("LIMITANSWER")) {
						limitAnswer.add(message);
					}
				}
			// Only the adapter of the current tab is refreshed.
			if (currentIndex == 0)
				handler.sendEmptyMessage(1);
			else
				handler.sendEmptyMessage(0);
		} else {// 无消息时
			// A total of 0 shows the empty text and removes the footer of the current tab.
			handler.sendEmptyMessage(6);
			if (currentIndex == 0) {
				handler.sendEmptyMessage(2);
			} else {
				handler.sendEmptyMessage(3);
			}
		}

	}

	/**
	 * 界面初始化
	 * 
	 * @param layout
	 */
	private void initView(View layout) {
		leftBg = (RelativeLayout) layout.findViewById(R.id.left_bg);
		rightBg = (RelativeLayout) layout.findViewById(R.id.right_bg);
		leftCornor = (ImageView) layout.findViewById(R.id.cornor_left);
		rightCornor = (ImageView) layout.findViewById(R.id.cornor_rigtht);
		leftText = (TextView) layout.findViewById(R.id.title_left);
		rightText = (TextView) layout.findViewById(R.id.title_right);
		leftBg.setOnClickListener(this);
		rightBg.setOnClickListener(this);
		vp = (ViewPager) layout.findViewById(R.id.vp_message_center);
		// With only two pages, a limit of 2 keeps both list pages alive, so their rows and footers
		// persist across swipes.
		vp.setOffscreenPageLimit(2);
		adapter = new MessagePagerAdapter(listViews);
		vp.setAdapter(adapter);
		vp.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				switch (arg0) {
				case 0:
					changeToLeftTitle();
					break;
				case 1:
					changeToRightTitle();
					break;
				default:
					break;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// Page 1 is reached through the page listener, which calls changeToRightTitle and starts
		// the first load. On the left tab, the first view creation of this instance calls
		// changeToLeftTitle directly, and since currentIndex starts at 0, its else branch loads
		// the first left page.
		if (enterIndex == 1) {
			vp.setCurrentItem(1);
		} else {
			if (!isFirst) {
				changeToLeftTitle();
				isFirst = true;
			} else {
				vp.setCurrentItem(0);
			}
		}

	}

	/**
	 * False until initView first runs for this instance; later view creations only move the pager
	 * to page 0.
	 */
	private boolean isFirst;

	/**
	 * 初始化ActionBar
	 * 
	 * @param inflater
	 */
	private void initActionBar(LayoutInflater inflater) {
		getActivity().getTitle();
		// Replaces the action bar content with the item_top_menu view, whose back button is
		// handled by onClick.
		View view = inflater.inflate(R.layout.item_top_menu, null);
		TextView back = (TextView) view.findViewById(R.id.back_btn);
		back.setOnClickListener(this);
		final ActionBar bar = getActivity().getActionBar();
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayUseLogoEnabled(false);
		bar.setHomeButtonEnabled(false);
		final ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		bar.setCustomView(view, lp);
		bar.setDisplayOptions(16);
	}

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			try {
				// When parentHandler is null, the NullPointerException is caught and printed, so
				// the back button does nothing.
				parentHandler.sendEmptyMessage(0);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case R.id.left_bg:
			vp.setCurrentItem(0);
			break;
		case R.id.right_bg:
			vp.setCurrentItem(1);
			break;
		}
	}

	/**
	 * ViewPager页面切换
	 */
	private void changeToRightTitle() {
		// Acts only on a real switch away from the left tab: it resets right paging to the first
		// page, clears the left list, adds the right footer back if an earlier load had ended it,
		// restyles the titles and loads the first right page.
		if (currentIndex == 0) {
			currentIndex = 1;
			loadTimesRight = 0;
			initLeftSource();
			if (rightLoadFinished)
				handler.sendEmptyMessage(5);
			leftBg.setBackgroundResource(R.drawable.message_main_title_left_normal);
			rightBg.setBackgroundResource(R.drawable.message_main_title_right_pressed);
			leftText.setTextColor(getResources().getColor(R.color.Black));
			rightText.setTextColor(getResources().getColor(R.color.Orange));
			leftCornor.setVisibility(View.GONE);
			rightCornor.setVisibility(View.VISIBLE);
			loadUserMessage(LOAD_TYPE_SYSTEM_PROMOTION);
		}
	}

	private void changeToLeftTitle() {
		// A switch back mirrors changeToRightTitle and clears systemList; when the left tab is
		// already shown, the else branch reloads with the current loadTimesLeft and appends to
		// limitAnswer without clearing it.
		if (currentIndex == 1) {
			currentIndex = 0;
			loadTimesLeft = 0;
			initRightSource();
			if (leftLoadFinished)
				handler.sendEmptyMessage(4);
			leftBg.setBackgroundResource(R.drawable.message_main_title_left_pressed);
			rightBg.setBackgroundResource(R.drawable.message_main_title_right_normal);
			leftText.setTextColor(getResources().getColor(R.color.Orange));
			rightText.setTextColor(getResources().getColor(R.color.Black));
			leftCornor.setVisibility(View.VISIBLE);
			rightCornor.setVisibility(View.GONE);
			loadUserMessage(LOAD_TYPE_LIMITANSWER);
		}
		// 如果已经在“回答”,则重载“回答”
		else {
			loadUserMessage(LOAD_TYPE_LIMITANSWER);
		}
	}

	/**
	 * 重置系统消息数据源
	 */
	private void initRightSource() {
		if (systemList == null) {
			systemList = new ArrayList<MessageBean>();
		} else {
			systemList.clear();
		}
		// Message 0 refreshes the right adapter with the now empty list and hides its empty text.
		handler.sendEmptyMessage(0);
	}

	private void initLeftSource() {
		if (limitAnswer == null) {
			limitAnswer = new ArrayList<MessageBean>();
		} else {
			limitAnswer.clear();
		}
		handler.sendEmptyMessage(1);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Both lists share this listener, so the row is recorded for whichever tab is current, not
		// for the view that scrolled.
		if (currentIndex == 0) {
			leftLastVisibileItem = firstVisibleItem + visibleItemCount - 1;
		} else {
			rightLastVisibileItem = firstVisibleItem + visibleItemCount - 1;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (OnScrollListener.SCROLL_STATE_IDLE == scrollState) {
			if (currentIndex == 0) {
				// getCount includes the footer, so this matches when the footer row is visible;
				// e.g. 10 messages plus footer give a count of 11, last visible index 10 matches,
				// and loadTimesLeft becomes 1, requesting from 10. After the footer is removed,
				// the last message row matches instead, so loadUserMessage runs again.
				if (leftLastVisibileItem + 1 == limitAnswerListView.getCount()) {
					loadTimesLeft++;
					loadUserMessage(LOAD_TYPE_LIMITANSWER);
				}
			} else {
				if (rightLastVisibileItem + 1 == systemListView.getCount()) {
					loadTimesRight++;
					loadUserMessage(LOAD_TYPE_SYSTEM_PROMOTION);
				}
			}
		}
	}
}
