/*
 * Shared constants plus two static helpers. The action and method-name strings equal the literals
 * that PadIntfServiceNew broadcasts, and the three image arrays are parallel by index.
 * getHttpBitmap downloads and decodes an image, returning null on an empty URL or on any failure,
 * and getCurTime formats the current time.
 */
package com.calvovel.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalnebex.callteacher.mobile.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Conts {

	public final static String RECEIVER_ACTION_NAME = "receiver_action_name";
	public final static String INITPADIM = "initPadIm";
	public final static String CLOSEPAINT = "closePaint";
	public final static String CONFIRMTUTOR = "confirmTutor";
	public final static String FORCEQUIT = "forceQuit";
	public final static String NOTIFYTIME = "notifyTime";
	public final static String RECEIVETUTOR = "receiveTutor";
	public final static String REFUSETUTOR = "refuseTutor";
	public final static String UPDATEQUEUEINFO = "updateQueueInfo";
	public final static int CAMERA_WITH_DATA = 3023;
	/**
	 * 200 * 1024 = 204800 bytes.
	 */
	public final static long MAX_IMAGE_SIZE = 200 * 1024;

	public static final int PAD_SCREEN_WIDTH = 990; // 990
	public static final int PAD_SCREEN_HEIGHT = 520;// 520

	/**
	 * Index i of IMAGEFILEPATH, IMAGEFILERESOURCE and IMAGEFILENAME describes the same folder; for
	 * example, index 0 pairs the camera folder with R.drawable.camare and the first label, so the
	 * three arrays must keep the same length and order.
	 */
	public static final String[] IMAGEFILEPATH = {
			"/mnt/sdcard/dcim/camera", "/mnt/sdcard/Downloads",
			"/mnt/sdcard/drtv-tutor-online/images" };
	public static final int[] IMAGEFILERESOURCE = { R.drawable.camare,
			R.drawable.downs, R.drawable.tutor };
	public static final String[] IMAGEFILENAME = { "相机图片", "下载图片", "答疑图片" };

	public static final class ActivityCons {
		public static final String FILE_DIR = "voice";
	}

	public static final class PaletteCons {
		public static final int BIG_SIZE = 8;
		public static final int NORMA_SIZE = 4;
		public static final int SMALL_SIZE = 2;

	}

	public static final class MessageCons {
		public static final int INIT_ROOM_MSG = 1111;
		public static final int INIT_PAINT_FAIL_MSG = 2222;
		
		public static final int SHOW_BOTTOM_MENU_MSG = 1;
		public static final int SHOW_SECONDARY_MENU_MSG = 2;
		public static final int SHOW_STUDENT_USERHEARD = 3;
		public static final int SHOW_TEACHER_USERHEARD_MSG = 4;
		
		public static final int CURRENT_RECORING_TIME_MSG = 5;
		public static final int END_RECORD_TIME_MSG = 6;
		public static final int PLAY_RECORD_TIME_MSG = 7;
		
		public static final int UPDATE_SELECTED_BACK_VIEW_MSG = 8;
		public static final int UPDATE_MAIN_BACK_VIEW_MSG = 9;
		
		public static final int UPDATE_SELECTED_TOP_VIEW_MSG = 10;
		public static final int SELECTED_CANCEL_TIMER_MSG = 11;
		
		public static final int SHOW_TOP_MESSAGE = 12;
		public static final int HIDE_TOP_MESSAGE = 13;
		
		
		public static final int TIME_OUT = 600;

	}

	public static Bitmap getHttpBitmap(String url) {
		URL myFileUrl = null;
		Bitmap bitmap = null;
		// A null or empty URL returns null without any network access.
		if (url == null || url.length() <= 0)
			return null;
		try {
			myFileUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// A malformed URL is only printed, which leaves myFileUrl null, so the method falls
		// through and returns null.
		if (myFileUrl != null) {
			HttpURLConnection conn = null;
			InputStream is = null;
			try {
				conn = (HttpURLConnection) myFileUrl
						.openConnection();
				// A timeout of 0 means the connect waits with no limit.
				conn.setConnectTimeout(0);
				conn.setDoInput(true);
				conn.connect();
				is = conn.getInputStream();
				// decodeStream returns null when the data cannot be decoded, so the method returns
				// null in that case as well as on IOException.
				bitmap = BitmapFactory.decodeStream(is);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The finally block closes the stream and disconnects on every path, ignoring
				// close errors.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		return bitmap;

	}

	public static String getCurTime() {
		Date date = new Date();
		// A new formatter is built on each call, so no SimpleDateFormat instance is shared; that
		// class is not thread-safe. The pattern joins the date and the time with a dot and ends in
		// milliseconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd.HH:mm:ss.SSS");
		return sdf.format(date);
	}

}
