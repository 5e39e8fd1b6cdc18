/*
 * Shows the user's package order details by placing NewPackOrderDetailFragment, built from the
 * userId extra and titleRight, into the frag_message container as the only back-stack entry. The
 * back key at that depth, the home item and any handler message close the activity; other keys and
 * items go to the superclass.
 */
package com.dalnebex.callteacher.android.phone;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.dalnebex.callteacher.activity.BaseActivity;
import com.dalnebex.callteacher.activity.fragment.NewPackOrderDetailFragment;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;

public class UsePackOrderDetailActivity extends BaseActivity {

    private static final String TAG = "UsePackOrderDetailActivity";
    private String id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_main);
        if (getIntent() != null) {
            // id stays null when the extra is missing, and it is passed to the fragment as it is.
            id = getIntent().getStringExtra("userId");
        }
        initUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    private void initUI() {
        // initTitle runs before titleRight is handed to the fragment.
        initTitle("我的套餐", false, true, null);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = NewPackOrderDetailFragment.newInstance(id,
                titleRight);
        ft.replace(R.id.frag_message, fragment, "userPackOrderDetailFragment");
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Putting the transaction on the back stack makes it the single entry that onKeyDown
        // checks for.
        ft.addToBackStack("userPackOrderDetail-fragment");
        ft.commit();
    }

    @Override
    protected void onStart() {
        // Lifecycle steps are logged at error level with an empty tag.
        Log.e("", getClass().getName() + "--onStart--");
        super.onStart();
    }

    @Override
    protected void onRestart() {
        Log.e("", getClass().getName() + "--onRestart--");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Log.e("", getClass().getName() + "--onResume--");
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isSuper = true;
        // With only the first entry left, popping it would undo the replace and leave frag_message
        // empty, so back finishes the activity instead.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            isSuper = super.onKeyDown(keyCode, event);
        }
        return isSuper;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSuper = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                isSuper = super.onOptionsItemSelected(item);
                break;
        }
        return isSuper;
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Finishes the activity for any message, whatever its what value.
            finish();
        }
    };

    @Override
    protected PageInfo trackPage() {
        String title = "我的套餐";
        String url = "/UsePackOrderDetailActivity";
        PageInfo info = new PageInfo(title, url);
        return info;
    }
}
