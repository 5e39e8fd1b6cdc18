/*
 * Shows a centered popup that either counts down before a session may start (type 0 or above) or
 * explains why one cannot start (negative types). show inflates the layout and sets the buttons
 * and prompt for the type. For a countdown it also starts a refreshThread, which posts a message
 * every 500 ms to mHandler, whose refresh rewrites the prompt from MyUtils.openEndTime. When that
 * thread ends it clears mRefreshFlag and posts once more, so refresh reveals the OK button. show
 * must run before refresh or any click, since both use the inflated views.
 */
package com.dalnebex.answeronline.android.popwindow;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalnebex.answeronline.android.activity.AnswerActivity;
import com.dalnebex.answeronline.android.utils.AidlAsyTasks;
import com.dalnebex.answeronline.android.utils.MyUtils;
import com.dalnebex.callteacher.mobile.R;

/**
 * QuickOpenAction窗口，对老师选择的时限，以及提示信息的展现！<br>
 * 1:选择时限后，进入倒计时等待状态(type>=0),并对老师名额问题进行控制！<br>
 * 2：提示信息：<br>
 * type=-1 提示名额已满！结束流程：窗口关闭！ <br>
 * type=-2 老师已下班！结束流程：窗口关闭！ <br>
 * type=-3 老师要下班了，时间不够！结束流程：窗口关闭！ <br>
 * type=-4 老师要下班了，时间不够！结束流程：窗口关闭！ <br> 
 * 
 */
public class QuickOpenAction extends PopupWindows implements View.OnClickListener{
	/**
	 * Written on the UI thread by show and dismiss and read by the worker thread, hence volatile;
	 * false means the countdown is over or the window is closed.
	 */
	private volatile boolean mRefreshFlag=true;
	/**
	 * Identity of the current countdown thread; a later show replaces it, so an older thread sees
	 * mRefreshThread != this and stops without touching the flag.
	 */
	private volatile Thread mRefreshThread;
	private Button mButtonOk,mButtonNo;
	private View mRootView;
	private TextView mTextview;
	private Context mContext;
	private LayoutInflater mInflater;
	private Handler mHandler;
	private String mTeacherId;
	private String mSubjectId;
	private String mSubjectName;
	/**
	 * Kept from the last show; dismiss and onClick branch on it.
	 */
	private int mType;
	private AnswerActivity.TeacherRefreshListener mListener;
	
	public QuickOpenAction(Context context,String teacherId,String subjectId,String subjectName) {
		super(context);
		mContext=context;
		mInflater = LayoutInflater.from(context);
		// A no-argument Handler binds to the constructing thread's Looper, so refresh runs there
		// and may change views.
		mHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				refresh();
			}
		};
		this.mTeacherId=teacherId;
		this.mSubjectId=subjectId;
		this.mSubjectName=subjectName;
	}
	
	public void refresh(){
		mTextview.setText("休息一下，放松下眼睛吧~~，请"+MyUtils.openEndTime+"秒后再进入！");
		// The flag is false only after the worker's final step or after dismiss; only then does
		// the OK button appear.
		if(!mRefreshFlag){
			mButtonOk.setVisibility(View.VISIBLE);
			mButtonOk.setOnClickListener(this);
		}		
	}
	
	public void show(int type,AnswerActivity.TeacherRefreshListener listener){
		show(type);
		this.mListener=listener;
	}
	
	public void show(int type){
		mRootView = (ViewGroup) mInflater.inflate(R.layout.answer_exception1, null);
        mButtonOk=(Button) mRootView.findViewById(R.id.btn_confirm);
        mButtonNo=(Button) mRootView.findViewById(R.id.btn_renounce_answer);
        mTextview=(TextView) mRootView.findViewById(R.id.tv_prompt);
        // Countdown mode hides OK until refresh reveals it, leaving only cancel at first.
        if(type>=0){
        	mButtonOk.setText("开始答疑");
        	mButtonOk.setVisibility(View.GONE);
        	mButtonNo.setText("取消");
        	mButtonNo.setVisibility(View.VISIBLE);
        }else{        	
        	mButtonOk.setText("知道了");
        	mButtonOk.setVisibility(View.VISIBLE);
        	mButtonNo.setText("取消");
        	mButtonNo.setVisibility(View.GONE);
        	if(type==-4||type==-3){
        		mTextview.setText("老师快要下班了，答疑时间不够！");
        	}else if(type==-2){        		
        		mTextview.setText("老师快已下班了！");
        	}else if(type==-5){
        		mTextview.setText("老师正在忙或休假中！");	
        	}else if(type==-6){
        		mTextview.setText("网络异常，请查看网络连接是否正常！");
        	}else if(type==-100){
        		mTextview.setText("星币余额不足，请及时充值！");
        	}else if(type==-200){
        		mTextview.setText("获取星币信息失败，请检查网络连接是否正常！");
        	}else if(type==-300){
        		mButtonOk.setText("確定");
            	mButtonNo.setText("取消");
            	mButtonNo.setVisibility(View.VISIBLE);
        		mTextview.setText("有学生已抢先进入答疑室，您需要继续进入答疑室等待老师吗?");
        	}else if(type==-301){
        		//老师当前不在线
        		mTextview.setText("老师已经不在线了，请选择其他老师进行答疑！");
        	}else{
        		mTextview.setText("老师排队名额已满，请选择其他老师！");
        	}
        }
        mButtonNo.setOnClickListener(this);
        mButtonOk.setOnClickListener(this);

        mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));	
		setContentView(mRootView);
        preShow();
        mWindow.showAtLocation(mRootView, Gravity.CENTER, 0, 0);
        this.mType=type;
        Thread thread=null;
        // Locked together with the worker's final check, so resetting the flag and swapping the
        // thread cannot interleave with an older thread clearing the flag.
        synchronized(this){
        	this.mRefreshFlag=true;
        	if(mType>=0){
        		thread=new refreshThread();
        	}
        	mRefreshThread=thread;
        }
        if(thread!=null){        	
        	thread.start();
        }
	}
	
	public class refreshThread extends Thread{
		public void run() {
			// Stops once openEndTime is 0 or less, dismiss clears the flag, or a newer show has
			// replaced this thread; an interrupt is only printed and the loop goes on.
			while(MyUtils.openEndTime>0&&mRefreshFlag&&mRefreshThread==this){		
				mHandler.sendMessage(mHandler.obtainMessage());
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {				
					e.printStackTrace();
				}
			}
			synchronized(QuickOpenAction.this){
				// Only a thread that is still current and not dismissed ends the countdown,
				// posting one message so refresh shows OK.
				if(mRefreshFlag&&mRefreshThread==this){
					mRefreshFlag=false;
					mHandler.sendMessage(mHandler.obtainMessage());
				}
			}
		}
	}
	
	/**
	 * service is true only from the cancel button; then mType 1 finishes the hosting Activity,
	 * which needs mContext to be an Activity, and -300 or -301 notify the listener given to
	 * show(int, listener).
	 */
	public void dismiss(boolean service){
		mWindow.dismiss();
		mRefreshFlag=false;
		if(mType==1&&service){
			((Activity)mContext).finish();
		}
		Log.e("quickaction2", "window open dismiss2");
		if((mType==-300||mType==-301)&&service){
			Log.e("quickaction1", "window open dismiss1");
			if(mListener!=null){
				Log.e("quickaction", "window open dismiss");
				mListener.onRefresh();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_confirm) {//确定按钮
			// dismiss(false) closes without finishing or notifying; only countdown types and -300
			// then start the request with the stored teacher and subject.
			dismiss(false);
			if(mType>=0||mType==-300){
				new AidlAsyTasks(mContext,true).executeAsy(mTeacherId, mSubjectId, mSubjectName);
			}
		} else if (v.getId() == R.id.btn_renounce_answer) {//取消按钮
			dismiss(true);
		}
	}
}
