/*
 * onCreate takes the Teacher from the intent and fills the detail layout by handing it to the list
 * adapter's getView as the recycled view, then wires the start button. onClick takes the subject
 * from prefs, or from a dialog built from the stored subject JSON, and then runs QueueTask.
 * QueueTask posts the queue request off the main thread and, on success, commits the serial,
 * teacher and subject into the shared prefs before it opens the whiteboard.
 */
package com.dalnebex.callteacher.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dalnebex.answeronline.android.utils.PaintServiceConnection;
import com.dalnebex.answeronline.android.vo.Teacher;
import com.dalnebex.callteacher.activity.adapter.RealTimeAnswerTeacherItemAdapter;
import com.dalnebex.callteacher.datastructure.Subject;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.parser.SubjectParser;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.AlertUtils;
import com.dalnebex.callteacher.utils.HttpUtils;
import com.dalnebex.callteacher.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One teacher (extra "teacher"): the row of the teacher lists (state, queue, subjects, favourite
 * toggle) with the introduction below, and "start answer", which queues the student for this
 * teacher and opens the whiteboard. The subject is the one picked before the teacher list
 * (pref subjectId); without one, the student picks one of the grade's subjects.
 */
public class RealTimeAnswerTeacherDetailActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "RealTimeAnswerTeacherDetailActivity";
	/**
	 * A parsed reply of -1 is read as the teacher being offline. -2 is returned locally when the
	 * request or the number parse throws.
	 */
	private static final int TEACHER_OFFLINE = -1;
	private static final int ANSWER_ID_GET_ERROR = -2;

	/**
	 * Read once in onCreate and used unchecked by onCreate and QueueTask.
	 */
	private Teacher teacher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		teacher = getIntent().getParcelableExtra("teacher");
		// Inflated without a parent, so the adapter fills it and it becomes the whole content
		// view.
		View layout = getLayoutInflater().inflate(R.layout.phone_teacher_details, null);
		ArrayList<Teacher> one = new ArrayList<Teacher>();
		one.add(teacher);
		// Reuses the list row binding: getView at position 0, with this layout as convertView,
		// fills the row in place. The returned view is ignored, so this needs the adapter to fill
		// the convertView it is given.
		new RealTimeAnswerTeacherItemAdapter(this, one).getView(0, layout, null);
		((TextView) layout.findViewById(R.id.details)).setText(teacher.brief);
		layout.findViewById(R.id.start_answer).setOnClickListener(this);
		setContentView(layout);
		initTitle(teacher.realName);
	}

	@Override
	public void onClick(View v) {
		// The subject picked before the teacher list wins; an empty value means none was picked.
		String subjectId = PreferencesUtil.getString("subjectId", "", this);
		if (!TextUtils.isEmpty(subjectId)) {
			// The subject name defaults to empty and is only carried along to be stored after a
			// successful queue.
			new QueueTask().execute(subjectId, PreferencesUtil.getString("subjectName", "", this));
			return;
		}
		List<Subject> parsed = null;
		try {
			// Any exception from reading or parsing is logged and treated like an empty list.
			parsed = new SubjectParser().parse(PreferencesUtil.getString("PREF_KEY_SUBJECT_JSON", "", this));
		} catch (Exception e) {
			Log.d(TAG, "no subjects stored", e);
		}
		if (parsed == null || parsed.isEmpty()) {
			AlertUtils.showToast(this, getString(R.string.string_catch_subject_failed));
			return;
		}
		// A final copy, so the dialog's listener can capture it.
		final List<Subject> subjects = parsed;
		String[] names = new String[subjects.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = subjects.get(i).getName();
		}
		new AlertDialog.Builder(this).setTitle(R.string.select_subject)
				.setItems(names, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// names follows the order of subjects, so which, the tapped row, picks the
						// subject whose name was tapped.
						Subject s = subjects.get(which);
						new QueueTask().execute(s.getId(), s.getName());
					}
				}).setNegativeButton(R.string.string_cancel, null).show();
	}

	/**
	 * Params: subject id, subject name. Result: the answer serial, or TEACHER_OFFLINE /
	 * ANSWER_ID_GET_ERROR.
	 */
	private class QueueTask extends AsyncTask<String, Void, Integer> {

		/**
		 * Kept from params so that onPostExecute, on the main thread, can store the subject that
		 * was queued.
		 */
		private String subjectId, subjectName;

		@Override
		protected void onPreExecute() {
			refreshStart();
		}

		@Override
		protected Integer doInBackground(String... params) {
			subjectId = params[0];
			subjectName = params[1];
			Map<String, String> map = new HashMap<String, String>();
			// With no stored grade this sends the text "-1".
			map.put("gradeId", String.valueOf(PreferencesUtil.getInt("gradeID", -1, RealTimeAnswerTeacherDetailActivity.this)));
			map.put("subjectId", subjectId);
			map.put("teacherId", String.valueOf(teacher.teacherId));
			map.put("username", PreferencesUtil.getUserName(RealTimeAnswerTeacherDetailActivity.this));
			map.put("answerType", "charge");
			try {
				// The reply must be a bare integer after trimming, for example " 57\n" gives
				// serial 57. Any other text, a null reply or a network failure throws and becomes
				// ANSWER_ID_GET_ERROR.
				return Integer.valueOf(HttpUtils.executePostRequest("http://api.example/qa/queue/line", map).trim());
			} catch (Exception e) {
				Log.d(TAG, "queue for teacher failed", e);
				return ANSWER_ID_GET_ERROR;
			}
		}

		@Override
		protected void onPostExecute(Integer value) {
			refreshComplete();
			// value is unboxed for these comparisons. doInBackground only returns non-null
			// Integers, so the unboxing does not throw.
			if (value == TEACHER_OFFLINE) {
				AlertUtils.showToast(RealTimeAnswerTeacherDetailActivity.this, getString(R.string.string_no_teacher_online));
			} else if (value == ANSWER_ID_GET_ERROR) {
				AlertUtils.showToast(RealTimeAnswerTeacherDetailActivity.this, getString(R.string.net_error));
			} else {
				// Any other value, 0 and other negatives included, is taken as the serial.
				// subjectId and subjectName are overwritten, so a subject picked from the dialog
				// becomes the pref that the next tap reads, and that tap skips the dialog.
				PreferencesUtil.getSharedPreference(RealTimeAnswerTeacherDetailActivity.this).edit()
						.putInt("answerSerialNumber", value).putString("teacherName", teacher.realName)
						.putString("teacherPic", teacher.portrait).putString("portrait", "")
						.putString("teacherId", String.valueOf(teacher.teacherId)) // the teacher the board polls
						.putString("subjectId", subjectId).putString("subjectName", subjectName).commit();
				// commit wrote the prefs synchronously, so they are stored before the whiteboard
				// opens.
				new PaintServiceConnection(RealTimeAnswerTeacherDetailActivity.this).openWhiteboard(0);
			}
		}
	}

	@Override
	protected PageInfo trackPage() {
		return new PageInfo(getString(R.string.string_tracker_teacherdetail), "/teacherDetail");
	}
}
