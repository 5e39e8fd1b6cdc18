/*
 * Response body for a message query: a total count, an unread count and the list of MessageBean
 * items.
 */
package com.dalnebex.callteacher.datastructure;

import java.util.List;

/**
 * 响应"获取消息，存放多个{@link MessageBean}集合"
 */
public class MessageAllBean {
	/** 总数 */
	private int total;
	/** 未读总数 */
	private long unreadTotal;
	/** 存放多个MessageBean消息数组 */
	private List<MessageBean> messages;

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public long getUnreadTotal() {
		return unreadTotal;
	}

	public void setUnreadTotal(long unreadTotal) {
		this.unreadTotal = unreadTotal;
	}

	/**
	 * Returns the stored list itself, or null if setMessages was never called.
	 */
	public List<MessageBean> getMessages() {
		return messages;
	}

	public void setMessages(List<MessageBean> messages) {
		this.messages = messages;
	}


	@Override
	public String toString() {
		return "MessageAllBean [total=" + total + ", unreadTotal="
				+ unreadTotal + ", messages=" + messages + "]";
	}

}
