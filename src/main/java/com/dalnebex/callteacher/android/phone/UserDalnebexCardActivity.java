/*
 * Hosts the coin-balance detail screen inside the shared message_main layout. onCreate reads the
 * "userId" extra and then calls initUI, which sets a title with a "购买" action on the right. initUI
 * passes the id and the titleRight view to NewDalneBexCardDetailFragment and places that fragment
 * in frag_message as a back-stack entry. Since that first entry is the only page, onKeyDown
 * finishes the activity rather than popping back to an empty container.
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
import com.dalnebex.callteacher.activity.fragment.NewDalneBexCardDetailFragment;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;

public class UserDalnebexCardActivity extends BaseActivity{

	private static final String TAG = "UserDalnebexCardActivity";
	/**
	 * Stays null when the intent has no "userId" extra; it is passed to the fragment unchanged.
	 */
	private String id;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.message_main);
		if (getIntent() != null) {
			id = getIntent().getStringExtra("userId");
		}
		initUI();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating anything leaves the options menu empty, while the home
		// action still reaches onOptionsItemSelected.
		return true;
	}
	
	private void initUI() {
		initTitle("我的星币", false, true, "购买");
		
		// The fragment gets titleRight, inherited from BaseActivity, so the fragment itself can
		// drive the right-hand title action.
		NewDalneBexCardDetailFragment userDalnebexCardFragment = NewDalneBexCardDetailFragment.newInstance(id, titleRight);
		
		FragmentTransaction ftt = getSupportFragmentManager().beginTransaction();
        ftt.replace(R.id.frag_message, userDalnebexCardFragment, "userDalnebexCardFragment");
        ftt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Adding this first fragment to the back stack makes getBackStackEntryCount() equal 1 on
        // this screen, which is the case onKeyDown checks.
        ftt.addToBackStack("userDalnebexCard-fragment");
        ftt.commit();
	}
	
	@Override
	protected void onStart() {
		Log.e("", getClass().getName()+"--onStart--");
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		Log.e("", getClass().getName()+"--onRestart--");
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		Log.e("", getClass().getName()+"--onResume--");
		super.onResume();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
				boolean flag = true;
        // 回退栈只剩当前页面时直接关闭
        if (keyCode == KeyEvent.KEYCODE_BACK&&getSupportFragmentManager().getBackStackEntryCount()==1) {
        	finish();
        } else {
           flag =  super.onKeyDown(keyCode, event);
        }
        return flag;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;

    }
	
	
	/**
	 * Any message finishes the activity, whatever its what value.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			finish();
		};
	};

	@Override
	protected PageInfo trackPage() {
		// Reports this screen to the tracker under its title and a fixed path.
		return new PageInfo("我的星币", "/UserDalnebexCardActivity");
	}
}
