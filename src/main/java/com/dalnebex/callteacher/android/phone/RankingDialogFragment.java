/*
 * Asks the user to rate the teacher after an answer session ends, with three choices and an
 * optional comment, and posts the rating in the background. init sets the answerId that is sent.
 * The dialog cannot be dismissed without picking a choice.
 */
package com.dalnebex.callteacher.android.phone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.utils.HttpUtils;

import java.util.HashMap;

public class RankingDialogFragment extends DialogFragment {

	int answerId;
	private EditText rankEdit;
	private static final String TAG = "RankingDialogFragment";

	public RankingDialogFragment init(int answerId) {
		this.answerId = answerId;
		return this;
	}

	private DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			final HashMap<String, String> map = new HashMap<String, String>();
			map.put("answerId", String.valueOf(answerId));
			// The choice index becomes the point value: 我懂了 (0) gives 3, 一般 (1) gives 2, and 不太懂
			// (2) gives 1.
			map.put("point", String.valueOf(3 - which));
			String text = rankEdit.getText().toString();
			// A blank or whitespace-only comment is left out of the request; any other comment is
			// sent trimmed.
			if (text != null && !text.trim().isEmpty()) {
				map.put("comment", text.trim());
			}
			dialog.dismiss();

			// The POST runs on a new thread so it is not made on the UI thread, and its result is
			// not checked.
			new Thread() {
				@Override
				public void run() {

					HttpUtils.executePostRequest(
							"http://qa.example/qa/ranking", map);

				}

			}.start();

		}

	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = "答疑结束啦,请对老师评价";
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.phone_rank, null);
		rankEdit = (EditText) view.findViewById(R.id.rank_comment);
		String[] items = { "我懂了", "一般", "不太懂" };
		setCancelable(false);
		AlertDialog ret = new AlertDialog.Builder(getActivity()).setTitle(title)
				.setView(view).setItems(items, listener).setCancelable(false)
				.create();

		return ret;
	}
}
