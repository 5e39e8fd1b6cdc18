/*
 * Shows a user-center screen: onCreate inflates the layout, and initView wires every row layout
 * and the logout label to this activity's onClick, which opens other screens, shares text, dials a
 * number, checks for updates or logs out. Profile data comes from intent extras. When the name
 * extra is missing or "-1", loadUserInfo fetches a Student, caches it in two preference stores and
 * fills the views through the same initViewData path. The id field is shared by both paths and is
 * what most onClick branches forward as the userId extra.
 */
package com.dalnebex.callteacher.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jxl.netframe.NetCenter;
import com.jxl.netframe.RequestParameter;
import com.dalnebex.callteacher.activity.dispatcher.DispatcherCenter;
import com.dalnebex.callteacher.activity.task.AvatarTask;
import com.dalnebex.callteacher.android.phone.AboutUsActivity;
import com.dalnebex.callteacher.android.phone.FocusUsActivity;
import com.dalnebex.callteacher.android.phone.LoginActivity;
import com.dalnebex.callteacher.android.phone.UsePackOrderDetailActivity;
import com.dalnebex.callteacher.android.phone.UserChangePasswordActivity;
import com.dalnebex.callteacher.android.phone.UserInfoActivity;
import com.dalnebex.callteacher.android.phone.UserDalnebexCardActivity;
import com.dalnebex.callteacher.android.phone.UserSuggestionActivity;
import com.dalnebex.callteacher.datastructure.Student;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.parser.StudentParser;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.PreferencesUtil;
import com.dalnebex.callteacher.utils.ReleaseUtils;

public class UserNewActivity extends BaseActivity implements View.OnClickListener {
	private RelativeLayout gerenxinxilayout;
	private RelativeLayout xiugaimimalayout;
	private RelativeLayout wodexingbilayou;
	private RelativeLayout wodetaocanlayout;
	private RelativeLayout shiyongjilu;
	private RelativeLayout guanzhuwomenlayout;
	private RelativeLayout fenxianglayou;
	private RelativeLayout yijianfankuilayout;
	private RelativeLayout jianchagengxinlayout;
	private RelativeLayout kefudianhualayou;
	private RelativeLayout guanyu;
	private TextView logout;
	private ImageView head;
	private TextView userName;
	/**
	 * Filled from intent extras in initView. Any missing extra leaves its field null, and id is
	 * replaced by the fetched student id only after a successful load.
	 */
	private String name;
	private String sex;
	private String headAddress;
	private String id;

	public static final int MENU_EDIT = 17;
	public static final int MENU_SAVE = 18;
	public static final int MENU_CANCEL = 19;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before initView, because initView looks up every view by id and
		// calls setOnClickListener on each result.
		setContentView(R.layout.user_center_main);
		initView();
		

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

		// Runs on every resume rather than once in onCreate, so the title and its back-click
		// listener are reapplied whenever the screen returns to the front.
		initTitle("返回", "个人中心", false);
		titleBack.setOnClickListener(this);
		
		
	}
	

	private void initView(){
		if(getIntent()!=null){
			name = getIntent().getStringExtra("name");
			sex = getIntent().getStringExtra("sex");
			headAddress = getIntent().getStringExtra("headaddress");
			id = getIntent().getStringExtra("userId");
		}
		
		head = (ImageView) findViewById(R.id.iv_avatar);
		userName = (TextView) findViewById(R.id.tv_name);
		
		gerenxinxilayout = (RelativeLayout) this.findViewById(R.id.usercenter_gerenxinxi);
		xiugaimimalayout = (RelativeLayout) this.findViewById(R.id.usercenter_xiugaimima);
		wodexingbilayou = (RelativeLayout) this.findViewById(R.id.usercenter_wodexingbi);
		wodetaocanlayout = (RelativeLayout) this.findViewById(R.id.usercenter_wodetaocan);
		shiyongjilu = (RelativeLayout) this.findViewById(R.id.usercenter_shiyongjilu);
		guanzhuwomenlayout = (RelativeLayout) this.findViewById(R.id.usercenter_guanzhuwomen);
		fenxianglayou = (RelativeLayout) this.findViewById(R.id.usercenter_fenxiang);
		yijianfankuilayout = (RelativeLayout) this.findViewById(R.id.usercenter_yijianfankui);
		jianchagengxinlayout = (RelativeLayout) this.findViewById(R.id.usercenter_jianchagengxin);
		kefudianhualayou = (RelativeLayout) this.findViewById(R.id.usercenter_kefudianhua);
		guanyu = (RelativeLayout) this.findViewById(R.id.usercenter_guanyu);
		logout = (TextView) this.findViewById(R.id.bt_bt);
		
		gerenxinxilayout.setOnClickListener(this);
		xiugaimimalayout.setOnClickListener(this);
		wodexingbilayou.setOnClickListener(this);
		wodetaocanlayout.setOnClickListener(this);
		shiyongjilu.setOnClickListener(this);
		guanzhuwomenlayout.setOnClickListener(this);
		fenxianglayou.setOnClickListener(this);
		yijianfankuilayout.setOnClickListener(this);
		jianchagengxinlayout.setOnClickListener(this);
		kefudianhualayou.setOnClickListener(this);
		guanyu.setOnClickListener(this);
		logout.setOnClickListener(this);
		
		// A null or "-1" name means no profile was passed, so the data is fetched. For example, an
		// intent with name "-1" calls loadUserInfo, and the views stay unfilled until the response
		// arrives.
		if(name ==null || "-1".equals(name)){
			loadUserInfo();
		}else{
			initViewData(name, sex, headAddress);
		}
			
	}
	private void loadUserInfo() {
		RequestParameter rq = null;

		rq = RequestParameter.build("http://api.example/student");

		rq.put("username", PreferencesUtil.getUserName(this));
		// Sends the current time in milliseconds, so two calls even a few milliseconds apart never
		// share the same query string.
		rq.put("random", String.valueOf(System.currentTimeMillis()));

		rq.setPriority(1);

		NetCenter.getInstance().get(rq,
				new CompressAsyncHttpResponseHandler<Student>(this) {
					@Override
					protected Student cOnParser(String response)
							throws Exception {
						// Parsing happens before the raw response is stored, so a response that
						// fails to parse is never cached. A failure to store is only printed, and
						// the parsed student is still returned.
						Student student = new StudentParser().parse(response);
						try {
							getSharedPreferences("userInform", MODE_PRIVATE)
									.edit()
									.putString("PREF_KEY_STUDENT_JSON",
											response).commit();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return student;
					}

					@Override
					protected void cOnCompleted(RequestParameter request) {
					}

					@Override
					protected void cOnFinished(RequestParameter request,
							Student student) {
						try {
							SharedPreferences sf = getSharedPreferences(
									"userInform", MODE_PRIVATE);
							// The grade name is the parent name, a space, then the name; for
							// example, parent "Senior" and name "One" give "Senior One". The
							// username, nickname and fullname keys all receive the username. A
							// null grade throws here and reaches the outer catch, which skips
							// every later step.
							sf.edit()
									.putString(
											"grade_name",
											student.getGrade().getParentName()
													+ " "
													+ student.getGrade()
															.getName())
									.putInt("gradeID",
											student.getGrade().getGradeId())
									.putString("username",
											student.getUsername())
									.putString("nickname",
											student.getUsername())
									.putString("fullname",
											student.getUsername())
									.putString("userId",
											student.getStudentId())
									.putString("allAnswerDuration",
											student.getAllAnswerDuration())
									.putString("lastAnswerDuration",
											student.getLastAnswerDuration())
									.putString("lastAnswerDate",
											student.getLastAnswerDate())
									.commit();

							// PREF_KEY_ANSWER_GRADE is seeded from the student's grade id only
							// when it is empty, so a grade chosen earlier survives a reload. The
							// resulting value is then copied into PreferencesUtil's store along
							// with the login name.
							String grade = sf.getString(
									"PREF_KEY_ANSWER_GRADE", "");
							if (TextUtils.isEmpty(grade)) {
								grade = String.valueOf(student
										.getGrade().getGradeId());
								sf.edit()
										.putString(
												"PREF_KEY_ANSWER_GRADE",
												grade)
										.putString(
												"PREF_KEY_ANSWER_GRADE_NAME",
												student.getGrade().getName())
										.commit();
							}

							PreferencesUtil
									.getSharedPreference(UserNewActivity.this)
									.edit()
									.putString(
											"PREF_KEY_ANSWER_GRADE",
											grade)
									.putString(
											"user_login_name",
											student.getUsername()).commit();
							
							// Runs only after every preference write above has committed.
							DispatcherCenter.getInstance().notifySubject();

							// The inner try keeps a failure in notifyInfo or the view update from
							// reaching the outer catch. If notifyInfo throws, the views are not
							// filled and id keeps its old value.
							try {
								DispatcherCenter.getInstance().notifyInfo();
								initViewData(student.getUsername(), student.getSex(), student.getAvatar());
								id = student.getStudentId();
							} catch (Exception e) {
								e.printStackTrace();
							}							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// On failure nothing is shown, and the name and avatar views keep whatever
					// they held before.
					@Override
					protected void cOnFailed(RequestParameter request,
							Exception error) {
					}
				});

	}
	
	/**
	 * An http or https address is loaded asynchronously into head by AvatarTask. Any other
	 * non-empty string is decoded as a local file path. A failed decode, an empty address or a
	 * null address shows the default drawable. Any sex other than exactly "male", including null,
	 * picks the female default.
	 */
	private void initViewData(String name, String sex, String address){
		
		userName.setText(name);
		
		int defAvatar;
		
		if("male".equals(sex)){
			defAvatar = R.drawable.default_male;
		}else{
			defAvatar = R.drawable.default_female;
		}
		
		String avatarUrl = address;
		if (!TextUtils.isEmpty(avatarUrl)) {
			if (avatarUrl.startsWith("http://") || avatarUrl.startsWith("https://")) {
				new AvatarTask(head).execute(avatarUrl);
			} else {
				Bitmap bitmap = BitmapFactory.decodeFile(avatarUrl);
				if (bitmap != null) {
					head.setImageBitmap(bitmap);
				} else {
					head.setImageDrawable(getResources().getDrawable(
							defAvatar));
				}
			}
		} else {
			head.setImageDrawable(getResources()
					.getDrawable(defAvatar));
		}
		
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back finishes directly only when the fragment back stack holds exactly one entry. With
		// zero entries or more than one, the base class handles the key.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& getSupportFragmentManager().getBackStackEntryCount() == 1) {
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			// While more than one entry remains, the up button pops the stack; otherwise it
			// finishes. For example, a count of 3 pops to 2, and a count of 1 finishes.
			if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
				getSupportFragmentManager()
						.popBackStack();
			} else {
				finish();
			}
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the low 16 bits of the request code are forwarded, so 0x10005 reaches the fragment
		// as 5. Every result goes to the fragment with id fragment.
		getSupportFragmentManager()
				.findFragmentById(R.id.fragment).onActivityResult(
						requestCode & 0xffff, resultCode, data);
	}

	@Override
    protected PageInfo trackPage() {
        // Gives the page name and path that BaseActivity's page tracking uses for this screen.
        return new PageInfo("个人中心", "/UserNewActivity");
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.usercenter_gerenxinxi:
			Intent intent = new Intent(this,UserInfoActivity.class);
			intent.putExtra("userId", id);
			startActivity(intent);
			break;
		case R.id.usercenter_xiugaimima:
			Intent xiugaimima = new Intent(this,UserChangePasswordActivity.class);
			xiugaimima.putExtra("userId", id);
			startActivity(xiugaimima);
			break;
		case R.id.usercenter_wodexingbi:
			Intent Ozingcard = new Intent(this,UserDalnebexCardActivity.class);
			// This branch and the next pass the stored username as userId, not the id field used
			// by the other rows.
			Ozingcard.putExtra("userId", PreferencesUtil.getUserName(this));
			startActivity(Ozingcard);
			break;
		case R.id.usercenter_wodetaocan:
			Intent pack = new Intent(this,UsePackOrderDetailActivity.class);
			pack.putExtra("userId", PreferencesUtil.getUserName(this));
			startActivity(pack);
			break;
		case R.id.usercenter_shiyongjilu:
			Intent transac = new Intent(this,TransactionDetailActivity.class);
			transac.putExtra("userId", id);
			startActivity(transac);
			break;
		case R.id.usercenter_guanzhuwomen:
			Intent focusOn = new Intent(this,FocusUsActivity.class);
			focusOn.putExtra("userId", id);
			startActivity(focusOn);
			break;
		case R.id.usercenter_fenxiang:
			share();
			break;
		case R.id.usercenter_yijianfankui:
			Intent feedback = new Intent(this,UserSuggestionActivity.class);
			feedback.putExtra("userId", id);
			startActivity(feedback);
			break;
		case R.id.usercenter_jianchagengxin:
			ReleaseUtils.checkUpdateWithMessage(this);
			break;
		case R.id.usercenter_kefudianhua:
			goToCall();
			break;
		case R.id.usercenter_guanyu:
			Intent about = new Intent(this,AboutUsActivity.class);
			startActivity(about);
			break;
		case R.id.bt_bt:
			logout();
			break;

		default:
			break;
		}
	}

	/** 分享 */
	private void share() {
		// Sends a fixed plain-text message through the system chooser, so the user picks the
		// target app.
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		// 分享内容
		String msg = "答疑王这个应用太好了，强烈推荐给大家使用";
		intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
		startActivity(Intent.createChooser(intent, "选择分享"));
	}
	private void goToCall(){
		  // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
		  Uri uri = Uri.parse("tel:4000000000");    
	      Intent intent = new Intent(Intent.ACTION_DIAL, uri);  
	      startActivity(intent); 
	}
	/** 登出 */
	private void logout() {
		DialogInterface.OnClickListener dl = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				SharedPreferences pref = PreferencesUtil
						.getSharedPreference(UserNewActivity.this);
				// 清除缓存的数据
				int themcolor = pref.getInt("PREF_KEY_THEME_COLOR",
						getResources().getColor(R.color.theme_color));
				int themselector = pref.getInt("PREF_KEY_THEME_SELECTOR",
						getResources().getColor(R.color.theme_color));
				pref.edit().clear().commit();

				pref.edit().putInt("PREF_KEY_THEME_COLOR", themcolor)
						.putInt("PREF_KEY_THEME_SELECTOR", themselector)
						.commit();

				// The login screen is started from the application context, so NEW_TASK is
				// required. CLEAR_TASK drops the existing task, including this activity, so back
				// cannot return here.
				final Application app = getApplication();
				Intent intent = new Intent(app, LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				app.startActivity(intent);
			}
		};

		// Clearing happens only on the positive button. The negative button has no listener and
		// just closes the dialog.
		new AlertDialog.Builder(this).setTitle("确定要登出吗")
				.setPositiveButton("确定", dl).setNegativeButton("取消", null)
				.show();
	}
}
