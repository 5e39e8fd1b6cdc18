package com.dalnebex.callteacher.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.dalnebex.callteacher.activity.fragment.RealTimeAnswerTeacherFragment;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;

/**
 * The teachers of the subject picked on the home page (online and recent tabs). The subject
 * comes through the prefs that SubjectFragment writes, which the fragment reads itself.
 */
public class RealTimeAnswerTeacherActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_main);
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.frag_message, new RealTimeAnswerTeacherFragment(), "realTimeAnswerTeacherFragment");
			ft.commit();
		}
	}

	@Override
	protected PageInfo trackPage() {
		return null;
	}
}
