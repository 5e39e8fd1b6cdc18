/*
 * Holds one turn of the follow-up talk as plain data; a Question keeps a list of these.
 */
package com.dalnebex.callteacher.datastructure;

/**
 * One turn of the follow-up talk on a timed question; side 0 is the student, 1 the teacher.
 */
public class Reply {
	private String questionId;
	private String id;
	/**
	 * Stored as given; nothing here rejects values other than 0 and 1.
	 */
	private int side;
	private String content;
	private String resource;
	private long time;
	private String replyerName;

	/**
	 * questionId, id and resource can be set but not read back through this class.
	 */
	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getSide() {
		return side;
	}

	public void setSide(int side) {
		this.side = side;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getReplyerName() {
		return replyerName;
	}

	public void setReplyerName(String replyerName) {
		this.replyerName = replyerName;
	}
}
