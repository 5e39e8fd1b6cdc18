package com.dalnebex.callteacher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.calvovel.im.common.XmppUtils;
import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.im.common.draw.Shape;
import com.calvovel.im.common.utils.fileutil.FileUtils;
import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.utils.PreferencesUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.teacher.TeacherStandIn;

/**
 * Drawing on the whiteboard with the teacher's app (stubs' teacher stand-in) on prosody: each tool
 * picked through the board's palette and shape popup, pages and pictures from a file; what the
 * student draws reaches the teacher as room Commands, and the teacher's answers are drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class RealTimeAnswerPADPaintDrawingTest extends BoardTestBase {

	public RealTimeAnswerPADPaintDrawingTest() {
		super(1000);
	}

	/** From the home content as student1 to the board, once the teacher took the question and the student confirmed. */
	private void startedBoard() {
		openBoard();
		begin();
	}

	/** The board on screen. */
	private DrawBoard drawBoard() {
		return (DrawBoard) ((ViewGroup) board.findViewById(R.id.paintViewLayout)).getChildAt(0);
	}

	/** Taps the board's button with the id, then the view with the id in the popup it opens. */
	private void pick(int button, int inPopup) {
		board.findViewById(button).performClick();
		AppHost.run(200);
		AppHost.windows().get(0).findViewById(inPopup).performClick();
		AppHost.run(200);
	}

	/** The n-th Command (from 0) the teacher got from the room, once it came. */
	private JSONObject command(int n) throws Exception {
		for (int i = 0; i < 100 && teacher.commands.size() <= n; i++)
			AppHost.run(100);
		assertTrue(teacher.commands.toString(), teacher.commands.size() > n);
		return new JSONObject(teacher.commands.get(n));
	}

	/** Runs the app until the board holds n shapes (or the time is out); the shapes. */
	private static java.util.List<Shape> shapes(DrawBoard drawBoard, int n) {
		for (int i = 0; i < 100 && drawBoard.graphicsList.getDrawList().size() < n; i++)
			AppHost.run(100);
		return drawBoard.graphicsList.getDrawList();
	}

	@Test
	public void eachToolDrawsAndItsCommandReachesTheTeacherWhoseAnswersAreDrawn() throws Exception {
		startedBoard();
		DrawBoard drawBoard = drawBoard();
		// the pen, yellow and wide (the palette closes after each pick)
		pick(R.id.scrawlView, R.id.yellowcolor);
		pick(R.id.scrawlView, R.id.bigsize);
		stroke(drawBoard, 30, 30, 130, 40);
		JSONObject pen = command(0);
		assertEquals(6, pen.getInt("objectType"));
		assertEquals(0, pen.getInt("operType"));
		assertEquals(drawBoard.getBoardId(), pen.getString("boardId"));
		JSONObject penShape = new JSONObject(pen.getString("objectJSON"));
		assertEquals("0xffff00", penShape.getString("color"));
		assertEquals(8, penShape.getInt("penWidth"));
		assertEquals(2, shapes(drawBoard, 2).size());
		// each shape of the shape popup, one stroke each, as the shape's type
		int[][] tools = { { R.id.shape_line, 1 }, { R.id.shape_rect, 2 }, { R.id.shape_triangle, 3 },
				{ R.id.shape_circle, 4 }, { R.id.shape_coordinate, 5 }, { R.id.shape_parallelogram, 11 },
				{ R.id.shape_ladder, 12 } };
		for (int i = 0; i < tools.length; i++) {
			pick(R.id.shapeView, tools[i][0]);
			stroke(drawBoard, 30, 90 + 60 * i, 130, 130 + 60 * i);
			JSONObject c = command(i + 1);
			assertEquals(c.toString(), tools[i][1], c.getInt("objectType"));
			assertEquals(0, c.getInt("operType"));
			assertEquals(drawBoard.getBoardId(), c.getString("boardId"));
			assertEquals("0xffff00", new JSONObject(c.getString("objectJSON")).getString("color"));
			// the teacher's answer, a red frame, drawn on the board before the next tool
			assertEquals(2 * (i + 2), shapes(drawBoard, 2 * (i + 2)).size());
		}
		// the eraser rubs out the pen's stroke: deleted at the teacher's too
		int sent = teacher.commands.size();
		board.findViewById(R.id.eraserView).performClick();
		stroke(drawBoard, 30, 30, 130, 40);
		command(sent);
		assertTrue(teacher.commands.toString(), sentAfter(sent, 2, penShape.getString("id")));
		// the eraser put away, the pointer moves what it takes hold of
		sent = teacher.commands.size();
		board.findViewById(R.id.eraserView).performClick();
		stroke(drawBoard, 80, 110, 100, 150);
		JSONObject moved = command(sent);
		assertEquals(moved.toString(), 1, moved.getInt("operType"));
		String id = new JSONObject(moved.getString("objectJSON")).getString("id");
		boolean onBoard = false;
		for (Shape shape : drawBoard.graphicsList.getDrawList())
			onBoard |= id.equals(new JSONObject(shape.toJSON().toString()).getString("id"));
		assertTrue(id, onBoard);
	}

	/** Whether a Command from the n-th on, of the operation, names the object id. */
	private boolean sentAfter(int n, int operType, String id) throws Exception {
		for (String c : teacher.commands.subList(n, teacher.commands.size())) {
			JSONObject o = new JSONObject(c);
			if (o.getInt("operType") == operType && id.equals(new JSONObject(o.getString("objectJSON")).optString("id")))
				return true;
		}
		return false;
	}

	@Test
	public void pagesAreAddedAndTurnedAndTheTeacherFollows() throws Exception {
		startedBoard();
		DrawBoard first = drawBoard();
		// no new page after an empty one
		board.findViewById(R.id.goDarwBoard).performClick();
		AppHost.run(300);
		assertEquals("当前白板为空,不允许添加白板", ShadowToast.getTextOfLatestToast());
		assertEquals("第1页/共1页", pageinfo());
		pick(R.id.scrawlView, R.id.redcolor);
		stroke(first, 30, 30, 130, 40);
		command(0);
		assertEquals(1, teacher.commands.size());
		// a new page: added, then shown, at the teacher's too
		board.findViewById(R.id.goDarwBoard).performClick();
		AppHost.run(300);
		DrawBoard second = drawBoard();
		assertTrue(second != first);
		assertEquals("第2页/共2页", pageinfo());
		assertPage(command(1), 0, second);
		assertPage(command(2), 1, second);
		// drawn on the new page, answered there
		stroke(second, 40, 60, 140, 70);
		assertEquals(second.getBoardId(), command(3).getString("boardId"));
		assertEquals(2, shapes(second, 2).size());
		assertEquals(2, first.graphicsList.getDrawList().size());
		// back to the first page, and forward again
		board.findViewById(R.id.backDarwBoard).performClick();
		AppHost.run(300);
		assertEquals("第1页/共2页", pageinfo());
		assertTrue(drawBoard() == first);
		assertPage(command(4), 1, first);
		board.findViewById(R.id.goDarwBoard).performClick();
		AppHost.run(300);
		assertEquals("第2页/共2页", pageinfo());
		assertTrue(drawBoard() == second);
		assertPage(command(5), 1, second);
	}

	private String pageinfo() {
		return ((android.widget.TextView) board.findViewById(R.id.pageinfo)).getText().toString();
	}

	/** A page Command: the board's operation (0 added, 1 shown) on the page. */
	private static void assertPage(JSONObject c, int operType, DrawBoard page) throws Exception {
		assertEquals(c.toString(), 0, c.getInt("type"));
		assertEquals(c.toString(), operType, c.getInt("operType"));
		assertEquals(page.getBoardId(), c.getString("boardId"));
		assertEquals(page.getBoardId(), new JSONObject(c.getString("objectJSON")).getString("id"));
	}

	@Test
	public void aPictureFromAFileGoesUpToTheUploadServerAndTheTeacherGetsIt() throws Exception {
		// a picture on the SD card
		File picture = new File(FileUtils.getSDPATH(), "triangles.png");
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(android.graphics.Color.GREEN);
		FileOutputStream out = new FileOutputStream(picture);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		startedBoard();
		// a page drawn on: the picture comes on a new page
		pick(R.id.scrawlView, R.id.redcolor);
		stroke(drawBoard(), 30, 30, 130, 40);
		assertEquals(2, shapes(drawBoard(), 2).size());
		board.findViewById(R.id.localImage).performClick();
		AppHost.run(300);
		AppHost.tap("triangles.png");
		assertEquals(null, AppHost.findText("triangles.png"));
		// uploaded, fetched by the teacher's app, who says it arrived: the wait for him ends
		for (int i = 0; i < 100 && (teacher.received.isEmpty() || AppHost.findText("等待对方确认") != null); i++)
			AppHost.run(100);
		assertEquals(null, AppHost.findText("等待对方确认"));
		assertEquals(1, teacher.received.size());
		assertTrue(teacher.received.get(0), teacher.received.get(0).endsWith(" " + picture.length()));
		// the picture's copy in the room's folder is behind the new page, still drawn
		assertEquals("第2页/共2页", pageinfo());
		String path = drawBoard().getBackImage().getPicPath();
		assertTrue(path, path.endsWith(".png") && path.contains("images/room-"));
		assertEquals(path, picture.length(), new File(path).length());
		assertTrue(drawBoard().getBackImage().getMatrixBitmap() != null);
	}

	@Test
	public void theFullScreenBoardIsMovedAndLeftThroughItsButtonsAndAPenPickedEntersItAgain() throws Exception {
		startedBoard();
		// the board opens full screen: the title row folded away, the board's buttons over its edges
		assertEquals(0, board.findViewById(R.id.t_layout).getHeight());
		android.view.View back = shown(R.id.back);
		// the same stroke before and after the board is moved down with its down button
		pick(R.id.scrawlView, R.id.redcolor);
		stroke(drawBoard(), 60, 50, 140, 50);
		press(shown(R.id.down_page), 1800);
		stroke(drawBoard(), 60, 50, 140, 50);
		int y0 = firstY(command(0)), y1 = firstY(command(1));
		assertTrue(y0 + " " + y1, y1 - y0 >= 50);
		// back: the title row again, the buttons gone
		press(back, 100);
		assertTrue(board.findViewById(R.id.t_layout).getHeight() > 0);
		assertEquals(null, shown(R.id.back));
		// the pen picked: full screen again
		pick(R.id.scrawlView, R.id.redcolor);
		AppHost.run(300);
		assertEquals(0, board.findViewById(R.id.t_layout).getHeight());
		assertTrue(shown(R.id.back) != null);
	}

	/** The shown view with the id in the newest window that has one, else null. */
	private static android.view.View shown(int id) {
		for (android.view.View window : AppHost.windows()) {
			android.view.View v = window.findViewById(id);
			if (v != null && v.isShown())
				return v;
		}
		return null;
	}

	/** The finger held on the view for the time, then lifted. */
	private static void press(android.view.View v, long millis) {
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
		AppHost.run(millis);
		t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
		AppHost.run(300);
	}

	/** The y of the first point of a pen stroke's Command. */
	private static int firstY(JSONObject c) throws Exception {
		return new JSONObject(c.getString("objectJSON")).getJSONObject("properties").getJSONArray("points")
				.getJSONObject(0).getInt("y");
	}
}
