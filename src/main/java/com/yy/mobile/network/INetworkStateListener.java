/*
 * Receives whether a network is connected after each connectivity broadcast.
 */
package com.yy.mobile.network;

public interface INetworkStateListener {
	void onNetworkStateChanged(boolean isConnected);
}
