/*
 * Provides a feedback form whose input is capped at 200 characters, with a counter that shows how
 * many remain. Submitting trims the text, rejects empty input, and posts the text with the student
 * id to the server, keeping the button disabled while the request runs. An optional parent Handler
 * gets message 0 before a request starts and message 1 when it completes. The id comes from the
 * arguments or, when there are none, from the stored user name. mHandler passes student data
 * parsed on a worker thread back to the handler's thread.
 */
package com.dalnebex.callteacher.activity.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jxl.netframe.NetCenter;
import com.jxl.netframe.RequestParameter;
import com.dalnebex.callteacher.activity.CompressAsyncHttpResponseHandler;
import com.dalnebex.callteacher.activity.dispatcher.UpdateListener;
import com.dalnebex.callteacher.datastructure.Student;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.parser.CommonParser;
import com.dalnebex.callteacher.parser.RemoteException;
import com.dalnebex.callteacher.parser.StudentParser;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.IDUtils;
import com.dalnebex.callteacher.utils.PreferencesUtil;

public class NewUserSuggestionFragment extends BaseFragment implements View.OnClickListener, UpdateListener {
	/**
	 * Tag
	 */
	private final String TAG = getClass().getName();

	/** 如果已经加载了个人信息记录 */
	private boolean isLoad = false;

	/**
	 * Set only by the two-argument newInstance; it is not kept in the arguments bundle, so a
	 * recreated fragment has none.
	 */
	private Handler parentHandler;

	private RelativeLayout allLayout;
	private EditText content;
	private TextView contentNum;
	private Button submit;

	/**
	 * The character limit used both by the counter and by the cut-off in mTextWatcher.
	 */
	private int totalNum = 200; // 设置总共最多的字数
	/**
	 * Ensures the over-limit toast shows once per overflow rather than on every change while the
	 * text stays at the limit.
	 */
	private boolean isShowNumOver = false; // 判断字数已经达到最大值

	public static NewUserSuggestionFragment newInstance(String id) {
		NewUserSuggestionFragment fg = new NewUserSuggestionFragment();
		Bundle bd = new Bundle();
		bd.putString("ID", id);
		fg.setArguments(bd);

		return fg;
	}

	public static NewUserSuggestionFragment newInstance(String id, Handler handler) {
		NewUserSuggestionFragment fg = new NewUserSuggestionFragment();
		Bundle bd = new Bundle();
		bd.putString("ID", id);
		fg.setArguments(bd);
		fg.parentHandler = handler;
		return fg;
	}

	/**
	 * 网络访问请求编号
	 */
	private int USER_RPID = 17;
	private final int MSG_LOCAL_STUDUENT = 18;
	private final int MSG_UPDATE_STUDENT = 20;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.setHasOptionsMenu(true);
		// The default 17 is replaced by a freshly allocated id before the arguments are read.
		USER_RPID = IDUtils.getInstance().allocateID();
		id = (getArguments() != null) ? getArguments().getString("ID") : PreferencesUtil.getUserName(getActivity());
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View layout = inflater.inflate(R.layout.fragment_suggestion, container, false);

		initView(layout);

		this.getUserVisibleHint();
		return layout;
	}

	private void loadLocal() {
	}

	private void loadNet() {
	}

	private void loadLocalUserInfo() {
		String userJson = getActivity().getSharedPreferences("userInform", 0).getString(
				"PREF_KEY_STUDENT_JSON", "");
		if (!TextUtils.isEmpty(userJson)) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Student student = new StudentParser().parse(userJson);
						mHandler.sendMessage(mHandler.obtainMessage(MSG_LOCAL_STUDUENT, student));
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	private void initView(View layout) {
		allLayout = (RelativeLayout) layout.findViewById(R.id.contentLayout);
		content = (EditText) layout.findViewById(R.id.edit_content);
		contentNum = (TextView) layout.findViewById(R.id.edit_num);

		submit = (Button) layout.findViewById(R.id.submit);
		content.addTextChangedListener(mTextWatcher);
		submit.setOnClickListener(this);
		allLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the submit button is handled; clicks on the content layout reach this listener but
		// take no action.
		switch (v.getId()) {
		case R.id.submit:
			// The button is disabled before the request so that repeated taps cannot send
			// duplicates; every outcome of submitSuggestion re-enables it.
			submit.setEnabled(false);
			submitSuggestion();
			break;
		}
	}

	@Override
	protected PageInfo trackPage() {
		return new PageInfo(getString(R.string.string_tracker_myprofile), "/myProfile");
	}

	/**
	 * 提交用户反馈意见到服务器
	 */
	private void submitSuggestion() {
		// Trimming first means input made only of spaces, for example "   ", becomes empty, so the
		// button is re-enabled and a prompt is shown.
		String contentStr = content.getText().toString().trim();
		if (contentStr == null || "".equals(contentStr) || " ".equals(contentStr)) {
			submit.setEnabled(true);
			Toast.makeText(getActivity(), "请输入您的反馈信息！", Toast.LENGTH_SHORT).show();
			return;
		}
		// The parent is told a request is starting; without a handler this step is skipped.
		if (parentHandler != null) {
			parentHandler.sendEmptyMessage(0);
		}
		RequestParameter rq = RequestParameter.build("http://api.example/student/feedback");
		rq.put("content", contentStr);
		rq.put("studentId", id);
		rq.put("type", "dayiwang");
		NetCenter.getInstance().post(rq, new CompressAsyncHttpResponseHandler<Integer>(getActivity()) {

			@Override
			protected Integer cOnParser(String response) throws Exception {
				Integer status = new CommonParser().parse(response);
				return status;
			}

			@Override
			protected void cOnFinished(RequestParameter request, Integer status) {
				// Runs on a parsed status of any value; the button is re-enabled and a thank-you
				// toast is shown.
				try {
					submit.setEnabled(true);
					Toast.makeText(getActivity(), "您的反馈已经成功， 感谢您的反馈！", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void cOnFailed(RequestParameter request, Exception error) {
				submit.setEnabled(true);
			}

			@Override
			protected void cOnCompleted(RequestParameter request) {
				// The try also catches the failure that occurs when the fragment was built without
				// a parent handler.
				try {
					parentHandler.sendEmptyMessage(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Message 18 carries a parsed Student to apply, and message 20 asks for the cached student
	 * JSON to be reread.
	 */
	private Handler mHandler = new Handler() {

		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			try {
				switch (msg.what) {
				case MSG_LOCAL_STUDUENT:
					Student student = (Student) msg.obj;
					if (student != null) {
						initViewData(student);
					}
					break;
				case MSG_UPDATE_STUDENT:
					loadLocalUserInfo();
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	private String id;

	private void loadUserInfo() {
		parentHandler.sendEmptyMessage(0);
		RequestParameter rq = RequestParameter.build("http://api.example/student");
		rq.put("username", id);
		// The current time is added as a parameter so that each request differs from the last.
		rq.put("random", String.valueOf(System.currentTimeMillis()));
		// Tags the request with the id allocated in onCreate.
		rq.setId(USER_RPID);
		NetCenter.getInstance().get(rq, new CompressAsyncHttpResponseHandler<Student>(getActivity()) {

			@Override
			protected Student cOnParser(String response) throws Exception {
				Student student = new StudentParser().parse(response);
				return student;
			}

			@Override
			protected void cOnFinished(RequestParameter request, Student student) {
				try {
					initViewData(student);
					isLoad = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void cOnFailed(RequestParameter request, Exception error) {

			}

			@Override
			protected void cOnCompleted(RequestParameter request) {
				try {
					parentHandler.sendEmptyMessage(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void initViewData(Student student) {
	}

	@Override
	public void update(String key, Object extra) {
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;
		switch (item.getItemId()) {
		case 17:
			flag = true;
			break;
		default:
			flag = super.onOptionsItemSelected(item);
			break;
		}
		return flag;
	}

	TextWatcher mTextWatcher = new TextWatcher() {
		private CharSequence temp; // 监听前的文本
		private int editStart; // 光标开始位置
		private int editEnd; // 光标结束位置

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// 得到当前EditText光标开始位置
			editStart = content.getSelectionStart();
			editEnd = content.getSelectionEnd();
			// 得到当前字数
			int wordLenth = content.length();
			// For example, a paste that gives 203 characters shows the toast once, keeps the first
			// 200, and puts the cursor at 200; the call that follows sees exactly 200 characters
			// and sets the counter to 0.
			if (wordLenth > totalNum) {
				if (!isShowNumOver) {
					// 显示已经超过限制
					isShowNumOver = true;
					Toast.makeText(getActivity(), "你输入的字数已经超过了限制！", Toast.LENGTH_SHORT).show();
				}
				String text = content.getText().toString();
				String newText = text.substring(0, totalNum);
				s.delete(editStart - 1, editEnd);
				content.setText(newText);
				content.setSelection(totalNum);
			} else {
				// At exactly 200 the flag stays set, so no second toast appears; it clears only
				// when the length drops below the limit.
				if (wordLenth != totalNum) {
					// 恢复最初的提示
					isShowNumOver = false;
				}
				// The counter shows the characters remaining, for example 150 typed gives "50".
				contentNum.setText((totalNum - content.length()) + "");
			}
		}
	};
}
