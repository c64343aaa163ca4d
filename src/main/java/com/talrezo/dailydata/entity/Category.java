/*
 * Mutable record of a category holding a row id, name, url and an integer fresh interval, each
 * filled through its setter; the row id has a setter only, so it cannot be read back.
 */
package com.talrezo.dailydata.entity;

public class Category {

	private int rowId;
	private String name;
	private String url;
	private int freshInterval;

	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getFreshInterval() {
		return freshInterval;
	}

	public void setFreshInterval(int freshInterval) {
		this.freshInterval = freshInterval;
	}

}
