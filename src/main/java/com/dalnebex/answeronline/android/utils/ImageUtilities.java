package com.dalnebex.answeronline.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dalnebex.answeronline.android.drawable.FastBitmapDrawable;

import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.cookie.DateUtils;

/**
 * Pictures loaded from the network, kept in memory under a key (a teacher id, a file name).
 */
public class ImageUtilities {

	private static final String TAG = "ImageUtilities";
	private static final Map<String, FastBitmapDrawable> covers = new HashMap<String, FastBitmapDrawable>();

	public static FastBitmapDrawable getCachedCover(String key) {
		synchronized (covers) {
			return covers.get(key);
		}
	}

	public static int getCachedCoverSize() {
		synchronized (covers) {
			return covers.size();
		}
	}

	/**
	 * Downloads the picture at url and keeps it under key. Gives the time the picture was last
	 * changed (its Last-Modified header, else now), or null when nothing was loaded. Every caller
	 * passes null as the second argument, which is not read.
	 */
	public static Calendar load(String url, Object unused, String key) {
		HttpEntity entity = null;
		try {
			HttpResponse response = HttpManager.execute(new HttpGet(url));
			entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() != 200 || entity == null) {
				return null;
			}
			InputStream in = entity.getContent();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap == null) {
				return null;
			}
			synchronized (covers) {
				covers.put(key, new FastBitmapDrawable(bitmap));
			}
			Calendar changed = Calendar.getInstance();
			if (response.getFirstHeader("Last-Modified") != null) {
				changed.setTime(DateUtils.parseDate(response.getFirstHeader("Last-Modified").getValue()));
			}
			return changed;
		} catch (Exception e) {
			Log.e(TAG, "load " + url + ": " + e.getMessage());
			return null;
		} finally {
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (Exception e) {
					Log.e(TAG, "release " + url + ": " + e.getMessage());
				}
			}
		}
	}
}
