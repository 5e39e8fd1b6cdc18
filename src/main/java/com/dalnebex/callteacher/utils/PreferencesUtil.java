package com.dalnebex.callteacher.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalnebex.callteacher.mobile.R;

/**
 * The user's settings, all in the preferences file {@link Constant#PREF_FILE_NAME}: login name,
 * access token ("Bearer ..."), the theme colour and menu selector cached at launch, and values
 * read by key.
 */
public class PreferencesUtil {

	public static SharedPreferences getSharedPreference(Context context) {
		return context.getSharedPreferences(Constant.PREF_FILE_NAME, Context.MODE_PRIVATE);
	}

	public static String getUserName(Context context) {
		return getString(Constant.PREF_KEY_LOGIN_NAME, "", context);
	}

	public static String getAccessToken(Context context) {
		return getString(Constant.PREF_KEY_ACCESS_TOKEN, "", context);
	}

	public static String getString(String key, String defValue, Context context) {
		return getSharedPreference(context).getString(key, defValue);
	}

	public static int getInt(String key, int defValue, Context context) {
		return getSharedPreference(context).getInt(key, defValue);
	}

	public static boolean getBoolean(String key, boolean defValue, Context context) {
		return getSharedPreference(context).getBoolean(key, defValue);
	}

	public static void putBoolean(String key, boolean value, Context context) {
		getSharedPreference(context).edit().putBoolean(key, value).commit();
	}

	public static void remove(Context context, String key) {
		getSharedPreference(context).edit().remove(key).commit();
	}

	/** Until the launcher stores the theme's colour, the theme_color resource, as it falls back to. */
	public static int getThemeColor(Context context) {
		return getInt(Constant.PREF_KEY_THEME_COLOR,
				context.getResources().getColor(R.color.theme_color), context);
	}

	public static void setThemeColor(int color, Context context) {
		getSharedPreference(context).edit().putInt(Constant.PREF_KEY_THEME_COLOR, color).commit();
	}

	/** Until the launcher stores the theme's menu selector, the orange one, as it falls back to. */
	public static int getThemeSelector(Context context) {
		return getInt(Constant.PREF_KEY_THEME_SELECTOR, R.drawable.selector_home_menu_orange, context);
	}

	public static void setThemeSelector(int resId, Context context) {
		getSharedPreference(context).edit().putInt(Constant.PREF_KEY_THEME_SELECTOR, resId).commit();
	}
}
