/*
 * Binds real-time answer history records to list rows: a WebView shows the teacher's portrait, and
 * text views show teacher name, grade, point, start time, subject and answer duration. A row is
 * inflated only when getView receives no recycled view. Its children are looked up again on each
 * bind. The list passed to the constructor is used directly, so its size and entries drive
 * getCount and getItem.
 */
package com.dalnebex.callteacher.activity.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnebex.answeronline.android.vo.AnswerRecord;
import com.dalnebex.callteacher.mobile.R;

import java.util.ArrayList;

public class RealTimeAnswerHistoryItemAdapter extends BaseAdapter{

	private Activity activity;
	private LayoutInflater inflater;
	private ArrayList<AnswerRecord> answerRecords;
	
	public RealTimeAnswerHistoryItemAdapter(Activity activity,ArrayList<AnswerRecord> answerRecords)
	{
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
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
			rootView = this.inflater.inflate(R.layout.phone_history_item, null);
		}
		
		AnswerRecord answerRecord  = answerRecords.get(position);
		final WebView iconWebView = (WebView)rootView.findViewById(R.id.icon);
		TextView nameTextView = (TextView)rootView.findViewById(R.id.name);
		TextView gradeTextView = (TextView)rootView.findViewById(R.id.grade);
		TextView rankTextView = (TextView)rootView.findViewById(R.id.rank);
		TextView timeTextView = (TextView)rootView.findViewById(R.id.time);
		TextView subjectTextView = (TextView)rootView.findViewById(R.id.subject);
		TextView durationTextView = (TextView)rootView.findViewById(R.id.duration);
		
		// Reapplied on each bind, since a recycled row carries the WebView from its previous
		// record.
		WebSettings webSettings = iconWebView.getSettings();
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// 使用软件绘制层
		iconWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		// Keeps any link the page follows loading inside this WebView.
		iconWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });
		
		// The portrait field is appended as it is to a fixed portal sns path. Unlike the offline
		// history rows, there is no default page for an empty value.
		iconWebView.loadUrl("http://www.portal.example/sns/" + answerRecord.portrait);
		nameTextView.setText(answerRecord.teacherName);
		gradeTextView.setText(answerRecord.grade);
		// The rank column shows the record's point field.
		rankTextView.setText(answerRecord.point);
		timeTextView.setText(answerRecord.beginTime);
		subjectTextView.setText(answerRecord.subjectName);
		durationTextView.setText(answerRecord.answerTime);
		
		return rootView;
	}
	

}
