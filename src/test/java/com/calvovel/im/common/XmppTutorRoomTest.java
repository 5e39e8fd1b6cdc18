/*
 * Runs against a local XMPP server on port 5222, which startProsody starts with a shell script
 * only if nothing answers on that port. The main test logs the student in, then creates and
 * configures the room with the same name the whiteboard uses and joins it. An InMsgThread is wired
 * to a handler on its own HandlerThread, and a message listener forwards every body not sent by
 * the student's own nick to that thread. A second connection, logged in as the teacher, sends a
 * paint command, and the test waits for the redraw message the handler puts in a queue. tearDown
 * releases whatever was set up, so a test that fails halfway still cleans up.
 */
package com.calvovel.im.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.draw.Line;
import com.calvovel.im.common.draw.Shape;
import com.calvovel.im.common.handler.InMsgThread;
import com.calvovel.im.common.message.MessageType;
import com.calvovel.im.common.message.QAMessage;
import com.calvovel.im.common.room.Command;
import com.calvovel.im.common.room.RoomAction;
import com.calvovel.im.common.room.TutorRoom;
import com.calvovel.im.common.utils.GlobalConfig;

import java.io.File;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The tutor room on the XMPP server (prosody, stubs/prosody): the student logs in through
 * XmppUtils as the whiteboard screen does, creates and joins room-<userId>-<courseId>, and a
 * teacher's board command sent into the room reaches the board through InMsgThread.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppTutorRoomTest {
	private static final String PASSWORD = "YOUR_XMPP_PASSWORD";
	private XmppUtils xmpp;
	private MultiUserChat muc;
	private XMPPConnection teacher;
	private InMsgThread in;
	private HandlerThread main;

	@BeforeClass
	public static void startProsody() throws Exception {
		try {
			// A successful connect means a server is already up; only a failure runs the start
			// script, whose exit code must be 0.
			new Socket("127.0.0.1", 5222).close();
		} catch (Exception notRunning) {
			Process p = new ProcessBuilder("bash", new File("stubs/prosody/start.sh").getAbsolutePath())
					.inheritIO().start();
			assertEquals("stubs/prosody/start.sh", 0, p.waitFor());
		}
	}

	@After
	public void tearDown() {
		// The room is left while the student connection is still open; xmpp is disconnected last.
		if (muc != null) // the whiteboard's way out: the room is destroyed
			RoomAction.leaveRoom(muc, "student1@" + GlobalConfig.getServerName() + "/android");
		if (in != null)
			in.stopInMsgThread();
		if (main != null)
			main.quit();
		if (teacher != null)
			teacher.disconnect();
		if (xmpp != null)
			xmpp.disconnect();
	}

	@Test
	public void teachersBoardCommandInTheTutorRoomReachesTheStudentsBoard() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		xmpp = XmppUtils.getInstance(context);
		assertTrue(xmpp.connect());
		assertTrue(xmpp.login("student1", PASSWORD));
		assertTrue(xmpp.isLogged());

		// The room as the whiteboard screen sets it up (initTutorRoom, createRoom).
		Student student = new Student();
		student.setUserId(42);
		student.setUserName("student1");
		Course course = new Course();
		course.setCourseId(7);
		TutorRoom room = RoomAction.loadLocalRoom(student, course, context, 0);
		String roomName = "room-" + student.getUserId() + "-" + course.getCourseId();
		String roomJid = roomName + "@" + GlobalConfig.getRoomServerName();
		// Student 42 and course 7 give this JID, so the room matches the one the whiteboard would
		// open.
		assertEquals("room-42-7@conference.localhost", roomJid);
		muc = new MultiUserChat(xmpp.getXmppConnection(), roomJid);
		muc.create(roomName);
		Form form = muc.getConfigurationForm().createAnswerForm();
		form.setAnswer("muc#roomconfig_roomname", roomName);
		// The configuration answer is sent before the join below.
		form.setAnswer("muc#roomconfig_persistentroom", true);
		muc.sendConfigurationForm(form);
		muc.join(student.getUserName());
		muc.changeSubject("1");
		assertTrue(muc.isJoined());

		final BlockingQueue<Message> shown = new LinkedBlockingQueue<Message>();
		main = new HandlerThread("main");
		main.start();
		in = new InMsgThread(new Handler(main.getLooper()) {
			public void handleMessage(Message msg) {
				// The Looper recycles msg after handleMessage returns, so a copy is queued for the
				// test thread.
				shown.add(Message.obtain(msg));
			}
		}, room, roomName, context);
		in.start();
		final String nick = student.getUserName();
		muc.addMessageListener(new PacketListener() { // as the screen's RoomPacketListener
			public void processPacket(Packet packet) {
				String body = ((org.jivesoftware.smack.packet.Message) packet).getBody();
				// The room reflects the student's own messages back, so bodies from the student's
				// nick are skipped, as on the screen.
				if (body != null && !StringUtils.parseResource(packet.getFrom()).equals(nick)) {
					Message msg = new Message();
					msg.obj = body;
					in.getInMsgotherHandler().sendMessage(msg);
				}
			}
		});

		// The teacher: a second client in the room, sending a line drawn on the student's board.
		teacher = new XMPPConnection(new ConnectionConfiguration(GlobalConfig.getServerHost(), GlobalConfig.getServerPort()));
		teacher.connect();
		teacher.login("teacher1", PASSWORD, "android");
		MultiUserChat teacherRoom = new MultiUserChat(teacher, roomJid);
		teacherRoom.join("teacher1");
		DrawBoard board = room.getDrawBoards().get(0);
		Line line = new Line(10, 20, 200, 220);
		Command cmd = new Command();
		cmd.setType(ConstantsChild.COMMAND_TYPE_PAINT);
		cmd.setOperType(ConstantsChild.OPERTYPE_ADD);
		cmd.setObjectType(line.getShapeType());
		cmd.setBoardId(board.getBoardId());
		cmd.setObjectJSON(line.toJSON());
		QAMessage qa = new QAMessage();
		qa.setType(MessageType.message);
		qa.setContent(Command.toJSON(cmd));
		teacherRoom.sendMessage(qa.toJson());

		// Waits up to 10 s; null means no redraw reached the handler.
		Message msg = shown.poll(10, TimeUnit.SECONDS);
		assertNotNull("the board is told to redraw", msg);
		assertEquals(99, msg.arg1);
		assertSame(room, msg.obj);
		// Exactly one command was recorded and one shape drawn, so the message was applied once.
		assertEquals(1, room.getCommands().size());
		assertEquals(1, board.graphicsList.getDrawList().size());
		Shape drawn = board.graphicsList.getDrawList().get(0);
		assertTrue(drawn instanceof Line);
		// The drawn shape serialises the same as the line the teacher sent.
		assertEquals(line.toJSON(), drawn.toJSON());
	}

	@Test
	public void wrongPasswordIsRefused() {
		xmpp = XmppUtils.getInstance(RuntimeEnvironment.getApplication());
		assertTrue(xmpp.connect());
		// Any other password is refused, and the connection stays logged out.
		assertFalse(xmpp.login("student1", "not-" + PASSWORD));
		assertFalse(xmpp.isLogged());
	}
}
