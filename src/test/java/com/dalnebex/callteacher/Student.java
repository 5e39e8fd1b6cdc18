package com.dalnebex.callteacher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnebex.callteacher.activity.AnswerDelayChoiceSubjectActivity;
import com.dalnebex.callteacher.activity.LauncherActivity;
import com.dalnebex.callteacher.activity.ParentActivity;
import com.dalnebex.callteacher.datastructure.Subject;
import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.utils.PreferencesUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A student of the API stand-in as the app knows one (its login stored as LoginActivity stores it),
 * and the steps a person takes through the home shell.
 */
public final class Student {

	private Student() {
	}

	/** Stores a login as LoginActivity does: the name and "Bearer " + token. */
	public static void logIn(String name, String token) {
		PreferencesUtil.getSharedPreference(RuntimeEnvironment.getApplication()).edit()
				.putString("user_login_name", name).putString("access_token", "Bearer " + token).commit();
	}

	/** Registers a new student (grade 七年级) through the API as RegisterActivity does, logs in as it and returns its name. */
	public static String registerFresh() {
		String name = "s" + Long.toString(System.nanoTime(), 36);
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://user.example/dalnebex/anking/user").openConnection();
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Authorization", "Bearer YOUR_CLIENT_TOKEN");
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(("{\"source\":\"android\",\"username\":\"" + name + "\",\"password\":\"pw" + name
						+ "\",\"gradeId\":\"10\",\"devices\":[]}").getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = c.getInputStream()) {
				logIn(name, new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("access_token"));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return name;
	}

	/** From the launcher with no login stored: the chooser's register button; returns the register screen. */
	public static Activity registerScreen(AppHost host) {
		host.open(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
		Person.tap(host.follow(3000, false), R.id.gotoregister, 0);
		return host.follow(500, false);
	}

	/** Types the name and the password (twice) into the register screen. */
	public static void fill(Activity register, String name, String password) {
		Person.type(register, R.id.username_edit, name);
		Person.type(register, R.id.password_edit, password);
		Person.type(register, R.id.password_verified_edit, password);
	}

	/** Starts the app from its launcher (logged in) and returns the home shell once its menu has loaded. */
	public static ParentActivity home(AppHost host) {
		host.open(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
		Activity last = host.follow(3000, false);
		if (!(last instanceof ParentActivity)) {
			throw new IllegalStateException("the app stopped at " + last);
		}
		return (ParentActivity) last;
	}

	/** Opens the sliding menu and taps its row. */
	public static void menu(ParentActivity home, int row) {
		home.getSlidingMenu().showMenu();
		AppHost.run(200);
		ListView list = (ListView) home.findViewById(R.id.lv_menu);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		AppHost.run(1500);
	}

	/** Taps the view with the id in the list row at the position (the row as the list shows it). */
	public static void tapInRow(ListView list, int position, int id) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		row.findViewById(id).performClick();
	}

	/** Taps the list row at the position. */
	public static void pickRow(ListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** The text a person reads scrolling the list from its top to its end (with what shows around it). */
	public static String scrollThrough(Activity activity, ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			list.setSelection(i);
			AppHost.run(100);
			sb.append(AppHost.visibleText(activity));
		}
		return sb.toString();
	}

	/** The text of every window shown (screens, dialogs and popups). */
	public static String windowsText() {
		StringBuilder sb = new StringBuilder();
		for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
			collect(v, sb);
		}
		return sb.toString();
	}

	/** Taps the button with the text in the window shown last that has one. */
	public static void tapInWindows(String text) {
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		for (int i = windows.size() - 1; i >= 0; i--) {
			View b = find(windows.get(i), text);
			if (b != null) {
				b.performClick();
				return;
			}
		}
		throw new AssertionError("no button " + text + " in " + windowsText());
	}

	private static View find(View v, String text) {
		if (v instanceof Button && v.isShown() && text.contentEquals(((Button) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View b = find(((ViewGroup) v).getChildAt(i), text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	private static void collect(View v, StringBuilder sb) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/**
	 * From the start to the timed question's compose screen: the host opens the subject choice
	 * (nothing in the app starts it), the student taps the subject.
	 */
	public static Activity compose(AppHost host, String subject) {
		home(host);
		Activity choice = host.open(new Intent(RuntimeEnvironment.getApplication(), AnswerDelayChoiceSubjectActivity.class));
		AppHost.run(1500);
		GridView grid = (GridView) choice.findViewById(R.id.gv_subject);
		for (int i = 0; i < grid.getCount(); i++) {
			if (subject.equals(((Subject) grid.getItemAtPosition(i)).getName())) {
				grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, grid.getItemIdAtPosition(i));
				return host.follow(1500, false);
			}
		}
		throw new AssertionError("no subject " + subject + " in " + AppHost.visibleText(choice));
	}

	/**
	 * From the home to the whiteboard: grade 八年级 picked in the title, then 数学, the teacher 赵明
	 * and 开始答疑; the screen the app opens then.
	 */
	public static Activity startAnswer(AppHost host) {
		AppHost.tap("首页-七年级");
		AppHost.tap("八年级");
		assertTrue(AppHost.waitFor("数学", 10000));
		AppHost.tap("数学");
		host.follow(1000, false);
		assertTrue(AppHost.waitFor("赵明", 10000));
		AppHost.tap("赵明");
		host.follow(1000, false);
		AppHost.tap("开始答疑");
		return host.follow(2000, false);
	}

	/** The host's part when a screen started for a result finishes: the result goes back to its caller. */
	public static void returnResult(Activity caller, Activity finished) {
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		shadowOf(caller).receiveResult(started.intent, shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		AppHost.run(500);
	}

	/** The position of the list row whose text holds the words. */
	public static int rowWith(ListView list, String words) {
		for (int i = 0; i < list.getChildCount(); i++) {
			StringBuilder sb = new StringBuilder();
			collect(list.getChildAt(i), sb);
			if (sb.indexOf(words) >= 0) {
				return list.getFirstVisiblePosition() + i;
			}
		}
		throw new AssertionError("no row with " + words);
	}

	/**
	 * The host starting the screen the app asked for, as the manifest says: for a singleTask screen
	 * that is live, the screens above it finish and it gets the intent (onNewIntent).
	 */
	public static Activity launch(AppHost host, Intent intent) throws Exception {
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.getActivityInfo(intent.getComponent(), 0);
		for (int i = host.screens.size() - 1; i >= 0 && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK; i--) {
			Activity a = host.screens.get(i);
			if (a.getClass().getName().equals(intent.getComponent().getClassName()) && !a.isFinishing()) {
				for (int j = i + 1; j < host.screens.size(); j++) {
					host.screens.get(j).finish();
				}
				ReflectionHelpers.callInstanceMethod(a, "onNewIntent", ClassParameter.from(Intent.class, intent));
				return a;
			}
		}
		return host.open(intent);
	}
}
