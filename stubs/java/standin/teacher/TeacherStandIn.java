/*
 * Stand-in of the teacher's app (another app of the tutoring service, not rebuilt here): an XMPP
 * client (Smack 3.2.1) that answers the student's whiteboard as the teacher's app does, in the
 * message formats the student's app reads (QAMessage, presence statuses, room Commands). It finds
 * the tutor rooms the students create, tells each waiting student his place in the queue, takes
 * the first one (connected, then request confirmed), begins once the student's board time
 * arrives, answers each stroke the student draws with a red frame around it (a student gone from
 * the room comes back within 15 s or has left), fetches the pictures
 * and voice messages he uploads and tells him they arrived (fileReceived), and ends the answer
 * (qa_quit_teacher) after a number of answers, if given one. It tells the API server its status
 * (on duty when it starts, offline when told, the answer it begins or ends), and has the student
 * pay each minute his board's charging message asks for (qa/charging, with the student's token).
 *
 * Run: java -cp <the build's class path> standin.teacher.TeacherStandIn [user password teacherId answers]
 * (defaults teacher1, the accounts' password, 105, 0: until the student leaves)
 */
package standin.teacher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class TeacherStandIn implements Runnable {

	/** One student's question: his tutor room and what is known of it. */
	final class Lesson {
		final String room;
		final MultiUserChat muc;
		String student;
		String answerId = "";
		boolean taken, begun, ended;
		int answers, told;
		long toldAt, goneAt;

		Lesson(String room, MultiUserChat muc) {
			this.room = room;
			this.muc = muc;
		}
	}

	private final String host, service, roomService, user, password;
	private final int port;
	private final long teacherId;
	private volatile int answersPerLesson;
	private final long takeAfter;
	private final Map<String, Lesson> lessons = new LinkedHashMap<String, Lesson>();
	private XMPPConnection connection;
	/** The API server the teacher's app tells its status to. */
	private final String api = "http://127.0.0.1/";
	private volatile boolean running = true;

	/**
	 * answersPerLesson: strokes answered before the teacher ends, 0 = until the student leaves;
	 * takeAfter: ms the first in the queue waits (the teacher reads his question) before he is taken.
	 */
	public TeacherStandIn(String host, int port, String service, String roomService, String user,
			String password, long teacherId, int answersPerLesson, long takeAfter) {
		this.host = host;
		this.port = port;
		this.service = service;
		this.roomService = roomService;
		this.user = user;
		this.password = password;
		this.teacherId = teacherId;
		this.answersPerLesson = answersPerLesson;
		this.takeAfter = takeAfter;
	}

	public static void main(String[] args) {
		new TeacherStandIn("localhost", 5222, "localhost", "conference.localhost",
				args.length > 0 ? args[0] : "teacher1", args.length > 1 ? args[1] : "YOUR_XMPP_PASSWORD",
				args.length > 2 ? Long.parseLong(args[2]) : 105, args.length > 3 ? Integer.parseInt(args[3]) : 0, 3000).run();
	}

	/** Starts the teacher on a daemon thread. */
	public Thread start() {
		Thread t = new Thread(this, "teacher stand-in " + user);
		t.setDaemon(true);
		t.start();
		return t;
	}

	public void stop() {
		running = false;
	}

	/** From now on each answer ends after this many strokes answered (0: when the student leaves). */
	public void endAfter(int answers) {
		answersPerLesson = answers;
	}

	@Override
	public void run() {
		try {
			connection = new XMPPConnection(new ConnectionConfiguration(host, port));
			connection.connect();
			// the student's app chats to <teacher>@<ServerName>/android
			connection.login(user, password, "android");
			online();
			connection.addPacketListener(new PacketListener() {
				public void processPacket(Packet p) {
					chat((Message) p);
				}
			}, new MessageTypeFilter(Message.Type.chat));
			while (running) {
				try {
					findRooms();
				} catch (Exception e) { // a room that went away while joining it: looked at again
					System.err.println("teacher stand-in: " + e);
				}
				Thread.sleep(500);
			}
		} catch (Exception e) {
			System.err.println("teacher stand-in: " + e);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private synchronized void findRooms() throws Exception {
		for (Lesson l : new ArrayList<Lesson>(lessons.values())) {
			if (!l.ended && !occupant(l, user)) // the student destroyed the room: found again if made anew
				lessons.remove(l.room);
		}
		for (HostedRoom h : MultiUserChat.getHostedRooms(connection, roomService)) {
			if (h.getName().startsWith("room-") && !lessons.containsKey(h.getJid())
					&& MultiUserChat.getRoomInfo(connection, h.getJid()).getOccupantsCount() > 0) { // a student is in it
				final MultiUserChat muc = new MultiUserChat(connection, h.getJid());
				final Lesson lesson = new Lesson(h.getJid(), muc);
				muc.addMessageListener(new PacketListener() {
					public void processPacket(Packet p) {
						roomMessage(lesson, (Message) p);
					}
				});
				muc.join(user);
				lessons.put(h.getJid(), lesson);
			}
		}
		int position = 0;
		boolean busy = false;
		for (Lesson l : new ArrayList<Lesson>(lessons.values())) {
			if (l.student == null)
				l.student = student(l);
			if (l.ended || l.student == null) {
				continue;
			}
			if (l.taken && studentLeft(l)) {
				if (l.goneAt == 0) // his network may come back: he is waited for a while
					l.goneAt = System.currentTimeMillis();
				if (System.currentTimeMillis() - l.goneAt < 15000) {
					busy = true;
					continue;
				}
				l.ended = true;
				l.muc.leave();
				continue;
			}
			l.goneAt = 0;
			if (l.taken) {
				busy = true;
				continue;
			}
			position++;
			if (l.told != position) { // the student is told each new place in the queue
				l.told = position;
				l.toldAt = System.currentTimeMillis();
				send(l, queueMessage(l, position));
			} else if (!busy && position == 1 && System.currentTimeMillis() - l.toldAt >= takeAfter) {
				l.taken = true;
				busy = true;
				status(l, "qa_connected_teacher");
				status(l, "qa_request_confirmed_teacher");
			}
		}
	}

	/** The nick in the room that is not the teacher's: the student's user name. */
	private String student(Lesson l) {
		java.util.Iterator<String> it = l.muc.getOccupants();
		while (it.hasNext()) {
			String nick = StringUtils.parseResource(it.next());
			if (!nick.equals(user))
				return nick;
		}
		return null;
	}

	private boolean occupant(Lesson l, String nick) {
		java.util.Iterator<String> it = l.muc.getOccupants();
		while (it.hasNext())
			if (nick.equals(StringUtils.parseResource(it.next())))
				return true;
		return false;
	}

	private boolean studentLeft(Lesson l) {
		return !l.student.equals(student(l));
	}

	private String queueMessage(Lesson l, int position) {
		JsonObject q = new JsonObject();
		q.addProperty("teacherId", teacherId);
		q.addProperty("count", position);
		q.addProperty("currentPosition", position);
		q.addProperty("username", user);
		JsonArray queue = new JsonArray();
		queue.add(q);
		JsonObject m = message("queue", l);
		m.addProperty("next", "qa_queue_assigned_student");
		m.add("queue", queue);
		return m.toString();
	}

	private JsonObject message(String type, Lesson l) {
		JsonObject m = new JsonObject();
		m.addProperty("type", type);
		m.addProperty("answerId", l.answerId);
		return m;
	}

	/** The teacher's state, told to the room's occupants as "answerId#status#jid" and to the server. */
	private void status(Lesson l, String status) {
		Presence p = new Presence(Presence.Type.available);
		p.setStatus(l.answerId + "#" + status + "#" + connection.getUser());
		p.setTo(l.room + "/" + user);
		connection.sendPacket(p);
		report(status, l.answerId);
	}

	/** The minutes the students' charging messages paid: "answerId status". */
	public final List<String> charged = new java.util.concurrent.CopyOnWriteArrayList<String>();

	/** A minute of the answer, paid by the student of the access token (POST qa/charging). */
	private void charge(Lesson l, String accessToken) {
		try {
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(api + "qa/charging").openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.setRequestProperty("Authorization", accessToken);
			c.getOutputStream().write(("answerId=" + java.net.URLEncoder.encode(l.answerId, "UTF-8")).getBytes("UTF-8"));
			JsonObject answer = json(new String(c.getInputStream().readAllBytes(), "UTF-8"));
			charged.add(l.answerId + " " + (answer == null ? "" : str(answer, "status")));
			c.disconnect();
		} catch (Exception e) {
			System.err.println("teacher stand-in: charging " + l.answerId + ": " + e);
		}
	}

	/** The teacher leaves his desk: the server shows him offline. */
	public void offline() {
		report("qa_offline_teacher", "");
	}

	/** The teacher is at his desk: the server shows him on duty. */
	public void online() {
		report("qa_login_teacher", "");
	}

	/** POST teacher/status to the API server: the teacher's status, and the answer it concerns. */
	private void report(String status, String answerId) {
		try {
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(api + "teacher/status").openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(("teacherId=" + teacherId + "&answerStatus=" + status + "&answerId="
					+ java.net.URLEncoder.encode(answerId, "UTF-8")).getBytes("UTF-8"));
			c.getInputStream().readAllBytes();
			c.disconnect();
		} catch (Exception e) {
			System.err.println("teacher stand-in: " + status + ": " + e);
		}
	}

	private void send(Lesson l, String body) {
		Message m = new Message(l.student + "@" + service + "/dalnebex", Message.Type.chat);
		m.setBody(body);
		connection.sendPacket(m);
	}

	/** The student's chat: his board time (he confirmed) begins the answer. */
	private synchronized void chat(Message m) {
		JsonObject body = json(m.getBody());
		String from = StringUtils.parseName(m.getFrom());
		for (Lesson l : lessons.values()) {
			if (l.taken && !l.ended && from.equals(l.student) && body != null && body.has("type")) {
				if (body.has("answerId"))
					l.answerId = body.get("answerId").getAsString();
				if ("requestChargingTransaction".equals(body.get("type").getAsString())) {
					JsonObject token = json(str(body, "content"));
					charge(l, token == null ? "" : str(token, "access_token"));
				}
				if ("boardTime".equals(body.get("type").getAsString()) && !l.begun) {
					l.begun = true;
					JsonObject begin = message("beginTransaction", l);
					begin.addProperty("YYip", host.equals("localhost") ? "127.0.0.1" : host);
					begin.addProperty("YYport", "4000");
					send(l, begin.toString());
					status(l, "qa_on_going_teacher");
				}
			}
		}
	}

	/** A stroke the student drew on a board of the room: answered with a frame around it. */
	private synchronized void roomMessage(Lesson l, Message m) {
		if (user.equals(StringUtils.parseResource(m.getFrom())) || l.ended) {
			return;
		}
		JsonObject qa = json(m.getBody());
		if (qa == null || !qa.has("content"))
			return;
		if (qa.has("answerId"))
			l.answerId = qa.get("answerId").getAsString();
		JsonObject cmd = json(qa.get("content").getAsString());
		if (cmd != null)
			commands.add(cmd.toString());
		if ("file".equals(str(qa, "type")) && cmd != null) {
			fileReceived(l, json(str(cmd, "objectJSON")));
			return;
		}
		if (!"message".equals(str(qa, "type")))
			return;
		if (cmd == null || cmd.get("type").getAsInt() != 1 || cmd.get("operType").getAsInt() != 0
				|| cmd.get("objectType").getAsInt() == 0)
			return;
		JsonObject shape = json(cmd.get("objectJSON").getAsString());
		List<int[]> points = new ArrayList<int[]>();
		points(shape.get("properties"), points);
		if (points.isEmpty())
			return;
		int[] box = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
		for (int[] p : points) {
			box[0] = Math.min(box[0], p[0]);
			box[1] = Math.min(box[1], p[1]);
			box[2] = Math.max(box[2], p[0]);
			box[3] = Math.max(box[3], p[1]);
		}
		int margin = 10;
		JsonObject base = new JsonObject();
		base.addProperty("x", box[0] - margin);
		base.addProperty("y", box[1] - margin);
		JsonObject props = new JsonObject();
		props.add("base", base);
		props.addProperty("width", box[2] - box[0] + 2 * margin);
		props.addProperty("height", box[3] - box[1] + 2 * margin);
		JsonObject frame = new JsonObject();
		frame.addProperty("id", "S" + new SimpleDateFormat("HHmmssSSS").format(new Date()));
		frame.addProperty("type", 2);
		frame.addProperty("color", "0xff0000");
		frame.addProperty("penWidth", 2);
		frame.add("properties", props);
		JsonObject answer = new JsonObject();
		answer.addProperty("id", System.currentTimeMillis());
		answer.addProperty("type", 1);
		answer.addProperty("operType", 0);
		answer.addProperty("operTime", new SimpleDateFormat("yyyy-MM-dd.HH:mm:ss.SSS").format(new Date()));
		answer.addProperty("objectIndex", 0);
		answer.addProperty("objectType", 2);
		answer.addProperty("boardId", str(cmd, "boardId"));
		answer.addProperty("objectJSON", frame.toString());
		answer.addProperty("saved", false);
		JsonObject reply = message("message", l);
		reply.addProperty("content", answer.toString());
		try {
			l.muc.sendMessage(reply.toString());
			if (answersPerLesson > 0 && ++l.answers >= answersPerLesson) {
				l.ended = true;
				status(l, "qa_quit_teacher");
				l.muc.leave();
			}
		} catch (Exception e) {
			System.err.println("teacher stand-in: " + e);
		}
	}

	/**
	 * A picture (picPath) or voice message (savePath, parts joined by '&') the student uploaded:
	 * fetched from the upload server, then fileReceived tells the student it arrived.
	 */
	private void fileReceived(Lesson l, JsonObject file) {
		String paths = file == null ? "" : file.has("picPath") ? str(file, "picPath") : str(file, "savePath");
		long size = 0;
		try {
			for (String url : paths.split("&")) {
				java.io.InputStream in = new java.net.URL(url).openStream();
				try {
					size += in.readAllBytes().length;
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			System.err.println("teacher stand-in: " + paths + ": " + e);
			return;
		}
		received.add(paths + " " + size);
		send(l, message("fileReceived", l).toString());
	}

	/** The Commands the students sent to their rooms so far (JSON), in the order they came. */
	public final List<String> commands = new java.util.concurrent.CopyOnWriteArrayList<String>();

	/** The files fetched so far: "url[&url…] bytes". */
	public final List<String> received = new java.util.concurrent.CopyOnWriteArrayList<String>();

	/** Every {x, y} pair found in a shape's properties. */
	private static void points(JsonElement e, List<int[]> out) {
		if (e == null)
			return;
		if (e.isJsonArray()) {
			for (JsonElement c : e.getAsJsonArray())
				points(c, out);
		} else if (e.isJsonObject()) {
			JsonObject o = e.getAsJsonObject();
			if (o.has("x") && o.has("y"))
				out.add(new int[] { (int) o.get("x").getAsDouble(), (int) o.get("y").getAsDouble() });
			if (o.has("width") && o.has("base")) {
				JsonObject b = o.getAsJsonObject("base");
				out.add(new int[] { (int) (b.get("x").getAsDouble() + o.get("width").getAsDouble()),
						(int) (b.get("y").getAsDouble() + o.get("height").getAsDouble()) });
			}
			for (Map.Entry<String, JsonElement> c : o.entrySet())
				if (c.getValue().isJsonObject() || c.getValue().isJsonArray())
					points(c.getValue(), out);
		}
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	private static JsonObject json(String text) {
		try {
			JsonElement e = JsonParser.parseString(text);
			return e.isJsonObject() ? e.getAsJsonObject() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}
}
