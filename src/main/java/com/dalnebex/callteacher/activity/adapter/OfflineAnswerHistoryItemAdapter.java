/*
 * Binds offline question records to list rows: a WebView shows the question's attachment, and text
 * views show subject, grade, title, ask time and status. A row is inflated only when no recycled
 * view is passed in. No holder is kept, so the child views are looked up again on every bind. The
 * list passed to the constructor is used directly as the data source.
 */
package com.dalnebex.callteacher.activity.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnebex.answeronline.android.vo.OfflineAnswerRecord;
import com.dalnebex.callteacher.mobile.R;

import java.util.ArrayList;

public class OfflineAnswerHistoryItemAdapter extends BaseAdapter{

	private Activity activity;
	private LayoutInflater inflater;
	private ArrayList<OfflineAnswerRecord> answerRecords;
	
	public OfflineAnswerHistoryItemAdapter(Activity activity,ArrayList<OfflineAnswerRecord> answerRecords)
	{
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		// Holds the caller's list directly, so getCount and getItem read its current contents.
		this.answerRecords = answerRecords;
	}
	
	
	@Override
	public int getCount() {
		return answerRecords.size();
	}

	@Override
	public Object getItem(int position) {
		return answerRecords.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rootView = convertView;
		if (rootView == null) {
			rootView = this.inflater.inflate(R.layout.phone_offline_history_item, null);
		}
		
		OfflineAnswerRecord answerRecord  = answerRecords.get(position);
		final WebView iconWebView = (WebView)rootView.findViewById(R.id.icon);
		TextView subjectTextView = (TextView)rootView.findViewById(R.id.subject);
		TextView gradeTextView = (TextView)rootView.findViewById(R.id.grade);
		TextView nameTextView = (TextView)rootView.findViewById(R.id.title);
		TextView timeTextView = (TextView)rootView.findViewById(R.id.time);
		TextView resolvedTextView = (TextView)rootView.findViewById(R.id.resolved);
		
		// The WebView settings and client are applied on every bind because the same row view may
		// come back for another record.
		WebSettings webSettings = iconWebView.getSettings();
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// 使用软件绘制层
		iconWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		// Loads any link the page follows inside this same WebView, rather than passing it to
		// another app.
		iconWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });
		
		// A null or empty attachment path shows the bundled default picture page from the app's
		// assets instead.
		iconWebView.loadUrl(TextUtils.isEmpty(answerRecord.strAskAttachPath) ? "file:///android_asset/default_pic.html" : answerRecord.strAskAttachPath);
		subjectTextView.setText(answerRecord.subject);
		gradeTextView.setText(answerRecord.grade);
		nameTextView.setText(answerRecord.strTitle);
		timeTextView.setText(answerRecord.strAskTime);
		resolvedTextView.setText(answerRecord.statusStr);
		
		return rootView;
	}
	

}
