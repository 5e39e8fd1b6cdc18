/*
 * Runs as a bound Android service that takes video-control commands from clients through a
 * Messenger and forwards them to the shared video client from Env. onCreate first finds the
 * foreground API by reflection and starts in the foreground, then loads the native module. Last,
 * it starts a HandlerThread whose looper drives IncomingHandler, so commands run one at a time off
 * the main thread. onBind hands out the binder of the Messenger that onCreate built. Command data
 * arrives in the message Bundle under fixed keys.
 */
package com.duowan.mobile.xiaomi.videosdk;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.duowan.mobile.env.Env;
import com.duowan.mobile.util.CPUFeatures;
import com.duowan.mobile.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class YYVideoService extends Service {
	static final int VIDEO_REGISTER_CLIENT = 1;
	static final int VIDEO_UNREGISTER_CLIENT = 2;
	private HandlerThread mHandlerThread = null;
	private Messenger mMessenger = null;

	@Override
	public void onCreate() {
		super.onCreate();

		// run as a foreground service, through whichever API the platform offers
		initForeground();
		startForegroundCompat();

		// A failed native library load is logged, and the service still starts its handler thread,
		// so clients can bind either way.
		try {
			CPUFeatures.init();
			YYVideo.initModule();
		} catch (UnsatisfiedLinkError ex) {
			Log.e("yy-media",
					"### load library failed in YYVideoService!!!", ex);
		}

		mHandlerThread = new HandlerThread("YYVideoService Handler Thread");
		mHandlerThread.start();
		mMessenger = new Messenger(new IncomingHandler(mHandlerThread
				.getLooper()));
	}

	@Override
	public void onDestroy() {
		System.out.println("YYVideoService destory");
		super.onDestroy();
		if (mHandlerThread != null) {
			// Quitting the looper drops any commands still queued for the handler.
			mHandlerThread.quit();
			mHandlerThread = null;
		}
		mMessenger = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		System.out.println("Bind by YYVideo");
		return mMessenger.getBinder();
	}

	/** foreground service support, looked up by reflection **/
	private Method mSetForeground;
	/**
	 * Set by initForeground: these two are either both found or both null, and in the null case
	 * mSetForeground is looked up instead.
	 */
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * The argument arrays are reused across calls and refilled before each reflective invoke.
	 */
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	@SuppressWarnings("rawtypes")
	private static final Class[] mSetForegroundSignature = new Class[] { boolean.class };

	@SuppressWarnings("rawtypes")
	private static final Class[] mStartForegroundSignature = new Class[] {
			int.class, Notification.class };

	@SuppressWarnings("rawtypes")
	private static final Class[] mStopForegroundSignature = new Class[] { boolean.class };

	protected void startForegroundCompat() {
		// If we have the new startForeground API, then use it.
		if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf(1024);
			mStartForegroundArgs[1] = new Notification();
			invokeMethod(mStartForeground, mStartForegroundArgs);
			return;
		}

		// Otherwise, fall back to the old API.
		mSetForegroundArgs[0] = Boolean.TRUE;
		invokeMethod(mSetForeground, mSetForegroundArgs);

	}

	protected void stopForegroundCompat() {
		// If we have the new stopForeground API, then use it.
		if (mStopForeground != null) {
			mStopForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(mStopForeground, mStopForegroundArgs);
			return;
		}

		// Otherwise, fall back to the old API.
		mSetForegroundArgs[0] = Boolean.FALSE;
		invokeMethod(mSetForeground, mSetForegroundArgs);
	}

	private void initForeground() {
		try {
			mStartForeground = getClass().getMethod("startForeground",
					mStartForegroundSignature);
			// If either lookup throws, both fields are reset in the catch, so start and stop go
			// through the same API family.
			mStopForeground = getClass().getMethod("stopForeground",
					mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			// Running on an older platform.
			mStartForeground = mStopForeground = null;
			Log.e("yy-biz", "", e);
			try {
				mSetForeground = getClass().getMethod("setForeground",
						mSetForegroundSignature);
			} catch (NoSuchMethodException e2) {
				Log.e("yy-biz", "", e2);
			}
		}
	}

	private void invokeMethod(Method method, Object[] args) {
		try {
			// Errors thrown by the invoked method and access errors are logged, not rethrown.
			method.invoke(this, args);
		} catch (InvocationTargetException e) {
			Log.e("yy-biz", "invokeMethod",e);
		} catch (IllegalAccessException e) {
			Log.e("yy-biz", "invokeMethod",e);
		}
	}

	/**
	 * Static, so it holds no reference to the service; all state it changes is reached through
	 * Env.videoClient().
	 */
	static class IncomingHandler extends Handler {
		public IncomingHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// getData gives an empty Bundle when the sender set none, and getInt then returns 0
			// for any missing key.
			Bundle bundle = msg.getData();
			switch (msg.what) {
			case VIDEO_REGISTER_CLIENT: {
				System.out.println("YYVideoService register client");
				// replyTo becomes the client's messenger for replies; the unregister case clears
				// it with null.
				Env.videoClient().setVideoMessenger(msg.replyTo);
			}
				break;

			case VIDEO_UNREGISTER_CLIENT: {
				System.out.println("YYVideoService unregister client");
				Env.videoClient().setVideoMessenger(null);
			}
				break;

			case 1000: {
				System.out.println("YYVideoService start service");
				// create log path
				File esdf = Environment.getExternalStorageDirectory();
				// Creates a videosdk folder under external storage when it does not yet exist,
				// before the client starts.
				String dir = esdf.getAbsolutePath() + "/videosdk";
				File dirFile = new File(dir);
				if (!dirFile.exists()) {
					dirFile.mkdirs();
				}
				int decodeType = bundle.getInt("decode");
				int curRate = bundle.getInt("curRate");
				int minRate = bundle.getInt("minRate");
				int maxRate = bundle.getInt("maxRate");
				int width = bundle.getInt("width");
				int height = bundle.getInt("height");
				System.out.println("appPath:" + YYVideo.appPath
						+ " decodeType:" + decodeType + " rate:" + minRate
						+ "," + curRate + "," + maxRate + " resolution:"
						+ width + "," + height);
				// The rates are read as cur, min, max but passed in min, cur, max order.
				Env.videoClient().start(YYVideo.appPath, decodeType, minRate,
						curRate, maxRate, width, height);
			}
				break;

			case 1100: {
				System.out.println("YYVideoService stop service");
				Env.videoClient().stop();
			}
				break;
			case 1101: {
				Env.videoClient().stopStat();
			}
				break;

			case 1200: {
				int size = bundle.getInt("SIZE");
				int op = bundle.getInt("OP");
				System.out.println("YYVideoService Op:" + op
						+ " YYVideo msiList:" + size);
				ArrayList<IPInfo> ips = new ArrayList<IPInfo>();
				// Each IPInfo sits under its index as a string key, so SIZE 2 reads keys "0" and
				// "1"; op is passed on unchanged.
				for (int i = 0; i < size; i++) {
					IPInfo tempIpInfo = (IPInfo) bundle.getSerializable(String
							.valueOf(i));
					ips.add(tempIpInfo);
				}
				Env.videoClient().networkOP(op, ips);
			}
				break;

			case 1300: {
				System.out.println("YYVideoService prepare");
				Env.videoClient().prepare(
						bundle.getInt("uid"),
						bundle.getInt("sid"),
						bundle.getInt("localMid"),
						bundle.getInt("remoteMid"),
						bundle.getInt("loginstamp"),
						bundle.getByteArray("cookie"));
			}
				break;
			
			case 1301: {
				System.out.println("YYVideoService checkConnect");
				Env.videoClient().checkConnect();
			}
				break;

			case 1500: {
				System.out.println("YYVideoService set resolution ");
				int width = bundle.getInt("width");
				int height = bundle.getInt("height");
				Env.videoClient().setResolution(width, height);
			}
				break;

			case 1800: {
				System.out.println("YYVideoService set code rate switch");
				boolean bEnable = bundle.getBoolean("enable");
				Env.videoClient().enableCodeRateSwitch(bEnable);
			}
				break;

			default: {
				System.out.println("YYMedia Unknow message type" + msg.what);
				// Unknown codes are logged and passed to Handler's default, which does nothing
				// with them.
				super.handleMessage(msg);
			}
			}
		}
	}
}
