/*
 * Hosts the change-password screen. NewUserChangePasswordFragment is placed in frag_message as the
 * first back-stack entry and receives this activity's handler, through which it can show or hide
 * the title-bar progress bar. The title bar is built in onResume. Its back view finishes the
 * activity through onClick, as do the home item and the back key when only that entry is left.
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
import android.view.View;

import com.dalnebex.callteacher.activity.BaseActivity;
import com.dalnebex.callteacher.activity.fragment.NewUserChangePasswordFragment;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;

public class UserChangePasswordActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "UserChangePasswordActivity";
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
        return true;
    }

    private void initUI() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The fragment gets handler, so its messages reach the title bar on the main thread where
        // the handler was created.
        Fragment fragment = NewUserChangePasswordFragment.newInstance(id, handler);
        ft.replace(R.id.frag_message, fragment, "userChangePasswordFragment");
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.addToBackStack("userChangePassword-fragment");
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
        // titleBack is given its listener only after initTitle, and both steps repeat on every
        // resume.
        initTitle("返回", "修改密码", false);
        titleBack.setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isSuper = true;
        // With only the fragment's entry left, back closes the activity instead of popping to an
        // empty container.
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

    // 0: 显示标题栏进度条, 1: 隐藏
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every what value is printed; values other than 0 and 1 change nothing.
            System.out.println("msg----" + msg.what);
            switch (msg.what) {
                case 0:
                    titleProgressBar.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    titleProgressBar.setVisibility(View.GONE);
                    break;
            }
        }

    };

    @Override
    protected PageInfo trackPage() {
        String title = "修改密码";
        String url = "/UserChangePasswordActivity";
        PageInfo info = new PageInfo(title, url);
        return info;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only a view whose id is back_btn is handled.
            case R.id.back_btn:
                finish();
                break;
        }
    }
}
