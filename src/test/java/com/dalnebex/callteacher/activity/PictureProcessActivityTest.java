package com.dalnebex.callteacher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.Student;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.utils.CacheFileDirUtil;
import com.dalnebex.callteacher.widget.graffitiwall.GraffitiWall;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** A photo for the timed question: picked, cropped, drawn on, partly erased, saved and shown. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureProcessActivityTest {

	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	/** One finger stroke along y from x0 to x1, 10 px a move. */
	private static void stroke(View v, int x0, int x1, int y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		for (int x = x0 + 10; x <= x1; x += 10) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y, 0));
	}

	/** Picks the photo from the gallery on the compose screen: the picture screen it opens, shown. */
	private static Activity pick(AppHost host, Activity compose, Bitmap photoPixels) throws Exception {
		// the picture folder stays on a device between runs; the host's storage is new each test
		new File(CacheFileDirUtil.getInstance().getImageCacheDir()).mkdirs();
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			photoPixels.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		compose.findViewById(R.id.iv_take_phone).performClick();
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		choices.performItemClick(choices.getChildAt(1), 1, 1); // the gallery
		ShadowActivity.IntentForResult pick = shadowOf(compose).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
		shadowOf(compose).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Activity picture = host.follow(2000, false);
		assertTrue(picture instanceof PictureProcessActivity);
		host.show(picture);
		return picture;
	}

	@Test
	public void aPhotoIsCroppedDrawnErasedAndSaved() throws Exception {
		Student.logIn("xiaoming", "xiaoming-token");
		AppHost host = new AppHost();
		Activity compose = Student.compose(host, "数学");
		Bitmap green = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		green.eraseColor(Color.GREEN);
		Activity picture = pick(host, compose, green);
		String path = picture.getIntent().getStringExtra(PictureProcessActivity.PICTURE_PATH);

		GraffitiWall wall = (GraffitiWall) picture.findViewById(R.id.gfwall);
		int w = wall.getWidth();
		int h = wall.getHeight();
		picture.findViewById(R.id.btn_complete).performClick(); // the crop is applied, drawing starts
		stroke(wall, w * 3 / 10, w * 7 / 10, h / 2);
		picture.findViewById(R.id.btn_eraser).performClick();
		stroke(wall, w * 45 / 100, w * 55 / 100, h / 2);
		picture.findViewById(R.id.btn_save).performClick();
		AppHost.run(1500);
		assertTrue(picture.isFinishing());
		Student.returnResult(compose, picture);

		Bitmap saved = BitmapFactory.decodeFile(path);
		assertEquals(w, saved.getWidth());
		assertEquals(Color.RED, saved.getPixel(w * 35 / 100, h / 2));
		assertEquals(Color.GREEN, saved.getPixel(w / 2, h / 2));
		assertEquals(Color.GREEN, saved.getPixel(w / 2, h / 2 - 20));
		assertEquals(View.VISIBLE, compose.findViewById(R.id.iv_pic_del).getVisibility());
	}

	/**
	 * A photo wider than the frame but lower than it is shrunk to the frame's width: after the
	 * crop its left end reaches the left edge and it stays a thin strip across the middle.
	 */
	@Test
	public void aWidePhotoIsFittedToTheFrame() throws Exception {
		Student.logIn("xiaoming", "xiaoming-token");
		AppHost host = new AppHost();
		Activity compose = Student.compose(host, "数学");
		Bitmap strip = Bitmap.createBitmap(4000, 40, Bitmap.Config.ARGB_8888);
		strip.eraseColor(Color.GREEN);
		Canvas leftQuarter = new Canvas(strip);
		leftQuarter.clipRect(0, 0, 1000, 40);
		leftQuarter.drawColor(Color.BLUE);
		Activity picture = pick(host, compose, strip);
		String path = picture.getIntent().getStringExtra(PictureProcessActivity.PICTURE_PATH);
		int w = picture.findViewById(R.id.gfwall).getWidth();
		int h = picture.findViewById(R.id.gfwall).getHeight();
		picture.findViewById(R.id.btn_complete).performClick(); // the crop is applied
		picture.findViewById(R.id.btn_save).performClick();
		AppHost.run(1500);
		assertTrue(picture.isFinishing());

		Bitmap saved = BitmapFactory.decodeFile(path);
		assertEquals(Color.BLUE, saved.getPixel(w / 16, h / 2));
		assertEquals(Color.GREEN, saved.getPixel(w * 15 / 16, h / 2));
		assertEquals(Color.WHITE, saved.getPixel(w / 2, h / 2 - 30));
	}
}
