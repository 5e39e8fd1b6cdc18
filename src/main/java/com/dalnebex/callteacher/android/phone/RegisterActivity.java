/*
 * Runs a sign-up form: fields are checked locally when they lose focus and again on submit, then
 * the username is checked against the server, and only after that is a registration request
 * posted. A tap on the register view goes to verifyAll, then to verifySameName with needSubmit
 * set. A free name there sends message 0 to handler, which calls register(). register() posts a
 * hand-built JSON body from an AsyncTask; on status 100 it stores the returned token and login
 * name, then opens ParentActivity. The isexit flag tells onDestroy whether to shut NetCenter down,
 * and myProgress, used by both tasks, is assigned only once initTitle runs in onResume.
 */
package com.dalnebex.callteacher.android.phone;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.jxl.netframe.NetCenter;
import com.dalnebex.callteacher.activity.BaseAppActivity;
import com.dalnebex.callteacher.activity.ParentActivity;
import com.dalnebex.callteacher.datastructure.GradeInfo;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.AlertUtils;
import com.dalnebex.callteacher.utils.HttpUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseAppActivity implements View.OnClickListener {

    private static final String TAG = "Register";
    private static final int RETRY_NUM = 3;
    /**
     * Formats the registration's dateAdded field as a four-digit year, two-digit month and
     * two-digit day joined by hyphens.
     */
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd");
    /**
     * Matches one or more characters, each from one of the two bracketed Unicode ranges or an
     * ASCII letter, digit, dot or hyphen; an empty string fails because of {1,}.
     */
    public static final String USERNAME_PATTERN = "^([\u4e00-\ufa29]|[\ue7c7-\ue7f3]|[a-zA-Z0-9\\.-]){1,}$";//中文，英文或者数字
    /**
     * Matches 3 to 24 ASCII letters or digits and nothing else, so "abc" passes while "ab" and
     * "abc!" fail.
     */
    public static final String PASSWORD_PATTERN = "^([a-zA-Z0-9]{3,24})$";
    /**
     * Matches a 13, 15 or 18 start, then one character from that start's bracket class, then
     * exactly eight digits.
     */
    public static final String PHONE_PATTERN = "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";
    public static final String EMAIL_PATTERN = "^([a-zA-Z0-9_.-]+)@([a-zA-Z0-9\\.-]{2,})\\.([a-zA-Z0-9]{2,4})$";
    private View back;
    private View register;
    /**
     * Set from the "info" field of a successful registration reply in the background task and read
     * in onPostExecute, which passes it to ParentActivity unless it is null, empty or a single
     * space.
     */
    private String registerInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_register);
        // init must run before loading, because loading fills gradeSpinner, which init binds.
        init();
        loading();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title bar is rebuilt on every resume, and that also reassigns myProgress; until the
        // first resume myProgress is null.
        initTitle();
    }

    /**
     * 初始化年级选择
     */
    private void loading() {
        // gradeNames feed the spinner while register() indexes gradeValues with the spinner
        // position, so the two arrays must line up index by index.
        gradeInfo = GradeDialogFragment.getGradeInfo(this);
        ArrayAdapter<String> gradeAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, gradeInfo.gradeNames);
        gradeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gradeSpinner.setAdapter(gradeAdapter);
    }

    /**
     * Checks stop at the first failure and show a toast. Only when the username, password and
     * confirmation all pass does the server name check start, with needSubmit true, so a free name
     * leads on to register(). For example, password "abc123" with confirmation "abc124" stops at
     * the equality check and sends nothing.
     */
    private void verifyAll() {
        String username = usernameEdit.getText().toString();
        if (!username.matches(USERNAME_PATTERN)) {
            AlertUtils.showToast(this, "请输入中文，英文或者数字");
            return;
        }
        String content = passwordEdit.getText().toString();
        if (!content.matches(PASSWORD_PATTERN)) {
            AlertUtils.showToast(this, "请输入6到16个字符");
            return;
        }
        String passwordVerified = passwordVerifiedEdit.getText().toString();
        if (!passwordVerified.equals(content)) {
            AlertUtils.showToast(this, "2次输入的密码不一致");
            return;
        }
        if (!passwordVerified.matches(PASSWORD_PATTERN)) {
            AlertUtils.showToast(this, "请输入6到16个字符");
            return;
        }
        // 用户名可用时再提交注册
        verifySameName(username, true);
    }

    private void register() {
        String username = usernameEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        // The spinner position maps straight into gradeValues, in the order loading gave the
        // spinner.
        int position = gradeSpinner.getSelectedItemPosition();
        int grade = gradeInfo.gradeValues[position];
        String model = Build.MODEL;// 手机型号
        String osType = "Android";
        String osVersion = Build.VERSION.RELEASE; // 系统版本
        // Builds the body by string concatenation: source, username, password, gradeId as a quoted
        // string, and a one-element devices array with the model, OS type, OS release and today's
        // date.
        StringBuilder str = new StringBuilder();
        str.append("{");
        str.append("\"source\":\"android\",");
        str.append("\"username\":").append("\"").append(username).append("\",");
        str.append("\"password\":").append("\"").append(password).append("\",");
        str.append("\"gradeId\":").append("\"").append(grade).append("\",");
        str.append("\"devices\":").append("[{");
        str.append("\"deviceModel\":").append("\"").append(model).append("\",");
        str.append("\"osType\":").append("\"").append(osType).append("\",");
        str.append("\"osVersion\":").append("\"").append(osVersion).append("\",");
        str.append("\"dateAdded\":").append("\"").append(SIMPLE_DATE_FORMAT.format(new Date())).append("\"");
        str.append("}]}");
        final String json = str.toString();
        try {
            new JSONObject(json);
        } catch (JSONException e1) {
        }
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                // Both views stay disabled while the request runs, so the form can't be submitted
                // twice or left mid-request; onPostExecute turns them back on in either outcome.
                myProgress.setVisibility(View.VISIBLE);
                register.setEnabled(false);
                back.setEnabled(false);
            }

            @Override
            protected void onPostExecute(Boolean isOk) {
                register.setEnabled(true);
                back.setEnabled(true);
                myProgress.setVisibility(View.GONE);
                if (isOk) {
                    AlertUtils.showToast(RegisterActivity.this, "注册成功");
                    // Set before finish() so that onDestroy, which runs afterwards, sees the flag.
                    isexit = true;
                    Intent i = new Intent(RegisterActivity.this, ParentActivity.class);
                    if (registerInfo != null && !"".equals(registerInfo) && !" ".equals(registerInfo)) {
                        i.putExtra("registerInfo", registerInfo);
                    }
                    startActivity(i);
                    finish();
                } else {
                    AlertUtils.showToast(RegisterActivity.this, "注册失败，请核对注册信息");
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean isOk = false;
                String token = "Bearer YOUR_ACCESS_TOKEN";
                String result = HttpUtils.executePostRequest("https://user.example/dalnebex/anking/user", json, token);
                JSONObject json;
                try {
                    json = new JSONObject(result);
                    int status = json.optInt("status");
                    // Status 100 is the only success. The token is stored with a "Bearer " prefix,
                    // so a reply without access_token saves just "Bearer ", because optString
                    // falls back to the empty string.
                    if (status == 100) {
                        String newAccessToken = json.optString("access_token", "");
                        newAccessToken = "Bearer " + newAccessToken;
                        registerInfo = json.optString("info");
                        SharedPreferences sp = getSharedPreferences("userInform", 0);
                        // commit() writes synchronously, on the background thread here; the stored
                        // login name is the username read when register() began.
                        sp.edit()
                                .putString("access_token", newAccessToken)
                                .putString("user_login_name", username)
                                .commit();
                        isOk = true;
                    }
                } catch (Exception e) {
                    // Any exception, such as a reply that isn't JSON, is only logged, and the task
                    // reports failure.
                    Log.i(TAG, "error", e);
                }
                return isOk;
            }
        }.execute();

    }

    /**
     * Shared by the form's back and register views. Back returns to LoginActivity and leaves
     * NetCenter running for it.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.back) {
                isexit = true;
                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
            // Register only starts validation; the request itself waits for the name check.
            if (id == R.id.register) {
                verifyAll();
            }
        }
    };

    android.view.View.OnFocusChangeListener onFocusChangeListener = new android.view.View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Validation runs when a field loses focus and writes into the hint views rather than
            // showing toasts.
            if (!hasFocus) {
                if ((v instanceof EditText)) {
                    String content = ((EditText) v).getText().toString();
                    int id = v.getId();
                    switch (id) {
                        case R.id.username_edit:
                            if (content.matches(USERNAME_PATTERN)) {
                                // needSubmit is false, so a free name here only sets the hint to
                                // OK and never submits.
                                verifySameName(content, false);
                            } else {
                                usernameErrorHint.setText("请输入中文，英文或者数字");
                            }
                            break;
                        case R.id.password_edit:
                            if (content.matches(PASSWORD_PATTERN)) {
                                passwordErrorHint.setText("OK");
                            } else {
                                passwordErrorHint.setText("请输入6到16个字符");
                            }
                            break;
                        case R.id.password_verified_edit:
                            // Compares with the current password text; verifyAll repeats this
                            // comparison and also applies the pattern on submit.
                            boolean same = passwordEdit.getText().toString()
                                    .equals(content);
                            if (!same) {
                                passwordVerifiedErrorHint.setText("2次输入的密码不一致");
                            } else {
                                passwordVerifiedErrorHint.setText("OK");
                            }
                            break;
                        default:
                            break;
                    }

                }
            }
        }
    };
    private EditText usernameEdit;
    private EditText passwordEdit;
    private EditText passwordVerifiedEdit;
    private TextView usernameErrorHint;
    private TextView passwordErrorHint;
    private TextView nicknameErrorHint;
    private TextView passwordVerifiedErrorHint;
    private TextView phonenumberErrorHint;
    private TextView emailErrorHint;
    private Spinner gradeSpinner;
    /**
     * True when leaving through a successful registration or the back view; only onDestroy reads
     * it.
     */
    private boolean isexit = false;
    private GradeInfo gradeInfo;

    private void init() {

        usernameEdit = (EditText) findViewById(R.id.username_edit);

        passwordEdit = (EditText) findViewById(R.id.password_edit);

        passwordVerifiedEdit = (EditText) findViewById(R.id.password_verified_edit);
        usernameErrorHint = (TextView) findViewById(R.id.username_error_hint);
        passwordErrorHint = (TextView) findViewById(R.id.password_error_hint);
        nicknameErrorHint = (TextView) findViewById(R.id.nickname_error_hint);
        passwordVerifiedErrorHint = (TextView) findViewById(R.id.password_verified_error_hint);
        phonenumberErrorHint = (TextView) findViewById(R.id.phonenumber_error_hint);
        emailErrorHint = (TextView) findViewById(R.id.email_error_hint);
        gradeSpinner = (Spinner) findViewById(R.id.grade_spinner);
        back = findViewById(R.id.back);
        register = findViewById(R.id.register);
        register.setOnClickListener(listener);
        back.setOnClickListener(listener);
        // Only the three text fields get validation on loss of focus.
        usernameEdit.setOnFocusChangeListener(onFocusChangeListener);
        passwordEdit.setOnFocusChangeListener(onFocusChangeListener);
        passwordVerifiedEdit.setOnFocusChangeListener(onFocusChangeListener);
    }

    @Override
    protected void onDestroy() {
        // Any exit except a successful registration or back to LoginActivity shuts down NetCenter.
        if (!isexit) {
            NetCenter.getInstance().shutDown();
        }
        super.onDestroy();

    }

    private ProgressBar myProgress;

    /**
     * Asks the server whether username is free; needSubmit decides whether a free name goes on to
     * register() through handler.
     */
    private void verifySameName(final String username, final boolean needSubmit) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                myProgress.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onPostExecute(Boolean isOk) {
                myProgress.setVisibility(View.GONE);
                if (isOk) {
                    usernameErrorHint.setText("OK");
                    if (needSubmit) {
                        // Message 0 is what handler turns into a register() call.
                        handler.sendEmptyMessage(0);
                    }
                } else {
                    usernameErrorHint.setText("已经有人使用这个名字啦");
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean result = false;
                HashMap<String, String> map = new HashMap<String, String>();
                String token = "Bearer YOUR_ACCESS_TOKEN";
                String url = "https://user.example/user/check";
                map.put("username", username);
                String jsonString = HttpUtils.executeGetRequest(url, map, token);
                try {
                    JSONObject json = new JSONObject(jsonString);
                    int status = json.optInt("status");
                    if (status == 200) { //200:该用户名可以使用
                        result = true;
                    }
                } catch (Exception e) {
                    Log.i(TAG, "error", e);
                }
                return result;
            }
        }.execute();
    }

    /**
     * Created as a field while the activity is built on the main thread, so register() runs there;
     * message 0 is the only one acted on, and others are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    register();
                    break;
            }
        }
    };

    private void initTitle() {
        ActionBar actionBar = getActionBar();
        LayoutInflater inflater = getLayoutInflater();
        // A fresh custom view is inflated on each call, and myProgress then points at the progress
        // bar inside it.
        View customView = inflater.inflate(R.layout.item_top_menu, null);
        TextView backBtn = (TextView) customView
                .findViewById(R.id.back_btn);
        TextView titleBar = (TextView) customView
                .findViewById(android.R.id.title);
        myProgress = (ProgressBar) customView
                .findViewById(R.id.myProgress);
        backBtn.setText("返回");
        titleBar.setText("注册");
        // The text back button goes to onClick, which finishes without setting isexit, so
        // onDestroy shuts NetCenter down.
        backBtn.setOnClickListener(this);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        actionBar.setCustomView(customView, layoutParams);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    @Override
    protected PageInfo trackPage() {
        // The tracker's page name comes from a string resource and is paired with the "/register"
        // path.
        String title = getString(R.string.string_tracker_register);
        String url = "/register";
        PageInfo info = new PageInfo(title, url);
        return info;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }
}
