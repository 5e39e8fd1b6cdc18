/*
 * Lets the user pick a grade and then a subject before opening AnswerDelayActivity. The chosen
 * grade's id and name live in the "userInform" preferences, which every part of the screen shares:
 * the title reads the name, loadSubject reads the id, and the grade popup and the first grade load
 * write both. initView builds the subject grid and the grade popup, then starts both loads.
 * Picking a grade saves it, reloads the subjects and closes the popup. Picking a subject opens the
 * next screen with its id.
 */
package com.dalnebex.callteacher.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.jxl.netframe.NetCenter;
import com.jxl.netframe.RequestParameter;
import com.dalnebex.callteacher.activity.adapter.GradeAdapter;
import com.dalnebex.callteacher.activity.adapter.SubjectChoiceAdapter;
import com.dalnebex.callteacher.datastructure.Grade;
import com.dalnebex.callteacher.datastructure.Subject;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.net.HTTPURL;
import com.dalnebex.callteacher.parser.GradeParser;
import com.dalnebex.callteacher.parser.SubjectParser;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.AlertUtils;
import com.dalnebex.callteacher.utils.DensityUtil;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;

/**
 * 限时答疑选择科目
 * <ul>
 * <li>加载年级</li>
 * <li>加载根据年级查询科目</li>
 * <li>根据选择科目，发起答疑</li>
 * </ul>
 */
public class AnswerDelayChoiceSubjectActivity extends BaseActivityNoActionBar
		implements View.OnClickListener {
	private View emptyTip;
	private GridView mGridView;
	private SubjectChoiceAdapter mAdapter;

	private PopupWindow popupWindow;
	private GradeAdapter gradeAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The menu is set up before initView, but the title's click listener only uses popupWindow
		// once a click arrives, which is after initView has built it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_answer_delay_choice_subject);
		_initMenu();
		initView();
	}

	/**
	 * 初始化菜单栏
	 */
	private void _initMenu() {
		MenuBar menu = getMenu();
		Animation in = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
		Animation out = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);

		menu.menu_title.setInAnimation(in);
		menu.menu_title.setOutAnimation(out);

		// With a stored name such as "Grade 7" the title becomes the choice-subject text plus
		// "-Grade 7"; with no stored name it is the choice-subject text alone.
		String grade = getSharedPreferences("userInform", Context.MODE_PRIVATE).getString(
				"PREF_KEY_ANSWER_LIMIT_GRADE_NAME",
				"");

		menu.setTitle(getString(R.string.string_request_choice_subject)
				+ (TextUtils.isEmpty(grade) ? "" : "-" + grade));

		menu.menu_left_btn.setText(getString(R.string.string_request_choice_subject_back));
		menu.menu_left_btn.setOnClickListener(this);

		menu.menu_title.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The title toggles the popup. The text is refreshed from preferences just before
				// the list drops down below the title view.
				if (!popupWindow.isShowing()) {

					String grade = getSharedPreferences("userInform", Context.MODE_PRIVATE)
							.getString("PREF_KEY_ANSWER_LIMIT_GRADE_NAME",
									"");
					getMenu().menu_title.setCurrentText(getString(R.string.string_request_choice_subject)
							+ (TextUtils.isEmpty(grade) ? "" : "-" + grade));
					popupWindow.showAsDropDown(v, 0, 0);
				} else {
					popupWindow.dismiss();
				}
			}
		});

	}

	/**
	 * Builds the grade popup once. Its adapter starts empty and is filled when loadGrades
	 * finishes.
	 */
	private void buildPopupWindow() {
		// 初始化popwindow
		ListView listView = new ListView(this);
		gradeAdapter = new GradeAdapter(this);
		listView.setAdapter(gradeAdapter);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		listView.setLayoutParams(params);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setVerticalFadingEdgeEnabled(false);
		listView.setVerticalScrollBarEnabled(false);
		// The width is 150dp converted to pixels for this screen, and the height follows the list.
		popupWindow = new PopupWindow(DensityUtil.dip2px(this, 150),
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置显示内容
		popupWindow.setContentView(listView);
		// 设置弹出显示的背景
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.toast_frame));

		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(false);

		// 消失时恢复标题文字
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// The name is read again on dismiss, so after a pick the title shows the grade
				// that was just stored.
				String grade = getSharedPreferences("userInform", Context.MODE_PRIVATE)
						.getString(
								"PREF_KEY_ANSWER_LIMIT_GRADE_NAME",
								"");
				getMenu().menu_title
				.setCurrentText(getString(R.string.string_request_choice_subject)
						+ (TextUtils.isEmpty(grade) ? "" : "-" + grade));
				
			}
		});

		// 条目点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int itemPosition, long arg3) {
				// 点击条目后的处理
				if (itemPosition >= gradeAdapter.getCount()
						|| itemPosition < 0) {
					return;
				}
				Grade g = (Grade) gradeAdapter.getItem(itemPosition);
				SharedPreferences pref=getSharedPreferences("userInform", Context.MODE_PRIVATE);
				// The id and name are saved first, because loadSubject reads the id and the
				// dismiss listener reads the name from these preferences.
				pref.edit()
						.putInt("PREF_KEY_ANSWER_LIMIT_GRADE", g.getGradeId()).putString(
								"PREF_KEY_ANSWER_LIMIT_GRADE_NAME",
								g.getName()).commit();
				loadSubject();
				popupWindow.dismiss();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Only the view with id menu_left is handled; it closes the screen.
		switch (v.getId()) {

		case R.id.menu_left:
			finish();
			break;
		default:
			break;
		}

	}

	private void initView() {
		emptyTip = findViewById(R.id.tv_empty_data);
		mGridView = (GridView) findViewById(R.id.gv_subject);
		// 把设备宽度的一半付出去
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		// The adapter gets half the screen width, e.g. 540 pixels on a screen 1080 pixels wide.
		mAdapter = new SubjectChoiceAdapter(this, screenWidth / 2);
		mGridView.setAdapter(mAdapter);

		// The grid selector comes from the AppTheme styled attributes, with the orange home-menu
		// selector as fallback; the TypedArray is recycled once read.
		TypedArray ta = getTheme().obtainStyledAttributes(R.styleable.AppTheme);
		int resID = ta.getResourceId(5, R.drawable.selector_home_menu_orange);
		ta.recycle();
		mGridView.setSelector(resID);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// The clicked item is a Subject, and its id goes to AnswerDelayActivity as the
				// "SUBID" extra.
				Subject sb = (Subject) parent.getItemAtPosition(position);
				Intent i = new Intent(AnswerDelayChoiceSubjectActivity.this,
						AnswerDelayActivity.class);
				i.putExtra("SUBID", sb.getId());
				startActivity(i);
			}

		});
		// The popup must exist before loadGrades, since its result fills gradeAdapter. On a first
		// run no grade id is stored yet, so the loadSubject call here sends nothing, and subjects
		// load only after loadGrades stores the first grade.
		buildPopupWindow();
		loadGrades();
		loadSubject();
	}

	/**
	 * 讀取年級
	 */
	private void loadGrades() {
		// The menu progress indicator is turned on here and turned off in cOnCompleted.
		getMenu().progress(true);

		RequestParameter rq = RequestParameter
				.build("http://service.example/grades/offline");
		NetCenter.getInstance().get(rq,
				new CompressAsyncHttpResponseHandler<List<Grade>>(this) {

					@Override
					protected List<Grade> cOnParser(String response)
							throws Exception {
						List<Grade> grades = new GradeParser(0,14)
								.parse(response);
						return grades;
					}

					@Override
					protected void cOnFinished(RequestParameter request,
							List<Grade> grades) {
						try {

							// 初始化首个年级对象
							String grade = getSharedPreferences("userInform",
									Context.MODE_PRIVATE).getString(
									"PREF_KEY_ANSWER_LIMIT_GRADE_NAME",
									"");
							// A first grade is saved only when no grade name is stored and the
							// list is not empty. Subjects are then reloaded for it.
							if (TextUtils.isEmpty(grade) && grades.size() > 0) {
								SharedPreferences pref=getSharedPreferences("userInform", Context.MODE_PRIVATE);
								pref.edit()
										.putInt("PREF_KEY_ANSWER_LIMIT_GRADE",
												grades.get(0).getGradeId())
										.putString(
												"PREF_KEY_ANSWER_LIMIT_GRADE_NAME",
												grades.get(0).getName()).commit();

								getMenu().menu_title
										.setCurrentText(getString(R.string.string_request_choice_subject)
												+ "-"
												+ grades.get(0)
														.getName());
								loadSubject();
							}
							// The popup list is filled whether or not a grade was already stored.
							gradeAdapter.setData(grades);
							gradeAdapter.notifyDataSetChanged();

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					protected void cOnFailed(RequestParameter request,
							Exception exception) {
						try {
							// Unknown-host, connection and timeout failures stay silent; any other
							// failure shows a toast.
							if (exception instanceof UnknownHostException
									|| exception instanceof HttpHostConnectException
									|| exception instanceof SocketTimeoutException) {
								// 网络异常时不提示

							} else {
								AlertUtils.showToast(
										AnswerDelayChoiceSubjectActivity.this, 
										"获取年级列表失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					protected void cOnCompleted(RequestParameter request) {
						try {
							getMenu().progress(false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	private void loadSubject() {
		try {
			// The empty tip is hidden before each load, so it reappears only when the new result
			// is empty.
			emptyTip.setVisibility(View.GONE);
			int id = getSharedPreferences("userInform", Context.MODE_PRIVATE).getInt(
					"PREF_KEY_ANSWER_LIMIT_GRADE",
					-1);

			int gradeId = id;
			// -1 is the default for a missing grade id; in that case no request is made and the
			// grid keeps whatever it already shows.
			if (gradeId != -1) {
				getMenu().progress(true);
				RequestParameter rp = RequestParameter
						.build(HTTPURL.QUESTION_SUBJECT_URL);
				// The grade id is sent as a string parameter, e.g. 7 becomes "7".
				rp.put("gradeId", gradeId + "");

				NetCenter.getInstance().get(
						rp,
						new CompressAsyncHttpResponseHandler<List<Subject>>(
								this) {

							@Override
							protected List<Subject> cOnParser(String response)
									throws Exception {
								List<Subject> list = new SubjectParser()
										.parse(response);
								return list;

							}

							@Override
							protected void cOnFinished(
									RequestParameter request, List<Subject> list) {
								try {

									// The adapter is given the list even when it is empty, so
									// subjects from the previous grade are cleared.
									mAdapter.setData(list);
									mAdapter.notifyDataSetChanged();
									if (list.size()==0) {
										emptyTip.setVisibility(View.VISIBLE);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							protected void cOnFailed(RequestParameter request,
									Exception exception) {
								try {
									// Network failures stay silent here as in loadGrades; other
									// errors report that the subject list failed to load.
									if (exception instanceof UnknownHostException
											|| exception instanceof HttpHostConnectException
											|| exception instanceof SocketTimeoutException) {
										// 网络异常时不提示
									} else {
										AlertUtils.showToast(
												AnswerDelayChoiceSubjectActivity.this,
												"加载课程列表失败");
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

							}

							@Override
							protected void cOnCompleted(RequestParameter request) {
								try {
									getMenu().progress(false);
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
	protected PageInfo trackPage() {
		// Gives the tracker this page's display name and path.
		return new PageInfo("限时答疑选科目", "/AnswerLimitChoiceSubject");
	}
}
