/*
 * Carries one entry of a teacher queue in nullable wrapper fields; QAMessage.fromJson builds it,
 * and toJsonObject writes it back out.
 */
package com.calvovel.im.common.message;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class QueueInfo implements Serializable {
	/**
	 * A fixed serialVersionUID means Java serialization does not derive one from the shape of the
	 * class.
	 */
	private static final long serialVersionUID = 6029628441621263436L;

	private Long teacherId;
	private Integer count;
	private Integer currentPosition;
	private String username;

	private Long answerId;
	private Long answerCreatedTime;
	private String grade;
	private String subject;

	/**
	 * Any argument may be null; fromJson passes null for a missing answerId, answerCreatedTime,
	 * grade or subject.
	 */
	public QueueInfo(Long teacherId, Integer count, Integer currentPosition, String username, Long answerId,
			Long answerCreatedTime, String grade, String subject) {
		this.teacherId = teacherId;
		this.count = count;
		this.currentPosition = currentPosition;
		this.username = username;
		this.answerId = answerId;
		this.answerCreatedTime = answerCreatedTime;
		this.grade = grade;
		this.subject = subject;

	}

	public Long getTeacherId() {
		return teacherId;
	}

	public void setTeacherId(Long teacherId) {
		this.teacherId = teacherId;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public Integer getCurrentPosition() {
		return currentPosition;
	}

	public void setCurrentPosition(Integer currentPosition) {
		this.currentPosition = currentPosition;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Long getAnswerId() {
		return answerId;
	}

	public void setAnswerId(Long answerId) {
		this.answerId = answerId;
	}

	public Long getAnswerCreatedTime() {
		return answerCreatedTime;
	}

	public void setAnswerCreatedTime(Long answerCreatedTime) {
		this.answerCreatedTime = answerCreatedTime;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * Writes all eight keys every time and uses "" in place of null, so a null answerId appears as
	 * "answerId":"". QAMessage.fromJson treats a blank answerId or answerCreatedTime as absent but
	 * keeps a blank grade or subject as "". A blank teacherId, count or currentPosition would fail
	 * its numeric read there.
	 */
	public JSONObject toJsonObject() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("teacherId", this.getTeacherId() != null ? this.getTeacherId() : "");
		jsonObject.put("count", this.getCount() != null ? this.getCount() : "");
		jsonObject.put("currentPosition", this.getCurrentPosition() != null ? this.getCurrentPosition() : "");
		jsonObject.put("username", this.getUsername() != null ? this.getUsername() : "");

		jsonObject.put("answerId", this.getAnswerId() != null ? this.getAnswerId() : "");
		jsonObject.put("answerCreatedTime", this.getAnswerCreatedTime() != null ? this.getAnswerCreatedTime() : "");
		jsonObject.put("grade", this.getGrade() != null ? this.getGrade() : "");
		jsonObject.put("subject", this.getSubject() != null ? this.getSubject() : "");

		return jsonObject;
	}

	@Override
	public String toString() {
		return "QueueInfo [teacherId=" + teacherId + ", count=" + count + ", currentPosition=" + currentPosition
				+ ", username=" + username + ", answerId=" + (answerId != null ? answerId : "") + ", answerCreatedTime="
				+(answerCreatedTime != null ? answerCreatedTime : "") + ", grade="
				+ (grade != null ? grade : "") + ", subject=" + (subject != null ? subject : "") + "]";
	}

}
