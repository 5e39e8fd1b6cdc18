package com.dalnebex.callteacher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.calvovel.im.common.XmppUtils;
import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.draw.Rectangle;
import com.calvovel.im.common.draw.Scrawl;
import com.calvovel.im.common.draw.Shape;
import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.utils.PreferencesUtil;
import com.duowan.mobile.yysimclient.JniManager;

import java.io.File;
import java.io.FileOutputStream;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.teacher.TeacherStandIn;

/**
 * The whiteboard with the teacher's app (stubs' teacher stand-in) on prosody: the board logs in,
 * creates and joins the tutor room, the teacher takes the question and the answer starts when the
 * student confirms (each test); strokes go both ways through the room, a photo and a voice message
 * go up to the upload server and reach the teacher, and the student quits with a rating.
 */
@RunWith(RobolectricTestRunner.class)
public class RealTimeAnswerPADPaintActivityTest extends BoardTestBase {

	public RealTimeAnswerPADPaintActivityTest() {
		super(6000);
	}

	/** Runs the app until the text view shows the text; true when it does. */
	private static boolean shows(android.view.View root, int id, String text, long millis) {
		android.widget.TextView view = (android.widget.TextView) root.findViewById(id);
		for (long waited = 0; !text.contentEquals(view.getText()); waited += 100) {
			if (waited > millis)
				return false;
			AppHost.run(100);
		}
		return true;
	}

	/**
	 * The board once the teacher took the question and the student confirmed; before that, its
	 * title bar shows the place in the teacher's queue and the teacher (his name looked up by id),
	 * then the teacher's status.
	 */
	private RealTimeAnswerPADPaintActivity startedBoard() {
		openBoard();
		return started();
	}

	private RealTimeAnswerPADPaintActivity started() {
		android.view.View bar = board.getActionBar().getCustomView();
		assertTrue(shows(bar, R.id.phone_info, "马上轮到你了，请稍候", 15000));
		assertTrue(shows(bar, R.id.phone_teacher_name, "赵明老师", 5000));
		assertTrue(shows(bar, R.id.phone_info, "老师正在阅读题目...", 10000));
		begin();
		return board;
	}

	@Test
	public void strokesGoToTheRoomAndTheTeachersStrokesAreDrawn() throws Exception {
		// a student who has just registered: the account system gave him his XMPP account
		openBoardAsNewStudent();
		started();
		board.findViewById(R.id.scrawlView).performClick();
		AppHost.run(200);
		AppHost.windows().get(0).findViewById(R.id.redcolor).performClick();
		AppHost.run(200);
		DrawBoard drawBoard = (DrawBoard) ((ViewGroup) board.findViewById(R.id.paintViewLayout)).getChildAt(0);
		stroke(drawBoard, 40, 50, 120, 90);
		// the student's red stroke, and the teacher's app's answer to the stroke it got through the
		// room: a red frame around it
		Scrawl mine = null;
		Rectangle frame = null;
		for (int i = 0; i < 50 && frame == null; i++, AppHost.run(100)) {
			for (Shape shape : drawBoard.graphicsList.getDrawList()) {
				if (shape instanceof Scrawl)
					mine = (Scrawl) shape;
				else if (shape instanceof Rectangle)
					frame = (Rectangle) shape;
			}
		}
		assertEquals(android.graphics.Color.RED, mine.getColor());
		assertEquals(android.graphics.Color.RED, frame.getColor());
		assertEquals(2, drawBoard.graphicsList.getDrawList().size());
		JSONObject box = new JSONObject(frame.toJSON()).getJSONObject("properties");
		int x = box.getJSONObject("base").getInt("x"), y = box.getJSONObject("base").getInt("y");
		JSONArray points = new JSONObject(mine.toJSON()).getJSONObject("properties").getJSONArray("points");
		for (int i = 0; i < points.length(); i++) {
			int px = points.getJSONObject(i).getInt("x"), py = points.getJSONObject(i).getInt("y");
			assertTrue(box.toString(), px > x && px < x + box.getInt("width") && py > y && py < y + box.getInt("height"));
		}
	}

	@Test
	public void aTutorRoomLeftByAnEarlierAnswerIsMadeAnewWhileTheScreenStaysFree() throws Exception {
		// an earlier answer of student1 (10004) in 数学 (course 2) whose app went away without closing
		// its room: the persistent room is still there, so the board's first try to create it fails
		XMPPConnection earlier = new XMPPConnection(new ConnectionConfiguration("localhost", 5222));
		earlier.connect();
		earlier.login(student, "YOUR_XMPP_PASSWORD", "earlier");
		MultiUserChat room = new MultiUserChat(earlier, "room-10004-2@conference.localhost");
		room.create("room-10004-2");
		Form form = room.getConfigurationForm().createAnswerForm();
		form.setAnswer("muc#roomconfig_persistentroom", true);
		room.sendConfigurationForm(form);
		earlier.disconnect();
		// the screen's thread, watched while the board starts: it never waits on the room's creation
		// (the board tries again after half a second)
		final Thread main = android.os.Looper.getMainLooper().getThread();
		final java.util.concurrent.atomic.AtomicBoolean waited = new java.util.concurrent.atomic.AtomicBoolean();
		Thread watch = new Thread(() -> {
			while (!waited.get() && !Thread.currentThread().isInterrupted()) {
				for (StackTraceElement frame : main.getStackTrace())
					if ("createRoom".equals(frame.getMethodName()))
						waited.set(true);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		watch.start();
		try {
			startedBoard(); // the room made anew: the teacher finds it and the answer begins
		} finally {
			watch.interrupt();
			watch.join();
		}
		assertTrue(!waited.get());
	}

	/** The teacher's red frames on the board. */
	private static int frames(DrawBoard drawBoard) {
		int n = 0;
		for (Shape shape : drawBoard.graphicsList.getDrawList())
			if (shape instanceof Rectangle)
				n++;
		return n;
	}

	@Test
	public void theBoardReconnectsAfterTheNetworkDropsAndTheRoomWorksOn() {
		startedBoard();
		DrawBoard drawBoard = (DrawBoard) ((ViewGroup) board.findViewById(R.id.paintViewLayout)).getChildAt(0);
		board.findViewById(R.id.scrawlView).performClick();
		AppHost.run(200);
		// the network drops: the app's XMPP connection is gone
		XmppUtils.getInstance(RuntimeEnvironment.getApplication()).getXmppConnection().disconnect();
		// the board's watch finds it back, logs in again, rejoins the room and asks the teacher for
		// the voice again
		for (int i = 0; i < 150 && !"语音中断，正在重新连接…".equals(ShadowToast.getTextOfLatestToast()); i++)
			AppHost.run(100);
		assertEquals("语音中断，正在重新连接…", ShadowToast.getTextOfLatestToast());
		assertTrue(XmppUtils.getInstance(RuntimeEnvironment.getApplication()).isLogged());
		// a stroke drawn now reaches the teacher through the room, who answers it
		stroke(drawBoard, 40, 50, 120, 90);
		for (int i = 0; i < 50 && frames(drawBoard) == 0; i++)
			AppHost.run(100);
		assertEquals(1, frames(drawBoard));
	}

	/** The kinds of shape on the board's page, in name order. */
	private static String shapes(RealTimeAnswerPADPaintActivity board) {
		java.util.List<String> kinds = new java.util.ArrayList<String>();
		for (Shape shape : ((DrawBoard) ((ViewGroup) board.findViewById(R.id.paintViewLayout)).getChildAt(0)).graphicsList.getDrawList())
			kinds.add(shape.getClass().getSimpleName());
		java.util.Collections.sort(kinds);
		return String.join(" ", kinds);
	}

	@Test
	public void anAnswerCutOffIsResumedWithTheBoardSavedOnTheDevice() {
		startedBoard();
		board.findViewById(R.id.scrawlView).performClick();
		AppHost.run(200);
		DrawBoard drawBoard = (DrawBoard) ((ViewGroup) board.findViewById(R.id.paintViewLayout)).getChildAt(0);
		stroke(drawBoard, 40, 50, 120, 90);
		for (int i = 0; i < 50 && frames(drawBoard) == 0; i++)
			AppHost.run(100);
		assertEquals("Rectangle Scrawl", shapes(board));
		// a second page, a triangle on it, answered
		board.findViewById(R.id.goDarwBoard).performClick();
		AppHost.run(300);
		board.findViewById(R.id.shapeView).performClick();
		AppHost.run(200);
		tapInPopup(R.id.shape_triangle);
		drawBoard = (DrawBoard) ((ViewGroup) board.findViewById(R.id.paintViewLayout)).getChildAt(0);
		stroke(drawBoard, 40, 50, 120, 90);
		for (int i = 0; i < 50 && frames(drawBoard) == 0; i++)
			AppHost.run(100);
		assertEquals("Rectangle Triangle", shapes(board));
		// the app goes away in the middle of the answer; its next start offers to go on with it
		host.close(board);
		board = null;
		XmppUtils.getInstance(RuntimeEnvironment.getApplication()).disconnect();
		XmppUtils.getInstance(RuntimeEnvironment.getApplication());
		host.open(new Intent(RuntimeEnvironment.getApplication(),
				com.dalnebex.answeronline.android.activity.MessageDialog.class).putExtra("ACTION_VIEW", "2"));
		AppHost.tap("开始答疑");
		// the server says it can go on and had begun (POST qa/resume): the board opens again with
		// the strokes of the answer read back from the device
		Activity last = host.follow(1000, false);
		assertTrue(String.valueOf(last), last instanceof RealTimeAnswerPADPaintActivity);
		board = (RealTimeAnswerPADPaintActivity) last;
		for (int i = 0; i < 100 && shapes(board).isEmpty(); i++)
			AppHost.run(100);
		// each page with its own shapes, in their order
		assertEquals("Rectangle Scrawl", shapes(board));
		board.findViewById(R.id.goDarwBoard).performClick();
		AppHost.run(300);
		assertEquals("Rectangle Triangle", shapes(board));
	}

	@Test
	public void theTeacherGoneOfflineTheStudentChangesTeacher() {
		startedBoard();
		teacher.offline();
		try {
			// the board polls the teacher's status (GET teacher): offline five times, it asks
			assertTrue(AppHost.waitFor("咦 ? 老师的网络好像断开了,要等老师一会儿吗 ?", 40000));
			AppHost.tap("换老师");
			// the board closes and the question leaves the teacher's queue (DELETE qa/queue/line)
			AppHost.run(1000);
			assertTrue(board.isFinishing());
			assertEquals(null, AppHost.findText("换老师"));
		} finally {
			teacher.online();
		}
	}

	/** The user's coins on the server. */
	private static int coins(String token) throws Exception {
		return new JSONObject(AppHost.http("GET", "http://user.backend.example/dalnebex/user/balance", token, null, null))
				.getJSONObject("points").getInt("validBalance");
	}

	/** Runs the app until the board has given a notice that starts with the text (its log); true when it has. */
	private static boolean told(String text) {
		for (int i = 0; i < 50; i++, AppHost.run(100))
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YYTAG"))
				if (item.msg.startsWith(text))
					return true;
		return false;
	}

	@Test
	public void theLiveVoiceConnectsAndEachMinuteOfItIsCharged() throws Exception {
		startedBoard();
		int coins = coins("Bearer student1-token");
		// the teacher began with the voice proxy's address: the board hands it to the media SDK and
		// tells that it connects (its notice)
		assertTrue(told("正在连接语音服务器…"));
		// the SDK's natives are no-ops and there is no media server: the callbacks they would make
		// are made here, in their order, and the board tells each. The proxy connected: the board
		// logs in to it anew; the IM login succeeds (the board asks the teacher to call)
		JniManager sdk = JniManager.getInstance();
		sdk.onIMProxyConnected();
		assertTrue(told("已连接语音代理服务器:0"));
		assertTrue(told("正在退出语音登录…"));
		assertTrue(told("正在登录语音…"));
		sdk.onUserLoginRes(10004, 0);
		assertTrue(told("语音登录：成功:10004"));
		AppHost.run(1500);
		// the teacher's call (an audio call is joined at once), the channel request's answer, the
		// audio channel joined
		sdk.onStartIMCall(0, 10005, 10004, 0);
		assertTrue(told("来电:0"));
		sdk.onRequestChannal(0, 1, 10004, 0, new byte[0], 0);
		assertTrue(told("已申请到语音频道\nmMid = 1\nmUid = 10004"));
		sdk.onJoinChannal(0, 1, 10004, 0, new byte[0], 0);
		assertTrue(told("已加入语音频道\nmMid = 1"));
		for (int i = 0; i < 30 && !"实时语音开始连接\nPowered by YY".equals(ShadowToast.getTextOfLatestToast()); i++)
			AppHost.run(100);
		assertEquals("实时语音开始连接\nPowered by YY", ShadowToast.getTextOfLatestToast());
		// a minute of voice: the board's charging message reaches the teacher's app, which has the
		// student pay the minute (one coin)
		for (int i = 0; i < 750 && teacher.charged.isEmpty(); i++)
			AppHost.run(100);
		assertEquals(1, teacher.charged.size());
		assertTrue(teacher.charged.get(0), teacher.charged.get(0).endsWith(" 100"));
		assertEquals(coins - 1, coins("Bearer student1-token"));
		// the call ends: the channel requested is dropped and the one joined left
		sdk.onDropChannal(0, 1);
		assertTrue(told("已挂断语音通话:0"));
		sdk.onLeaveChannal(0, 1);
		assertTrue(told("已退出语音频道:0"));
	}

	@Test
	public void quittingEndsTheAnswerAndTheStudentRatesIt() {
		startedBoard();
		// the back key (the title bar shown): the board asks
		board.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertTrue(AppHost.waitFor("要结束本次答疑吗?", 2000));
		AppHost.tap("结束");
		// one rating window, with the lesson's time from the server (GET qa/balance)
		assertTrue(AppHost.waitFor("答疑结束啦,这次答疑小于1分钟", 5000));
		AppHost.tap("一般");
		AppHost.run(500);
		assertTrue(board.isFinishing());
		// rated once: no other rating window is left
		assertEquals(null, AppHost.findText("一般"));
	}

	@Test
	public void aPhotoTakenGoesUpToTheUploadServerAndTheTeacherGetsIt() throws Exception {
		startedBoard();
		board.findViewById(R.id.cameraView).performClick();
		// the camera app: the photo is written where the board asked for it
		ShadowActivity.IntentForResult camera = shadowOf(board).getNextStartedActivityForResult();
		while (camera.requestCode != 3023) // the screens started before
			camera = shadowOf(board).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		picture.eraseColor(android.graphics.Color.BLUE);
		FileOutputStream out = new FileOutputStream(photo);
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(board).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertTrue(AppHost.waitFor("等待对方确认", 2000));
		// uploaded, fetched by the teacher's app, who says it arrived
		for (int i = 0; i < 100 && AppHost.findText("等待对方确认") != null; i++)
			AppHost.run(100);
		assertEquals(null, AppHost.findText("等待对方确认"));
		assertEquals(1, teacher.received.size());
		assertTrue(teacher.received.get(0), teacher.received.get(0).endsWith(" " + photo.length()));
		// the empty board has the photo behind it, still drawn once the upload's command ran
		DrawBoard drawBoard = (DrawBoard) ((ViewGroup) board.findViewById(R.id.paintViewLayout)).getChildAt(0);
		assertTrue(drawBoard.getBackImage().getPicPath(), photo.getPath().endsWith(drawBoard.getBackImage().getPicPath()));
		assertTrue(drawBoard.getBackImage().getMatrixBitmap() != null);
	}

	/** Taps the view of the newest window (popup) with the id. */
	private static void tapInPopup(int id) {
		AppHost.windows().get(0).findViewById(id).performClick();
		AppHost.run(300);
	}

	@Test
	public void aVoiceMessageRecordedGoesUpAndTheTeacherGetsIt() {
		startedBoard();
		board.findViewById(R.id.soundView).performClick();
		AppHost.run(300);
		tapInPopup(R.id.start_record_button);
		AppHost.run(1500);
		tapInPopup(R.id.recording_end_record_button);
		tapInPopup(R.id.recordUp_upload_button);
		for (int i = 0; i < 100 && teacher.received.isEmpty(); i++)
			AppHost.run(100);
		// one voice part uploaded and fetched by the teacher's app, who says it arrived
		assertEquals(1, teacher.received.size());
		assertTrue(teacher.received.get(0), teacher.received.get(0).startsWith("http://127.0.0.1/uploads?id="));
	}

	@Test
	public void theDeviceLosingItsWifiTellsTheBoardWhichDropsTheLiveVoice() {
		openBoard();
		// the device's Wi-Fi goes down and the system says so
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setActiveNetworkInfo(null);
		ShadowLog.clear();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.run(200);
		// the board's notice, and its live voice dropped (audio and video channels)
		boolean notice = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YYTAG"))
			notice |= "网络已断开，正在重新连接…".equals(item.msg);
		assertTrue(notice);
		int dropped = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			dropped += "Enter disConnectMedia".equals(item.msg) ? 1 : 0;
		assertEquals(2, dropped);
	}

	/** The device's Wi-Fi shown up or down. */
	private static void wifi(boolean up) {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
						: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, up,
						up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** Runs the command (in the test's network namespace) and returns its output. */
	private static String sh(String command) throws Exception {
		Process p = new ProcessBuilder("bash", "-c", command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		p.waitFor();
		return out;
	}

	/**
	 * The network drops (Wi-Fi down, the API server out of reach: its stand-in stopped) until the
	 * board's poll of the teacher gets no answer and its window gives the warning; then the server
	 * is back (started anew, from its seed) and so is Wi-Fi.
	 */
	private void networkDropsUntil(String warning) throws Exception {
		// the system's list of tasks: the board on top
		android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
		task.topActivity = board.getComponentName();
		shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(java.util.Collections.singletonList(task));
		wifi(false);
		long server = Long.parseLong(sh("fuser -n tcp 80 2>/dev/null").split("\\s+")[0]);
		try {
			ProcessHandle.of(server).ifPresent(h -> {
				h.destroy();
				h.onExit().join();
			});
			assertTrue(AppHost.waitFor(warning, 20000));
		} finally {
			assertEquals("0", sh("bash stubs/server/start.sh >/dev/null 2>&1; echo $?"));
		}
		wifi(true);
	}

	@Test
	public void theNetworkLostTheBoardWarnsAndOnceBackTheAnswerIsRecovered() throws Exception {
		startedBoard();
		networkDropsUntil("网络连接失败 , 检查一下网络吧 ! 将在 120 秒后自动结束本次答疑哦 !");
		// the network back, the window offers to go on
		assertTrue(AppHost.waitFor("连接已恢复 , 老师还在等你哦 , 继续刚才的答疑吧.", 3000));
		AppHost.tap("恢复答疑");
		AppHost.run(1000);
		// the board stays and goes on: the window gone, the room joined again, a stroke answered by
		// the teacher through it
		assertTrue(!board.isFinishing());
		assertEquals(null, AppHost.findText("恢复答疑"));
		DrawBoard drawBoard = (DrawBoard) ((ViewGroup) board.findViewById(R.id.paintViewLayout)).getChildAt(0);
		board.findViewById(R.id.scrawlView).performClick();
		AppHost.run(200);
		stroke(drawBoard, 40, 50, 120, 90);
		for (int i = 0; i < 50 && frames(drawBoard) == 0; i++)
			AppHost.run(100);
		AppHost.run(1000);
		assertEquals(1, frames(drawBoard)); // the teacher's frame drawn once: the room listened to once
	}

	@Test
	public void theNetworkLostInLineAndOnceBackThePlaceIsGoneTheBoardCloses() throws Exception {
		openBoard();
		networkDropsUntil("网络连接失败 , 检查一下网络吧  ! 在轮到你答疑前会为你保留队列位置哦");
		// the network back, the server no longer holds the question's place (POST qa/resume)
		assertTrue(AppHost.waitFor("对不起 , 你的队列位置已经过了 , 请重新排队吧.", 3000));
		AppHost.tap("确定");
		AppHost.run(1000);
		assertTrue(board.isFinishing());
		assertEquals(null, AppHost.findText("确定"));
	}

	/** Opens the board's 换老师 panel and, once its list came, taps the teacher of the name. */
	private void pickInTeacherPanel(String name) {
		board.findViewById(R.id.change_teacher).performClick();
		for (int i = 0; i < 50; i++, AppHost.run(100)) {
			android.widget.ListView list = teacherList(AppHost.windows().get(0));
			for (int row = 0; list != null && row < list.getCount(); row++)
				if (name.equals(((com.dalnebex.answeronline.android.vo.Teacher) list.getItemAtPosition(row)).realName)) {
					list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
					AppHost.run(100);
					return;
				}
		}
		throw new AssertionError("no " + name + " in the panel");
	}

	private static android.widget.ListView teacherList(android.view.View v) {
		if (v instanceof android.widget.ListView && ((android.widget.ListView) v).getAdapter() != null)
			return (android.widget.ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (teacherList(((ViewGroup) v).getChildAt(i)) != null)
				return teacherList(((ViewGroup) v).getChildAt(i));
		return null;
	}

	@Test
	public void theStudentWaitingInLineChangesTeacherOnTheBoard() {
		openBoard();
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("userInform", 0);
		int line = prefs.getInt("answerSerialNumber", -1);
		// the board's 换老师 lists the teachers of the subject on duty (GET teachers/online/)
		pickInTeacherPanel("赵明");
		AppHost.tap("是的");
		// the question leaves its line (DELETE qa/queue/line) and joins the teacher's line anew
		// (POST qa/queue/line): the board keeps the new answer
		for (int i = 0; i < 50 && prefs.getInt("answerSerialNumber", -1) == line; i++)
			AppHost.run(100);
		assertTrue(prefs.getInt("answerSerialNumber", -1) > line);
		// now in this teacher's line, the board says so when he is picked again
		pickInTeacherPanel("赵明");
		assertEquals("您已经在排这个老师，无需更换", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theTeacherEndsTheAnswerAndTheStudentLeavesTheRoom() {
		// the teacher's app of this test ends the answer after answering one stroke
		teacher.endAfter(1);
		startedBoard();
		board.findViewById(R.id.scrawlView).performClick();
		AppHost.run(200);
		stroke((DrawBoard) ((ViewGroup) board.findViewById(R.id.paintViewLayout)).getChildAt(0), 40, 50, 120, 90);
		assertTrue(AppHost.waitFor("老师已结束答疑，请从新选择老师", 10000));
		AppHost.tap("离开答疑教室");
		AppHost.run(1000);
		assertTrue(board.isFinishing());
		assertEquals(null, AppHost.findText("离开答疑教室"));
	}

	@Test
	public void theStudentRefusesToBeginAndTheQuestionLeavesTheLine() {
		openBoard();
		assertTrue(AppHost.waitFor("嗨,student1, 我们开始答疑吧!", 30000));
		AppHost.tap("放弃答疑");
		AppHost.run(1000);
		// the board closes and the question's number is gone (DELETE qa/queue/line)
		assertTrue(board.isFinishing());
		assertTrue(!RuntimeEnvironment.getApplication().getSharedPreferences("userInform", 0).contains("answerSerialNumber"));
	}

	@Test
	public void theVolumeSliderSetsTheMusicVolumeKeptForTheNextBoard() {
		openBoard();
		android.media.AudioManager audio = (android.media.AudioManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.AUDIO_SERVICE);
		board.findViewById(R.id.volumeImg).performClick();
		AppHost.run(200);
		android.view.View slider = AppHost.windows().get(0).findViewById(R.id.volumeSeekBar);
		long t = android.os.SystemClock.uptimeMillis();
		// the slider's top: the loudest
		slider.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 15, 10, 0));
		AppHost.run(200);
		// the screen's next frame (Robolectric draws none): the slider tells its place as it is drawn
		AppHost.windows().get(0).draw(new android.graphics.Canvas(Bitmap.createBitmap(90, 200, Bitmap.Config.ARGB_8888)));
		int max = audio.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
		assertEquals(max, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
		slider.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 15, 10, 0));
		AppHost.run(200);
		assertTrue(!slider.isAttachedToWindow()); // let go, the slider's popup closes
		// another app turns it down; the board started again puts it back
		audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 1, 0);
		Intent start = board.getIntent();
		host.close(board);
		board = (RealTimeAnswerPADPaintActivity) host.open(start);
		assertEquals(max, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
	}
}
