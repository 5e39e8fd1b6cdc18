package com.dalnebex.callteacher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.duowan.mobile.xiaomi.media.YYMediaService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part for the app under Robolectric: starts the stand-ins, runs the main looper
 * in step with the worker threads, creates each screen the app starts, and shows what it shows.
 */
public final class AppHost {

	/** The screens created so far, oldest first. */
	public final List<Activity> screens = new ArrayList<Activity>();
	private final java.util.Map<Activity, ActivityController<? extends Activity>> controllers =
			new java.util.HashMap<Activity, ActivityController<? extends Activity>>();
	private int shot;

	/** Starts the API server and the XMPP server stand-ins unless they already answer. */
	public static void startStandIns() {
		for (String script : new String[] { "stubs/server/start.sh", "stubs/prosody/start.sh" }) {
			try {
				Process p = new ProcessBuilder("bash", script).inheritIO().start();
				if (p.waitFor() != 0) {
					throw new IllegalStateException(script + " failed");
				}
			} catch (IOException | InterruptedException e) {
				throw new IllegalStateException(script, e);
			}
		}
	}

	/** Lets the app run for the given time: the main looper's clock follows the real one. */
	public static void run(long millis) {
		long end = SystemClock.uptimeMillis() + millis;
		while (SystemClock.uptimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Creates, starts and resumes the screen the intent names, as the host does. */
	public Activity open(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class
					.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
			screens.add(c.get());
			controllers.put(c.get(), c);
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the app until no new screen has been started for settleMillis, creating each screen it
	 * starts, and returns the last one. With show, each screen that stays up for a second is shown.
	 */
	public Activity follow(long settleMillis, boolean show) {
		Activity last = screens.isEmpty() ? null : screens.get(screens.size() - 1);
		boolean shown = false;
		long since = SystemClock.uptimeMillis();
		while (SystemClock.uptimeMillis() - since < settleMillis) {
			run(100);
			if (show && !shown && last != null && SystemClock.uptimeMillis() - since >= 1000) {
				shown = true;
				if (!last.isFinishing()) {
					show(last);
				}
			}
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				last = open(next);
				shown = false;
				since = SystemClock.uptimeMillis();
			}
		}
		return last;
	}

	/** The text a person sees on the screen and in a dialog shown over it. */
	public static String visibleText(Activity activity) {
		StringBuilder sb = new StringBuilder();
		collect(activity.getWindow().getDecorView(), sb);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
			collect(dialog.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t.length() == 0) {
				t = ((TextView) v).getHint();
			}
			if (t != null && t.length() > 0) {
				sb.append(t).append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}

	/** Prints the screen's visible text and writes a picture of it under target/screens/. */
	public void show(Activity activity) {
		String name = String.format("%02d-%s", ++shot, activity.getClass().getSimpleName());
		System.out.println("=== " + name + "\n" + visibleText(activity));
		View decor = activity.getWindow().getDecorView();
		if (decor.getWidth() == 0 || decor.getHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the app from LauncherActivity as a past session of the user that logged in; returns the home shell. */
	public Activity startAs(String user, String token) {
		RuntimeEnvironment.getApplication().getSharedPreferences("userInform", 0).edit()
				.putString("user_login_name", user).putString("access_token", token).commit();
		open(new Intent(RuntimeEnvironment.getApplication(), com.dalnebex.callteacher.activity.LauncherActivity.class));
		return follow(3000, false);
	}

	/** From the start as the user: opens the menu and taps its header; returns the user centre. */
	public Activity userCentre(String user, String token) {
		Activity home = startAs(user, token);
		((com.dalnebex.callteacher.activity.ParentActivity) home).getSlidingMenu().showMenu();
		run(300);
		return tap(home.findViewById(com.dalnebex.callteacher.mobile.R.id.rl_user));
	}

	/** Taps the view as a person would, then runs the app until no new screen starts; returns the last screen. */
	public Activity tap(View view) {
		if (!view.performClick()) {
			throw new IllegalStateException("nothing answers a tap on " + view);
		}
		return follow(1500, false);
	}

	/** Registers a fresh user through the API server stand-in as the register screen does; returns its name and stored token. */
	public static String[] register(String prefix, String password) {
		String name = prefix + UUID.randomUUID().toString().substring(0, 8);
		String body = "{\"source\":\"android\",\"username\":\"" + name + "\",\"password\":\"" + password
				+ "\",\"gradeId\":\"10\",\"devices\":[]}";
		String answer = http("POST", "http://user.example/dalnebex/anking/user", "Bearer YOUR_ACCESS_TOKEN",
				"application/json", body);
		Matcher m = Pattern.compile("\"access_token\":\"([^\"]+)\"").matcher(answer);
		if (!m.find()) {
			throw new IllegalStateException(answer);
		}
		return new String[] { name, "Bearer " + m.group(1) };
	}

	/** One plain HTTP request to the stand-ins; the answer's body (also for an error status). */
	public static String http(String method, String url, String auth, String type, String body) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod(method);
			if (auth != null) {
				c.setRequestProperty("Authorization", auth);
			}
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", type);
				try (OutputStream out = c.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			in.transferTo(b);
			return b.toString(StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(url, e);
		}
	}

	/**
	 * Does the other app's part (camera, gallery, crop) for the latest intent the screen started
	 * for a result: the screen gets the result code and data back. Returns the intent answered.
	 */
	public static Intent answer(Activity screen, int resultCode, Intent data) {
		ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		if (asked == null) {
			throw new IllegalStateException("no activity was started for a result");
		}
		shadowOf(screen).receiveResult(asked.intent, resultCode, data);
		run(300);
		return asked.intent;
	}

	/** Hands a screen's result, once it finished, to the screen that started it, as the system does; returns that screen. */
	public Activity deliverResult(Activity finished) {
		for (int i = screens.indexOf(finished) - 1; i >= 0; i--) {
			Activity caller = screens.get(i);
			if (!caller.isFinishing()) {
				shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
						shadowOf(finished).getResultIntent());
				follow(1500, false);
				return caller;
			}
		}
		throw new IllegalStateException("no screen below " + finished);
	}

	/**
	 * Does a browser engine's part for a WebView (Robolectric's loads nothing): fetches the page the
	 * app loaded (an asset, a URL, or the form its loaded HTML submits) from the stand-ins and tells
	 * the app's WebViewClient and WebChromeClient as a browser does. Returns the page's HTML.
	 */
	public static String browse(WebView view) {
		ShadowWebView web = shadowOf(view);
		ShadowWebView.LoadDataWithBaseURL data = web.getLastLoadDataWithBaseURL();
		String url = web.getLastLoadedUrl();
		String page;
		if (url == null && data != null) {
			Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(data.data);
			action.find();
			url = unescape(action.group(1));
			StringBuilder form = new StringBuilder();
			Matcher input = Pattern.compile("name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(data.data);
			while (input.find()) {
				form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(unescape(input.group(1)), StandardCharsets.UTF_8))
						.append('=').append(URLEncoder.encode(unescape(input.group(2)), StandardCharsets.UTF_8));
			}
			page = http("POST", url, null, "application/x-www-form-urlencoded", form.toString());
		} else if (url.startsWith("file:///android_asset/")) {
			try (InputStream in = view.getContext().getAssets().open(url.substring(22))) {
				page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new IllegalStateException(url, e);
			}
		} else {
			page = http("GET", url, null, null, null);
		}
		web.getWebViewClient().onPageStarted(view, url, null);
		Matcher title = Pattern.compile("<title>([^<]*)</title>").matcher(page);
		if (title.find() && web.getWebChromeClient() != null) {
			web.getWebChromeClient().onReceivedTitle(view, title.group(1));
		}
		web.getWebViewClient().onPageFinished(view, url);
		run(200);
		return page;
	}

	private static String unescape(String html) {
		return html.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&amp;", "&");
	}

	/** Taps the item of the box's drop-down list whose text is given, as a person picks it. */
	public static void pick(AutoCompleteTextView box, String item) {
		ListPopupWindow popup = ReflectionHelpers.getField(box, "mPopup");
		for (int i = 0; i < box.getAdapter().getCount(); i++) {
			if (item.equals(String.valueOf(box.getAdapter().getItem(i)))) {
				if (!popup.performItemClick(i)) {
					throw new IllegalStateException("the drop-down of " + box + " is not showing");
				}
				run(500);
				return;
			}
		}
		throw new IllegalStateException(item + " is not in the drop-down of " + box);
	}

	/** The windows shown (screens, dialogs, popups), newest first. */
	public static List<View> windows() {
		List<View> views = new ArrayList<View>(
				ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"));
		java.util.Collections.reverse(views);
		return views;
	}

	/**
	 * The shown view with the given text in the newest window that has one, else the shown view
	 * whose text begins with it, else null.
	 */
	public static View findText(String text) {
		for (boolean prefix : new boolean[] { false, true }) {
			for (View root : windows()) {
				View v = findText(root, text, prefix);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	private static View findText(View v, String text, boolean prefix) {
		if (!v.isShown()) {
			return null;
		}
		if (v instanceof TextView && (prefix ? ((TextView) v).getText().toString().startsWith(text)
				: text.contentEquals(((TextView) v).getText()))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text, prefix);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps what shows the text as a person does: a row of a list or grid, else the view or its clickable parent. */
	public static void tap(String text) {
		View v = findText(text);
		if (v == null) {
			throw new AssertionError("nothing shows \"" + text + "\"");
		}
		for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
			if (c.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) c.getParent();
				int pos = list.getPositionForView(c);
				list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
				run(100);
				return;
			}
		}
		View c = v;
		while (!c.hasOnClickListeners() && c.getParent() instanceof View) {
			c = (View) c.getParent();
		}
		c.performClick();
		run(100);
	}

	/** Runs the app until the text is shown or the time is out; true when shown. */
	public static boolean waitFor(String text, long millis) {
		long end = SystemClock.uptimeMillis() + millis;
		while (findText(text) == null) {
			if (SystemClock.uptimeMillis() > end) {
				return false;
			}
			run(100);
		}
		return true;
	}

	/**
	 * The device's part for the whiteboard: Wi-Fi connected, the SD card mounted, and YYMediaService
	 * (the media SDK's service, natives as no-ops) created and handed to the app's bindService, as
	 * the system would.
	 */
	public static void mediaService() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// the same card for the app's whole process: its paths kept in constants stay valid
		java.io.File card = new java.io.File(com.calvovel.im.common.ConstantsChild.ROOM_FILE_MAIN_PATH).getParentFile();
		card.mkdirs();
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(card.toPath());
		shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setNetworkInfo(
				android.net.ConnectivityManager.TYPE_WIFI,
				org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
						android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, YYMediaService.class),
				Robolectric.buildService(YYMediaService.class).create().get().onBind(null));
	}

	/** The device's audio decoder for MediaPlayer: a WAV file plays for the length its header gives. */
	public static void audioFiles() {
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> {
			try (InputStream in = new java.io.FileInputStream(ReflectionHelpers.<String>getField(source, "dataSource"))) {
				java.nio.ByteBuffer head = java.nio.ByteBuffer.wrap(in.readNBytes(44)).order(java.nio.ByteOrder.LITTLE_ENDIAN);
				return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo((int) (head.getInt(40) * 1000L / head.getInt(28)), 0);
			} catch (IOException | RuntimeException e) {
				return null;
			}
		});
	}

	/** Ends a screen as the system does after finish(): paused, stopped, destroyed. */
	public void close(Activity activity) {
		activity.finish();
		ActivityController<? extends Activity> c = controllers.remove(activity);
		if (c != null && !activity.isDestroyed()) {
			c.pause().stop().destroy();
		}
		run(200);
	}
}
