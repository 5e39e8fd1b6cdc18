package com.dalnebex.callteacher.datastructure;

/**
 * A subject; the id is the server's subjectId as text.
 */
public class Subject {
	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
