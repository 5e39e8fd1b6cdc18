/*
 * Shows the personal-info screen by placing a NewUserFragment into frag_message as the first
 * back-stack entry, with the title set up before the transaction. The back key finishes the
 * activity when that entry is the only one, the home item always finishes it, and other keys and
 * items go to the superclass.
 */
package com.dalnebex.callteacher.android.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.dalnebex.callteacher.activity.BaseActivity;
import com.dalnebex.callteacher.activity.fragment.NewUserFragment;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;

public class UserInfoActivity extends BaseActivity {

    private static final String TAG = "UserInfoActivity";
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
        // Returns true without adding any items.
        return true;
    }

    private void initUI() {
        initTitle("个人信息", true, false, "");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The fragment is created without arguments.
        Fragment fragment = NewUserFragment.newInstance();
        ft.replace(R.id.frag_message, fragment, "userFragment");
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Adding this first transaction to the back stack gives the count of 1 that onKeyDown
        // checks.
        ft.addToBackStack("user-fragment");
        ft.commit();
    }

    @Override
    protected void onStart() {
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
        // Popping the only entry would undo the replace and leave frag_message empty, so the
        // activity finishes instead.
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

    @Override
    protected PageInfo trackPage() {
        String title = "个人信息";
        String url = "/UserInfoActivity";
        PageInfo info = new PageInfo(title, url);
        return info;
    }
}
