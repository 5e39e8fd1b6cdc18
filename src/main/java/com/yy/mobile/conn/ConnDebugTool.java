/*
 * Debug switches plus a registry meant for injecting packet drops into connections. In the shown
 * code, start, stop, addNewConn and removeConn have empty bodies, and queryIfDrop always returns
 * false. mInjectTask logs each registered connection and then reposts itself on mHandler every
 * 3000 ms.
 */
package com.yy.mobile.conn;

import android.os.Handler;
import android.os.HandlerThread;

import com.duowan.mobile.util.Log;

import java.util.concurrent.ConcurrentHashMap;

public class ConnDebugTool {
	public final static boolean DEBUG = false;

	public final static boolean TEST_FORCE_USE_TCP = false;
	public final static boolean TEST_DROP_ALL_UDP_PACKET = false;
	public final static boolean TEST_REGET_ON_SLAVE_BREAK = false;
	public final static boolean TEST_FORCE_USE_P2P = true;

	/**
	 * Shared instance that callers use through kInst.
	 */
	public static final ConnDebugTool kInst = new ConnDebugTool();

	private HandlerThread mDebugThread;
	private Handler mHandler;

	/**
	 * Holds a link's kInfo text and a flag marking that link for dropped packets.
	 */
	public static class ConnInfo {
		public ConnInfo(MediaLink link) {
			this.text = link.kInfo;
			this.drop = false;
		}

		public String text;
		public boolean drop;
	}

	private ConcurrentHashMap<MediaLink, ConnInfo> mCurConns = new ConcurrentHashMap<MediaLink, ConnInfo>();

	public void start() {
	}

	public void stop() {
	}

	public void addNewConn(MediaLink link) {
	}

	public void removeConn(MediaLink link) {
	}

	public boolean queryIfDrop(MediaLink link) {
		return false;
	}

	private Runnable mInjectTask = new Runnable() {

		@Override
		public void run() {
			for (ConnInfo info : mCurConns.values()) {
				Log.d("yy-audio", "[debug-inject]conn:" + info.text + ",drop="
						+ info.drop);

				if (info.drop) {
					Log.d("yy-audio", "[debug-inject]drop injected!");
				}
			}
			mHandler.postDelayed(mInjectTask, 3000);
		}
	};

}
