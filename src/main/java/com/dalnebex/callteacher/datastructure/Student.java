/*
 * Student is a User with a grade, a student id and answer statistics. Durations and the last
 * answer date stay strings exactly as received, with no parsing.
 */
package com.dalnebex.callteacher.datastructure;

/**
 * 学生
 */
public class Student extends User {
	/**
	 * A fixed serialVersionUID keeps Java serialization from deriving one from the class shape, so
	 * adding fields does not change it.
	 */
	private static final long serialVersionUID = -7250447126005672831L;

	/** 年级 */
	private Grade grade;

	/** 学生累计回答时长 */
	private String allAnswerDuration;

	/** 最近一次回答时长 */
	private String lastAnswerDuration;

	/** 最近一次回答问题的日期 */
	private String lastAnswerDate;

	/**
	 * studentId is declared below its accessors and is kept separately from anything User holds.
	 */
	public String getStudentId() {
		return studentId;
	}

	public void setStudentId(String studentId) {
		this.studentId = studentId;
	}

	/** 学生ID */
	private String studentId;

	/**
	 * Grade is a type of its own rather than a number or a name.
	 */
	public Grade getGrade() {
		return grade;
	}

	public void setGrade(Grade grade) {
		this.grade = grade;
	}

	public String getAllAnswerDuration() {
		return allAnswerDuration;
	}

	public void setAllAnswerDuration(String allAnswerDuration) {
		this.allAnswerDuration = allAnswerDuration;
	}

	public String getLastAnswerDuration() {
		return lastAnswerDuration;
	}

	public void setLastAnswerDuration(String lastAnswerDuration) {
		this.lastAnswerDuration = lastAnswerDuration;
	}

	public String getLastAnswerDate() {
		return lastAnswerDate;
	}

	public void setLastAnswerDate(String lastAnswerDate) {
		this.lastAnswerDate = lastAnswerDate;
	}

}
