/*
 * Holds one grade's id, name and stage as plain data; GetUser keeps a Grade in a field, so Grade
 * must be Serializable for a GetUser to serialize.
 */
package com.dalnebex.callteacher.datastructure;

import java.io.Serializable;

/**
 * A school grade; parentId and parentName name the stage (group) it belongs to.
 */
public class Grade implements Serializable {
	private static final long serialVersionUID = -4170533364178229905L;

	private int gradeId;
	private String name;
	private String parentName;
	/**
	 * layer and parentId can be set but not read back through this class.
	 */
	private int layer;
	private int parentId;

	public int getGradeId() {
		return gradeId;
	}

	public void setGradeId(int gradeId) {
		this.gradeId = gradeId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	public void setLayer(int layer) {
		this.layer = layer;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}
}
