package com.dalnebex.callteacher.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.mobile.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Profile: the edit of each field is saved and then shown; an avatar from the camera or the gallery is uploaded and then shown. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserInfoActivityTest {

	@BeforeClass
	public static void standIns() {
		AppHost.startStandIns();
	}

	/** A fresh user's profile, as the user centre opens it. */
	private static Activity profile(AppHost host, String[] user) {
		Activity centre = host.userCentre(user[0], user[1]);
		Activity info = host.tap(centre.findViewById(R.id.usercenter_gerenxinxi));
		assertTrue(info instanceof UserInfoActivity);
		return info;
	}

	@Test
	public void anEditIsSavedAndThenShown() {
		String[] user = AppHost.register("pf", "abc123");
		AppHost host = new AppHost();
		Activity info = profile(host, user);
		String text = AppHost.visibleText(info);
		// The new user starts in 初中 七年级, so picking 八年级 later is a real change.
		assertTrue(text, text.contains(user[0]) && text.contains("初中 七年级"));
		host.tap(info.findViewById(R.id.btn_edit));

		((Spinner) info.findViewById(R.id.tv_sex)).setSelection(1);
		Spinner grade = info.findViewById(R.id.s_grade);
		// The grade is found by its text, not by its position. If several items contained 八年级, the
		// last one would be selected.
		for (int i = 0; i < grade.getCount(); i++) {
			if (String.valueOf(grade.getItemAtPosition(i)).contains("八年级")) {
				grade.setSelection(i);
			}
		}
		info.findViewById(R.id.btn_birthday).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months start at zero, so 0 is January and the screen later shows
		// 2008-01-15.
		date.updateDate(2008, 0, 15);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((EditText) info.findViewById(R.id.et_officialname)).setText("张小明");
		((EditText) info.findViewById(R.id.et_email)).setText("zxm@mail.example");
		((EditText) info.findViewById(R.id.et_cell)).setText("13700000000");

		AutoCompleteTextView area = info.findViewById(R.id.c_area_picker);
		area.setText("");
		// The area field is emptied and given a touch-up event at the origin, and the wait lets
		// the first list of choices load before the picks.
		area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		AppHost.run(1000);
		// Each pick extends the one before it (province, then province-city, then
		// province-city-district), and the saved area is shown joined by spaces.
		AppHost.pick(area, "广东省");
		AppHost.pick(area, "广东省-广州市");
		AppHost.pick(area, "广东省-广州市-天河区");
		host.tap(info.findViewById(R.id.btn_submit));

		text = AppHost.visibleText(info);
		assertTrue(text, text.contains("张小明") && text.contains("女") && text.contains("2008-01-15")
				&& text.contains("广东省 广州市 天河区") && text.contains("13700000000")
				&& text.contains("zxm@mail.example") && text.contains("初中 八年级"));
	}

	@Test
	public void aChangeOfTheGradeAloneIsSaved() {
		gradeChangeIsSaved("gr", "", "初中 八年级");
	}

	@Test
	public void aChangeToTheOtherSixthGradeIsSaved() {
		gradeChangeIsSaved("g6", ",\"gradeId\":7", "初中 六年级"); // from 小学 六年级
	}

	/** A student named 李四 (with the given extra profile fields) picks the grade and saves it alone. */
	private static void gradeChangeIsSaved(String name, String extraFields, String newGrade) {
		String[] user = AppHost.register(name, "abc123");
		// The PUT runs before the profile opens, so the screen loads 李四 and any extra fields from
		// the server.
		AppHost.http("PUT", "http://account.example/mobile/user", user[1], "application/json",
				"{\"username\":\"" + user[0] + "\",\"firstName\":\"李四\",\"lastName\":\"\"" + extraFields + "}");
		AppHost host = new AppHost();
		Activity info = profile(host, user);
		host.tap(info.findViewById(R.id.btn_edit));
		Spinner grade = info.findViewById(R.id.s_grade);
		for (int i = 0; i < grade.getCount(); i++) {
			// Here an item must equal the grade text exactly, unlike the contains match in the
			// first test.
			if (newGrade.equals(grade.getItemAtPosition(i))) {
				grade.setSelection(i);
			}
		}
		host.tap(info.findViewById(R.id.btn_submit));
		// The expected toast comes from the app's own update_success string, not from a literal.
		assertEquals(info.getString(R.string.update_success), ShadowToast.getTextOfLatestToast());
		String text = AppHost.visibleText(info);
		assertTrue(text, text.contains("李四") && text.contains(newGrade));
	}

	private static void photo(Uri where, int color) throws IOException {
		// Every pixel of the 64 by 64 image has one colour, so the centre pixel checked later has
		// that colour after any crop or scaling.
		Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		// The file is written at the Uri's path, so only file Uris can be passed here.
		try (FileOutputStream out = new FileOutputStream(where.getPath())) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The profile, opened again from the user centre, shows the avatar in the colour given. */
	private static void shownAgain(AppHost host, Activity info, int color) {
		// The user centre is the screen just below the profile in host.screens, and the profile is
		// opened again from there.
		Activity centre = host.screens.get(host.screens.indexOf(info) - 1);
		Activity again = host.tap(centre.findViewById(R.id.usercenter_gerenxinxi));
		AppHost.run(1500);
		Bitmap shown = ((BitmapDrawable) ((ImageView) again.findViewById(R.id.iv_avatar)).getDrawable()).getBitmap();
		assertEquals(color, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
	}

	@Test
	public void anAvatarFromTheGalleryIsUploadedAndThenShown() throws IOException {
		String[] user = AppHost.register("ag", "abc123");
		AppHost host = new AppHost();
		Activity info = profile(host, user);
		host.tap(info.findViewById(R.id.btn_edit));
		host.tap(info.findViewById(R.id.iv_avatar));
		host.tap(info.findViewById(R.id.btn_group_local_pic));

		// the gallery app hands back a picture of its own, then the crop app crops it into the file given
		ShadowActivity.IntentForResult gallery = shadowOf(info).peekNextStartedActivityForResult();
		// The gallery request carries the ACTION_GET_CONTENT intent inside EXTRA_INTENT, not as
		// its own action.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Uri picked = Uri.fromFile(new File(info.getCacheDir(), "gallery.png"));
		photo(picked, Color.BLUE);
		// Answering with the picked Uri leads to a crop request, and the next check requires that
		// request to carry the same Uri.
		AppHost.answer(info, Activity.RESULT_OK, new Intent().setData(picked));
		ShadowActivity.IntentForResult crop = shadowOf(info).peekNextStartedActivityForResult();
		assertEquals(picked, crop.intent.getData());
		// The cropped image goes to the Uri carried under "output", so the answer carries no data.
		photo((Uri) crop.intent.getParcelableExtra("output"), Color.BLUE);
		AppHost.answer(info, Activity.RESULT_OK, null);
		AppHost.run(1500);
		shownAgain(host, info, Color.BLUE);
	}

	@Test
	public void anAvatarFromTheCameraIsUploadedAndThenShown() throws IOException {
		String[] user = AppHost.register("av", "abc123");
		AppHost host = new AppHost();
		Activity info = profile(host, user);
		host.tap(info.findViewById(R.id.btn_edit));
		host.tap(info.findViewById(R.id.iv_avatar));
		host.tap(info.findViewById(R.id.btn_group_camera_pic));

		// the camera app takes the picture into the file it was given, then the crop app crops it there
		ShadowActivity.IntentForResult camera = shadowOf(info).peekNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The picture is written to the EXTRA_OUTPUT Uri, so the result intent is null.
		photo((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), Color.RED);
		AppHost.answer(info, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult crop = shadowOf(info).peekNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		photo((Uri) crop.intent.getParcelableExtra("output"), Color.RED);
		AppHost.answer(info, Activity.RESULT_OK, null);
		AppHost.run(1500);

		shownAgain(host, info, Color.RED);
	}
}
