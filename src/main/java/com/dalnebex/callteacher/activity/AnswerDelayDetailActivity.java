/*
 * Shows one question's detail page: the question, the teacher's answer or a waiting notice, and a
 * list of follow-up replies, and lets the user post a reply. onCreate loads the panel animations,
 * sets up the menu, builds the views and then calls loadDetail, which fetches the question by the
 * QUESTIONID extra and fills the header through initViewData(Question). The asker's name and
 * avatar come instead from the student JSON kept in shared preferences, which is parsed on a
 * worker thread. Work started off the main thread reports back through mHandler with the codes 17,
 * 18 and 19, and a successful reply reloads the whole detail.
 */
package com.dalnebex.callteacher.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jxl.netframe.NetCenter;
import com.jxl.netframe.ProcessListener;
import com.jxl.netframe.RequestParameter;
import com.dalnebex.callteacher.activity.adapter.ReplyAdapter;
import com.dalnebex.callteacher.activity.task.AvatarTask;
import com.dalnebex.callteacher.datastructure.Answer;
import com.dalnebex.callteacher.datastructure.Question;
import com.dalnebex.callteacher.datastructure.Reply;
import com.dalnebex.callteacher.datastructure.Student;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.net.HTTPURL;
import com.dalnebex.callteacher.parser.QuestionParser;
import com.dalnebex.callteacher.parser.RemoteException;
import com.dalnebex.callteacher.parser.StudentParser;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.AlertUtils;
import com.dalnebex.callteacher.utils.CacheFileDirUtil;
import com.dalnebex.callteacher.utils.DateUtils;
import com.dalnebex.callteacher.utils.MultipartUtil;
import com.dalnebex.callteacher.utils.PreferencesUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnswerDelayDetailActivity extends BaseActivityNoActionBar implements View.OnClickListener{

	private static final String TAG = AnswerDelayDetailActivity.class.getName();
	
	/**
	 * List of follow-up replies; its first row is the header view holding the question and answer,
	 * so ListView positions are one ahead of adapter positions.
	 */
	private ListView reply;
	private ReplyAdapter adapter;
	
	private TextView askerName;
	private TextView askSubject;
	private TextView askTime;
	private TextView askContent;
	private ImageView askerAvatar;
	private ImageView askResource;
	
	private View answerPanel;
	private TextView answerName;
	private TextView answerTip;
	private ImageView answerAvatar;
	private TextView answerSubject;
	private TextView answerContent;
	private TextView answerTime;
	private ImageView answerResource;
	
	private View noAnswerPanel;
	
	private View replyPanel;
	private View replyBtn;
	private View replyConfirmBtn;
	private EditText replyText;

	/**
	 * Question id taken from the loaded detail, not from the QUESTIONID extra; replyQuestion sends
	 * it as qid, so a reply depends on a detail load having finished.
	 */
	private String qID;
	
	/**
	 * Slide animations for the reply panel; the end of out hides the panel and shows the reply
	 * button again, so every path that closes the panel only has to start out.
	 */
	private Animation in,out;
	
	/**
	 * Created on the main thread while the activity is constructed, so it runs messages on the
	 * main looper; the worker threads send messages here instead of touching views themselves.
	 */
	private Handler mHandler=new Handler(){
		
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			try{
                // 17 carries the Student parsed by loadLocalUserInfo; 18 and 19 are the failure
                // and success results of replyQuestion, and both end the progress indicator and
                // re-enable the confirm button.
                switch(msg.what){
                case 17:
    				Student mStudent = (Student) msg.obj;

    				if (mStudent != null) {
    					initViewData(mStudent);//	显示 提问者 信息
    				}
					break;
                case 18:
                	AlertUtils.showToast( AnswerDelayDetailActivity.this, "暂时不能回复");
        			getMenu().progress(false);
        			replyConfirmBtn.setEnabled(true);
					break;
                case 19:
                	getMenu().progress(false);
        			replyConfirmBtn.setEnabled(true);
        			// After a success the input is cleared, the detail is fetched again so the new
        			// reply appears, and the panel slides out.
        			replyText.setText("");
        			loadDetail();
        			replyPanel.startAnimation(out);
					break;
                }
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	protected PageInfo trackPage() {
		return new PageInfo("问题详情", "/AnswerLimitDetail");
	}
	
	@Override
	public void onClick(View v) {
		
      // One listener serves the reply button, the confirm button, both picture views and the back
      // menu button.
      switch(v.getId()){
		  case R.id.btn_reply:
			  // The reply button hides itself while the panel is open; the end listener of out
			  // shows it again.
			  v.setVisibility(View.GONE);
			  replyPanel.setVisibility(View.VISIBLE);
			  replyPanel.startAnimation(in);
			  break;
		  case R.id.btn_reply_confirm:
			  String replyStr=replyText.getText().toString().trim();
			  // An empty or whitespace-only reply only closes the panel and sends no request.
			  if(TextUtils.isEmpty(replyStr)){
				  replyPanel.startAnimation(out);
			  }else{
			      replyQuestion(replyStr);
			  }
			  break;
		  case R.id.iv_request_pic:
		  case R.id.iv_answer_request_pic:
			  // For a web address the viewer gets the cache directory plus the hash code of the tag;
			  // a local path is passed as it is. The tag is the picture string set in initViewData,
			  // and this listener is attached only when that string is non-empty.
			  String tagStr=v.getTag().toString();
			  String avatar_path=(tagStr.startsWith("http://")||tagStr.startsWith("https://"))?CacheFileDirUtil.getInstance().getImageCacheDir()+"/"+tagStr.hashCode():tagStr;
			  Intent intent=new Intent(this, PictureProcessActivity.class);
			  intent.putExtra(PictureProcessActivity.PICTURE_PATH, avatar_path);
			  intent.putExtra(PictureProcessActivity.PROCESS_MODE, PictureProcessActivity.PROCESS_MODE_VIEW);
			  startActivity(intent);
			  break;
		  case R.id.menu_left:
			  finish();
			  break;
		  default:
			  break;
		  }
	}
	
	/**
	 * 回复 文本
	 * @param text2
	 */
	private void replyQuestion(String text2) {
		  // Progress is shown and confirm is disabled so the reply can't be sent twice while the
		  // request runs; handler messages 18 and 19 undo both.
		  getMenu().progress(true);
		  replyConfirmBtn.setEnabled(false);
		  
		  final Map<String,String> paramsMap=new HashMap<String,String>();
		  paramsMap.put("qid", qID);
		  paramsMap.put("content", text2);
		  
		  // The access token goes in the query string with any "Bearer " prefix removed, e.g.
		  // "Bearer abc" gives access_token=abc; qid and content go as form fields.
		  final String url=HTTPURL.QUESTION_FOLLOW_URL+"?"+"access_token="
					+ PreferencesUtil.getAccessToken(this).replace("Bearer ",
							"");
		  
		  // The post is started from a new thread, and its callbacks only send handler messages
		  // rather than touching views.
		  new Thread(new Runnable(){

			@Override
			public void run() {
				MultipartUtil.doPostRequestWithFormData(url, paramsMap, null, new ProcessListener(){

					@Override
					public void upBufferd(
							RequestParameter requestParameter,
							long bytedTransfered, long totalBytesToTransfer) {
						
					}

					@Override
					public void downBufferd(
							RequestParameter requestParameter,
							long bytedTransfered, long totalBytesToTransfer) {
					}

					@Override
					public void retry(
							RequestParameter requestParameter,
							int count, Exception e) {
					}

					@Override
					public void finished(
							RequestParameter requestParameter,
							String responseBody) {
						try{
							  // Success is judged by finding the substring <resCode>0</resCode>
							  // anywhere in the body; any other body counts as a failure.
							  if(responseBody.contains("<resCode>0</resCode>")){//	表示 成功
								  mHandler.sendEmptyMessage(19);
							  }else{
								  mHandler.sendEmptyMessage(18);
							  }
						  }catch(Exception e){
							  e.printStackTrace();
						  }
					}

					@Override
					public void failed(
							RequestParameter requestParameter,
							Exception e) {
						try{
							// A transport failure gives the same message as a rejected reply.
							mHandler.sendEmptyMessage(18);
						}catch(Exception e2){
							e2.printStackTrace();
						}
					}

					@Override
					public void canceled(
							RequestParameter requestParameter) {
						
					}});
			
			
			}}).start();

		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_answer_delay_detail);
		
		// The listener on out is attached here, before any click can start the animation.
		in=AnimationUtils.loadAnimation(this, R.anim.shake_bottom_in);
		out=AnimationUtils.loadAnimation(this, R.anim.shake_bottom_out);
		out.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				replyPanel.setVisibility(View.GONE);
				replyBtn.setVisibility(View.VISIBLE);
			}});
		// initView has to run before loadDetail, because the load callbacks write into the views
		// that initView looks up.
		_initMenu();
		initView();
		loadDetail();
	}
	
	  private void _initMenu(){
			MenuBar menu=getMenu();
			menu.setTitle(getString(R.string.string_request_answer_detail));
			menu.menu_left_btn.setText(getString(R.string.string_back));
			menu.menu_left_btn.setOnClickListener(this);
		}

	
	private void loadDetail(){
		// Switched off again in cOnCompleted.
		getMenu().progress(true);
		
		// The id is read from the launching intent on each call, so the reload after a reply
		// fetches the same question.
		String qid=getIntent().getStringExtra("QUESTIONID");
		
		// Without an id nothing can be loaded, so the page closes itself.
		if(TextUtils.isEmpty(qid)){
			AlertUtils.showToast(this, "查询不到该问题。");
			finish();
			
		}else{
			
			RequestParameter rp=RequestParameter.build(HTTPURL.QUESTION_DETAIL_URL);
			rp.put("qid", "");
			rp.put("dayiQid", qid);
			
			
			NetCenter.getInstance().get(rp, new CompressAsyncHttpResponseHandler<Question>(this){


				@Override
				protected Question cOnParser(String json) throws Exception {
					return new QuestionParser().parse(json);
				}

				@Override
				protected void cOnFinished(
						RequestParameter requestParameter,
						Question question) {
					try{
						initViewData(question);
						// adapter.getCount() counts only the adapter's rows, while ListView
						// positions include the header at 0; with 3 rows, position 3 is the last
						// row, so this scrolls to the newest reply.
						reply.setSelection(adapter.getCount());
					}catch(Exception e){
						e.printStackTrace();
					}
				}

				@Override
				protected void cOnFailed(
						RequestParameter requestParameter,
						Exception e) {
					try{
						AlertUtils.showToast(AnswerDelayDetailActivity.this, "加载数据失败");
					}catch(Exception e2){
						e2.printStackTrace();
					}
				}

				@Override
				protected void cOnCompleted(
						RequestParameter requestParameter) {
					try{
						getMenu().progress(false);
					}catch(Exception e){
						e.printStackTrace();
					}
				}

				
			});
		}
	}
	
	
	 private void initView(){
		 reply=(ListView)findViewById(R.id.lv_reply);
		 
		 View head = getLayoutInflater()
				    .inflate(R.layout.activity_answer_delay_detail_head, null);
		 
		 // The header is added before setAdapter, which older Android versions require for
		 // addHeaderView; the question and answer views are looked up inside it, while the reply
		 // panel lives in the activity layout.
		 reply.addHeaderView(head);
		 
		 adapter=new ReplyAdapter(this);
		 reply.setAdapter(adapter);
		 
		 askerName=(TextView)head.findViewById(R.id.tv_name);
		 askerAvatar=(ImageView)head.findViewById(R.id.iv_avatar);
		 askSubject=(TextView)head.findViewById(R.id.tv_subject);
		 askTime=(TextView)head.findViewById(R.id.tv_request_time);
		 askContent=(TextView)head.findViewById(R.id.tv_ask_content);
		 askResource=(ImageView)head.findViewById(R.id.iv_request_pic);
		 
		 answerPanel=head.findViewById(R.id.rl_answer_panel);
		 answerName=(TextView)head.findViewById(R.id.tv_answer_name);
		 answerTip=(TextView)head.findViewById(R.id.tv_answer_tip);
		 answerAvatar=(ImageView)head.findViewById(R.id.iv_answer_avatar);
		 answerSubject=(TextView)head.findViewById(R.id.tv_answer_subject);
		 answerContent=(TextView)head.findViewById(R.id.tv_answer_content);
		 answerTime=(TextView)head.findViewById(R.id.tv_answer_time);
		 answerResource=(ImageView)head.findViewById(R.id.iv_answer_request_pic);
		 
		 noAnswerPanel=head.findViewById(R.id.rl_no_answer_panel);
		 
		 replyPanel=findViewById(R.id.rl_reply_panel);
		 replyBtn=findViewById(R.id.btn_reply);
		 replyConfirmBtn=findViewById(R.id.btn_reply_confirm);
		 replyText=(EditText)findViewById(R.id.et_reply);
		 
		 replyBtn.setOnClickListener(this);
		 replyConfirmBtn.setOnClickListener(this);
		 
		 // Called last, so the asker views above already exist when message 17 arrives.
		 loadLocalUserInfo();
	 }
	 
	 private void initViewData(Question mQuestion){
		 
		 askTime.setText("提问时间:"+DateUtils.parseLToS(mQuestion.getTime(), "yyyy-MM-dd HH:mm:ss"));
		 
		 String pics=mQuestion.getPciture();
		 
		 qID=mQuestion.getQuestionId();
		 Log.d(TAG, "qID from details data is: "+qID);
		 String avatarOrImgUrl=null;
		 
		 // Only the first entry of a comma-separated picture list is shown, e.g. " a.jpg , b.jpg"
		 // gives "a.jpg".
		 if(!TextUtils.isEmpty(pics)){
			 avatarOrImgUrl=pics.split(",")[0].trim();
		 }
		 
		 askSubject.setText("学科："+mQuestion.getSubjectName());
		 if(!TextUtils.isEmpty(avatarOrImgUrl)){
			 askResource.setVisibility(View.VISIBLE);
			 // Web addresses are loaded by AvatarTask; anything else is treated as a local file
			 // path, and if decoding returns null the view keeps its current image.
			 if( avatarOrImgUrl.startsWith("http://")||avatarOrImgUrl.startsWith("https://")){
				 new AvatarTask(askResource).execute(avatarOrImgUrl); 
			 }else{
				 Bitmap b=BitmapFactory.decodeFile(avatarOrImgUrl);
				 if(b!=null){
					 askResource.setImageBitmap(b);
				 }
			 }
			 // The tag holds the picture string that onClick opens in the picture viewer.
			 askResource.setTag(avatarOrImgUrl);
			 askResource.setOnClickListener(this);
		 }else{
			 askResource.setVisibility(View.GONE);
		 }
		 
		 askContent.setText(mQuestion.getContent());
		 
		 // Status 10001 enables replying and shows the server's status text if there is any,
		 // otherwise the tip keeps its previous text; any other status disables replying and shows
		 // the status text, or, when none is sent, a time that DateUtils.calculateLimitTime works
		 // out from the question time and 20*60*1000 = 1,200,000 ms.
		 if(mQuestion.getStatus()==10001){
			 replyBtn.setEnabled(true);
			 if(!TextUtils.isEmpty(mQuestion.getStatusMsg())){
				 answerTip.setText(mQuestion.getStatusMsg());
			 }
		 }else{
			 replyBtn.setEnabled(false);
			 answerTip.setText(TextUtils.isEmpty(mQuestion.getStatusMsg())?
					 "老师将在["+DateUtils.calculateLimitTime(mQuestion.getTime(),20*60*1000L)+"]回答你的问题"
					 :mQuestion.getStatusMsg());
		 }
		 
		 Answer mAnswer=mQuestion.getAnswer();
		 
		 // With an answer, the answer panel replaces the no-answer panel, and its picture is
		 // handled the same way as the question picture above.
		 if(mAnswer!=null){
			 noAnswerPanel.setVisibility(View.GONE);
			 answerPanel.setVisibility(View.VISIBLE);
			 
			 answerName.setText(mAnswer.getAnswerName());
			 answerTime.setText("回答时间:"+DateUtils.parseLToS(mAnswer.getTime(), "yyyy-MM-dd HH:mm:ss"));
			 answerContent.setText(mAnswer.getContent());
	    	 
			 String apics=mAnswer.getResources();
			 String answerRURL=null;
			 if(!TextUtils.isEmpty(apics)){
				 answerRURL=apics.split(",")[0].trim();
			 }
			 if(!TextUtils.isEmpty(answerRURL)){
				 answerResource.setVisibility(View.VISIBLE);
				 if( answerRURL.startsWith("http://")||answerRURL.startsWith("https://")){
					 new AvatarTask(answerResource).execute(answerRURL); 
				 }else{
					 Bitmap b=BitmapFactory.decodeFile(answerRURL);
					 if(b!=null){
						 answerResource.setImageBitmap(b);
					 }
				 }
				 answerResource.setTag(answerRURL);
				 answerResource.setOnClickListener(this);
			 }else{
				 answerResource.setVisibility(View.GONE);
			 }
		 }else{
			 noAnswerPanel.setVisibility(View.VISIBLE);
			 answerPanel.setVisibility(View.GONE);
		 }
		 List<Reply> replies=mQuestion.getReply();
		 // A null reply list leaves the adapter's previous rows in place.
		 if(replies!=null){
			 adapter.setData(replies);
			 adapter.notifyDataSetChanged();
		 }
	 }
	 
	 /**
	  * 获取本地 留存的 用户信息
	  */
	 private void loadLocalUserInfo(){
			// The asker's details are read from the locally stored student JSON, not from the
			// question.
			SharedPreferences userInform = getSharedPreferences("userInform",
					MODE_PRIVATE);

			final String userJson = userInform.getString(
					"PREF_KEY_STUDENT_JSON", "");

			// With no stored JSON no message is sent, and the asker views keep their layout
			// defaults.
			if (!TextUtils.isEmpty(userJson)) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// Parsing runs off the main thread and the result reaches mHandler as
							// message 17; a parse error is printed and no message is sent.
							Student mStudent = new StudentParser()
									.parse(userJson);
							mHandler.sendMessage(mHandler.obtainMessage(17,
									mStudent));
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
	 
	 /**
	  * 显示 提问者 头像 等信息
	  * @param mStudent
	  */
	 private void initViewData(Student mStudent) {
			askerName.setText(mStudent.getUsername());//	设置 姓名

			int defAvatar;

			// Any sex value other than exactly "male", null included, gets the female default.
			if ("male".equals(mStudent.getSex())) {
				defAvatar = R.drawable.default_male;
			} else {
				defAvatar = R.drawable.default_female;
			}

			// The default is set first, so it stays when there is no avatar or when the local
			// decode returns null.
			askerAvatar.setImageResource(defAvatar);//	默认 头像

			String avatarUrl = mStudent.getAvatar();

			if (!TextUtils.isEmpty(avatarUrl)) {
				if (avatarUrl.startsWith("http://")||avatarUrl.startsWith("https://")) {
					new AvatarTask(askerAvatar).execute(avatarUrl);
				} else {
					Bitmap b = BitmapFactory.decodeFile(avatarUrl);
					if (b != null) {
						askerAvatar.setImageBitmap(b);
					}
				}
			}

		}
}
