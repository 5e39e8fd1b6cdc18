/*
 * Serializable bean for one course: an int id and a name, with a no-argument constructor and plain
 * getters and setters.
 */
package com.calvovel.im.common;

import java.io.Serializable;

/**
 * 课程类
 */
public class Course implements Serializable {

	private static final long serialVersionUID = 1L;

	private int courseId;
	private String courseName;

	public Course() {

	}

	public int getCourseId() {
		return courseId;
	}

	public void setCourseId(int courseId) {
		this.courseId = courseId;
	}

	public String getCourseName() {
		return courseName;
	}

	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}
}
