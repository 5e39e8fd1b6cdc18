/*
 * Displays one of three small screens picked by the "ACTION_VIEW" intent extra: a grid of subjects
 * a teacher can answer, a screen offering to resume or give up an interrupted session, and a
 * screen for continuing one. onCreate reads the queue serial number from preferences and creates
 * the whiteboard service connection before choosing the layout. Button presses on the two session
 * screens go through onClick, which opens the whiteboard with flag 3 or 4 or closes the queue. The
 * connection is unbound in onDestroy whichever screen was shown.
 */
package com.dalnebex.answeronline.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.dalnebex.answeronline.android.popwindow.QuickOpenAction;
import com.dalnebex.answeronline.android.utils.AidlAsyTasks;
import com.dalnebex.answeronline.android.utils.AnswerServiceHttps;
import com.dalnebex.answeronline.android.utils.MyUtils;
import com.dalnebex.answeronline.android.utils.PaintServiceConnection;
import com.dalnebex.answeronline.android.utils.UIUtilities;
import com.dalnebex.answeronline.android.vo.TeacherAbility;
import com.dalnebex.callteacher.mobile.R;

import java.util.List;

/**
 * 消息对话框
 */
public class MessageDialog extends Activity implements View.OnClickListener {
	/** 日志标记 **/
	protected static final String TAG = "MessageDialog";
	/**请求行为类型 **/
	public static final String SUBJECT_ANSWER = "3";

	/**
	 * The "ACTION_VIEW" value that selects the interrupted-session screen.
	 */
	public static final String EXCEPTIIN_ANSEWER = "2";

	/**
	 * The "ACTION_VIEW" value that selects the continue screen.
	 */
	public static final String GOON_ANSWER = "5";

	
	private static final String BEGIN_ANSEWER = "1";
	private static final String RATE_ANSWER = "4";
	private boolean isSuccess = false;
	private Button btn_begin_answer;
	private Button btn_giveup_answer;
	private Button btn_goon_answer;
	private TextView tv_goon_prompt;
	
	private List<TeacherAbility> teacherAbilitys;
	private ResultSubjectAdapter resultAdapter;
	private TextView subjectInfo;
	/** 科目选择选项。GRID对象 **/
	private GridView resultSubjectGrid;
	String answerId;
	String teacherId;
	/**
	 * Queue serial number from preferences, sent to closeQueue when the user gives up.
	 */
	String queueId;
	private PaintServiceConnection paintServiceConnection;
	/**
	 * The teacher's name is placed between these two prompt pieces on the continue screen.
	 */
	private final String goon_prompt1="连接已恢复,";
	private final String goon_prompt2="老师还在等你哦,继续刚才的答疑吧.";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Intent intent = getIntent();
		String ACTION_VIEW = intent.getStringExtra("ACTION_VIEW");
		paintServiceConnection = new PaintServiceConnection(this);
		// Read before the layout is chosen so that every screen has it; the "ACTION_VIEW" extra
		// must be present, and any value other than the three constants sets no layout.
		queueId = MyUtils.getMySP(this, "userInform", "answerSerialNumber", Integer.class).toString();
	
		if (ACTION_VIEW.equals(SUBJECT_ANSWER)) {
			setUpSubjectAnswer();
		}else if (ACTION_VIEW.equals(EXCEPTIIN_ANSEWER)){
			setUpExceptionAnswer() ;
		} else if (ACTION_VIEW.equals(GOON_ANSWER)) {
			setupGoonAnswer();
		}
		
	}

	private void setUpSubjectAnswer() {
		setContentView(R.layout.select_subject);
		
		// The subject list may be missing, and the code below handles null.
		teacherAbilitys = (List<TeacherAbility>) getIntent()
				.getSerializableExtra("TEACHER_ABILITY");
		System.out.println("################>>> "+(teacherAbilitys == null));
		
		final String teacherID = getIntent().getStringExtra("TEACHER_ID");
		final String teacherName = getIntent()
				.getStringExtra("TEACHER_NAME");

		resultSubjectGrid = (GridView) findViewById(R.id.resultSubject_grid);
		subjectInfo = (TextView) findViewById(R.id.subject_info);
		resultAdapter = new ResultSubjectAdapter(this);
		resultSubjectGrid.setAdapter(resultAdapter);
		resultSubjectGrid.setNumColumns(3);

		// Joins subject names with " , " and no trailing separator: subjects A, B and C give "A ,
		// B , C".
		StringBuilder sBuilder = new StringBuilder();
		if (teacherAbilitys != null) {
			for (int i = 0; i < teacherAbilitys.size(); i++) {
				TeacherAbility ability = teacherAbilitys.get(i);
				resultAdapter.add(ability);
				if (i + 1 == teacherAbilitys.size()) {
					sBuilder.append(ability.getSubjectName());
				} else {
					sBuilder.append(ability.getSubjectName() + " , ");
				}
			}
		}
		
		resultSubjectGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long arg3) {

				TeacherAbility subject = (TeacherAbility) parent
						.getItemAtPosition(position);
				String subjectID = new Integer(subject.getSubjectId())
						.toString();

				// When openFlag is false and openEndTime is above 3, a QuickOpenAction is shown
				// instead of starting the task; with openEndTime equal to 3 the task branch runs,
				// since the comparison is strict.
				if(!MyUtils.openFlag&&MyUtils.openEndTime>3){
					QuickOpenAction action = new QuickOpenAction(MessageDialog.this, teacherID, subjectID, subject.getSubjectName());
					action.show(1);
					
				}else{
					// 调用asycTask
					AidlAsyTasks tasks = new AidlAsyTasks(MessageDialog.this, true);
					tasks.executeAsy(teacherID, subjectID,subject.getSubjectName());
				}
				
				
			}
		});
		// The count shown comes from the list size, or 0 when no list was passed.
		subjectInfo.setText(teacherName + "老师可以答疑" + sBuilder.toString()
				+ (teacherAbilitys == null ? 0 : teacherAbilitys.size()) + "个科目哦  , 你要找" + teacherName
				+ "老师答哪个科目呢 ?");
	}

	
	/**
	 * Both buttons are handled in onClick.
	 */
	private void setUpExceptionAnswer() {
		setContentView(R.layout.message_answer_exception);
		btn_begin_answer = (Button) findViewById(R.id.btn_begin_answer);
		btn_begin_answer.setOnClickListener(this);
		btn_giveup_answer = (Button) findViewById(R.id.btn_giveup_answer);
		btn_giveup_answer.setOnClickListener(this);
	}
	
	private void finishActivity(){
		finish();
	}
	private void setupGoonAnswer() {
		setContentView(R.layout.message_answer_exception_goon);
		tv_goon_prompt = (TextView) findViewById(R.id.tv_goon_prompt);
		btn_goon_answer = (Button) findViewById(R.id.btn_goon_answer);
		btn_goon_answer.setOnClickListener(this);
		// A stored "null" string counts as no name, so the prompt then holds only the two fixed
		// pieces.
		String teacherName = MyUtils.getMySP(this,"userInform","teacherName",String.class).toString();
		tv_goon_prompt.setText(goon_prompt1+((teacherName == null || "null".equals(teacherName))?"":teacherName)+goon_prompt2);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Paired with the connection created in onCreate.
		paintServiceConnection.unBindService();
		
	}

	/**
	 * Passes resource 0 to the base adapter because getView inflates its own item layout.
	 */
	private static class ResultSubjectAdapter extends
			ArrayAdapter<TeacherAbility> {
		MessageDialog mContext;
		private final LayoutInflater mLayoutInflater;

		// 缓存加的入资源的类
		private static class ViewHolder {
			/** 科目的名称 **/
			TextView subjectName;
			
		}

		ResultSubjectAdapter(MessageDialog activity) {
			super(activity, 0);
			mContext = activity;
			mLayoutInflater = LayoutInflater.from(activity);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row reuses the holder stored in its tag and skips inflating and looking
			// up the view again.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.select_subject_item, parent, false);
				holder = new ViewHolder();
				holder.subjectName = (TextView) convertView
						.findViewById(R.id.subject_Item_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final TeacherAbility resultSubject = getItem(position);
			holder.subjectName.setText(resultSubject.getSubjectName());
			return convertView;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_begin_answer:
			// 点击开始答疑
			finishActivity();
			// Index 0 tells whether the session can be resumed and index 1 whether it had already
			// started; a started session opens with flag 4, otherwise with 3.
			boolean[] lastAnswerInfo = AnswerServiceHttps.getLastAnswerResumeInfo(this);
			boolean isCanResume = lastAnswerInfo[0];
			boolean isAnswerStarted = lastAnswerInfo[1];
			if(isCanResume){
				MyUtils.myLog(TAG, "恢复答疑");
				int flag = 3;
				if(isAnswerStarted){
					flag = 4;
				}
				paintServiceConnection.openWhiteboard(flag);
				
				
			}else{
				UIUtilities.showToast(this, "回复失败");
				// After a failed resume the stored serial number is removed.
				MyUtils.removeMySP(this, "userInform", "answerSerialNumber");
			}
			break;
			
		case R.id.btn_giveup_answer:
			MyUtils.myLog(TAG, "放弃答疑,queueIds="+queueId);
			finishActivity();
			// The result of closing the queue is only logged; the dialog is already finishing.
			boolean resutl = AnswerServiceHttps.closeQueue(this, queueId);
			if(resutl){
				MyUtils.myLog(TAG, "放弃答疑OK");
			}else{
				MyUtils.myLog(TAG, "放弃答疑fail...");
			}
			break;
		case R.id.btn_goon_answer:
			// 点击继续答疑
			MyUtils.myLog(TAG, "继续答疑");
			// Continuing always opens with flag 3 before the dialog closes.
			paintServiceConnection.openWhiteboard(3);
			finishActivity();
			break;
		}

	}
}
