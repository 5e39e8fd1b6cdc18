/*
 * Shows a teacher's portrait, name and brief taken from intent extras, and finishes when the close
 * button is tapped. setupViews reads the "teacherImg", "teacherName" and "teacherBrief" extras and
 * fills the views, and the activity then registers with ScreenManager.
 */
package com.dalnebex.answeronline.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnebex.answeronline.android.utils.ScreenManager;
import com.dalnebex.callteacher.mobile.R;

public class TeacherInfoDialog extends Activity {

	private Button teacherInfoClose;

	private ImageView teacherInfoIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teacher_info_dialog);
		setupViews();
		ScreenManager.getScreenManager().pushActivity(this);
	}

	private void setupViews() {
		Intent intent = getIntent();
		Bitmap teacherImg = (Bitmap) intent.getParcelableExtra("teacherImg");
		String teacherName = intent.getStringExtra("teacherName");
		String teacherBrief = intent.getStringExtra("teacherBrief");
		
		teacherInfoIcon = (ImageView) findViewById(R.id.teacher_info_icon);

		// When no bitmap extra is present, the default avatar is used; either way the image is set
		// as the view's background.
		Drawable drawable = teacherImg==null?getResources().getDrawable(R.drawable.default_avatar)
				:new BitmapDrawable(teacherImg);
		teacherInfoIcon.setBackgroundDrawable(drawable);
		TextView name = (TextView) findViewById(R.id.teacher_info_name);

		
		// A missing name extra gives "null老师", because string concatenation turns null into
		// "null".
		name.setText(teacherName + "老师");
		TextView brief = (TextView) findViewById(R.id.teacher_info_brief);
		// The literal string "null" is shown as empty. A missing brief extra is null, and is also
		// shown as empty.
		brief.setText(teacherBrief == null || teacherBrief.equals("null") ? "" : teacherBrief);

		teacherInfoClose = (Button) findViewById(R.id.teacher_info_close);

		teacherInfoClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}



}
