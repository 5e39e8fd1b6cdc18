package com.dalnebex.callteacher.widget.areapicker;

/**
 * A province (level 17), city (18) or county (19). fullName joins the names from the
 * province down with "-" and is what the drop-down shows.
 */
public class AreaBean {
	private String id;
	private String name;
	private String fullName;
	private String parentId;
	/** Read directly by AreaPicker. */
	int level;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	@Override
	public String toString() {
		return fullName;
	}
}
