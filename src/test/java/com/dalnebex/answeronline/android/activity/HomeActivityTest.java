package com.dalnebex.answeronline.android.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.Person;
import com.dalnebex.callteacher.mobile.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The old app's home screen: its device check refuses this device; its jobs behind the check. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	@Test
	public void deviceCheckRefusesAndTheScreenLoadsNothing() {
		AppHost host = new AppHost();
		Activity home = host.open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
		AppHost.run(2000);
		// on a refusal onCreate sets up nothing: no loading dialog, no subjects, no taps answered
		assertNull(Person.dialog());
		assertNull(((GridView) home.findViewById(R.id.disciplineGrid)).getAdapter());
		assertFalse(home.findViewById(R.id.iv_icon).hasOnClickListeners());
		assertFalse(home.findViewById(R.id.history_answer_button).hasOnClickListeners());
		assertTrue(!home.isFinishing());
	}
}
