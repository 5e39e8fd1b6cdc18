package com.calvovel.utils;

import android.content.SharedPreferences;

/**
 * Plain string store over the screen's preferences ("hjx_padpaint"). Keys are kept as they are,
 * because other classes read the same file directly.
 */
public class YCCookie {
	private SharedPreferences sp;

	public YCCookie(SharedPreferences sp) {
		this.sp = sp;
	}

	public void putString(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	/**
	 * @return the stored value, or null when the key was never written
	 */
	public String getString(String key) {
		return sp.getString(key, null);
	}
}
