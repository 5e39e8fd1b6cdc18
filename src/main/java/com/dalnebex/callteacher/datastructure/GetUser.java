package com.dalnebex.callteacher.datastructure;

/**
 * A user with the grade.
 */
public class GetUser extends User {
	private static final long serialVersionUID = -1530998452305213364L;

	private Grade grade;

	public void setGrade(Grade grade) {
		this.grade = grade;
	}
}
