/*
 * Mutable record of one push setting: row id, push id, title, description and two string flags,
 * openFlag and syncFlag, each with a getter and a setter and no checks, so any value, null
 * included, can be stored.
 */
package com.talrezo.dailydata.entity;

public class PushSetting {

	private int rowId;
	private String pushId;
	private String title;
	private String desc;
	private String openFlag;
	private String syncFlag;

	public int getRowId() {
		return rowId;
	}

	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

	public String getPushId() {
		return pushId;
	}

	public void setPushId(String pushId) {
		this.pushId = pushId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getOpenFlag() {
		return openFlag;
	}

	public void setOpenFlag(String openFlag) {
		this.openFlag = openFlag;
	}

	public String getSyncFlag() {
		return syncFlag;
	}

	public void setSyncFlag(String syncFlag) {
		this.syncFlag = syncFlag;
	}

}
