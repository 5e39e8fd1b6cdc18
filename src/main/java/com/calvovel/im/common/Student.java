/*
 * A User extended with a float grade and its getter and setter.
 */
package com.calvovel.im.common;

/**
 * 学生类
 */
public class Student extends User {

	private static final long serialVersionUID = 1L;

	private float grade;

	public Student() {

	}

	public float getGrade() {
		return grade;
	}

	public void setGrade(float grade) {
		this.grade = grade;
	}
}
