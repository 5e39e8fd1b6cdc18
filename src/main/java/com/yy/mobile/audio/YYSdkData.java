package com.yy.mobile.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * The SDK's persistent key/value store (audio tuning: stored delays, AEC modes, config flags).
 * Values are byte arrays, kept in the app's shared preferences.
 */
public class YYSdkData {
    private static final String PREFS = "yysdkdata";
    private static YYSdkData sInstance;

    private final SharedPreferences mPrefs;

    private YYSdkData(Context ctx) {
        mPrefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context ctx) {
        if (sInstance == null)
            sInstance = new YYSdkData(ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx);
    }

    public static synchronized void release() {
        sInstance = null;
    }

    public static synchronized YYSdkData inst() {
        return sInstance;
    }

    /** The stored bytes, or null when the key was never put. */
    public byte[] get(String key) {
        String v = mPrefs.getString(key, null);
        return v == null ? null : Base64.decode(v, Base64.NO_WRAP);
    }

    public void put(String key, byte[] value) {
        mPrefs.edit().putString(key, Base64.encodeToString(value, Base64.NO_WRAP)).apply();
    }
}
