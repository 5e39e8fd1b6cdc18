/*
 * Turns each connectivity broadcast into one connected-or-not flag for every listener; the
 * copy-on-write list lets listeners be added or released during delivery.
 */
package com.yy.mobile.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 网络切换广播接收器：收到CONNECTIVITY_CHANGE后把当前是否联网通知给所有监听器
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
	private final CopyOnWriteArrayList<INetworkStateListener> mListeners = new CopyOnWriteArrayList<INetworkStateListener>();

	public void addNetworkStateListener(INetworkStateListener listener) {
		// addIfAbsent keeps a listener from being notified twice per broadcast.
		mListeners.addIfAbsent(listener);
	}

	public void release() {
		mListeners.clear();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
			return;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A missing ConnectivityManager or no active network counts as disconnected.
		boolean connected = info != null && info.isConnected();
		for (INetworkStateListener l : mListeners) {
			l.onNetworkStateChanged(connected);
		}
	}
}
