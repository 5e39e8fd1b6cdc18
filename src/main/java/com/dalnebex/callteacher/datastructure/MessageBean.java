/*
 * Holds one message's title, link, type, date, ids and read flag as plain data, each with a setter
 * and, apart from the user name, a getter.
 */
package com.dalnebex.callteacher.datastructure;

/**
 * A message to the user (system, promotion or timed-answer notice).
 */
public class MessageBean {
	private String msgTitle;
	private String msgUrl;
	private String userName;
	private String msgType;
	/**
	 * The date stays text; nothing here parses it.
	 */
	private String dateAdd;
	/**
	 * Both ids are long, so values past the int range fit.
	 */
	private long msgRefId;
	private long msgId;
	/**
	 * An int as given, not a boolean; this class gives its values no meaning.
	 */
	private int isRead;

	public String getMsgTitle() {
		return msgTitle;
	}

	public void setMsgTitle(String msgTitle) {
		this.msgTitle = msgTitle;
	}

	public String getMsgUrl() {
		return msgUrl;
	}

	public void setMsgUrl(String msgUrl) {
		this.msgUrl = msgUrl;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getDateAdd() {
		return dateAdd;
	}

	public void setDateAdd(String dateAdd) {
		this.dateAdd = dateAdd;
	}

	public long getMsgRefId() {
		return msgRefId;
	}

	public void setMsgRefId(long msgRefId) {
		this.msgRefId = msgRefId;
	}

	public long getMsgId() {
		return msgId;
	}

	public void setMsgId(long msgId) {
		this.msgId = msgId;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}
}
