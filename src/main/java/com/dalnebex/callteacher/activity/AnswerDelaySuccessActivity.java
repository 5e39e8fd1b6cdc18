/*
 * Confirmation screen shown after a timed-answer request, with two buttons that lead away from it:
 * one opens AnswerDelayActivity with ACTION 2, the other opens ParentActivity, and either click
 * finishes this screen.
 */
package com.dalnebex.callteacher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;

public class AnswerDelaySuccessActivity extends BaseActivityNoActionBar implements View.OnClickListener{

	private View redo,backHome;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_answer_delay_success);
		_initMenu();
		initView();
	}
	
	 private void _initMenu(){
		MenuBar menu=getMenu();
		menu.setTitle(getString(R.string.string_request_answer_success));
		// The back menu button is hidden, so the screen is left through the two buttons or the
		// system back key.
		menu.menu_left_btn.setVisibility(View.GONE);
	}
	 
	 private void initView(){
		 redo=findViewById(R.id.btn_redo);
		 backHome=findViewById(R.id.btn_home);
		 redo.setOnClickListener(this);
		 backHome.setOnClickListener(this);
	 }

	@Override
	public void onClick(View v) {
		  // Only the redo and home buttons are given this listener.
		  Intent i=new Intent();
		  switch(v.getId()){
			  case R.id.btn_redo:
				  i.setClass(this, AnswerDelayActivity.class);
				  i.putExtra("ACTION", 2);
				  break;
			  case R.id.btn_home:
				 i.setClass(this, ParentActivity.class);
				 break;
		  }
		  startActivity(i);
		  finish();
	}
	
	 /**
	  * super is not called. Back always opens AnswerDelayActivity with ACTION 2; being singleTask,
	  * it clears this page above it and then finishes itself.
	  */
	 @Override
	 public void onBackPressed() {
		 Intent i=new Intent();
		 i.setClass(this, AnswerDelayActivity.class);
		 i.putExtra("ACTION", 2);
		 startActivity(i);
	 }

	@Override
	protected PageInfo trackPage() {
		return new PageInfo("限时答疑成功", "/AnswerLimitSuccess");
	}
}
