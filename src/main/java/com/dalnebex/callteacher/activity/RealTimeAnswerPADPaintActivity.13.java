package com.dalnebex.callteacher.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvovel.bll.Course;
import com.calvovel.bll.Student;
import com.calvovel.bll.Teacher;
import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.draw.MySet;
import com.calvovel.im.common.handler.InMsgThread;
import com.calvovel.im.common.utils.fileutil.FileUtils;
import com.calvovel.utils.Conts;
import com.calvovel.utils.YCCookie;
import com.dalnebex.answeronline.android.utils.AnswerQuestionService;
import com.dalnebex.answeronline.android.utils.AnswerServiceHttps;
import com.dalnebex.callteacher.mobile.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

public class RealTimeAnswerPADPaintActivity extends BaseAppActivity {
	private DrawBoard paintView;
	public static boolean isEdit = false;
	private LinearLayout timerView;

	private InMsgThread inMsgThread = null;

	private PopupWindow recDrawPop;
	private Point selectedPopPoint = new Point(5, 286);
	private Point quickClickItem = new Point();

	private Point quickSelectedEnd = new Point();

	private Student bllStudent;
	private Teacher bllTeacher;
	private Course bllCourse;
	private String queueId;
	private int closePaintType = 2;

	private YCCookie ycCookie;

	private TextView tvQueueCount;// 排队人数
	private TextView tvTeacherName;

	private AnswerQuestionService myService = null;

	private int fromTeacherCount = 0;
	private int fromStudentCount = 0;

	class ConnectionChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("ConnectionChangeReceiver", "receve intent ="
					+ intent.getAction());
			try {
				// A null action throws here and is swallowed by the empty catch. On any
				// connectivity change, both media channels 0 and 1 are dropped.
				if (intent.getAction().equals(
						ConnectivityManager.CONNECTIVITY_ACTION)) {
					sendNotice(getResources().getString(
							R.string.string_reset_network));
					disConnectMedia(0);
					disConnectMedia(1);
				}
			} catch (Exception e) {
			}
		}
	}

	private View scaleTopPop;

	public class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
		}

		private void update_QuickSelected_Top(Message msg) {
			if (null != recDrawPop)
				recDrawPop.dismiss();
			recDrawPop = new PopupWindow(scaleTopPop, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);

			int x = MySet.originPoint.x;
			int y = MySet.originPoint.y;
		}

		public void upDate_BackSelected() {
			Message msg = new Message();
			msg.arg1 = 10;
			handler.sendMessage(msg);
		}

		public void get_BoardScreen_Bitmap() {
			// The scale-change flag must stay set across both quit_FullAnswerRoom and
			// answerMax(0), and it is cleared only if both return normally.
			MySet.isScaleChangeLoop = true;
			quit_FullAnswerRoom();
			MySet.drawFullFlag = true;
			answerMax(0);
			MySet.isScaleChangeLoop = false;

			RealTimeAnswerPADPaintActivity.isEdit = true;
		}

		private void quickSelected_Touch_Up(MotionEvent event) {
			int xWidth1 = 2;
			int xWidth2 = 72;
			int xWidth3 = 144;

			int yHeight1 = 0;
			int yHeight2 = 58;
			int yHeight3 = 116;

			int xPos1 = 8;
			int xPos2 = 8 + 70;

			int yPos1 = 44 + 242;
			int yPos2 = 111 + 242;

			try {
				System.out.println("drag selected up......"
						+ RealTimeAnswerPADPaintActivity.this.quickSelectedEnd.x
						+ "," + RealTimeAnswerPADPaintActivity.this.quickSelectedEnd.y);
				if (null != RealTimeAnswerPADPaintActivity.this.recDrawPop) {
					RealTimeAnswerPADPaintActivity.this.recDrawPop.dismiss();
				}
				int x = (int) event.getX();
				int y = (int) event.getY();
				System.out.println("x: y:" + x + "," + y);
				Log.e("drag selected up", "x:" + x + " --y:" + y);
				// Touches map to a 2×2 grid: x from 2 to 72 is column 0, above 72 and below 144 is
				// column 1; y from 0 to 58 is row 0, above 58 up to 116 is row 1. A touch outside
				// these ranges leaves quickClickItem and selectedPopPoint as they were.
				if (xWidth1 <= x && x <= xWidth2) {
					if (yHeight1 <= y && y <= yHeight2) {
						RealTimeAnswerPADPaintActivity.this.quickClickItem.set(0, 0);
						RealTimeAnswerPADPaintActivity.this.selectedPopPoint
								.set(xPos1, yPos1);
					} else if (yHeight2 < y && y <= yHeight3) {
						RealTimeAnswerPADPaintActivity.this.selectedPopPoint
								.set(xPos1, yPos2);
						RealTimeAnswerPADPaintActivity.this.quickClickItem.set(0, 1);

					}
				} else if (xWidth2 < x && x < xWidth3) {
					if (yHeight1 <= y && y <= yHeight2) {
						RealTimeAnswerPADPaintActivity.this.selectedPopPoint
								.set(xPos2, yPos1);
						RealTimeAnswerPADPaintActivity.this.quickClickItem.set(1, 0);

					} else if (yHeight2 < y && y <= yHeight3) {
						RealTimeAnswerPADPaintActivity.this.selectedPopPoint
								.set(xPos2, yPos2);
						RealTimeAnswerPADPaintActivity.this.quickClickItem.set(1, 1);

					}
				}

				// The origin is the cell index times the page size, which depends on whether a
				// background bitmap is loaded. For example, cell (1,1) gives (1024,714) with a
				// bitmap and (1000,600) without.
				if (RealTimeAnswerPADPaintActivity.this.paintView.backImage.getBitmap() != null) {
					MySet.originPoint = new Point(
							RealTimeAnswerPADPaintActivity.this.quickClickItem.x
									* 1024,
							RealTimeAnswerPADPaintActivity.this.quickClickItem.y
									* 714);
				} else {
					MySet.originPoint = new Point(
							RealTimeAnswerPADPaintActivity.this.quickClickItem.x
									* 1000,
							RealTimeAnswerPADPaintActivity.this.quickClickItem.y
									* 600);
				}
				RealTimeAnswerPADPaintActivity.this.recDrawPop.setOutsideTouchable(true);
				RealTimeAnswerPADPaintActivity.this.paintView.invalidate();
				Message msg = new Message();
				msg.arg1 = 8;
				RealTimeAnswerPADPaintActivity.this.handler.sendMessage(msg);
			} catch (Throwable localThrowable) {
				Log.e("PADPaintActivity", "error", localThrowable);
			}
		}

		private void doCamera() {
			if (FileUtils.isSdExist()) {
				String dirPath = FileUtils.getSDPATH()
						+ "drtv-tutor-online/images" + "/" + "room-"
						+ bllStudent.getUserId() + "-"
						+ bllCourse.getCourseId();

				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				File dirpath = new File(dirPath);
				// list() returns null when the path is not an existing directory, so the folder is
				// created only in that case.
				if (dirpath.list() == null) {
					dirpath.mkdirs();
				}
				// The millisecond suffix keeps names distinct for captures taken within the same
				// second.
				SimpleDateFormat dateformat = new SimpleDateFormat(
						"yyyyMMddhhmmss-SSS");
				String filename = dateformat.format(new Date());
				// Kept in the static field so the photo file can be found when the capture started
				// with request code 3023 returns.
				cameraPath = dirPath + "/" + filename + ".jpg";
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(cameraPath)));
				intent.putExtra("answer", "answer_online");
				intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

				startActivityForResult(intent, 3023);
			} else {
				showToast("请确认sd卡是否插入...");
			}
		}

	}

	public static String cameraPath;

	private class RoomPacketListener implements PacketListener {
		@Override
		public void processPacket(Packet packet) {
			org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;
			// Packets without a body, such as presence or state messages, are ignored.
			if (message.getBody() != null) {
				String sendUser = StringUtils.parseResource(packet.getFrom());
				Log.i("rece message >>>>>>>>>>>>>>", message.getBody()
						+ "sender :" + message.getFrom());
				Log.i("====sendUser==>", sendUser);
				Log.i("====bllTeacher.getUserName()==>",
						bllTeacher.getUserName() + "");

				// A sender whose resource differs from the student's user name is treated as the
				// teacher and forwarded to inMsgThread. The student's own echoes are only counted.
				// Appending "" makes a null user name compare as the text "null".
				if (!(sendUser).equals(bllStudent.getUserName() + "")) {
					fromTeacherCount++;
					Message msg = new Message();
					msg.obj = message.getBody();
					Log.i("PADPaintActivity", "message from teacher: "+ msg.obj);
					inMsgThread.getInMsgotherHandler().sendMessage(msg);
				} else {
					fromStudentCount++;
				}
			}

		}
	}

	/**
	 * Posts arg1 1 to the handler so the menu work runs on the handler's thread, not the timer
	 * thread.
	 */
	private class initBottomMenu extends TimerTask {
		@Override
		public void run() {
			Message msg = new Message();
			msg.arg1 = 1;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 刷新UI界面
	 */
	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String functionName = intent.getStringExtra("methodName");
			if ("initPadIm".equals(functionName)) {
				// 不做处理
			} else if ("confirmTutor".equals(functionName)) {// IM发送过来确认接听消息
				startAnswer();
				timerView.setVisibility(LinearLayout.VISIBLE);// 显示计时器
			} else if ("refuseTutor".equals(functionName)) // IM拒绝答疑
			{
				// Refusal sets the close type to 0 instead of the default 2.
				RealTimeAnswerPADPaintActivity.this.closePaintType = 0;
				com.calvovel.bean.MessageType tryIm = new com.calvovel.bean.MessageType();
				tryIm.setType(201);
				tryIm.setContent("拒绝答疑");
				try {
					if (RealTimeAnswerPADPaintActivity.this.myService != null) {
						Log.e("=IAnswerQuestionService___answerQuestionQuit__studentId:",
								RealTimeAnswerPADPaintActivity.this.ycCookie.getString("studentId")
										+ ",subjectID:"
										+ RealTimeAnswerPADPaintActivity.this.ycCookie.getString("subjectID")
										+ ",queueId:" + queueId
										+ ">>>>>>>>>>>>>>>>>>>>>>");
						RealTimeAnswerPADPaintActivity.this.myService.answerQuestionQuit(RealTimeAnswerPADPaintActivity.this.ycCookie
								.getString("studentId"),
								RealTimeAnswerPADPaintActivity.this.ycCookie.getString("subjectID"),
								queueId, Conts.getCurTime());
					} else
						Log.e("=IAnswerQuestionService___answerQuestionQuit__myService:",
								myService + "");
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if ("closePaint".equals(functionName)) { // IM关闭答疑界面
				exitPadApp(0);
				finish();
			} else if ("receiveTutor".equals(functionName)) // 接听答疑
			{
				// queueId comes from the intent that started this activity, not from the
				// broadcast.
				queueId = getIntent().getStringExtra("queueId");
				receiveLoadConnection();// 建立答疑房间连接
			} else if ("forceQuit".equals(functionName) // 强制退出
					|| "notifyTime".equals(functionName)) { // 答疑时间
			} else if ("updateQueueInfo".equals(functionName)) // 更新排队人数
			{
				String queueCount = intent.getStringExtra("queueCount");
				// A missing or non-numeric queueCount throws NumberFormatException. A negative
				// count leaves the text unchanged.
				int count = Integer.parseInt(queueCount);
				if (count > 0)
					RealTimeAnswerPADPaintActivity.this.tvQueueCount
							.setText("前面还有" + count + "位同学");
				else if (count == 0)
					RealTimeAnswerPADPaintActivity.this.tvQueueCount
							.setText(R.string.wait_answer);

				// The teacher's name is fetched only while the view is still blank, so later
				// updates skip the lookup.
				if ("".equals(RealTimeAnswerPADPaintActivity.this.tvTeacherName.getText().toString()
						.trim())) {
					String teacherId = intent.getStringExtra("teacherId");
					String tutorName = AnswerServiceHttps
							.getTeacherRealName(RealTimeAnswerPADPaintActivity.this,
									teacherId);
					RealTimeAnswerPADPaintActivity.this.tvTeacherName.setText(tutorName
							+ "老师");
				}
			}
		}
	}

}
