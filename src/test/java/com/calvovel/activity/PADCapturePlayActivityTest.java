package com.calvovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvovel.im.common.draw.DrawBoard;
import com.calvovel.service.PadIntfServiceNew;
import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.mobile.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The replay of a recorded lesson, started as the host starts it (PadIntfServiceNew.play): the API
 * stand-in serves lesson 7001, made from the strokes the whiteboard saved (student1's three strokes,
 * teacher1's frame around each, three seconds apart), with its voice.
 */
@RunWith(RobolectricTestRunner.class)
public class PADCapturePlayActivityTest {

	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	private final AppHost host = new AppHost();

	@Before
	public void setUp() {
		ShadowLog.stream = System.out;
		AppHost.mediaService();
		AppHost.audioFiles();
	}

	/** The host calls play() from a screen of its own, as the app's screens call the service. */
	private PADCapturePlayActivity play(String answerId) throws Exception {
		new PadIntfServiceNew(Robolectric.buildActivity(Activity.class).setup().get()).play(answerId, "0");
		return (PADCapturePlayActivity) host.follow(1000, false);
	}

	private static int shapes(PADCapturePlayActivity replay) {
		DrawBoard board = (DrawBoard) ((ViewGroup) replay.findViewById(R.id.paintViewLayout)).getChildAt(0);
		return board.graphicsList.getDrawList().size();
	}

	private static boolean waitForShapes(PADCapturePlayActivity replay, int count, long millis) {
		for (long end = SystemClock.uptimeMillis() + millis; shapes(replay) < count && SystemClock.uptimeMillis() < end;)
			AppHost.run(50);
		return shapes(replay) == count;
	}

	/** The player's controls, shown under the board. */
	private static View controls() {
		for (int i = 0; i < 50; i++, AppHost.run(100))
			for (View w : AppHost.windows())
				if (w.findViewById(R.id.crlBut) != null && w.isShown())
					return w;
		throw new AssertionError("no player controls");
	}

	/** A finger drags the bar's thumb to its right end. */
	private static void dragToEnd(SeekBar bar) {
		long t = SystemClock.uptimeMillis();
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
				* bar.getProgress() / (float) bar.getMax(), y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() - 1, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth() - 1, y, 0));
	}

	@Test
	public void aLessonIsReplayedWithItsVoiceAndTheControlsWork() throws Exception {
		PADCapturePlayActivity replay = play("7001");
		assertTrue(AppHost.waitFor("赵明", 5000));
		String header = AppHost.visibleText(replay);
		assertTrue(header, header.contains("数学\n") && header.contains("student1\n"));
		// the voice from the start, the first stroke and its frame a second in
		MediaPlayer voice = ReflectionHelpers.getField(replay, "player");
		assertTrue(waitForShapes(replay, 2, 3000));
		assertTrue(voice.isPlaying());
		View controls = controls();
		TextView played = controls.findViewById(R.id.hadTime);
		SeekBar bar = controls.findViewById(R.id.music_go);
		assertEquals("00:07", ((TextView) controls.findViewById(R.id.totalTime)).getText().toString());

		// paused: no voice, the time stands, the strokes due at four seconds wait
		controls.findViewById(R.id.crlBut).performClick();
		AppHost.run(300);
		assertTrue(!voice.isPlaying());
		String at = played.getText().toString();
		AppHost.run(4000);
		assertEquals(at, played.getText().toString());
		assertEquals(2, shapes(replay));

		// played on, then moved to the end: every stroke and frame drawn, the voice moved as far
		controls.findViewById(R.id.crlBut).performClick();
		AppHost.run(300);
		assertTrue(voice.isPlaying());
		int from = bar.getProgress(), heard = voice.getCurrentPosition();
		dragToEnd(bar);
		AppHost.run(100);
		int moved = voice.getCurrentPosition() - heard, dragged = bar.getMax() - from;
		assertTrue(moved + " for " + dragged, Math.abs(moved - dragged) < 500);
		assertTrue(waitForShapes(replay, 6, 2000));
		assertEquals("00:07", played.getText().toString());

		replay.findViewById(R.id.mainBackBtn).performClick();
		assertTrue(replay.isFinishing());
	}

	@Test
	public void aLessonTheServerLacksIsRefused() throws Exception {
		PADCapturePlayActivity replay = play("7002");
		assertTrue(ShadowToast.showedToast("下载失败"));
		assertTrue(replay.isFinishing());
	}
}
