/*
 * Lets the user send a text complaint about a question whose id arrives as the "QUESTIONID" intent
 * extra, with an optional "UID" extra. onCreate builds the menu and calls initView. initView reads
 * the extras and closes the screen at once if the question id is empty. A tap on submit runs
 * checkData and then submit. submit posts the form through NetCenter, and the result is RESULT_OK
 * with the screen closed only when the response body contains a zero resCode.
 */
package com.dalnebex.callteacher.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jxl.netframe.NetCenter;
import com.jxl.netframe.RequestParameter;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.AlertUtils;
import com.dalnebex.callteacher.widget.EditTextMFilter;

public class AnswerDelayComplainActivity extends BaseActivityNoActionBar implements
		View.OnClickListener{
	/**
	 * qid must be non-empty for the screen to stay open, while uid is optional and only sent when
	 * non-empty.
	 */
	private String qid=null;
	private String uid=null;
	private EditText txt;
	@Override
	protected PageInfo trackPage() {
		return new PageInfo("投诉", "/AnswerComplain");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LauncherActivity.startNetSystem(this);
		setContentView(R.layout.activity_answer_complain);
		_initMenu();
		initView();
	}

	private void _initMenu() {
		MenuBar menu=getMenu();
		menu.setTitle(getString(R.string.string_request_answer_complain_label));
		menu.menu_left_btn.setText(getString(R.string.string_back));
		menu.menu_left_btn.setOnClickListener(this);
	}
	
	private void initView(){
		qid=getIntent().getStringExtra("QUESTIONID");
		uid=getIntent().getStringExtra("UID");
		// Because of this return, the views are never wired and txt stays null when the question
		// id is missing.
		if(TextUtils.isEmpty(qid)){
			AlertUtils.showToast(this, "问题不存在");
			finish();
			return;
		}
		txt=(EditText) findViewById(R.id.et_text);
		// The hard length cap and the counter filter both use 300, so the two should be changed
		// together.
		txt.setFilters(new InputFilter[]{
				new InputFilter.LengthFilter(300),
				new EditTextMFilter((TextView) findViewById(R.id.tv_limit),300)
		});
		findViewById(R.id.submit_btn).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit_btn:
			if(checkData()){
				submit();
			}
			break;
		case R.id.menu_left:
			finish();
			break;
		default:
			break;
		}
	}
	
	private boolean checkData(){
		boolean r=true;
		// The text is trimmed first, so input made only of spaces is treated as empty and
		// rejected.
		String content=txt.getText().toString().trim();
		if(TextUtils.isEmpty(content)){
			AlertUtils.showToast(this, "内容不能为空");
			r=false;
		}
		return r;
	}
	
	private void submit(){
		// The progress dialog opened here is closed in cOnCompleted.
		AlertUtils.showProgressDialog(this);
		RequestParameter rp=RequestParameter.build("http://service.example/zyb/api/complain");
		rp.put("qid", qid);
		if(!TextUtils.isEmpty(uid)){
			rp.put("uid",uid);
		}
		rp.put("content", txt.getText().toString().trim());
		// cOnParser turns the raw body into a Boolean, and cOnFinished acts on that value, while
		// cOnFailed handles exceptions from the request.
		NetCenter.getInstance().post(rp, new CompressAsyncHttpResponseHandler<Boolean>(this) {
			@Override
			protected void cOnCompleted(RequestParameter rp) {
				try {
					AlertUtils.closeProgessDialog();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void cOnFailed(RequestParameter rp, Exception e) {
				try{
					AlertUtils.showToast(AnswerDelayComplainActivity.this, "暂时不能投诉");
				}catch(Exception e2){
					e2.printStackTrace();
				}
			}

			@Override
			protected void cOnFinished(RequestParameter rp, Boolean result) {
				try{
					// A false result leaves the screen open with the same toast as a failed
					// request, so the user can retry.
					if(result){
						AnswerDelayComplainActivity.this.setResult(Activity.RESULT_OK);
						AnswerDelayComplainActivity.this.finish();
					}else{
						AlertUtils.showToast(AnswerDelayComplainActivity.this, "暂时不能投诉");
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			@Override
			protected Boolean cOnParser(String bodyString) throws Exception {
				// Success is a plain substring test; for example "<resCode>10</resCode>" does not
				// contain the pattern and counts as failure.
				return bodyString.contains("<resCode>0</resCode>");
			}
		});
	}
}
