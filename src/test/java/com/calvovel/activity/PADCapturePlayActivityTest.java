package com.calvovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The replay of a recorded lesson, started as the host starts it (PadIntfServiceNew.play): the API
 * stand-in serves lesson 7001, made from the strokes the whiteboard saved (student1's three strokes,
 * teacher1's frame around each, three seconds apart), with its voice.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // texts measured as drawn: the controls take their real widths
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

	/** Where on the bar its progress is. */
	private static float x(SeekBar bar, int progress) {
		return bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
				* progress / (float) bar.getMax();
	}

	/** A finger drags the bar's thumb to the progress. */
	private static void dragTo(SeekBar bar, int progress) {
		long t = SystemClock.uptimeMillis();
		float y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x(bar, bar.getProgress()), y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x(bar, progress), y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x(bar, progress), y, 0));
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
		// the voice started once, at its time: it stands at the stroke's second, not a second behind
		assertTrue(voice.getCurrentPosition() + " ms", voice.getCurrentPosition() > 700);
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
		// dragged while paused: the voice goes as far, the replay neither ends nor plays, the button says so
		dragASecondOn(bar, voice);
		AppHost.run(1000);
		assertEquals(0, ShadowToast.shownToastCount());
		assertTrue(!voice.isPlaying());
		assertEquals(R.drawable.btn_play, shadowOf(controls.findViewById(R.id.crlBut).getBackground()).getCreatedFromResId());

		// played on: the strokes due at four seconds come
		controls.findViewById(R.id.crlBut).performClick();
		AppHost.run(300);
		assertTrue(voice.isPlaying());
		assertTrue(waitForShapes(replay, 4, 4000));
		int atFourSeconds = voice.getCurrentPosition();
		dragASecondOn(bar, voice);
		assertEquals(4, shapes(replay));
		assertTrue(waitForShapes(replay, 6, 4000));
		// the strokes keep both drags: those due three seconds later come three seconds of voice later
		int gap = voice.getCurrentPosition() - atFourSeconds;
		assertTrue(gap + " ms", Math.abs(gap - 3000) < 500);
		// then the voice ends: 播放结束, once
		waitForEnd(1);
		replay.findViewById(R.id.mainBackBtn).performClick();
		assertTrue(replay.isFinishing());

		// a second replay in the same run: its bar goes with its own voice, not the first one's end;
		// its player is slow to tell whether it plays, as on a loaded machine
		new PadIntfServiceNew(Robolectric.buildActivity(Activity.class).setup().get()).play("7001", "0");
		ActivityController<PADCapturePlayActivity> second = Robolectric.buildActivity(PADCapturePlayActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		ReflectionHelpers.setField(second.get(), "player", voice = new SlowToTell());
		replay = second.setup().get();
		assertTrue(waitForShapes(replay, 2, 3000));
		controls = controls();
		bar = controls.findViewById(R.id.music_go);
		for (int i = 0; i < 15; i++, AppHost.run(100))
			assertTrue(bar.getProgress() + " of " + bar.getMax(), bar.getProgress() < bar.getMax() / 2);
		// paused while the replay asks the player, and played on: it goes on drawing, and does not end
		for (int i = 0; i < 4; i++) {
			controls.findViewById(R.id.crlBut).performClick();
			AppHost.run(50);
			controls.findViewById(R.id.crlBut).performClick();
			AppHost.run(50);
		}
		assertEquals(1, ShadowToast.shownToastCount());
		dragASecondOn(bar, voice);
		assertTrue(waitForShapes(replay, 6, 6000));
		waitForEnd(2);
	}

	/** Answers whether it plays 20 ms (or the lag given) after it is asked off the main thread. */
	static class SlowToTell extends MediaPlayer {
		private final long lag;

		SlowToTell() {
			this(20);
		}

		SlowToTell(long lag) {
			this.lag = lag;
		}

		@Override
		public boolean isPlaying() {
			if (Looper.myLooper() != Looper.getMainLooper())
				try {
					Thread.sleep(lag);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			return super.isPlaying();
		}
	}

	@Test
	public void aReplayPlayedAgainAndSkippedOnStraightAwayRunsOnce() throws Exception {
		// its player is slow to tell whether it plays: the replay is asking it when the next section is
		// asked for
		new PadIntfServiceNew(Robolectric.buildActivity(Activity.class).setup().get()).play("7001", "0");
		ActivityController<PADCapturePlayActivity> screen = Robolectric.buildActivity(PADCapturePlayActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		ReflectionHelpers.setField(screen.get(), "player", new SlowToTell(200));
		PADCapturePlayActivity replay = screen.setup().get();
		assertTrue(waitForShapes(replay, 6, 9000));
		waitForEnd(1);
		// played again from the start, and 下一节 tapped straight after (before the section is shown)
		View controls = controls();
		controls.findViewById(R.id.crlBut).performClick();
		AppHost.run(50);
		controls.findViewById(R.id.nextBut).performClick();
		AppHost.run(500);
		// one progress thread plays it: the one the replay began is gone before the next one starts
		assertEquals(1, progressThreads(replay));
		assertTrue(waitForShapes(replay, 6, 9000));
		waitForEnd(2);
	}

	/** The replay's progress threads that run. */
	private static long progressThreads(PADCapturePlayActivity replay) {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof PADCapturePlayActivity.ProgressBarThread
				&& t.isAlive() && ReflectionHelpers.getField(t, "this$0") == replay).count();
	}

	/** Dragged a second on: the bar lands there, and the voice moved as far. */
	private static void dragASecondOn(SeekBar bar, MediaPlayer voice) {
		int from = bar.getProgress(), heard = voice.getCurrentPosition();
		dragTo(bar, from + 1000);
		int dragged = bar.getProgress() - from;
		assertTrue(dragged + " of 1000", Math.abs(dragged - 1000) < 200);
		AppHost.run(100);
		int moved = voice.getCurrentPosition() - heard;
		assertTrue(moved + " for " + dragged, Math.abs(moved - dragged) < 500);
	}

	/** The voice ends: 播放结束, once for each replay. */
	private static void waitForEnd(int replays) {
		for (int i = 0; i < 50 && ShadowToast.shownToastCount() < replays; i++)
			AppHost.run(100);
		AppHost.run(500);
		assertTrue(ShadowToast.showedToast("播放结束"));
		assertEquals(replays, ShadowToast.shownToastCount());
	}

	@Test
	public void aLessonWhoseVoiceCannotBePlayedStillEnds() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> null); // the device cannot decode the voice
		PADCapturePlayActivity replay = play("7001");
		assertTrue(AppHost.waitFor("赵明", 5000));
		assertTrue(waitForShapes(replay, 6, 9000)); // the strokes still come on time
		waitForEnd(1);
	}

	@Test
	public void aLessonTheServerLacksIsRefused() throws Exception {
		PADCapturePlayActivity replay = play("7002");
		assertTrue(ShadowToast.showedToast("下载失败"));
		assertTrue(replay.isFinishing());
	}
}
