/*
 * Tests the board's drawing tools end to end: touch events on a DrawBoard create shapes, and each
 * gesture sends one command through a running OutMsgThread into the room's command list. setUp
 * sets the static MySet scales that touch uses to turn model points into screen pixels, and
 * tearDown sets them back. drag runs a gesture and blocks until its command appears. deliver then
 * turns each command not yet applied into JSON and back, and executes it on a separate peer room
 * whose board has the same id. newPeer starts a fresh peer at the current command count, so
 * deliver applies only the commands sent after that point.
 */
package com.calvovel.im.common.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.calvovel.im.common.ConstantsChild;
import com.calvovel.im.common.Course;
import com.calvovel.im.common.Student;
import com.calvovel.im.common.handler.OutMsgThread;
import com.calvovel.im.common.room.Command;
import com.calvovel.im.common.room.TutorRoom;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The board's tools, driven by touch events on a DrawBoard whose edits go out through the
 * OutMsgThread, as on the whiteboard screen; a peer board applies the commands as InMsgThread does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawBoardToolsTest {
	private Context context;
	private TutorRoom room;
	private OutMsgThread out;
	private DrawBoard board;
	private TutorRoom peerRoom;
	private DrawBoard peer;
	private int applied;
	private String atDown;

	@Before
	public void setUp() throws Exception {
		// The board is edited full screen: twice the size, with the screen's scales.
		MySet.rate = 2;
		MySet.widthScale = 1.02;
		MySet.heightScale = 1.19;
		context = RuntimeEnvironment.getApplication();
		room = new TutorRoom();
		Student student = new Student();
		student.setUserId(7);
		room.setStudent(student);
		Course course = new Course();
		course.setCourseId(3);
		room.setCourse(course);
		board = new DrawBoard(context, 0);
		room.addDrawBoard(board);
		out = new OutMsgThread(room, context, null, new Handler(Looper.getMainLooper()));
		out.start();
		// Waits up to 5 s for the thread's handler, because the board's edits are sent through it.
		long end = System.currentTimeMillis() + 5000;
		while (out.getOutMsgotherHandler() == null && System.currentTimeMillis() < end)
			Thread.sleep(10);
		board.outMsgThread = out;
		newPeer();
	}

	@After
	public void tearDown() {
		out.stopOutMsgThread();
		// MySet is static, so its values are reset here and later tests do not inherit the
		// full-screen scales.
		MySet.rate = 1;
		MySet.widthScale = 1.024;
		MySet.heightScale = 1.19;
	}

	private void newPeer() {
		peerRoom = new TutorRoom();
		peer = new DrawBoard(context, 0);
		// The peer board uses the same id, so commands addressed to the board apply to it.
		peer.setBoardId(board.getBoardId());
		peerRoom.addDrawBoard(peer);
		// Commands already in the list count as delivered, so the next deliver sends only later
		// ones.
		applied = room.getCommands().size();
	}

	/** A touch at a point of the board's model (the shapes' coordinates). */
	private void touch(int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		board.onTouchEvent(MotionEvent.obtain(t, t, action, (float) (x * MySet.rate * MySet.widthScale + 0.5),
				(float) (y * MySet.rate * MySet.heightScale + 0.5), 0));
	}

	/**
	 * A gesture from (x0,y0) to (x1,y1) in model points: down, two moves, up; then waits until its
	 * command has gone through OutMsgThread.
	 */
	private void drag(int x0, int y0, int x1, int y1) throws InterruptedException {
		int before = room.getCommands().size();
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		// The first shape's JSON just after the down event, or null on an empty board; tests
		// compare it with the final JSON to show that the moves shaped it.
		atDown = board.graphicsList.getDrawList().isEmpty() ? null : board.graphicsList.getDrawList().get(0).toJSON();
		// The midpoint uses integer division, so odd sums round down.
		touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		touch(MotionEvent.ACTION_MOVE, x1, y1);
		touch(MotionEvent.ACTION_UP, x1, y1);
		// Runs main-looper work posted during the gesture, for up to 100 ms of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		long end = System.currentTimeMillis() + 5000;
		// Polls for up to 5 s; the assertion then requires exactly one new command.
		while (room.getCommands().size() == before && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertEquals("one command per gesture", before + 1, room.getCommands().size());
	}

	/** The commands sent since the last call, as the peer receives them (JSON), applied to it. */
	private List<Command> deliver() {
		List<Command> sent = new ArrayList<Command>();
		while (applied < room.getCommands().size()) {
			// The JSON round trip makes the peer get what serialisation keeps, not the sender's
			// object.
			Command cmd = Command.fromJSON(Command.toJSON(room.getCommands().get(applied++)));
			Command.execute(peerRoom, cmd, context, 1);
			sent.add(cmd);
		}
		return sent;
	}

	private static void assertSameJson(String message, String expected, String actual) {
		assertEquals(message, JsonParser.parseString(expected), JsonParser.parseString(actual));
	}

	/** The pixels in the pen's colour (white) when the board is drawn. */
	private static int inked(DrawBoard b) {
		// Draws on a fixed 1100 by 900 bitmap and counts the pixels that are exactly white.
		Bitmap bitmap = Bitmap.createBitmap(1100, 900, Bitmap.Config.ARGB_8888);
		b.getBitmap(new Canvas(bitmap));
		int n = 0;
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (bitmap.getPixel(x, y) == Color.WHITE)
					n++;
		return n;
	}

	private Shape only(DrawBoard b) {
		assertEquals(1, b.graphicsList.getDrawList().size());
		return b.graphicsList.getDrawList().get(0);
	}

	@Test
	public void eachToolDrawsItsShapeAndThePeerGetsTheSameShape() throws Exception {
		// As the assertion below shows, every tool except 6 switches the board to tool 7 once its
		// shape is drawn.
		int[] tools = { 1, 2, 3, 4, 5, 6, 11, 12 };
		assertEquals(0, inked(board));
		for (int tool : tools) {
			// Both boards start empty for each tool, so only() finds just the shape this drag
			// made.
			board.graphicsList.Clear();
			newPeer();
			board.activeTool = tool;
			drag(100, 300, 260, 180);

			Shape drawn = only(board);
			String m = "tool " + tool;
			assertEquals(m, tool, drawn.getShapeType());
			assertNotEquals(m + ": the drag shapes it", atDown, drawn.toJSON());
			assertEquals(m + ": a shape tool hands over to the pointer", tool == 6 ? 6 : 7, board.activeTool);

			Command cmd = deliver().get(0);
			assertEquals(m, ConstantsChild.COMMAND_TYPE_PAINT.shortValue(), cmd.getType());
			assertEquals(m, ConstantsChild.OPERTYPE_ADD.shortValue(), cmd.getOperType());
			assertEquals(m, tool, cmd.getObjectType());
			Shape received = only(peer);
			assertEquals(m, drawn.getClass(), received.getClass());
			assertSameJson(m, drawn.toJSON(), received.toJSON());
			assertTrue(m + ": drawn on the board", inked(board) > 100);
			// Equal white-pixel counts show that the peer renders the shape the same way.
			assertEquals(m + ": drawn alike on the peer", inked(board), inked(peer));
		}
	}

	@Test
	public void pointerMovesAShapeTwiceAndEraserDeletesItWhereItNowIs() throws Exception {
		// tool, a point on the drawn shape, a point on it after it moved by (110,110) only
		int[][] cases = { { 1, 200, 170, 390, 340 }, { 3, 173, 150, 283, 260 } };
		for (int[] c : cases) {
			String m = "tool " + c[0];
			board.graphicsList.Clear();
			newPeer();
			board.activeTool = c[0];
			drag(100, 100, 300, 250);
			Shape shape = only(board);
			String drawnAt = shape.toJSON();

			// Tool 7 is active after the shape was drawn, so this drag selects the shape and moves
			// it.
			drag(c[1], c[2], c[1] + 100, c[2] + 100); // the pointer, by now
			assertTrue(m, shape.isSelected());
			String movedTo = shape.toJSON();
			assertNotEquals(m, drawnAt, movedTo);
			drag(c[1] + 100, c[2] + 100, c[1] + 110, c[2] + 110); // grabbed again while selected
			assertNotEquals(m, movedTo, shape.toJSON());

			board.activeTool = 8;
			// A drag that goes nowhere is a tap; the eraser marks the shape invalid but leaves it
			// in the list, as only() on the peer shows.
			drag(c[3], c[4], c[3], c[4]);
			assertFalse(m, shape.isValid());

			// Four commands in order: the add, the two moves and the delete.
			List<Command> sent = deliver();
			assertEquals(m, ConstantsChild.OPERTYPE_ADD.shortValue(), sent.get(0).getOperType());
			assertEquals(m, ConstantsChild.OPERTYPE_MODI.shortValue(), sent.get(1).getOperType());
			assertEquals(m, ConstantsChild.OPERTYPE_MODI.shortValue(), sent.get(2).getOperType());
			assertEquals(m, ConstantsChild.OPERTYPE_DEL.shortValue(), sent.get(3).getOperType());
			Shape received = only(peer);
			assertFalse(m, received.isValid());
			assertSameJson(m + ": the peer's shape moved too", shape.toJSON(), received.toJSON());
		}
	}

	@Test
	public void pointerResizesOnlyASelectedShapeByItsHandle() throws Exception {
		board.activeTool = 2;
		drag(100, 100, 200, 200);
		Rectangle rect = (Rectangle) only(board);
		float width = rect.rect.width();

		// Not selected yet: a drag from inside its corner moves it.
		drag(198, 198, 238, 198);
		// An unchanged width shows that the drag moved the rectangle instead of resizing it.
		assertEquals(width, rect.rect.width(), 0);
		assertTrue(rect.isSelected());

		// Selected: its corner is a handle, and the drag resizes it.
		Point corner = rect.getHandle(5);
		drag(corner.x, corner.y, 300, 300);
		// Pulling the handle to (300,300) has to widen the rectangle by more than 30.
		assertTrue(rect.rect.width() > width + 30);

		List<Command> sent = deliver();
		// One add and two modifications: the move and the resize.
		assertEquals(3, sent.size());
		assertEquals(ConstantsChild.OPERTYPE_MODI.shortValue(), sent.get(1).getOperType());
		assertEquals(ConstantsChild.OPERTYPE_MODI.shortValue(), sent.get(2).getOperType());
		assertSameJson("the peer's rectangle resized too", rect.toJSON(), only(peer).toJSON());
	}

	@Test
	public void ladderSideHandleFollowsTheFinger() throws Exception {
		board.activeTool = 12;
		drag(100, 100, 300, 250);
		Ladder ladder = (Ladder) only(board);
		drag(150, 200, 150, 200); // a tap on its body selects it
		assertTrue(ladder.isSelected());

		// The right side's midpoint handle, pulled 6 to the left.
		Point handle = ladder.getHandle(6);
		drag(handle.x, handle.y, handle.x - 6, handle.y);
		// Allows 1 pixel of rounding between the finger and the handle.
		assertEquals(handle.x - 6, ladder.getHandle(6).x, 1);
	}

	@Test
	public void parallelogramSideHandlesFollowTheFinger() throws Exception {
		board.activeTool = 11;
		drag(100, 100, 300, 250);
		Parallelogram shape = (Parallelogram) only(board);
		Point right = shape.getHandle(6), left = shape.getHandle(8);
		// The point halfway between the two side handles lies inside the parallelogram.
		Point centre = new Point((right.x + left.x) / 2, (right.y + left.y) / 2);
		drag(centre.x, centre.y, centre.x, centre.y); // a tap on its body selects it
		assertTrue(shape.isSelected());

		// each slanted side's midpoint handle, pulled 6 to the left
		for (int side : new int[] { 6, 8 }) {
			Point handle = shape.getHandle(side);
			drag(handle.x, handle.y, handle.x - 6, handle.y);
			assertEquals("handle " + side, handle.x - 6, shape.getHandle(side).x, 1);
		}
	}

	@Test
	public void pointerTakesAHorizontalLine() throws Exception {
		board.activeTool = 1;
		drag(100, 200, 300, 200);
		Shape line = only(board);
		String drawnAt = line.toJSON();

		// A horizontal line has no height, so this checks that the pointer still picks it up.
		drag(200, 200, 220, 210); // the pointer, by now
		assertTrue(line.isSelected());
		assertNotEquals(drawnAt, line.toJSON());
	}

	@Test
	public void pointerTakesAStrokeDrawnLeftward() throws Exception {
		board.activeTool = 6;
		// Drawn right to left, so the stroke ends at a smaller x than it starts.
		drag(300, 200, 100, 200);
		Shape stroke = only(board);
		String drawnAt = stroke.toJSON();

		// Tool 6 stays active after drawing, so the pointer is chosen here by hand.
		board.activeTool = 7;
		drag(150, 200, 160, 210);
		assertTrue(stroke.isSelected());
		assertNotEquals(drawnAt, stroke.toJSON());
	}
}
