/*
 * Shows teachers as list rows with portrait, status icon and text, queue length, a strengths line
 * and a favourite toggle. Tapping the row's bottom area calls doFavorite or cancelFavorite,
 * depending on the teacher's isfavorite flag. Both run the network call off the UI thread, change
 * the flag only on their success path and then redraw through updateFavorite. Because rows are
 * recycled, getView tags the favourite icon with its Teacher, and showsTeacher checks that tag
 * before a late result touches the views. The static methods take all their state as arguments and
 * use no adapter fields.
 */
package com.dalnebex.callteacher.activity.adapter;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jxl.netframe.NetCenter;
import com.jxl.netframe.RequestParameter;
import com.dalnebex.answeronline.android.utils.HttpUtils;
import com.dalnebex.answeronline.android.vo.Teacher;
import com.dalnebex.callteacher.activity.CompressAsyncHttpResponseHandler;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.utils.PreferencesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class RealTimeAnswerTeacherItemAdapter extends BaseAdapter {

	private static final String TAG = "RealTimeAnswerTeacherItemAdapter";
	private Activity activity;
	private LayoutInflater inflater;
	private ArrayList<Teacher> teachers;
	/**
	 * Read in getView for every row, so the famous mark is on or off for the whole list, and a
	 * change shows on the next bind.
	 */
	private boolean showFamous = false;

	public RealTimeAnswerTeacherItemAdapter(Activity activity,
			ArrayList<Teacher> teachers) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		this.teachers = teachers;
	}

	public void setShowFamous(boolean showFamous) {
		this.showFamous = showFamous;
	}

	@Override
	public int getCount() {
		return teachers.size();
	}

	@Override
	public Object getItem(int position) {
		return teachers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rootView = convertView;
		if (rootView == null) {
			rootView = this.inflater.inflate(R.layout.phone_teacher_item, null);
		}

		final Teacher teacher = teachers.get(position);
		final WebView iconWebView = (WebView) rootView.findViewById(R.id.icon);
		ImageView stateIconView = (ImageView) rootView
				.findViewById(R.id.state_icon);
		TextView nameTextView = (TextView) rootView.findViewById(R.id.name);
		TextView stateTextView = (TextView) rootView
				.findViewById(R.id.state_text);
		TextView waitNumberView = (TextView) rootView
				.findViewById(R.id.wait_number);
		TextView subjectsView = (TextView) rootView
				.findViewById(R.id.subjects);
		final ImageView favoriteIconView = (ImageView) rootView
				.findViewById(R.id.favorite_icon);
		final TextView favoriteTextView = (TextView) rootView
				.findViewById(R.id.favorite_text);

		if (showFamous) {
			rootView.findViewById(R.id.famous_mark).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.famous_mark).setVisibility(View.GONE);
		}
		WebSettings webSettings = iconWebView.getSettings();
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// 使用软件绘制层
		iconWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		iconWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}
		});

		iconWebView.loadUrl("http://www.portal.example/sns/" + teacher.portrait);
		// A null or empty subject blanks the line, which also clears text left over from the row's
		// previous teacher.
		if (teacher.subjectName!=null&&!teacher.subjectName.isEmpty()) {
			subjectsView.setText("擅长学科："+teacher.subjectName);
		}else {
			subjectsView.setText("");
		}
		nameTextView.setText(teacher.realName + "   " + teacher.rank + "  "
				+ teacher.graduateSchoolStr);
		// 1: 排队中, 2: 空闲, 其他: 离线
		switch (teacher.status) {
		case 1:
			stateIconView.setImageResource(R.drawable.waiting);
			break;
		case 2:
			stateIconView.setImageResource(R.drawable.free);
			break;
		default:
			stateIconView.setImageResource(R.drawable.offline);
			break;
		}

		// Tags the icon with the teacher now shown, so async favourite callbacks can tell whether
		// this recycled row still belongs to them.
		favoriteIconView.setTag(R.id.favorite_icon, teacher);
		updateFavorite(teacher, favoriteIconView, favoriteTextView);
		// The listener reads isfavorite at click time, so it toggles from whatever state the last
		// completed request left behind.
		View.OnClickListener onfavorite = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (teacher.isfavorite) {
					cancelFavorite(activity, teacher, favoriteIconView,
							favoriteTextView);
				} else {
					doFavorite(activity, teacher, favoriteIconView,
							favoriteTextView);
				}
			}
		};
		rootView.findViewById(R.id.bottom_function).setOnClickListener(
				onfavorite);

		// The queue count shows only for status 1. Other statuses hide it, so a recycled row does
		// not keep an old number.
		if (teacher.status == 1) {
			waitNumberView.setVisibility(View.VISIBLE);
			waitNumberView.setText(String.valueOf(teacher.waitnum));
		} else {
			waitNumberView.setVisibility(View.GONE);
		}
		stateTextView.setText(teacher.statusName);

		return rootView;
	}

	/**
	 * True when the view is untagged or tagged with this exact Teacher instance, compared by
	 * reference. For example, if a request for teacher A returns after the row was rebound to B,
	 * the tag is B, so A's flag is updated but the row is not redrawn.
	 */
	private static boolean showsTeacher(View view, Teacher teacher) {
		Object shown = view.getTag(R.id.favorite_icon);
		return shown == null || shown == teacher;
	}

	/**
	 * Sets icon and label from the flag alone, so callers must update isfavorite before calling
	 * it.
	 */
	public final static void updateFavorite(Teacher teacher,
			ImageView favoriteIconView, TextView favoriteTextView) {
		if (teacher.isfavorite) {
			favoriteIconView.setImageResource(R.drawable.favorite);
			favoriteTextView.setText("已收藏");
		} else {
			favoriteIconView.setImageResource(R.drawable.favorite_not);
			favoriteTextView.setText("未收藏");
		}
	}

	/**
	 * Posts the username and teacher id. cOnFinished marks the teacher as favourite without
	 * looking at data, which the parser always returns as null, while cOnFailed only logs and
	 * leaves flag and views unchanged.
	 */
	public final static void doFavorite(Activity activity, final Teacher teacher,
			final ImageView favoriteIconView, final TextView favoriteTextView) {
		RequestParameter rq = RequestParameter
				.build("http://api.backend.example/student/teachers/favorite");
		rq.put("username", PreferencesUtil.getUserName(activity));
		rq.put("teacherId", String.valueOf(teacher.teacherId));
		NetCenter.getInstance().post(rq,
				new CompressAsyncHttpResponseHandler<ArrayList<Integer>>(
						activity) {

					@Override
					protected ArrayList<Integer> cOnParser(String json)
							throws Exception {
						Log.d(TAG, "on do parser favorite:" + json);
						return null;
					}

					@Override
					protected void cOnFinished(RequestParameter request,
							ArrayList<Integer> data) {
						Log.d(TAG, "on do finished:" + data);
						teacher.isfavorite = true;
						if (showsTeacher(favoriteIconView, teacher)) {
							updateFavorite(teacher, favoriteIconView,
									favoriteTextView);
						}
					}

					@Override
					protected void cOnFailed(RequestParameter request,
							Exception e) {
						Log.d(TAG, "on do failed :" + e.getMessage());
					}

					@Override
					protected void cOnCompleted(RequestParameter request) {
						Log.d(TAG, "on do completed:");
					}
				});
	}

	/**
	 * Sends a DELETE with the username and trimmed teacher id on an AsyncTask background thread.
	 * The result is then applied in onPostExecute, which runs on the UI thread where the views may
	 * be touched.
	 */
	public final static void cancelFavorite(final Activity activity,
			final Teacher teacher, final ImageView favoriteIconView,
			final TextView favoriteTextView) {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... v) {
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("username", PreferencesUtil.getUserName(activity));
				data.put("teacherId", String.valueOf(teacher.teacherId).trim());
				// A one-element array lets the anonymous parser record success, since a captured
				// local variable must be final.
				final boolean[] removed = new boolean[1];
				try {
					HttpUtils.ResponseParser parser = new HttpUtils.ResponseParser() {
						@Override
						public void parseResponse(InputStream in)
								throws IOException, JSONException {
							// The body is read and discarded. The parser runs only on status 200,
							// which alone counts as success.
							HttpUtils.convertStreamToString(in);
							removed[0] = true;
						}
					};
					HttpUtils
							.executeDELETERequest(
									activity,
									"http://api.backend.example/student/teachers/favorite",
									data, parser);
					return removed[0];
				} catch (Exception e) {
					Log.d(TAG, "error", e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				Log.d(TAG, "result" + result);
				// Only a confirmed removal clears the flag, and false leaves both the teacher and
				// the row as they were.
				if (result) {
					teacher.isfavorite = false;
					if (showsTeacher(favoriteIconView, teacher)) {
						updateFavorite(teacher, favoriteIconView, favoriteTextView);
					}
				}
			}

		}.execute();
	}

}
