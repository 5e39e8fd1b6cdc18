/*
 * newInstance keeps the url and the title text in the arguments and the host's Handler in a field.
 * onCreateView loads the url into a WebView and swaps the action bar to a custom view that holds
 * only the title and a back button. Back sends an empty message to the handler, and the host
 * decides what back means.
 */
package com.dalnebex.callteacher.activity.fragment;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;

/**
 * A message's page: the web page at the message url under a title bar that shows the message
 * title (type). The title bar's back button tells the host through its handler.
 */
public class MessageDetailsFragment extends BaseFragment implements View.OnClickListener {

	private Handler parentHandler;
	private WebView webView;

	public static MessageDetailsFragment newInstance(Handler handler, String url, String type) {
		MessageDetailsFragment fg = new MessageDetailsFragment();
		// A plain field, not an argument, so a fragment recreated by the system has no handler and
		// back then does nothing.
		fg.parentHandler = handler;
		Bundle bd = new Bundle();
		bd.putString("url", url);
		bd.putString("type", type);
		fg.setArguments(bd);
		return fg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_messagedetails, container, false);
		initActionBar(inflater);
		webView = (WebView) layout.findViewById(R.id.myWebView);
		// With a client set, link taps load inside this view instead of leaving for a browser.
		webView.setWebViewClient(new WebViewClient());
		String url = getArguments().getString("url");
		// A missing url leaves the page blank.
		if (url != null) {
			webView.loadUrl(url);
		}
		return layout;
	}

	private void initActionBar(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.item_top_menu, null);
		TextView back = (TextView) view.findViewById(R.id.back_btn);
		back.setOnClickListener(this);
		((TextView) view.findViewById(android.R.id.title)).setText(getArguments().getString("type"));
		ActionBar bar = getActivity().getActionBar();
		bar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		// Only the custom view shows, so logo, home and title are hidden; resetTitleView in
		// BaseFragment turns them back on.
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_btn && parentHandler != null) {
			// The message has what 0 and no object.
			parentHandler.sendEmptyMessage(0);
		}
	}

	@Override
	protected PageInfo trackPage() {
		return null;
	}
}
