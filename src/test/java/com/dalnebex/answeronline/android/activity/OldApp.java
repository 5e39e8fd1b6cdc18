package com.dalnebex.answeronline.android.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;

import com.dalnebex.answeronline.android.utils.ConstantVa;
import com.dalnebex.callteacher.AppHost;
import com.dalnebex.callteacher.activity.RealTimeAnswerPADPaintActivity;

import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device as the older version's screens find it once its HomeActivity ran: the user of the
 * other app's user-info provider, and the userInform preferences HomeActivity writes for him.
 */
final class OldApp {

	private OldApp() {
	}

	/** Starts the API server stand-in only (these screens use no XMPP before the whiteboard). */
	static void startApiServer() {
		try {
			if (new ProcessBuilder("bash", "stubs/server/start.sh").inheritIO().start().waitFor() != 0) {
				throw new IllegalStateException("stubs/server/start.sh failed");
			}
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	static String name;

	/** The other app's user-info provider: one row, the signed-in student. */
	public static class UserInfoProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "studentId", "name", "realName", "headIcon", "headPath",
					"password", "newDeviceId", "score" });
			c.addRow(new Object[] { 3001, name, "学生" + name, "1", "", "pw", "device-1", 0 });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * A fresh student (unique name) of the grade signed in on the device, with the preferences
	 * HomeActivity leaves (answer hours all day); returns his name.
	 */
	static String signedIn(int gradeId) {
		name = "old" + Long.toString(System.nanoTime(), 36);
		ConstantVa.publicLrentity = null;
		Robolectric.setupContentProvider(UserInfoProvider.class, "com.android.userinfo.appprovider");
		RuntimeEnvironment.getApplication().getSharedPreferences("userInform", 0).edit().putString("userId", "3001")
				.putString("nickname", name).putString("portrait", "").putString("sessionId", "")
				.putInt("gradeId", gradeId).putString("gradeName", "七年级").putInt("hoursTimeStart", 0)
				.putInt("hoursTimeEnd", 23).commit();
		return name;
	}

	/** Runs the app until it starts the whiteboard screen; returns the intent (the board itself is not created). */
	static Intent whiteboardStarted(long millis) {
		long end = SystemClock.uptimeMillis() + millis;
		while (SystemClock.uptimeMillis() < end) {
			AppHost.run(100);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null
					&& next.getComponent().getClassName().equals(RealTimeAnswerPADPaintActivity.class.getName())) {
				return next;
			}
		}
		return null;
	}

	/** The next screen the app started, or null. */
	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
