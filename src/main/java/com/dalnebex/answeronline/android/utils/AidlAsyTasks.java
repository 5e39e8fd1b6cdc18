/*
 * Enters an answer room for a chosen teacher and subject, and checks whether a teacher can take
 * another student in the queue. executeAsy runs an AsyncTask. The task stores the ids in shared
 * preferences, posts them to the settle-teacher URL and reads back an answer serial number. Back
 * on the UI thread, a positive number is saved and opens the whiteboard with start code 0, zero
 * opens it with code 5, and any other value shows a failure toast. The paint service connection is
 * created in onPreExecute and unbound at the end of onPostExecute, so the two room-entry methods
 * only work between those calls. getTeacherState and checkAnswerQueue share the working-hour
 * fields: the first fills them from preferences and the server, and the second reads them to turn
 * the teacher's state into a queue code.
 */
package com.dalnebex.answeronline.android.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalnebex.answeronline.android.popwindow.QuickAction;
import com.dalnebex.answeronline.android.popwindow.QuickOpenAction;
import com.dalnebex.answeronline.android.services.BroadcastReceiverHelper;
import com.dalnebex.answeronline.android.vo.LoginReturnEntity;
import com.dalnebex.answeronline.android.vo.TeacherState;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class AidlAsyTasks {
	BroadcastReceiverHelper broadcastReceiverHelper;
	private Context mContext;	
	private int startTime;
	private int endTime;
	private LoginReturnEntity lrEntity;
	private QuickAction mquickAction;
	private boolean isDialog=false;
	private static final String TAG="AidlAsyTasks";
	private String nickName;
	private Handler mHandler;
	private String gridId;
	private int points_ret=0;
	/**
	 * Set to 1 only when a teacher-info response has been fully parsed; getTeacherState reads it
	 * to stop retrying and to pick between null and the result.
	 */
	private  int getFlag=0;//指示是否获得教师的信息
	
	/**
	 * When true, doInBackground returns 0 right after storing the preferences and sends no
	 * request, so onPostExecute takes the practice-room branch.
	 */
	private boolean ptFlag=false;//教师数据更新接口异常时的标志
	/**
	 * Delegates to the two-argument constructor first, so the handler and quick action are set
	 * before the flag.
	 */
	public AidlAsyTasks(Context mContext, QuickAction qct, boolean ptFlag)
	{
		this(mContext,qct);
		this.ptFlag=ptFlag;
		Log.e("teacher","aidlAsyTasks pt!");
	}
	/**
	 * Sets no context or handler, so executeAsy needs an instance built by one of the other
	 * constructors.
	 */
	public AidlAsyTasks(){}
	/**
	 * When isFinish is true, onPostExecute casts the context to Activity and finishes it, so the
	 * context must then be an Activity.
	 */
	public AidlAsyTasks(Context maContext,boolean isFinish) {
		mContext=maContext;
		isDialog=isFinish;
		// Each message's what value is passed to QuickOpenAction.show, run on the thread that
		// built this instance.
		mHandler=new Handler()
		{
			@Override
			public void handleMessage(Message msg) {				
				new QuickOpenAction(mContext, null, null, null).show(msg.what);
			}
		};
	}
	
	public AidlAsyTasks(Context maContext,QuickAction qctAction)
	{
		this.mContext=maContext;
		mquickAction=qctAction;
		mHandler=new Handler()
		{			
			@Override
			public void handleMessage(Message msg) {
				new QuickOpenAction(mContext, null, null, null).show(msg.what);
			}
		};
		Log.e("teacher","aidlAsyTasks");
	}
	/**
	 * A new connection is made for each task in onPreExecute and unbound at the end of
	 * onPostExecute.
	 */
	private PaintServiceConnection paintServiceConnection;
	
	
	private void enterAnswerRoom(){
		
		int startFrom=0;
		paintServiceConnection.openWhiteboard(startFrom);
		
	}
	private void ptEnterAnswerRoom(){
		int startFrom=5;
		paintServiceConnection.openWhiteboard(startFrom);
	}
	
	private class EnterAnswerRoomTask extends AsyncTask<String, Void, Integer> {
		/**
		 * Stays -1 if the response parser never assigns it.
		 */
		private Integer answerId = -1;
		private ProgressDialog progressDialog;
		@Override
		public void onPreExecute() {
			
			paintServiceConnection=new PaintServiceConnection(mContext);
			
			progressDialog = MyUtils.myProgressDialog(mContext);
			try {
				// A failure while showing the dialog is logged and does not stop the task.
				progressDialog.show();
			} catch (Throwable e){
				Log.e(TAG, "error", e);
			}
		}

		@Override
		public Integer doInBackground(String... params) {
			// The params order is teacherId, subjectId, subject name, and the values are stored
			// before any request or early return.
			MyUtils.setMySP(mContext, "userInform", "teacherId", params[0]);
			MyUtils.setMySP(mContext, "userInform", "subjectId", params[1]);
			MyUtils.setMySP(mContext, "userInform", "subjectName", params[2]);
			Map<String, String> postParams = new HashMap<String, String>();
			if(ConstantVa.publicLrentity!=null)
				postParams.put("gradeId", String.valueOf(ConstantVa.publicLrentity.getGradeId()));
			
			postParams.put("subjectId", params[1]);
			postParams.put("teacherId", params[0]);
			// With no global login entity, gradeId is left out and the user name comes from the
			// content-provider lookup; it may stay null if no row is found.
			if(ConstantVa.publicLrentity==null){
				fromRegManagerGetLocalUserinfo();
				postParams.put("username",nickName);
			}else{
				postParams.put("username", ConstantVa.publicLrentity.getNickname());
			}
			Log.d(TAG, "on do in background, gradeId is: " + postParams.get("gradeId") + " subjectId is: " + postParams.get("subjectId") + " teacherId is: " + postParams.get("teacherId") + " username is: " + postParams.get("username"));

			Integer result = 0;
			if(ptFlag)//ptFlag is defined in the constructor of this class
				return 0; 
			try {
				
				HttpUtils.executePostRequest(mContext,
						Constant.settleTeacherUrl, postParams,
						new HttpUtils.ResponseParserExtra() {
							public void parseResponse(InputStream inputStream, HttpResponse res)
									throws IOException, JSONException {
								String answerSerial = HttpUtils
										.convertStreamToString(inputStream);
								if (answerSerial == null
										|| answerSerial.equals("")) {
									answerId = -1;
								}
								// The body is parsed as the integer serial; a parse failure
								// propagates to the catch below and gives -1.
								answerId = Integer.valueOf(answerSerial);	
							}							
						});
				
				result = answerId;
			} catch (Exception e) {
				Log.e(TAG, "error", e);
				result = -1;
			} 
			
			return result;
		}    

		@Override
		public void onPostExecute(Integer answerId) {
			Log.d(TAG, "on post , answerId is: " + answerId);

			// Example: 1234 is saved as answerSerialNumber and opens the whiteboard with code 0; 0
			// opens it with code 5; -1 shows the toast.
			if (answerId == null){
				UIUtilities.showToast(((Context) mContext), "进入答疑室失败，请重试");
			}else if (answerId>0) {
			
				//正式的教师
				MyUtils.setMySP(mContext, "userInform", "answerSerialNumber", answerId);							
				enterAnswerRoom();
				
			}else if(answerId==0) 
			{									
				ptEnterAnswerRoom();//进入练习答疑室
			} 
			else { 
				UIUtilities.showToast(((Context) mContext), "进入答疑室失败，请重试");	
			}
			try {
				progressDialog.dismiss();
			} catch (Throwable e) { 
				Log.e(TAG, "error", e);
			}
			if(mquickAction!=null)
				mquickAction.dismiss();	
			// isDialog is cleared after use, so a later task on the same instance does not finish
			// the activity again.
			if(isDialog)
			 ((Activity)mContext).finish();
			isDialog=false;
			// Unbinding comes after the whiteboard call, so the connection is still in use while
			// it is opened.
			paintServiceConnection.unBindService();
		}
	}

	public void executeAsy(String teacherId, String subjectId,String subName)
	{
		new EnterAnswerRoomTask().execute(teacherId, subjectId,subName);
	}
	/**
	 * Reads the name column of the first row from the user-info content provider into nickName; an
	 * empty or null cursor only logs, and any exception is printed. lrEntity is replaced by a new
	 * empty entity.
	 */
	private void fromRegManagerGetLocalUserinfo()
	{
		try {
			ContentResolver localContentResolver = mContext.getContentResolver();
			String localAuthority = "content://com.android.userinfo.appprovider/usersInfo";
			Uri localUri = Uri.parse(localAuthority);
			lrEntity=new LoginReturnEntity();
			Cursor localCursor = localContentResolver.query(localUri, null, null, null, null);
			if (localCursor != null)
			{
				if (localCursor.moveToNext())
				{
					nickName=localCursor.getString(localCursor.getColumnIndex("name"));			
				}else
				{
					Log.i(TAG, "1-TM");
				}
				localCursor.close();
			}else
			{
				Log.i(TAG, "2-TM");
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// 接口返回的上下班时间不相同时才覆盖本地保存的时间
	private void getEndStartTime(JSONObject array){
		// Example: endTime 18 and startTime 8 replace the local hours; equal values such as 0 and
		// 0 keep them; a missing key leaves both unchanged.
		try {
			int entime=array.getInt("endTime");
			int stime=array.getInt("startTime");
			if(entime!=stime)
			{
				endTime=array.getInt("endTime");
				startTime=array.getInt("startTime");
			}
		} catch (JSONException e) {
			Log.e("teacher","no end time and no start time");
		}
	}
	
	/**
	 * Loads the local working hours from preferences and then posts up to three times. The
	 * callback sets getFlag only after reading status, wait count and the Date header, and an
	 * exception resets it to 0. The method returns null if all three attempts fail.
	 */
	private TeacherState getTeacherState(final String thereId) {
		final TeacherState teacher = new TeacherState();
		Map<String, String> postParams_tea = new HashMap<String, String>();
		postParams_tea.put("teacherId", thereId);
		postParams_tea.put("sessionId", MyUtils.getMySP(mContext, "userInform", "sessionId", String.class).toString());
		postParams_tea.put("gradeId", MyUtils.getMySP(mContext, "userInform", "gradeId", Integer.class).toString());
		endTime= Integer.parseInt(MyUtils.getMySP(mContext, "userInform", "hoursTimeEnd", Integer.class).toString());
		startTime=Integer.parseInt(MyUtils.getMySP(mContext, "userInform", "hoursTimeStart", Integer.class).toString());
		getFlag=0;
		// 最多请求3次
		for(int a=0;a<3;a++)
		{
			try {
				HttpUtils.executePostRequest(mContext,
						Constant.getTeacherInfo, postParams_tea,
						new HttpUtils.ResponseParserExtra() {
							public void parseResponse(InputStream in,HttpResponse res)
									throws IOException, JSONException {
								String backString = HttpUtils
										.convertStreamToString(in);
								JSONObject item = new JSONObject(backString)
										.getJSONObject("answer");
								getEndStartTime(item);
								teacher.setStatus(item.getInt("status"));
								teacher.setWaitNum(item.getInt("waitNum"));
								// The RFC 1123 Date header is parsed later by checkAnswerQueue
								// with a matching US-locale pattern.
								Header hd=res.getFirstHeader("Date");  //以服务器响应时间作为当前时间
								teacher.setNextWorkTime(hd.getValue());
								getFlag=1;
							}							
						});
			} catch (Exception e) {
				e.printStackTrace();
				getFlag=0;
			} 
			if(getFlag==1)
				break;
		}
		if(getFlag==0)
			return null;
		else			
			return teacher;
	}	
	// 返回标志  0:正常进入  -1：排队数量太多  -2: 老师下班了  -3：临近下班暂时不能中途加入  -5：无法获取老师状态或老师不能进入排队
	private int checkAnswerQueue(String teacherId) throws ParseException {		
		int flag=0;
		TeacherState tt=getTeacherState(teacherId);//判断从getTeacherState带回的老师状态是否为空
		if(tt==null)
		   return -5;
		Log.e("teacher","teacher state:"+tt.getStatus()+"waitNum:"
										+tt.getWaitNum());
		// The US locale lets English day and month names parse on any device; if parsing fails,
		// date keeps the device's current time.
		Locale usUS=new Locale("en","US");
		SimpleDateFormat sdf=new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",usUS);
		Date date =new Date(System.currentTimeMillis());
		try {
			date = sdf.parse(tt.getNextWorkTime());
		} catch(NullPointerException e){
			e.printStackTrace();
		} catch (Exception e) {				
			e.printStackTrace();
		}
		// Hours come from the device's default time zone. Example with endTime 18 at 17:20, status
		// 1 and waitNum 1: (60-20)/15 = 2, minus 1 gives 1, so the flag is 0; with waitNum 2 it
		// gives 0, so the flag is -3.
		if (tt.getWaitNum() >= 3) {  //先判断排队数量
			 flag=-1;//排队人数大于等于3不能加入排队
		}else if(date.getHours()<endTime-1)
		{
			flag=0;//下班前一小时之前
		}else if(date.getHours()>=endTime-1&&date.getHours()<endTime)//下班前一小时内
		{
			int minu=date.getMinutes();
			// Inside the last hour, status 2 is let in directly and status 3 or above gets -5;
			// other statuses depend on free 15-minute slots.
			if(tt.getStatus()==2 )
			{
				flag=0;				
			}
			else if(tt.getStatus()>=3)
			{
				flag=-5;
			}	
			else
			{
			   int waitTime=(60-minu)/15-tt.getWaitNum();
			   if(waitTime>=1)//剩余的15分钟时段多于排队人数时可以进入
				  flag=0;
			   else
				  flag=-3;//临近下班暂时不能中途加入
			}										
		}
		else if(date.getHours()>=endTime)
		{
			// Any hour from endTime on means the teacher has finished work.
			flag=-2;
		}
		Log.e("teacher","time hours:"+date.getHours()+"-end time:"+endTime+"--flag:"+flag);
		return flag;		
	}
}
