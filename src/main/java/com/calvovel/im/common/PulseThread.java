/*
 * Runnable that checks an XmppUtils connection every check_ThreadHold seconds (default 5),
 * reconnects and logs in again when it is lost, and reports to a Handler. While the link stays
 * down it sends arg1 900 on each pass, and it sends 901 once when the link comes back. stopState 0
 * marks an outage that has been seen; startState 1 means connected and logged in. The loop ends
 * after stopPulseThread clears the volatile flag, which can take up to one sleep period.
 */
package com.calvovel.im.common;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.Serializable;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPConnection;

/**
 * 定时监测网络连接状态的线程
 * 
 */
public class PulseThread implements Runnable, Serializable {

	private static final long serialVersionUID = 1441492213701407354L;

	private static final String TAG = "PulseThread";

	private int check_ThreadHold = 5;

	private volatile boolean isPulseMsg;

	private XmppUtils xmppUtils;

	private XMPPConnection conn = null;

	private Chat chat = null;

	private Handler handler;

	/**
	 * Starts at 1, meaning there is no outage to report.
	 */
	private int stopState = 1;

	private int startState;

	/*
	 * 构造函数
	 */

	public PulseThread(XmppUtils xmppUtils, Handler handler) {
		isPulseMsg = true;
		if (xmppUtils.isLogged()) {
			this.xmppUtils = xmppUtils;
			conn = xmppUtils.getXmppConnection();
			this.handler = handler;
			startState = 1;
		} else {
			this.xmppUtils = xmppUtils;
			this.handler = handler;
			initConn();
		}
	}

	/**
	 * Connects if needed, then logs in if needed; a failed login clears conn so the next pass in
	 * run takes the null branch.
	 */
	public void initConn() {
		if (conn == null) {
			conn = xmppUtils.getXmppConnection();
		}
		if (!xmppUtils.isConnected( )) {
			xmppUtils.connect();
			
			conn = xmppUtils.getXmppConnection();
		}
		if (!xmppUtils.isLogged()) {
			if (xmppUtils.login()) {
				startState = 1;
			} else {
				stopState = 0;
				startState = 0;
				conn = null;
				chat = null;
			}
		} else {
			startState = 1;
		}

	}

	/*
	 * 循环检测连接状态，断开时通知900，恢复时通知901
	 */
	public void run() {

		Log.d(TAG, "PulseThread run !");
		while (isPulseMsg()) {
			if((conn != null)){
				if (conn.isConnected()) {

					startState = 1;

				} else {
					// Trace: link drops, initConn logs in and sets startState 1, stopState becomes
					// 0, the check below sends 901 and resets stopState to 1; if login fails,
					// startState is 0 and 900 repeats each pass.
					initConn();
					stopState = 0;
				}
			}else{
				stopState = 0;
				startState = 0;
				initConn();
			}
			if (stopState == 0) {
				if (startState == 1) {
					Log.d(TAG, "PulseThread recovery net!");
					stopState = 1;
					Message m = new Message();
					m.arg1 = 901;
					handler.sendMessage(m);
				} else {
					Message m = new Message();
					m.arg1 = 900;
					handler.sendMessage(m);
				}
			}
			try {
				// Interruption is swallowed and the loop continues, so only stopPulseThread ends
				// it.
				Thread.sleep(check_ThreadHold * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Log.d(TAG, "PulseThread stoped");
	}

	public void setUser(User user) {

	}

	public boolean isPulseMsg() {
		return isPulseMsg;
	}

	public void stopPulseThread( ) {
		isPulseMsg = false;
		Log.d(TAG, "PulseThread stopPulseThread");
	}

	public int getCheck_ThreadHold() {
		return check_ThreadHold;
	}

	public void setCheck_ThreadHold(int checkThreadHold) {
		check_ThreadHold = checkThreadHold;
	}

	public XMPPConnection getConn() {
		return conn;
	}

	public void setConn(XMPPConnection conn) {
		this.conn = conn;
	}

}
