/*
 * Opens the detail of an answered question through HistoryFragmentTest.openAnsweredQuestion, each
 * time on a new AppHost. The tests check the question, answer and talk it shows, and that a
 * follow-up typed into its reply box joins the talk list. They also check that the question's
 * picture is displayed and written to the image cache, and that tapping it opens the full-picture
 * screen with a path to a file on disk.
 */
package com.dalnebex.callteacher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.Student;
import com.dalnebex.callteacher.activity.fragment.HistoryFragmentTest;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.utils.CacheFileDirUtil;

import java.io.File;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A timed question's detail: question, answer, talk, a follow-up, its picture downloaded, cached and opened. */
@RunWith(RobolectricTestRunner.class)
public class AnswerDelayDetailActivityTest {

	/**
	 * The test expects the cached copy of this picture to be a file named by this string's
	 * hashCode() in the image cache folder.
	 */
	private static final String PICTURE = "http://service.example/zyb/attach/q5001.png";

	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	/** The picture folder stays on a device between runs; the host's storage is new each test. */
	@Before
	public void pictureFolder() {
		// Without the folder the downloaded picture could not be written, and the cache and
		// full-picture checks would find no file.
		new File(CacheFileDirUtil.getInstance().getImageCacheDir()).mkdirs();
	}

	@Test
	public void theDetailShowsQuestionAnswerAndTalkAndTakesAFollowUp() {
		Activity detail = HistoryFragmentTest.openAnsweredQuestion(new AppHost());
		ListView talk = (ListView) detail.findViewById(R.id.lv_reply);
		// The talk list is scrolled through because a ListView only builds rows near the screen,
		// and the collected text must hold the question, the teacher, the answer and the earlier
		// exchange.
		String shown = Student.scrollThrough(detail, talk);
		assertTrue(shown, shown.contains("解方程 2x+3=11") && shown.contains("王老师") && shown.contains("移项得 2x=8")
				&& shown.contains("为什么要移项？") && shown.contains("把未知数放在一边才能求解"));

		// The nanoTime suffix keeps this follow-up apart from those left on the server by earlier
		// tests in the class.
		String followUp = "x=4 怎么验算 " + System.nanoTime();
		detail.findViewById(R.id.btn_reply).performClick();
		((EditText) detail.findViewById(R.id.et_reply)).setText(followUp);
		detail.findViewById(R.id.btn_reply_confirm).performClick();
		AppHost.run(2500);
		shown = Student.scrollThrough(detail, talk);
		assertTrue(shown, shown.contains(followUp));
	}

	@Test
	public void theQuestionsPictureIsDownloadedAndCached() {
		Activity detail = HistoryFragmentTest.openAnsweredQuestion(new AppHost());
		AppHost.run(1000);
		Bitmap shown = ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.iv_request_pic)).getDrawable()).getBitmap();
		assertEquals(240, shown.getWidth());
		// decodeFile returns null when the file is missing or cannot be decoded, so an absent
		// cache entry fails here rather than passing.
		Bitmap cached = BitmapFactory.decodeFile(CacheFileDirUtil.getInstance().getImageCacheDir() + "/" + PICTURE.hashCode());
		assertEquals(160, cached.getHeight());
	}

	@Test
	public void thePictureOpensFull() {
		AppHost host = new AppHost();
		Activity detail = HistoryFragmentTest.openAnsweredQuestion(host);
		AppHost.run(1000);
		detail.findViewById(R.id.iv_request_pic).performClick();
		Activity full = host.follow(1500, false);
		assertTrue(full instanceof PictureProcessActivity);
		assertFalse(full.isFinishing());
		// The full screen receives a file path instead of the URL, so the picture must already be
		// on disk when it is tapped.
		assertTrue(new File(full.getIntent().getStringExtra(PictureProcessActivity.PICTURE_PATH)).isFile());
	}
}
