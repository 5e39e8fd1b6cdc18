/*
 * Links Java to the yysimClient native library. Native methods send commands to it, and the public
 * on* methods turn their arguments into android.os.Message objects posted to one static Handler.
 * setHanlder must therefore run before any on* method, or they throw NullPointerException.
 * clearMSInfo and addMSInfo fill two server lists, one for call type 0 and one for all other
 * types. The channel callbacks snapshot these lists into ChannalMessage payloads, so later edits
 * do not reach messages already posted.
 */
package com.duowan.mobile.yysimclient;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.duowan.mobile.xiaomi.media.IPInfo;

import java.util.ArrayList;
import java.util.List;

public class JniManager {

	private static final String TAG = "JniBridge";
	private static final boolean DEBUG = true;

	/**
	 * Created lazily by getInstance; the public constructor still allows further instances, each
	 * running nativeConstructor.
	 */
	private static JniManager mInstance = null;
	/**
	 * Static, so every instance posts to the same handler. onRegetChannalRes, onResetChannal and
	 * onStartIMCall also require it to be a UIEventHandler, since they cast it.
	 */
	private static Handler mHandler = null;

	public static void setHanlder(Handler handler) {
		mHandler = handler;
	}

	/**
	 * The first call builds the instance, which calls nativeConstructor; later calls return that
	 * same object.
	 */
	public static JniManager getInstance() {
		if (mInstance == null) {
			mInstance = new JniManager();
		}
		return mInstance;
	}

	public native void nativeStopEpoll();
	/**
	 * Server entries for call type 0 only.
	 */
	ArrayList<IPInfo> msServerList  = new ArrayList<IPInfo>();
	/**
	 * Server entries for every nonzero call type, for example 1 or 2.
	 */
	ArrayList<IPInfo>vsSserverList  = new ArrayList<IPInfo>();
	public JniManager() {
		nativeConstructor();
	}

	
	public native void nativeFinalize();
	public native void nativeRegetChannel(int mid,int uid,int sid,int type);
	public native void nativeStartSetupNetworkEnv();
	public native void nativeSetIMProxyAddr(int ip,short port);
	public void onIMProxyConnected(){
		if (JniManager.DEBUG)
			Log.v(TAG, "onIMProxyConnected");
		
		// what is 20, with both args zero and no payload.
		Message message = mHandler.obtainMessage(20, 0, 0, null);
		mHandler.sendMessage( message);
	}
	
	
	public native void nativeRegisterIM(int uid);
	public native void nativeRegisterIMEx(int uid,int loginStatus);
	public native void nativeStartCall(int uid, int callType);
	public native void nativeUnRegisterIM(int uid);
	public native void nativeQueryIMStat(int uid);
	public native void nativeStartIMCall(int uid, int toUid,
			int callType, int sid);
	public native void nativeDropCall(int sid,int chid,int type,int calltype);
	
	/**
	 * Picks the server list by calltype, so 0 uses msServerList and 3 uses vsSserverList. It posts
	 * what 4 with the list copy in the payload and always returns true.
	 */
	public boolean onRequestChannal(int calltype, int chid,
			int op, int time,
			byte[] error, int timeout) {

		if (DEBUG)
			Log.v(TAG, "Enter onRequestChannal");
		ArrayList<IPInfo> serverList = null;
		if(calltype ==0){
			serverList = this.msServerList;
		}else{
			serverList = this.vsSserverList;
		}
		// The outer DEBUG check skips the whole loop when logging is off, so the inner check is
		// redundant.
		if (JniManager.DEBUG){
			for(int i = 0 ;i < serverList.size();i++){
				if (JniManager.DEBUG)
					Log.v(TAG, serverList.get(i).getLog());
			}
		}
		
		// Arguments shift fields: chid becomes mMid, op becomes mUid, time becomes mSid, error
		// becomes the cookie and timeout the timestamp. A copy of the list is passed, so a
		// later clearMSInfo or addMSInfo does not change what the handler reads.
		ChannalMessage message = new ChannalMessage(chid, op, time,
				error, timeout,calltype,new ArrayList<IPInfo>(serverList));
		if (JniManager.DEBUG)
			Log.v(TAG, message.toString());
		// calltype travels twice, in arg1 and in the payload's mType.
		Message msg = mHandler.obtainMessage(
				4, calltype, 0, message);
		mHandler.sendMessage(msg);

		return true;
	}
	
	public void onRequestChannalFail(int calltype) {

		if (DEBUG)
			Log.v(TAG, "Enter onRequestChannalFail");
		// what is 17 with calltype in arg1. No payload is sent, so the receiver gets no server
		// list.
		Message msg = mHandler.obtainMessage(
				17, calltype, 0, null);
		mHandler.sendMessage(msg);

	}
	
	/**
	 * Same field shifts and list copy as onRequestChannal, but the message is posted as what 6.
	 */
	public boolean onJoinChannal(int calltype, int chid,
			int op, int time,
			byte[] error, int timeout) {

		if (DEBUG)
			Log.v(TAG, "Enter onJoinChannal");
		ArrayList<IPInfo> serverList = null;
		if(calltype ==0){
			serverList = this.msServerList;
		}else{
			serverList = this.vsSserverList;
		}
		if (JniManager.DEBUG){
			for(int i = 0 ;i < serverList.size();i++){
				if (JniManager.DEBUG)
					Log.v(TAG, serverList.get(i).getLog());
			}
		}
		ChannalMessage message = new ChannalMessage(chid, op, time,
				error, timeout, calltype,new ArrayList<IPInfo>(serverList));
		
		if (JniManager.DEBUG)
			Log.v(TAG, message.toString());
		Message msg = mHandler.obtainMessage(
				6, calltype, 0, message);
		mHandler.sendMessage(msg);

		return true;
	}

	public void onJoinChannalFail(int calltype) {

		if (DEBUG)
			Log.v(TAG, "Enter onJoinChannalFail");
		// what is 18 with calltype in arg1 and a null payload.
		Message msg = mHandler.obtainMessage(
				18, calltype, 0, null);
		mHandler.sendMessage(msg);

	}

	public void onDropChannal(int calltype, int chid) {

		if (DEBUG)
			Log.v(TAG, "Enter onDropChannal");
		// Only chid and calltype are meaningful here; the server list is null, so getServerSize on
		// this payload would throw.
		ChannalMessage message = new ChannalMessage(chid, 0, 0,
				null, 0, calltype,null);
		Message msg = mHandler.obtainMessage(
				8, calltype, 0, message);
		mHandler.sendMessage(msg);

	}

	public void onLeaveChannal(int calltype,int chid) {

		if (DEBUG)
			Log.v(TAG, "Enter onLeaveChannal");
		ChannalMessage message = new ChannalMessage(chid, 0, 0,
				null, 0, calltype,null);
		// Same payload shape as onDropChannal, posted as what 10.
		Message msg = mHandler.obtainMessage(
				10, calltype, 0, message);
		mHandler.sendMessage(msg);
	}
	
	public void onRegetChannalRes(int mid,int uid,int sid) {
		Log.v(TAG, "Enter onRegetChannalRes" + " mid:" + mid + " uid:" + uid
				+ " sid:" + sid);
		// Throws ClassCastException unless the static handler is a UIEventHandler.
		UIEventHandler handler = (UIEventHandler)mHandler;
		ArrayList<ChannalMessage> serverList = new ArrayList<ChannalMessage>();
		// Index 0 of the posted list holds type 0 with a copy of msServerList. Index 1 holds type
		// 1 with a copy of vsSserverList, and both carry the same mid, uid and sid.
		ChannalMessage message = new  ChannalMessage(mid, uid,sid, null, 0,
						0, new ArrayList<IPInfo>(this.msServerList));
		serverList.add(message);
		message = new  ChannalMessage(mid, uid,sid, null, 0,
				1, new ArrayList<IPInfo>(this.vsSserverList));
		serverList.add(message);
		Message msg = mHandler.obtainMessage(
				22, 0, 0, serverList);
		mHandler.sendMessage(msg);

	}
	
	public void onResetChannal(int mid,int uid,int sid) {
		Log.v(TAG, "Enter onResetChannal" + " mid:" + mid + " uid:" + uid
				+ " sid:" + sid);
		UIEventHandler handler = (UIEventHandler)mHandler;
		ArrayList<ChannalMessage> serverList = new ArrayList<ChannalMessage>();
		ChannalMessage message = new  ChannalMessage(mid, uid,sid, null, 0,
						0, new ArrayList<IPInfo>(this.msServerList));
		serverList.add(message);
		message = new  ChannalMessage(mid, uid,sid, null, 0,
				1, new ArrayList<IPInfo>(this.vsSserverList));
		serverList.add(message);
		// Same two-entry payload as onRegetChannalRes, but posted as what 23.
		Message msg = mHandler.obtainMessage(
				23, 0, 0, serverList);
		mHandler.sendMessage(msg);

	}
	
	public void onUserLoginRes(int uid,int loginStatus){
		Log.v(TAG, "Enter onUserLoginRes"
				+ " uid:" + uid
				+ " loginStatus:" + loginStatus);
		// uid goes in arg1 and loginStatus in arg2, so no payload object is allocated.
		Message msg = mHandler.obtainMessage(
				12, uid, loginStatus, null);
		mHandler.sendMessage(msg);
	}
	
	public void onKillUser(int uid){
		Log.v(TAG, "Enter onKillUser uid:" + uid);
		Message msg = mHandler.obtainMessage(
				24, uid, 0, null);
		mHandler.sendMessage(msg);
	}
	
	public void onUserStatQueryRes(int uid,int loginStatus){
		Log.v(TAG, "Enter onUserStatQueryRes"
				+ " uid:" + uid
				+ " loginStatus:" + loginStatus);
		// Same arg layout as onUserLoginRes, posted as what 16.
		Message msg = mHandler.obtainMessage(
				16, uid, loginStatus, null);
		mHandler.sendMessage(msg);
	}

	public void onStartIMCall(int calltype, int uid, int touid, int sid) {
		Log.v(TAG, "Enter onStartIMCall"
				+ " from:" + uid
				+ " to:" + touid
				+ " sid:" + sid);
		UIEventHandler handler = (UIEventHandler)mHandler;
		// touid is recorded with true and uid with false before the message goes out, so the
		// handler already has both numbers when it processes what 5.
		handler.setIMNum(touid, true);
		handler.setIMNum(uid, false);
		// The argument order differs from the channel callbacks: arg1 is sid and arg2 is calltype.
		Message msg = mHandler.obtainMessage(
				5, sid, calltype, null);
		mHandler.sendMessage(msg);

	}
	
	
	public void clearMSInfo(int calltype){
		Log.v(TAG, "Enter clearMSInfo"
				+ " type:" + calltype);
		// Only a calltype of exactly 0 clears msServerList; any other value clears vsSserverList.
		if (calltype == 0) {
			this.msServerList.clear();
		} else {
			this.vsSserverList.clear();
		}
		
	}
	/**
	 * Builds one IPInfo from the address and port arrays and appends it to the list chosen by
	 * calltype. A null array becomes an empty list, so {80,443} and null give two TCP ports and no
	 * UDP ports. Nothing removes duplicates, so adding the same address twice stores it twice.
	 */
	public void addMSInfo(int calltype, int ipAddr,int[] inTcpports,int[] inUdpports) {
		
		Log.v(TAG, "Enter addMSInfo"
				+ " type:" + calltype
				+ " ip:" + ipAddr
				+ " tcpsize:" + (inTcpports == null ? 0 : inTcpports.length)
				+ " udpsize:" + (inUdpports == null ? 0 : inUdpports.length));
		IPInfo ipinfo = new IPInfo();
		// The int arrays are boxed into new lists, so later changes to the caller's arrays do not
		// affect the stored entry.
		List<Integer> tcpPorts = new ArrayList<Integer>();
		List<Integer> udpPorts = new ArrayList<Integer>();
		if(inTcpports!=null){
			for(int i = 0 ;i < inTcpports.length;i++){
				tcpPorts.add(inTcpports[i]);
			}
		}
		if(inUdpports!=null){
			for(int i = 0 ;i < inUdpports.length;i++){
				udpPorts.add(inUdpports[i]);
			}
		}
		ipinfo.setIP(ipAddr);
		ipinfo.setTcpPorts(tcpPorts);
		ipinfo.setUdpPorts(udpPorts);
		if (calltype == 0) {
			
			this.msServerList.add(ipinfo);
		} else {
			this.vsSserverList.add(ipinfo);
		}
	}
	

	public native void nativeConstructor();
	public native void nativeJoinCall(int callType, int chid, int op, int time) ;
	public native void nativeLeaveCall(int calltype,int chid,int op, int time);

	static {
		// Both catches only print the stack trace, so the class still initializes; a later native
		// call, including nativeConstructor, would then throw UnsatisfiedLinkError.
		try {
			Log.v(TAG, "Before loadLibrary yysimClient");
			System.loadLibrary("yysimClient");
			Log.v(TAG, "End loadLibrary yysimClient");

		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
