package com.dalnebex.answeronline.android.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

/**
 * Shared helpers: preferences, log, toast and the common dialogs.
 */
public class MyUtils {

	/** True while the no-network prompt may be shown; HttpUtils clears it when it sends one. */
	public static boolean isNetWorkToDialog = true;
	public static boolean openFlag;
	public static int openEndTime;

	/** what 103 (obj = Context): no-network dialog. */
	public static Handler handlerAll = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 103) {
				myAlertDialogForNetError((Context) msg.obj, "103").show();
			}
		}
	};

	public static void myLog(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void myToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reads key from the preferences file: an Integer (-1 when absent; -1 also marks a normal
	 * exit), or else a String ("" when absent).
	 */
	public static Object getMySP(Context context, String file, String key, Class<?> type) {
		SharedPreferences sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
		if (type == Integer.class) {
			return sp.getInt(key, -1);
		}
		return sp.getString(key, "");
	}

	/** An Integer is stored as an int, anything else as its text (null removes the key). */
	public static void setMySP(Context context, String file, String key, Object value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
		if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value.toString());
		}
		editor.commit();
	}

	public static void removeMySP(Context context, String file, String key) {
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().remove(key).commit();
	}

	public static boolean containsInSP(Context context, String file, String key) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).contains(key);
	}

	/** The hour of a time such as "08:30" or "8:30:00"; 0 when there is none. */
	public static int getTimeHours(String time) {
		try {
			return Integer.parseInt(time.trim().split(":")[0]);
		} catch (Exception e) {
			return 0;
		}
	}

	/** The part of the day of a time such as "19:00": 上午, 下午 or 晚上; "" when there is none. */
	public static String getTimeMark(String time) {
		if (time == null || time.trim().length() == 0) {
			return "";
		}
		int hour = getTimeHours(time);
		return hour < 12 ? "上午" : hour < 18 ? "下午" : "晚上";
	}

	/** The file name of a path or URL. */
	public static String getName(String path) {
		return path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
	}

	/** A file name without its extension. */
	public static String getNamePreFix(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	/** True when the text holds only digits, letters, Chinese characters and underscores. */
	public static boolean isContainNumberLetterCharacterUnderline(String text) {
		return text.matches("[0-9A-Za-z_\u4e00-\u9fa5]+");
	}

	/** A loading dialog; the caller shows it. */
	public static ProgressDialog myProgressDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage("正在加载，请稍候...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		return dialog;
	}

	/** Asks whether to leave; yes closes every screen that ScreenManager holds. */
	public static Dialog exitConfirmDialog(Context context) {
		return new AlertDialog.Builder(context).setTitle("退出答疑室").setMessage("确定要退出吗？")
				.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ScreenManager.getScreenManager().popAllActivity();
					}
				}).setNegativeButton("取消", null).create();
	}

	/**
	 * Says that the network is down and offers the network settings. Once it closes, the
	 * no-network prompt may be sent again.
	 */
	public static Dialog myAlertDialogForNetError(final Context context, String code) {
		myLog("MyUtils", "network error dialog " + code);
		Dialog dialog = new AlertDialog.Builder(context).setTitle("网络错误").setMessage("网络连接不可用，请检查网络设置")
				.setPositiveButton("设置网络", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				}).setNegativeButton("取消", null).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				isNetWorkToDialog = true;
			}
		});
		return dialog;
	}
}
