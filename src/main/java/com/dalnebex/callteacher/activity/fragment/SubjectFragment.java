/*
 * Shows the home grid of subjects for the grade the user picked, and lets the user either open a
 * live-answer screen for one subject or ask the server to queue a teacher automatically. Grades
 * and subjects are first drawn from JSON cached in shared preferences and then refreshed over the
 * network through NetCenter, and each successful fetch rewrites the cache. The selected grade
 * lives in the "userInform" preferences. The title popup writes it, loadSubject and the queue task
 * read it, and the title text is rebuilt from it. The automatic path runs in order: pick a
 * subject, check the account balance, post to the queue endpoint, then store the returned serial
 * number and open the whiteboard.
 */
package com.dalnebex.callteacher.activity.fragment;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jxl.netframe.AsyncHttpResponseHandler;
import com.jxl.netframe.NetCenter;
import com.jxl.netframe.RequestParameter;
import com.dalnebex.answeronline.android.utils.PaintServiceConnection;
import com.dalnebex.callteacher.activity.CompressAsyncHttpResponseHandler;
import com.dalnebex.callteacher.activity.DalneBexCardProductActivity;
import com.dalnebex.callteacher.activity.ParentActivity;
import com.dalnebex.callteacher.activity.RealTimeAnswerTeacherActivity;
import com.dalnebex.callteacher.activity.adapter.GradeAdapter;
import com.dalnebex.callteacher.activity.adapter.SubjectChoiceAdapter;
import com.dalnebex.callteacher.activity.dispatcher.DispatcherCenter;
import com.dalnebex.callteacher.activity.dispatcher.UpdateListener;
import com.dalnebex.callteacher.android.phone.LoginActivity;
import com.dalnebex.callteacher.datastructure.Grade;
import com.dalnebex.callteacher.datastructure.GradeInfo;
import com.dalnebex.callteacher.datastructure.Subject;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.parser.BalanceCheckParser;
import com.dalnebex.callteacher.parser.GradeParser;
import com.dalnebex.callteacher.parser.RemoteException;
import com.dalnebex.callteacher.parser.SubjectParser;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.AlertUtils;
import com.dalnebex.callteacher.utils.DensityUtil;
import com.dalnebex.callteacher.utils.HttpUtils;
import com.dalnebex.callteacher.utils.IDUtils;
import com.dalnebex.callteacher.utils.PreferencesUtil;
import com.dalnebex.callteacher.widget.MessageDialogYesNo;

import java.util.HashMap;
import java.util.List;

/**
 * Listens for dispatcher updates so that a "SUBJECT" event reloads the grid. Its
 * View.OnClickListener implementation is empty, because the back button's listener is replaced in
 * initActionBar.
 */
public class SubjectFragment extends BaseFragment implements View.OnClickListener, UpdateListener {

	/**
	 * Log tag built from the runtime class name.
	 */
	private final String TAG = getClass().getName().toString();

	private GridView mGridView;

	/**
	 * Subject last matched in autoSettle. It is used to preselect that subject the next time the
	 * chooser opens.
	 */
	private Subject currentSubject = null;

	private SubjectChoiceAdapter mAdapter;

	private ActionBar.OnNavigationListener mOnNavigationListener;

	private GradeAdapter gradeAdapter;
	private TextView titleView;

	/**
	 * Id of the latest subject request, kept so onDestroyView can cancel it. It is overwritten by
	 * every loadSubject call that actually sends a request.
	 */
	private int SUB_RPID = 17;

	/**
	 * Popup width in dp. Both the popup size and the horizontal offset that centres it are derived
	 * from this value.
	 */
	private static final float POPWINDOW_WIDTH_DP = 150.0f;

	private PopupWindow popupWindow;

	/**
	 * Progress layout, which is hidden as soon as the view is built.
	 */
	private View probar;

	/**
	 * Empty-state view. loadSubject hides it before each request and shows it again only when the
	 * server returns an empty subject list.
	 */
	private View noTeacherTip;

	/**
	 * Back button handler, which closes the whole hosting activity rather than popping the
	 * fragment.
	 */
	private View.OnClickListener onback = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			getActivity().finish();
		}

	};

	@Override
	public void onDestroyView() {
		try {
			getActivity().setProgressBarIndeterminateVisibility(false);
			// Passing a null callback stops grade navigation events from reaching the listener
			// after the view is gone.
			getActivity().getActionBar().setListNavigationCallbacks(gradeAdapter, null);
			NetCenter.getInstance().cancel(SUB_RPID);
			// CHECKID stays -1 until a balance check has been sent.
			NetCenter.getInstance().cancel(CHECKID);
		} catch (Exception e) {
			Log.d("", "server not start");
		}
		// Unregisters the listener added in onCreateView, so dispatcher updates do not reach a
		// destroyed view.
		DispatcherCenter.getInstance().removeSubjectListener(this);
		super.onDestroyView();

	}

	public static SubjectFragment newInstance() {
		SubjectFragment fg = new SubjectFragment();
		return fg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this flag the fragment's onCreateOptionsMenu is never called, and the
		// auto-settle action would not appear.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	private View root;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The order matters. initView creates mAdapter before loadLocalSubject fills it, and
		// initActionBar builds the popup and gradeAdapter before loadLocalGrade fills that.
		super.onCreateView(inflater, container, savedInstanceState);
		View layout = inflater.inflate(R.layout.fragment_subject, container, false);
		DispatcherCenter.getInstance().registerSubjectListener(this);
		initView(layout);
		initActionBar();
		loadLocalSubject();

		loadLocalGrade();
		// Cached data is shown first. The network fetch only refreshes the grade cache and then
		// re-renders it.
		loadGrades();
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The subject fetch waits until the activity exists because it uses getActivity() for
		// preferences and the progress indicator.
		super.onActivityCreated(savedInstanceState);
		loadSubject();
	}

	/**
	 * Replaces the action bar with a custom view that holds a back button and a clickable title,
	 * and that title opens the grade popup.
	 */
	private void initActionBar() {
		View view = getActivity().getLayoutInflater().inflate(R.layout.item_top_menu, null);
		TextView back = (TextView) view.findViewById(R.id.back_btn);
		titleView = (TextView) view.findViewById(android.R.id.title);
		back.setText("返回");

		ActionBar bar = getActivity().getActionBar();

		back.setOnClickListener(this);
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayUseLogoEnabled(false);
		bar.setHomeButtonEnabled(false);

		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT,
				Gravity.CENTER);
		bar.setCustomView(view, lp);
		// setDisplayOptions replaces every display flag at once, leaving only the custom view
		// shown.
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		setTitleText();

		// This replaces the listener set a few lines above, so pressing back finishes the
		// activity.
		back.setOnClickListener(onback);

		titleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Toggles the popup. The title is refreshed before showing so it matches the
				// stored grade.
				if (!popupWindow.isShowing()) {
					setTitleText();
					int pxW = DensityUtil.dip2px(getActivity(), POPWINDOW_WIDTH_DP);
					// The horizontal offset is half of the screen width left over beside the
					// popup. For example, a 1080px screen with 150dp at density 3 gives 450px, so
					// xOff is (1080 − 450) / 2 = 315.
					int xOff = (getActivity().getResources().getDisplayMetrics().widthPixels - pxW) / 2;
					popupWindow.showAsDropDown(v, xOff, 0);
				} else {
					popupWindow.dismiss();
				}
			}

		});

		// This must run before loadLocalGrade, because it creates gradeAdapter.
		buildPopupWindow();
	}

	/**
	 * Builds the title as the homepage string, followed by "-" and the grade name when one is
	 * stored. With no grade stored, only the homepage string is shown.
	 */
	private void setTitleText() {
		SharedPreferences pref = getActivity().getSharedPreferences("userInform", Context.MODE_PRIVATE);
		String currentGrade = pref.getString("PREF_KEY_ANSWER_GRADE_NAME", "");
		titleView.setText(getString(R.string.string_homepage) +( TextUtils.isEmpty(currentGrade) ? "" : ("-" + currentGrade)));
	}

	/**
	 * Builds the grade dropdown: a ListView backed by gradeAdapter inside a fixed-width popup.
	 * Picking a row saves the grade and reloads subjects.
	 */
	private void buildPopupWindow() {
		ListView listView = new ListView(getActivity());
		gradeAdapter = new GradeAdapter(getActivity());
		listView.setAdapter(gradeAdapter);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		listView.setLayoutParams(params);
		listView.setCacheColorHint(0);
		listView.setVerticalFadingEdgeEnabled(false);
		listView.setVerticalScrollBarEnabled(false);

		popupWindow = new PopupWindow(DensityUtil.dip2px(getActivity(), POPWINDOW_WIDTH_DP), ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(listView);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.toast_frame));
		// A focusable popup takes key and touch input while it is open.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(false);

		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {

				// Dismissing by any route, including after a selection, brings the title up to
				// date with the stored grade.
				setTitleText();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int itemPosition, long arg3) {
				// Guards against positions outside the adapter's range.
				if (itemPosition < gradeAdapter.getCount() && itemPosition >= 0) {
					Grade grade = (Grade) gradeAdapter.getItem(itemPosition);
					SharedPreferences pref = getActivity().getSharedPreferences("userInform", Context.MODE_PRIVATE);
					// Writes the grade in four forms. The int "gradeID" is read by the queue task,
					// "PREF_KEY_ANSWER_GRADE" is read by loadSubject, and
					// "PREF_KEY_ANSWER_GRADE_NAME" is used for the title.
					pref.edit().putInt("gradeID", grade.getGradeId()).putString("grade_name", grade.getName())
							.putString("PREF_KEY_ANSWER_GRADE", String.valueOf(grade.getGradeId()))
							.putString("PREF_KEY_ANSWER_GRADE_NAME", grade.getName()).commit();
					// Subjects are refetched for the new grade before the popup closes.
					loadSubject();
					popupWindow.dismiss();
				}
			}

		});

	}

	/**
	 * Fetches the grade list. The parser only stores the raw body and returns null, so onFinished
	 * ignores its argument and re-renders through loadLocalGrade instead.
	 */
	private void loadGrades() {
		RequestParameter rq = RequestParameter.build("http://qa.example/grades");
		NetCenter.getInstance().get(rq, new AsyncHttpResponseHandler<GradeInfo>() {

			@Override
			public void onCanceled(RequestParameter arg0) {
			}

			@Override
			public void onCompleted(RequestParameter arg0) {
			}

			@Override
			public void onDownBufferd(RequestParameter arg0, long arg1, long arg2) {
			}

			@Override
			public void onFailed(RequestParameter arg0, Exception arg1) {
			}

			@Override
			public void onFinished(RequestParameter arg0, GradeInfo arg1) {
				try {
					// getActivity() may be null if the fragment has detached by the time the
					// response arrives. That failure is caught here.
					loadLocalGrade();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onRetry(RequestParameter arg0, int arg1, Exception arg2) {
			}

			@Override
			public void onUpBufferd(RequestParameter arg0, long arg1, long arg2) {
			}

			@Override
			public GradeInfo parser(String arg0) throws Exception {
				try {
					SharedPreferences pref = getActivity().getSharedPreferences("userInform", Context.MODE_PRIVATE);
					// The raw response is stored whether or not it parses. loadLocalGrade later
					// deletes it if GradeParser rejects it.
					pref.edit().putString("grade_date", arg0).commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

		});

	}

	private void initView(View layout) {
		mGridView = (GridView) layout.findViewById(R.id.gv_subject);
		noTeacherTip = layout.findViewById(R.id.tv_empty_data);
		probar = layout.findViewById(R.id.ll_progress);
		probar.setVisibility(View.GONE);
		root = layout.findViewById(R.id.rl_root);
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		final int screenWidth = dm.widthPixels;
		Log.e("", "oncreate:" + dm.widthPixels);
		// Each grid cell is given half the screen width in pixels. For example, a 1080px screen
		// passes 540.
		mAdapter = new SubjectChoiceAdapter(getActivity(), screenWidth / 2);
		mGridView.setAdapter(mAdapter);
		{
			TypedArray attrTypeArray = getActivity().getTheme().obtainStyledAttributes(R.styleable.AppTheme);
			// Reads the grid selector from the theme, and uses the orange home-menu selector when
			// the theme leaves that attribute unset.
			int resID = attrTypeArray.getResourceId(5, R.drawable.selector_home_menu_orange);
			// The TypedArray must be recycled once the id has been read.
			attrTypeArray.recycle();
			mGridView.setSelector(resID);
		}
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Saves the tapped subject so the answer screen that opens next can read its id
				// and name.
				Subject sb = (Subject) arg0.getItemAtPosition(arg2);
				PreferencesUtil.getSharedPreference(getActivity()).edit()
						.putString("PREF_KEY_CURRENT_SUBJECT_ID", sb.getId())
						.putString("PREF_KEY_CURRENT_SUBJECT_NAME", sb.getName()).commit();
				Intent intent = new Intent(getActivity(), RealTimeAnswerTeacherActivity.class);
				getActivity().startActivity(intent);
			}
		});
	}

	/**
	 * Fills the grid from the subject JSON cached by loadSubject's parser, so subjects show before
	 * the network responds. An empty or missing cache leaves the grid untouched.
	 */
	private void loadLocalSubject() {
		try {
			SharedPreferences pref = getActivity().getSharedPreferences("userInform", Context.MODE_PRIVATE);
			String subJson = pref.getString("PREF_KEY_SUBJECT_JSON", "");
			if (!TextUtils.isEmpty(subJson)) {
				try {
					List<Subject> subs = new SubjectParser().parse(subJson);
					mAdapter.setData(subs);
					mAdapter.notifyDataSetChanged();
				} catch (RemoteException ex) {
					pref.edit().remove("PREF_KEY_SUBJECT_JSON").commit();// 如果本地科目错误就删除
					Log.d(TAG, "load local suject json error!" + ex.getMessage());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only refreshes the title from the stored grade name.
	 */
	private void changeGrade() {
		setTitleText();
	}

	/**
	 * please check adapter is init.
	 */
	private void loadLocalGrade() {
		// Works only after buildPopupWindow has created gradeAdapter. Without it, the
		// NullPointerException is caught by the outer catch and the cached grades are not shown.
		try {
			SharedPreferences pref = PreferencesUtil.getSharedPreference(getActivity());
			String gradeJson = pref.getString("grade_date", "");
			if (!TextUtils.isEmpty(gradeJson)) {
				try {
					List<Grade> subs = new GradeParser().parse(gradeJson);
					gradeAdapter.setData(subs);
					changeGrade();
					gradeAdapter.notifyDataSetChanged();
				} catch (RemoteException ex) {
					pref.edit().remove("grade_date").commit();// 如果本地年级错误就删除
					Log.d(TAG, "load local grade json error!" + ex.getMessage());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests subjects for the stored grade id. If no grade has been chosen yet, nothing is sent
	 * and the progress indicator is not turned on.
	 */
	private void loadSubject() {
		try {
			noTeacherTip.setVisibility(View.GONE);
			String gradeID = getActivity().getSharedPreferences("userInform", Context.MODE_PRIVATE).getString("PREF_KEY_ANSWER_GRADE", "");
			if (!TextUtils.isEmpty(gradeID)) {
				getActivity().setProgressBarIndeterminateVisibility(true);
				RequestParameter rp = RequestParameter.build("http://qa.example/subjects");
				// 年级
				rp.put("gradeId", gradeID);
				// The id is kept so onDestroyView can cancel this request.
				SUB_RPID = rp.allocateID();
				NetCenter.getInstance().get(rp, new CompressAsyncHttpResponseHandler<List<Subject>>(getActivity()) {

					@Override
					protected List<Subject> cOnParser(String arg0) throws Exception {
						// The body is parsed before it is cached, so a body the parser rejects
						// throws here and never replaces the cached JSON.
						List<Subject> list = new SubjectParser().parse(arg0);
						try {
							SharedPreferences pref = getActivity().getSharedPreferences("userInform", Context.MODE_PRIVATE);
							pref.edit().putString("PREF_KEY_SUBJECT_JSON", arg0).commit();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return list;
					}

					@Override
					protected void cOnFinished(RequestParameter arg0, List<Subject> arg1) {
						try {
							mAdapter.setData(arg1);
							mAdapter.notifyDataSetChanged();
							// An empty list still clears the grid first, and then the empty-state
							// tip is shown.
							if (arg1.size() == 0) {
								noTeacherTip.setVisibility(View.VISIBLE);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					protected void cOnFailed(RequestParameter arg0, Exception arg1) {
						try {
							AlertUtils.showToast(getActivity(), getString(R.string.net_error));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					protected void cOnCompleted(RequestParameter arg0) {
						try {
							// Runs after both success and failure, turning off the indicator that
							// was turned on before the request.
							getActivity().setProgressBarIndeterminateVisibility(false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the "system teacher" action, which is always shown in the action bar and leads to
		// autoSettle.
		menu.add(0, R.id.action_settle_teacher, 0, R.string.system_teacher).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settle_teacher) {
			autoSettle();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Does nothing when the fragment is detached or the host is not a ParentActivity.
	 */
	private void switchFragment(Fragment fragment) {
		if (getActivity() == null)
			return;
		if (getActivity() instanceof ParentActivity) {
			ParentActivity ha = (ParentActivity) getActivity();
			ha.switchContent(fragment);
		}
	}

	/**
	 * Shows a single-choice dialog of subject names and runs a balance check for the chosen one.
	 * With no subjects loaded, it only shows a toast.
	 */
	private void autoSettle() {
		if (mAdapter.getCount() >= 1) {
			final List<Subject> list = mAdapter.getData();
			int currentIndex = -1;
			final String[] items = new String[list.size()];
			for (int i = 0; i != list.size(); i++) {
				Subject subject = list.get(i);
				items[i] = subject.getName();
				// When nothing was chosen before, the first subject matches, so it becomes
				// currentSubject and any later subject must match its id. For example, with [A, B,
				// C] and no prior choice, index 0 is preselected. If B was chosen before, index 1
				// is preselected. If no id matches, the index stays -1 and nothing is preselected.
				if (currentSubject == null || subject.getId().equals(currentSubject.getId())) {
					currentIndex = i;
					currentSubject = subject;
				}

			}
			// A one-element array lets the anonymous listener update the choice, since a local int
			// captured by it would have to be final.
			final int[] selected = new int[] { currentIndex };
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					selected[0] = which;

				}
			};
			new AlertDialog.Builder(getActivity()).setTitle("系统自动安排老师").setSingleChoiceItems(items, currentIndex, listener)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// With no preselection and no tap, the choice stays -1 and confirming
							// does nothing.
							if (selected[0] >= 0) {
								checkBalance(list.get(selected[0]));
							}
						}
					}).setNegativeButton("取消", null).show();
		} else {
			AlertUtils.showToast(getActivity(), getString(R.string.string_catch_subject_failed));
		}
	}

	/**
	 * Id of the latest balance request, -1 until one is sent.
	 */
	private int CHECKID = -1;

	/**
	 * Asks the account service whether the user can afford a session, sending the stored username
	 * and access token. Only a true result starts the queue task.
	 */
	private void checkBalance(final Subject subject) {
		getActivity().setProgressBarIndeterminateVisibility(true);
		RequestParameter rp = RequestParameter.build("https://account.example/app/user/answeronlineblance");
		// The freshly allocated id is both assigned to the request and remembered, so
		// onDestroyView can cancel it.
		rp.setId(CHECKID = IDUtils.getInstance().allocateID());
		rp.put("username", PreferencesUtil.getUserName(getActivity()));
		rp.put("access_token", PreferencesUtil.getAccessToken(getActivity()));
		NetCenter.getInstance().get(rp, new CompressAsyncHttpResponseHandler<Boolean>(getActivity()) {

			@Override
			protected Boolean cOnParser(String arg0) throws Exception {
				Boolean result = new BalanceCheckParser().parse(arg0);
				return result;
			}

			@Override
			protected void cOnFinished(RequestParameter arg0, Boolean arg1) {
				try {
					// A false result shows a recharge prompt centred on root. Confirming opens the
					// card-purchase screen, and the return skips the queue task.
					if (!arg1) {
						SpannableStringBuilder ssb = new SpannableStringBuilder();
						ssb.append(getString(R.string.string_ozingcion_limit_tip));

						MessageDialogYesNo dialog = new MessageDialogYesNo(getActivity());
						dialog.build(new MessageDialogYesNo.MessageDialogListener() {

							@Override
							public void confirm() {
								Intent intent = new Intent();
								intent.setClass(getActivity(), DalneBexCardProductActivity.class);
								startActivity(intent);
							}

							@Override
							public void cancel() {
							}

						}, getString(R.string.string_goto_charge), getString(R.string.string_charge_nothing)).setContent(ssb).showAtLocation(
								root, Gravity.CENTER, 0, 0);

						return;
					}
					// A passed check starts the queue request on a background thread for the
					// chosen subject.
					new OpenWhiteBoardTaskByAutoSettleTeacher().execute(subject);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void cOnFailed(RequestParameter arg0, Exception arg1) {
				try {
					AlertUtils.showToast(getActivity(), arg1.getMessage());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void cOnCompleted(RequestParameter arg0) {
				try {
					getActivity().setProgressBarIndeterminateVisibility(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

	/**
	 * Shows a one-item checkbox dialog. Each toggle writes "no_asking_for_new_update" straight
	 * away, so there is no separate save step.
	 */
	private void setting() {
		final SharedPreferences pref = getActivity().getSharedPreferences("userInform", Context.MODE_PRIVATE);
		boolean noasking = pref.getBoolean("no_asking_for_new_update", false);
		DialogInterface.OnMultiChoiceClickListener listener = new DialogInterface.OnMultiChoiceClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1, boolean arg2) {
				pref.edit().putBoolean("no_asking_for_new_update", arg2).commit();
			}
		};
		String[] items = new String[] { "不提示升级" };
		boolean[] checkedItems = new boolean[] { noasking };
		new AlertDialog.Builder(getActivity()).setTitle("设置").setMultiChoiceItems(items, checkedItems, listener).setNegativeButton("关闭", null)
				.show();
	}

	/**
	 * After confirmation, removes the stored access token and login name, opens the login screen
	 * and finishes the current activity.
	 */
	private void logout() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences pref = getActivity().getSharedPreferences("userInform", Context.MODE_PRIVATE);
				pref.edit().remove("access_token").remove("user_login_name").commit();
				startActivity(new Intent(getActivity(), LoginActivity.class));
				getActivity().finish();
			}
		};
		new AlertDialog.Builder(getActivity()).setTitle("确定要登出吗").setPositiveButton("确定", listener).setNegativeButton("取消", null).show();
	}

	/**
	 * Joins the answer queue for one subject. The result is a serial number on success, or one of
	 * the two negative codes below.
	 */
	private class OpenWhiteBoardTaskByAutoSettleTeacher extends AsyncTask<Subject, Void, Integer> {
		/**
		 * A response body of exactly "-1" maps to this code.
		 */
		final int TEACHER_OFFLINE = -1;
		/**
		 * Any failure in doInBackground, including a body that is not an integer, is reported with
		 * this code.
		 */
		final int ANSWER_ID_GET_ERROR = -2;
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("请稍等, 努力中...");
			dialog.setIndeterminate(true);
			// The dialog can be cancelled or hidden. The request keeps running either way, and
			// onPostExecute still handles its result.
			dialog.setCancelable(true);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "隐藏", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInter, int whichButton) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			});
			dialog.show();
		}

		@Override
		protected void onPostExecute(Integer value) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// The fragment may have detached while the request ran, and every branch below needs
			// an activity.
			if (getActivity() == null) {
				return;
			}
			if (value == TEACHER_OFFLINE) {
				AlertUtils.showToast(getActivity(), "所有老师都不在线，请稍候再试");
			} else if (value == ANSWER_ID_GET_ERROR) {
				AlertUtils.showToast(getActivity(), "服务器貌似出了点问题，请稍候再试");
			} else {
				SharedPreferences pref = getActivity().getSharedPreferences("userInform", Context.MODE_PRIVATE);
				// Any value other than the two error codes is treated as the answer serial number
				// and saved before the whiteboard opens.
				pref.edit().putInt("answerSerialNumber", value).commit();
				PaintServiceConnection paintServiceConnection = new PaintServiceConnection(getActivity());
				paintServiceConnection.openWhiteboard(0);

			}
		}

		@Override
		protected Integer doInBackground(Subject... params) {
			Integer integer;
			try {
				Subject suebjctTemp = params[0];

				SharedPreferences pref = getActivity().getSharedPreferences("userInform", Context.MODE_PRIVATE);
				// The grade is read from the int key written by the grade popup. If none is
				// stored, it is sent as "-1".
				String gradeId = String.valueOf(pref.getInt("gradeID", -1));
				String subjectId = String.valueOf(params[0].getId());
				String username = pref.getString("username", "");

				// Clears the teacher fields and records the subject before the request, so later
				// screens see this subject even if queueing fails.
				pref.edit().putString("teacherName", "").putString("teacherPic", "").putString("portrait", "").putString("subjectId", subjectId)
						.putString("subjectName", suebjctTemp.getName()).commit();

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("gradeId", gradeId);
				map.put("subjectId", subjectId);
				map.put("username", username);
				map.put("answerType", "charge");

				String respones = HttpUtils.executePostRequest("http://qa.example/qa/queue/line", map);

				if (respones != null && respones.equals("")) {
				}
				// Throws for a null or non-numeric body, and the catch below turns that into
				// ANSWER_ID_GET_ERROR.
				integer = Integer.valueOf(respones);

			} catch (Exception e) {
				Log.d(getClass().getName(), "enter white board error", e);
				integer = ANSWER_ID_GET_ERROR;
			}

			return integer;
		}
	}

	@Override
	public void update(String key, Object extra) {
		Log.e("", "subjectfragment update " + key);
		if ("SUBJECT".equals(key)) {
			mHandler.sendEmptyMessage(MSG_NET_SUBJECT);
		}
	}

	public final int MSG_LOCAL_SUBJECT = 34;
	public final int MSG_NET_SUBJECT = 35;
	/**
	 * Handles MSG_NET_SUBJECT by refreshing the title and refetching subjects, so both follow the
	 * latest stored grade.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			// The superclass call goes through normal message handling, and then the switch below
			// runs for the same message.
			super.dispatchMessage(msg);
			try {
				switch (msg.what) {
				case MSG_NET_SUBJECT: {
					changeGrade();
					loadSubject();
				}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	@Override
	protected PageInfo trackPage() {
		// Reports this screen to the tracker under its name string and the "/subject" path.
		return new PageInfo(getString(R.string.string_tracker_subject), "/subject");
	}

}
