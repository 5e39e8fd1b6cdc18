/*
 * Shows first-run guide pages in a ViewPager with a row of dots below it. Each of the four layouts
 * is inflated into a page and paired with the ImageView at the same index in roundLayout, so that
 * container needs at least as many ImageView children as there are layouts. The selected dot is
 * the disabled one. Swiping updates it through onPageSelected, and tapping a dot moves the pager
 * to that page. If the guide_view_shown preference is already true, onCreate opens the launcher.
 */
package com.dalnebex.callteacher.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalnebex.callteacher.activity.adapter.GuideViewPagerAdapter;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity implements ViewPager.OnPageChangeListener,
		View.OnClickListener {
	private ViewPager viewpage;
	private List<View> views;
	/**
	 * The page count comes from this array, so adding a layout needs a matching dot in
	 * roundLayout.
	 */
	private int[] layoutInts = { R.layout.viewpage_guild1,
			R.layout.viewpage_guild2, R.layout.viewpage_guild3,
			R.layout.viewpage_guild4 };

	private LinearLayout linearLayout;
	private GuideViewPagerAdapter vpAdapter;

	private ImageView[] mImageViews;
	// 容纳圆点（省略号）图片的容器的数目
	private int mViewCount;
	/**
	 * Index of the dot currently marked as selected, which means it is disabled.
	 */
	private int mCurSel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 如果不是第一次使用，则进入首页
		if (PreferencesUtil.getBoolean("guide_view_shown", false, this)) {
			goHome();
			finish();
		}
		setContentView(R.layout.activity_guild);
		initViews();
	}

	/**
	 * 跳转到首页的方法
	 */
	private void goHome() {
		// 跳转
		Intent intent = new Intent(GuideActivity.this, LauncherActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 初始换成员变量
	 */
	private void initViews() {
		linearLayout = (LinearLayout) findViewById(R.id.roundLayout);
		// 装载赢加载的布局
		LayoutInflater inflater = LayoutInflater.from(this);

		views = new ArrayList<View>();
		mViewCount = layoutInts.length;
		mImageViews = new ImageView[mViewCount];// 将小圆点的图片用View数组表示
		for (int i = 0; i < layoutInts.length; i++) {
			mImageViews[i] = (ImageView) linearLayout.getChildAt(i);
			mImageViews[i].setEnabled(true);
			mImageViews[i].setOnClickListener(this);
			// The tag carries the page index that onClick reads back.
			mImageViews[i].setTag(i);
			views.add(inflater.inflate(layoutInts[i], null));

		}
		mCurSel = 0;
		// Page 0 starts selected, which is marked by disabling its dot.
		mImageViews[mCurSel].setEnabled(false);

		// 设置适配器
		vpAdapter = new GuideViewPagerAdapter(views, this);
		// 找到viewpage
		viewpage = (ViewPager) findViewById(R.id.guild_viewpage);
		// 设置页面切换监听器
		viewpage.setOnPageChangeListener(this);
		// 设置适配器
		viewpage.setAdapter(vpAdapter);
	}

	/**
	 * 设置当前的引导页
	 */
	private void setCurPoint(int index) {
		// Out-of-range indexes and the current page are ignored. For example, with four pages an
		// index of 4 or -1 returns at once.
		if (index < 0 || index > mViewCount - 1 || mCurSel == index) {
			return;
		}
		mImageViews[mCurSel].setEnabled(true);
		mImageViews[index].setEnabled(false);
		mCurSel = index;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		// 设置底部小点选中状态
		setCurPoint(arg0);
	}

	@Override
	public void onClick(View v) {
		// Only the dots are given this listener and an Integer tag, so the cast holds.
		int position = (Integer) v.getTag();
		setCurPoint(position);
		// setCurrentItem also fires onPageSelected, which then finds mCurSel already equal to the
		// index and returns.
		viewpage.setCurrentItem(position);
	}

}
