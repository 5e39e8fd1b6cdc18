/*
 * Hosts the home screen: a sliding side menu with a swappable content fragment. Users without both
 * a stored login name and access token are sent to the login screen instead. On the logged-in
 * path, onCreate starts the network system, installs MenuFragment behind the content, shows the
 * saved or default content fragment, and then either shows a post-registration dialog or runs the
 * network and update check straight away. switchContent is the one path for changing content: it
 * keeps mContent, the fragment manager and the menu selection in step. Back and home presses
 * either return to SubjectFragment or toggle the menu.
 */
package com.dalnebex.callteacher.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.jxl.netframe.NetCenter;
import com.dalnebex.callteacher.ReleaseConfig;
import com.dalnebex.callteacher.activity.fragment.MenuFragment;
import com.dalnebex.callteacher.activity.fragment.RealTimeAnswerTeacherFragment;
import com.dalnebex.callteacher.activity.fragment.SubjectFragment;
import com.dalnebex.callteacher.activity.task.CheckUpdateTask;
import com.dalnebex.callteacher.android.phone.LoginMainActivity;
import com.dalnebex.callteacher.android.phone.NetworkDialogFragment;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.thirdcomponent.tracker.Tracker;
import com.dalnebex.callteacher.utils.PreferencesUtil;
import com.dalnebex.callteacher.utils.ReleaseUtils;

/**
 * 主页
 */
public class ParentActivity extends SlidingFragmentActivity {
	/**
	 * The fragment now in content_frame; switchContent compares against its class, so it must be
	 * non-null once the logged-in branch of onCreate has run.
	 */
	private Fragment mContent;
	/**
	 * Set on both branches of the logged-in path; reLoading and switchContent dereference it, so
	 * they rely on that path having run.
	 */
	private MenuFragment mMenu;
	/**
	 * Built with the no-argument constructor while the activity is created, so it posts to the
	 * main thread; loading uses it to run checkVersion there.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view is set, so this comes ahead of
		// everything else.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		// if the user has not logged in, switch to LoginMainActivity
		if (!isLogined()) {
			Intent intent = new Intent(this, LoginMainActivity.class);
			startActivity(intent);
			// Finishing keeps back on the login screen from returning here, and the rest of setup
			// is skipped, so mMenu and mContent stay null.
			finish();
		} else {
			// 启动网络系统
			LauncherActivity.startNetSystem(this);
			
			setBehindContentView(R.layout.menu_frame);
			// On first creation the menu fragment is added; after recreation the fragment manager
			// has already restored it, so it is only looked up, and adding it again would stack a
			// second copy.
			if (savedInstanceState == null) {
				mMenu = MenuFragment.newInstance();
				FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
				t.replace(R.id.menu_frame, mMenu);
				t.commit();
			} else {
				mMenu = (MenuFragment) this.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
			}
			// show shading
			initSlidingFrame();

			// Uses the same "mContent" key that onSaveInstanceState writes. With no saved
			// fragment, the screen falls back to SubjectFragment.
			if (savedInstanceState != null) {
				mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
			}
			if (mContent == null) {
				mContent = SubjectFragment.newInstance();
			}
			// Runs on every creation, so a restored fragment is put back into the content frame as
			// well as a new default.
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).commit();

			// set the Above View
			setContentView(R.layout.content_frame);

			// 判断是否显示注册成功后的答疑流程对话框
			showRegisterSuccessOrNotDialogue();
		}
	}

	// 判断是否显示注册成功后的答疑流程对话框
	private void showRegisterSuccessOrNotDialogue() {
		if (getIntent() != null) {
			String info = getIntent().getStringExtra("registerInfo");
			// Null, empty, or exactly one space counts as no registration info; any other value,
			// even two spaces, shows the dialog.
			if (info == null || "".equals(info) || " ".equals(info)) {
				loading();
				ReleaseUtils.checkUpdate(ParentActivity.this);
			} else {
				AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(this);
				View layout = LayoutInflater.from(this).inflate(R.layout.dialog_msg_config_y, null);
				TextView content = (TextView) layout.findViewById(R.id.dialog_content);
				Button tvDialogConfirm = (Button) layout.findViewById(R.id.dialog_confirm);
				content.setText(info);
				mAlertDialog.setView(layout);
				// The dialog is created before the listener so the listener can capture it and
				// dismiss it.
				final AlertDialog dialogue = mAlertDialog.create();
				// 对话框上的确认按钮监听
				tvDialogConfirm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dialogue != null) {
							dialogue.dismiss();
						}
						// The network and update check waits until the registration message is
						// confirmed, then runs as on the no-info path.
						loading();
						ReleaseUtils.checkUpdate(ParentActivity.this);
					}
				});
				dialogue.show();
			}
		} else {
			loading();
			ReleaseUtils.checkUpdate(ParentActivity.this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// 点击安卓设备上的物理按钮
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean value = false;
		// 菜单显示时点击返回键，提示是否退出
		if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()
				&& this.getSlidingMenu().isMenuShowing()) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Confirming exit shuts down the network centre before finishing; the cancel
					// button only closes the dialog.
					NetCenter.getInstance().shutDown();
					ParentActivity.this.finish();
				}
			};
			SharedPreferences sf = PreferencesUtil.getSharedPreference(this);
			String username = sf.getString("user_login_name", "");
			SpannableString ss = new SpannableString(username);
			// The stored user name is drawn in the saved theme colour, or the theme_color resource
			// when none is saved, and the confirm-exit text follows it.
			ss.setSpan(new ForegroundColorSpan(sf.getInt("PREF_KEY_THEME_COLOR", getResources().getColor(R.color.theme_color))), 0, username.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ssb.append(ss).append(getString(R.string.string_confirm_exit));
			new AlertDialog.Builder(this).setTitle(getString(R.string.string_exit_suggest)).setMessage(ssb).setIcon(R.drawable.appicon)
					.setPositiveButton(getString(R.string.string_confirm), listener).setNegativeButton(getString(R.string.string_cancel), null).show();
			// Returning true consumes the release so the default back handling does not also run.
			value = true;
		} else {
			value = super.onKeyUp(keyCode, event);
		}
		return value;
	}

	/**
	 * Never calls super, so back does not finish the activity from here; leaving the home screen
	 * goes through the exit dialog in onKeyUp.
	 */
	@Override
	public void onBackPressed() {
		// 当前显示实时答疑
		if (mContent instanceof RealTimeAnswerTeacherFragment) {
			switchContent(SubjectFragment.newInstance());
		} else {
			if (!getSlidingMenu().isMenuShowing()) {
				getSlidingMenu().showMenu();
			}
		}
	}

	/**
	 * 重新加载并刷新菜单
	 */
	public void reLoading() {
		// Repeats the network and update check, then asks the menu to reload; mMenu must already
		// be set.
		loading();
		mMenu.refresh();
	}

	private void initSlidingFrame() {
		// customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		// The menu takes two thirds of the screen width, using integer maths: 1080 px gives 720
		// px.
		sm.setBehindWidth(screenWidth * 2 / 3);
		sm.setFadeDegree(1.0f);
		sm.setFadeEnabled(true);
		// A scroll scale of zero keeps the menu still while the content slides over it.
		sm.setBehindScrollScale(0.0f);
		setSlidingActionBarEnabled(true);
		sm.setShadowWidth(20);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {
			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {
				// Grows the menu from 0.75 when closed to 1.0 when fully open, about the canvas
				// centre; half open gives 0.5 * 0.25 + 0.75 = 0.875.
				float scale = (float) (percentOpen * 0.25 + 0.75);
				canvas.scale(scale, scale, canvas.getWidth() / 2, canvas.getHeight() / 2);
			}
		});
	}

	/**
	 * judging whether have been logged, which act on when tha app open, which mean if logined, then not display the login page, or redirecting to login
	 * page.
	 * 
	 * @return true mean have been logged in, else hasn't been logged in
	 */
	private boolean isLogined() {
		SharedPreferences pref = getSharedPreferences("userInform", MODE_PRIVATE);
		String username = pref.getString("user_login_name", "");
		String accessToken = pref.getString("access_token", "");
		boolean result = false;
		// Both values must be non-empty; a missing key reads as "", so either one absent means
		// logged out.
		if (!username.isEmpty() && !accessToken.isEmpty()) {
			result = true;
		}
		return result;
	}

	/**
	 * 检查手机是否已连接网络，未连接则启动NetworkDialogFragment；已连接则检查版本
	 */
	private void loading() {
		// Without a network, a dialog tagged "networkissue" is shown through the platform fragment
		// manager, not the support one, and no update check runs.
		if (!NetworkDialogFragment.isMobileNetworkAvailable(this)) {
			NetworkDialogFragment errorPrompt = new NetworkDialogFragment();
			errorPrompt.show(getFragmentManager(), "networkissue");
		} else {
			// The worker thread only posts checkVersion back through handler, so CheckUpdateTask
			// is always created and executed on the main thread.
			new Thread() {
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// check the version
							checkVersion();
						}
					});
				}
			}.start();
		}
	}

	/**
	 * check the version
	 * 
	 */
	private void checkVersion() {
		// Reads the user's opt-out flag; when it is true, no update check starts.
		boolean noAskingUpdate = getSharedPreferences("userInform", MODE_PRIVATE).getBoolean("no_asking_for_new_update", false);
		if (!noAskingUpdate) {
			new CheckUpdateTask(this, false).execute();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same key onCreate reads, so recreation restores the same content
		// screen.
		getSupportFragmentManager().putFragment(outState, "mContent", mContent);
	}

	public void switchContent(Fragment fragment) {
		// Same class means the existing instance stays and the new one is discarded; only the menu
		// closes.
		if (fragment.getClass().getName().equals(mContent.getClass().getName())) {
			getSlidingMenu().showContent();
		} else {
			// Matches by substring of the class name: Subject selects menu entry 0, History 3,
			// About 6, and any other fragment leaves the selection unchanged.
			if (fragment.getClass().getName().contains("SubjectFragment")) {
				mMenu.select(0);
			} else if (fragment.getClass().getName().contains("HistoryFragment")) {
				mMenu.select(3);
			} else if (fragment.getClass().getName().contains("AboutFragment")) {
				mMenu.select(6);
			}
			// mContent is updated before the commit so later comparisons and onSaveInstanceState
			// see the new fragment.
			mContent = fragment;
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
			getSlidingMenu().showContent();
		}
	}

	/**
	 * 打开菜单
	 */
	public void openMenu() {
		getSlidingMenu().showMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 点击标题栏的logo，切换菜单或内容
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// 当前显示实时答疑
			if (mContent instanceof RealTimeAnswerTeacherFragment) {
				switchContent(SubjectFragment.newInstance());
			} else {
				if (getSlidingMenu().isMenuShowing()) {
					getSlidingMenu().showContent();
				} else {
					getSlidingMenu().showMenu();
				}
			}
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Page and lifecycle tracking run only when ReleaseConfig.isTrack is set; each page start
		// here pairs with the page end in onPause.
		if (ReleaseConfig.isTrack) {
			Tracker.instance(this).trackPageStart(new PageInfo(getString(R.string.string_tracker_homepage), "/homepage"));
			Tracker.instance(this).trackLifeCycle(1);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (ReleaseConfig.isTrack) {
			Tracker.instance(this).trackPageEnd(new PageInfo(getString(R.string.string_tracker_homepage), "/homepage"));
			Tracker.instance(this).trackLifeCycle(2);
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
