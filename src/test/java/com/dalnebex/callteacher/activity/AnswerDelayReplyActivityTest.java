/*
 * Opens the follow-up screen directly with a QUESTIONID extra after logging in, and checks two
 * paths. A follow-up of only spaces is refused with a toast. One with text and a photo goes
 * through the camera intent, the picture screen and back, and is then sent. Afterwards the test
 * asks the server over HTTP whether that post arrived over TLS, and reads the question's detail to
 * find the typed words. Native graphics mode gives real bitmaps, so the photo that is written, the
 * one that is saved and the sizes compared hold actual pixels.
 */
package com.dalnebex.callteacher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.Person;
import com.dalnebex.callteacher.Student;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.utils.CacheFileDirUtil;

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

/** A follow-up to demo's answered question 5001, on the screen the host starts with the question's id. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnswerDelayReplyActivityTest {

	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	/**
	 * Shared by both tests: it logs in, then opens the screen for question 5001 on the given host,
	 * so the caller can keep following screens from it.
	 */
	private static Activity reply(AppHost host) {
		Student.logIn("demo", "demo-token");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnswerDelayReplyActivity.class);
		intent.putExtra("QUESTIONID", "5001");
		return host.open(intent);
	}

	@Test
	public void anEmptyFollowUpIsRefused() {
		Activity reply = reply(new AppHost());
		Person.type(reply, R.id.et_text, "   ");
		Person.tap(reply, R.id.submit_btn, 500);
		assertEquals("请输入追问内容", Person.toast());
		assertFalse(reply.isFinishing());
	}

	@Test
	public void aFollowUpWithTextAndPhotoIsSent() throws Exception {
		AppHost host = new AppHost();
		Activity reply = reply(host);
		new File(CacheFileDirUtil.getInstance().getImageCacheDir()).mkdirs();
		String words = "第二步为什么两边同时减3 " + System.nanoTime();
		Person.type(reply, R.id.et_text, words);

		// the camera app takes the photo into the file given, the picture screen saves it uncropped and undrawn
		reply.findViewById(R.id.iv_take_phone).performClick();
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The dialog's first choice must start ACTION_IMAGE_CAPTURE for a result, carrying in
		// EXTRA_OUTPUT the Uri of the file the photo goes into.
		choices.performItemClick(choices.getChildAt(0), 0, 0);
		ShadowActivity.IntentForResult camera = shadowOf(reply).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		// The test acts as the camera: it writes a 400 by 300 PNG to the EXTRA_OUTPUT path and
		// returns RESULT_OK with null data, so the screen has to read the photo from the file it
		// named.
		try (FileOutputStream out = new FileOutputStream(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(reply).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Activity picture = host.follow(2000, false);
		assertTrue(picture instanceof PictureProcessActivity);
		// Decoding the same path after the picture screen opens shows that the file kept its 400
		// by 300 size.
		Bitmap saved = BitmapFactory.decodeFile(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(400, saved.getWidth()); // kept at its size, not shrunk
		assertEquals(300, saved.getHeight());
		host.show(picture); // drawn as a device draws it
		picture.findViewById(R.id.btn_complete).performClick(); // the crop as shown
		picture.findViewById(R.id.btn_save).performClick();
		AppHost.run(1500);
		// returnResult hands the picture screen's result back to the follow-up screen, and the
		// visible delete button shows that a picture is now attached.
		Student.returnResult(reply, picture);
		assertEquals(View.VISIBLE, reply.findViewById(R.id.iv_pic_del).getVisibility());

		Person.tap(reply, R.id.submit_btn, 2000);
		assertTrue(reply.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reply).getResultCode());
		// the API stand-in tells whether its last POST /zyb/api/plusask (which carries the token) came over TLS
		assertEquals("{\"tls\":true}",
				AppHost.http("GET", "http://localhost/stub/tls?route=POST%20/zyb/api/plusask", null, null, null));
		// The detail is fetched directly with the token as a query parameter, and it must hold
		// both the typed words and the text q5001-.
		String detail = AppHost.http("GET", "http://service.example/zyb/api/askDetail?dayiQid=5001&access_token=demo-token",
				null, null, null);
		assertTrue(detail, detail.contains(words) && detail.contains("q5001-"));
	}
}
