package com.dalnebex.callteacher.datastructure;

/**
 * The fields of a profile change sent to the server.
 */
public class PutUser extends User {
	private static final long serialVersionUID = 4420871360539154215L;

	private int gradeId;

	public void setGradeId(int gradeId) {
		this.gradeId = gradeId;
	}
}
