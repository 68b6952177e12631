package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.datarecorder;

/**
 * One cell of the data recorder grid: a row header (with its group and type from the CSV row) or
 * one of its eight bit items.
 */
public class DataRecordItem {
	private String name;
	private int group;
	private int type;
	/** true when the item counts as active while its bit is 1, false when active while it is 0 */
	private boolean normal;
	private boolean active;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setGroup(int group) {
		this.group = group;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isNormal() {
		return normal;
	}

	public void setNormal(boolean normal) {
		this.normal = normal;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
