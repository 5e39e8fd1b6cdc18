package com.dalnebex.callteacher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.dalnebex.callteacher.utils.PreferencesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What a person does on a screen: taps, types, presses back, answers a dialog, reads a toast. */
public final class Person {

	private Person() {
	}

	/** Taps the view with the id, then lets the app run for the given time. */
	public static void tap(Activity activity, int id, long runMillis) {
		View v = activity.findViewById(id);
		if (v == null) {
			throw new IllegalStateException("no view " + activity.getResources().getResourceName(id));
		}
		v.performClick();
		AppHost.run(runMillis);
	}

	/** Types the text into the field: it takes the focus, gets the text, then loses the focus. */
	public static void type(Activity activity, int id, String text) {
		EditText field = (EditText) activity.findViewById(id);
		field.requestFocus();
		field.setText(text);
		field.clearFocus();
	}

	/** Presses and releases the back key. */
	public static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppHost.run(100);
	}

	/** The dialog shown last, if it is still showing. */
	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Taps a button (DialogInterface.BUTTON_*) of the alert dialog shown last. */
	public static void answer(int which, long runMillis) {
		AlertDialog d = (AlertDialog) dialog();
		if (d == null) {
			throw new IllegalStateException("no dialog showing");
		}
		d.getButton(which).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AppHost.run(runMillis);
	}

	/** The text of the last toast, or null. */
	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * A person who registered on an earlier day and stayed logged in: a fresh account (unique
	 * name, the given grade) posted to the server, its login stored as LoginActivity stores one.
	 * Returns the name.
	 */
	public static String registeredAndLoggedIn(int gradeId) {
		String name = "p" + System.nanoTime();
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("https://user.example/dalnebex/anking/user")
					.openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			c.setRequestProperty("Authorization", "Bearer YOUR_ACCESS_TOKEN");
			try (OutputStream out = c.getOutputStream()) {
				out.write(new JSONObject().put("source", "android").put("username", name).put("password", "pass123")
						.put("gradeId", String.valueOf(gradeId)).toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = c.getInputStream()) {
				JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				PreferencesUtil.getSharedPreference(RuntimeEnvironment.getApplication()).edit()
						.putString("user_login_name", name)
						.putString("access_token", "Bearer " + answer.getString("access_token")).commit();
			}
		} catch (IOException | org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
		return name;
	}
}
