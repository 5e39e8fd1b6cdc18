/*
 * Shows a ranking list in a popup filled from a FriendsAnswerAdapter. The constructor inflates the
 * popup_vertical layout as content. show prepares the window, binds the adapter to the ListView
 * and places the window at fixed coordinates. setOnDismissListener routes the window's own dismiss
 * callback to onDismiss, which passes it on to the caller's listener.
 */
package com.dalnebex.answeronline.android.popwindow;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import com.dalnebex.answeronline.android.adapter.FriendsAnswerAdapter;
import com.dalnebex.callteacher.mobile.R;

/**
 * 点评排行榜显示！
 * 
 */
public class RelativelyAction extends PopupWindows implements PopupWindow.OnDismissListener {
	private View mRootView;
	private ImageView mArrowUp, mArrowDown;
	private LayoutInflater mInflater;
	private Context mContext;

	private ScrollView mScroller;
	private OnDismissListener mDismissListener;

	private boolean mDidAction;

	private int mAnimStyle;

	private int rootWidth = 0;

	private final int RANKITEM_HEIGHT = 72; // 每个item的高度
	private final int DISTANCE = 25;
	public final static int ANIM_GROW_FROM_LEFT = 1;
	public final static int ANIM_GROW_FROM_RIGHT = 2;
	public final static int ANIM_GROW_FROM_CENTER = 3;
	public final static int ANIM_REFLECT = 4;
	public final static int ANIM_AUTO = 5;

	private FriendsAnswerAdapter friendsAnswerAdapte;

	public RelativelyAction(Context context,
			FriendsAnswerAdapter FriendsAnswerAdapte) {
		super(context);
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout must contain the ListView01 and tracks views that show later looks up in
		// mRootView.
		setRootViewId(R.layout.popup_vertical);
		// Default style; setAnimStyle replaces it with one of the ANIM_ constants.
		mAnimStyle = ANIM_AUTO;
		this.friendsAnswerAdapte = FriendsAnswerAdapte;

	}

	/**
	 * 初始化排行榜Ui！
	 */
	public void setRootViewId(int id) {
		// Calling this again replaces the content view, and show then searches the new root.
		mRootView = (ViewGroup) mInflater.inflate(id, null);
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(mRootView);
	}

	public void setAnimStyle(int mAnimStyle) {
		this.mAnimStyle = mAnimStyle;
	}

	/**
	 * 展现答疑榜窗口
	 * 
	 * @param anchor
	 *            this view will be used for positioning the popup
	 */
	public void show(View anchor) {
		preShow();
		ListView listview = (ListView) mRootView.findViewById(R.id.ListView01);
		int itemCount = friendsAnswerAdapte.getCount();
		LinearLayout ll = (LinearLayout) mRootView.findViewById(R.id.tracks);
		ViewGroup.LayoutParams listparams=ll.getLayoutParams();
		ViewGroup.LayoutParams llparams=listview.getLayoutParams();
			
		listview.setAdapter(friendsAnswerAdapte);
		// Rows do not take focus, so the ListView itself receives row clicks; multiple-choice mode
		// lets several rows be checked at once.
		listview.setItemsCanFocus(Boolean.FALSE);
		listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// With NO_GRAVITY the x and y offsets are measured from the top-left of the window, not
		// from the anchor's position; the anchor only supplies the window token.
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, 601, 220);

	}


	/**
	 * 关闭按钮Listener
	 * 
	 * @param listener
	 */
	public void setOnDismissListener(OnDismissListener listener) {
		// Registers this object through the inherited PopupWindow.OnDismissListener overload, then
		// keeps the caller's listener for onDismiss.
		setOnDismissListener(this);

		mDismissListener = listener;
	}

	@Override
	public void onDismiss() {
		// Passes the event on only when a listener is set and mDidAction is false.
		if (!mDidAction && mDismissListener != null) {
			mDismissListener.onDismiss();
		}
	}

	/**
	 * 点击某个条目列！
	 * 
	 */
	public interface OnActionItemClickListener {
		/**
		 * Receives the popup, the row position and an action id.
		 */
		public abstract void onItemClick(RelativelyAction source, int pos,
				int actionId);
	}

	/**
	 * 关闭时触发！
	 * 
	 */
	public interface OnDismissListener {
		public abstract void onDismiss();
	}

}
