/*
 * Holds one answer to a timed question as plain data, and a Question keeps it through setAnswer
 * and getAnswer; only the name, time, content and resources can be read back.
 */
package com.dalnebex.callteacher.datastructure;

/**
 * The teacher's answer to a timed question; time is in milliseconds.
 */
public class Answer {
	/**
	 * questionId and id can be set but not read back through this class.
	 */
	private String questionId;
	private String id;
	private String answerName;
	/**
	 * A long, so millisecond values past the int range still fit.
	 */
	private long time;
	private String thinkMethod;
	private String keyWord;
	private String content;
	private String resources;

	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAnswerName() {
		return answerName;
	}

	public void setAnswerName(String answerName) {
		this.answerName = answerName;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setThinkMethod(String thinkMethod) {
		this.thinkMethod = thinkMethod;
	}

	public void setKeyWord(String keyWord) {
		this.keyWord = keyWord;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getResources() {
		return resources;
	}

	public void setResources(String resources) {
		this.resources = resources;
	}
}
