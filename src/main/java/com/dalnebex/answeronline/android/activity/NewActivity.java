/*
 * Runs a 30-second countdown that starts when the button is pressed and ticks once a second. In
 * the last ten seconds each tick toasts the whole seconds left, and at the end the label reads
 * "finish". onDestroy cancels the timer.
 */
package com.dalnebex.answeronline.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.dalnebex.answeronline.android.utils.UIUtilities;
import com.dalnebex.callteacher.mobile.R;

public class NewActivity extends Activity {

	private MyCount mc;
	private Button showButton;
	private TextView showTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downtime);

		showButton = (Button) findViewById(R.id.showButton);
		showTv = (TextView) findViewById(R.id.showTv);
		mc = new MyCount(30000, 1000);

		showButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mc.start();// 开始计时
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops further onTick and onFinish calls after the activity is gone.
		mc.cancel();
		super.onDestroy();
	}

	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {// 定时完成
			showTv.setText("finish");
		}

		@Override
		public void onTick(long millisUntilFinished) {// 定时过程
			// Integer division truncates: 10500 ms gives 10 and a toast of "10", while 11000 ms
			// gives 11 and no toast.
			if (millisUntilFinished / 1000 <= 10) {
				UIUtilities.showToast(NewActivity.this,
						millisUntilFinished / 1000 + "");
			}
		}
	}
}
