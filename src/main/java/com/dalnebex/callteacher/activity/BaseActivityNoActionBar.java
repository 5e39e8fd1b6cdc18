/*
 * Base activity for screens without an action bar: it logs each lifecycle step when not in release
 * mode, and when tracking is on it reports page start and end and lifecycle events to the tracker
 * on resume and pause. setContentView inflates the layout and, unless a subclass cleared
 * createMenu before calling it, finds the title switcher and its buttons and wraps them in a
 * MenuBar. The title switcher uses this activity as its view factory, so each title it shows is a
 * TextView styled in makeView. Subclasses supply the page identity through trackPage.
 */
package com.dalnebex.callteacher.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dalnebex.callteacher.ReleaseConfig;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.thirdcomponent.tracker.Tracker;

public abstract class BaseActivityNoActionBar extends Activity implements
		ViewSwitcher.ViewFactory {
	/**
	 * Tag shared by all lifecycle log lines, which are written only when ReleaseConfig.isRelease
	 * is false.
	 */
	private final String LIFETAG = "==activity life==";
	/**
	 * Stays null when createMenu was false at setContentView time or the layout has no menu_title
	 * view, so callers of getMenu must expect null.
	 */
	private MenuBar menu = null;
	/**
	 * Read only inside setContentView, so a subclass must change it before that call to skip the
	 * title bar, as the launcher does.
	 */
	protected boolean createMenu = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (!ReleaseConfig.isRelease) {
			Log.d(LIFETAG, getClass().getName() + "#onCreate...");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		if (!ReleaseConfig.isRelease) {
			Log.d(LIFETAG, getClass().getName() + "#onStart...");
		}
		super.onStart();
	}

	@Override
	protected void onResume() {
		if (!ReleaseConfig.isRelease) {
			Log.d(LIFETAG, getClass().getName() + "#onResume...");
		}
		super.onResume();
		// Tracking runs after the super call, and trackPage is asked again on each resume. A null
		// page skips the page event but still records lifecycle code 1.
		if (ReleaseConfig.isTrack) {
			PageInfo p = trackPage();
			if (null != p) {
				Tracker.instance(this).trackPageStart(p);
			}
			Tracker.instance(this).trackLifeCycle(1);
		}
	}

	@Override
	protected void onPause() {
		if (!ReleaseConfig.isRelease) {
			Log.d(LIFETAG, getClass().getName() + "#onPause...");
		}
		super.onPause();
		// Mirrors onResume: it ends the page that trackPage returns now and records lifecycle code
		// 2, again even when the page is null.
		if (ReleaseConfig.isTrack) {
			PageInfo p = trackPage();
			if (null != p) {
				Tracker.instance(this).trackPageEnd(p);
			}
			Tracker.instance(this).trackLifeCycle(2);
		}
	}

	@Override
	protected void onStop() {
		if (!ReleaseConfig.isRelease) {
			Log.d(LIFETAG, getClass().getName() + "#onStop...");
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (!ReleaseConfig.isRelease) {
			Log.d(LIFETAG, getClass().getName() + "#onDestroy...");
		}
		super.onDestroy();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// initMenu must run after super.setContentView because it looks up views in the layout
		// just inflated.
		if (createMenu) {
			initMenu();
		}
	}

	private void initMenu() {
		TextSwitcher menu_title = (TextSwitcher) findViewById(R.id.menu_title);
		// Only menu_title decides whether a title bar is built; the other four views are looked up
		// without checks and may be null inside the MenuBar.
		if (null != menu_title) {
			// The factory must be set before any title is shown, because the TextSwitcher builds
			// its child views from makeView.
			menu_title.setFactory(this);
			// New titles slide in from the right while the old one slides out to the left.
			Animation in = AnimationUtils.loadAnimation(this,
					R.anim.slide_in_right);
			Animation out = AnimationUtils.loadAnimation(this,
					R.anim.slide_out_left);
			menu_title.setInAnimation(in);
			menu_title.setOutAnimation(out);
			Button menu_left_btn = (Button) findViewById(R.id.menu_left);
			Button menu_right_btn = (Button) findViewById(R.id.menu_right);
			ImageView menu_refresh_btn = (ImageView) findViewById(R.id.menu_refresh);
			ProgressBar menu_pb = (ProgressBar) findViewById(R.id.menu_pb);
			menu = new MenuBar(menu_title, menu_left_btn, menu_right_btn,
					menu_pb, menu_refresh_btn);
		}
	}

	public MenuBar getMenu() {
		return menu;
	}

	/**
	 * Holds the title bar views found by initMenu. As an inner class, each instance keeps a
	 * reference to its activity.
	 */
	public class MenuBar {
		protected Button menu_left_btn;
		protected TextSwitcher menu_title;
		protected Button menu_right_btn;
		protected ProgressBar menu_pb;
		protected ImageView menu_refresh_btn;

		public MenuBar(TextSwitcher menu_title, Button menu_left_btn,
				Button menu_right_btn, ProgressBar menu_pb,
				ImageView menu_refresh_btn) {
			this.menu_left_btn = menu_left_btn;
			this.menu_title = menu_title;
			this.menu_right_btn = menu_right_btn;
			this.menu_pb = menu_pb;
			this.menu_refresh_btn = menu_refresh_btn;
		}

		public Button getMenu_left_btn() {
			return menu_left_btn;
		}

		public TextSwitcher getMenu_title() {
			return menu_title;
		}

		public Button getMenu_right_btn() {
			return menu_right_btn;
		}

		public ImageView getMenu_refresh_btn() {
			return menu_refresh_btn;
		}

		public ProgressBar getMenu_pb() {
			return menu_pb;
		}

		/**
		 * 设置标题
		 * 
		 * @param title
		 */
		public void setTitle(String title) {
			// TextSwitcher.setText switches to the other child view, so each call plays the in and
			// out animations.
			menu_title.setText(title);
		}

		public void progress(boolean isProgress) {
			// Hiding uses INVISIBLE rather than GONE, so the progress bar keeps its space and the
			// title bar does not shift.
			if (isProgress) {
				menu_pb.setVisibility(View.VISIBLE);
			} else {
				menu_pb.setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * 获取追踪的页面信息
	 * 
	 * @return
	 */
	protected abstract PageInfo trackPage();

	@Override
	public View makeView() {
		// The TextSwitcher calls this to build each of its child views, and the menu_title style
		// sets how every title looks.
		TextView textView = new TextView(this);
		textView.setTextAppearance(this, R.style.menu_title);
		return textView;
	}
}
