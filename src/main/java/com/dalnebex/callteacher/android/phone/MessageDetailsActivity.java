/*
 * Hosts a MessageDetailsFragment built from the "url" and "type" intent extras, and closes itself
 * when that fragment posts any message to the shared handler. onCreate reads the extras before
 * setContentView and initUI, so the fragment receives them when it is created. The single fragment
 * transaction goes on the back stack, which is why the back key and the home item finish the
 * activity instead of popping the fragment.
 */
package com.dalnebex.callteacher.android.phone;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.dalnebex.callteacher.activity.BaseActivity;
import com.dalnebex.callteacher.activity.fragment.MessageDetailsFragment;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;

public class MessageDetailsActivity extends BaseActivity{

	private final static String TAG = "MessageDetailsActivity";
	private String url;
	private String type;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Without an intent, both fields stay null and are passed to the fragment as null.
		if (getIntent() != null){
			url = getIntent().getStringExtra("url");
			type = getIntent().getStringExtra("type");
		}
		System.out.println("url---" + url);
		System.out.println("type---" + type);
		setContentView(R.layout.message_main);
		initUI();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		return true;
	}

	private void initUI(){

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.frag_message, MessageDetailsFragment.newInstance(handler, url, type),
				"messageDetailsFragment");
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// Because the transaction is on the back stack, the entry count is 1 once it is committed,
		// and onKeyDown relies on that count.
		ft.addToBackStack("messageDetails-fragment");
		ft.commit();
	}

	// Closes the activity when the fragment sends any message
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			finish();
		};
	};
	
	@Override
	protected void onStart(){
		Log.e("", getClass().getName() + "--onStart--");
		super.onStart();
	}

	@Override
	protected void onRestart(){
		Log.e("", getClass().getName() + "--onRestart--");
		super.onRestart();
	}

	@Override
	protected void onResume(){
		Log.e("", getClass().getName() + "--onResume--");
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){

		// With only the fragment's entry left, popping it would undo the replace and leave the
		// container empty, so the activity finishes instead. Other keys, or a deeper stack, get
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& getSupportFragmentManager().getBackStackEntryCount() == 1){
			finish();
			return true;
		}
		else{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()){
			case android.R.id.home:
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected PageInfo trackPage(){
		return null;
	}
}
