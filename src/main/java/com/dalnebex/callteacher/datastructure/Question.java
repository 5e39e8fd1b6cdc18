/*
 * Holds one timed question as plain data, linking its single Answer and its list of Reply turns so
 * the whole exchange travels as one object.
 */
package com.dalnebex.callteacher.datastructure;

import java.util.List;

/**
 * A timed (offline) question with its answer and follow-up talk. pciture holds the picture
 * URLs, comma separated; status 10001 allows replies.
 */
public class Question {
	private String questionId;
	/**
	 * The grade id is text here, while Grade keeps it as an int.
	 */
	private String gradeId;
	private String gradeName;
	private String subjectId;
	private String subjectName;
	private String title;
	private String content;
	/**
	 * A long, as in Answer and Reply.
	 */
	private long time;
	/**
	 * One string as given; callers split it on commas themselves, and it stays null until set.
	 */
	private String pciture;
	private int status;
	private String statusMsg;
	/**
	 * Null until an answer is set.
	 */
	private Answer answer;
	/**
	 * The setter stores the list reference and the getter returns that same list, so changes are
	 * shared; null until set.
	 */
	private List<Reply> reply;

	public String getQuestionId() {
		return questionId;
	}

	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	public void setGradeId(String gradeId) {
		this.gradeId = gradeId;
	}

	public void setGradeName(String gradeName) {
		this.gradeName = gradeName;
	}

	public void setSubjectId(String subjectId) {
		this.subjectId = subjectId;
	}

	public String getSubjectName() {
		return subjectName;
	}

	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getPciture() {
		return pciture;
	}

	public void setPciture(String pciture) {
		this.pciture = pciture;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getStatusMsg() {
		return statusMsg;
	}

	public void setStatusMsg(String statusMsg) {
		this.statusMsg = statusMsg;
	}

	public Answer getAnswer() {
		return answer;
	}

	public void setAnswer(Answer answer) {
		this.answer = answer;
	}

	public List<Reply> getReply() {
		return reply;
	}

	public void setReply(List<Reply> reply) {
		this.reply = reply;
	}
}
