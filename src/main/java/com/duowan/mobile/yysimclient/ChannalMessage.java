/*
 * Carries one channel event's ids, cookie, timestamp, call type and server list from JniManager to
 * the handler; toString formats them for logging.
 */
package com.duowan.mobile.yysimclient;

import com.duowan.mobile.xiaomi.media.IPInfo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Payload of the messages JniManager posts. mServerList is a copy of JniManager's list taken
 * when the message was posted, or null.
 */
public class ChannalMessage implements Serializable{
	public int mMid;
	public int mUid;
	public int mSid;
	public byte[] mCookie; 
	public int mTimestamp;
	public int mType;
	public ArrayList<IPInfo> mServerList;
	
	public ChannalMessage(int mid,int uid,int sid,byte[] cookie,int timestamp,int type,ArrayList<IPInfo> list){
		mMid = mid;
		mUid = uid;
		mSid = sid;
		mCookie = cookie;
		mTimestamp = timestamp;
		mType = type;
		mServerList =list;
	}
	
	
	public String toString(){
		String ret;
		ret = "";
		// mMid is printed as a signed int, while the next three fields are widened to unsigned.
		ret += "mMid = " + mMid + "\n";  
		// Masking with 0xffffffffL shows the int as unsigned, so -1 prints as 4294967295.
		ret += "mUid = " + (mUid & 0xffffffffL) + "\n";
		ret += "mSid = " + (mSid & 0xffffffffL) + "\n";
		ret += "mTimestamp = " + (mTimestamp & 0xffffffffL) + "\n";
		if(mCookie != null){ 
			ret += "mCookie = " + mCookie.toString() + "\n";
		}
		if(mServerList != null){
			ret += "mServers :\n";
			for(int i = 0 ;i < mServerList.size(); i++){
				ret += mServerList.get(i).getLog();
			}
		}
		return ret;
	}

	/**
	 * Requires a non-null mServerList; drop and leave messages carry null and would throw
	 * NullPointerException here.
	 */
	public int getServerSize(){
		return mServerList.size();
	}
}
