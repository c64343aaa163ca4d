/*
 * Mutable record of one message: title, content, product and site ids, user name, extra text,
 * icon, type, status flag, link and message time, all strings apart from the row id, which can
 * only be set.
 */
package com.talrezo.dailydata.entity;

public class Message {

	private int rowId;
	private String title;
	private String content;
	private String productId;
	private String siteId;
	private String username;
	private String extra;
	private String icon;
	private String type;
	/**
	 * statusFlag is a String here, while Domain keeps its status flag as an int.
	 */
	private String statusFlag;
	private String link;
	private String msgTime;

	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStatusFlag() {
		return statusFlag;
	}

	public void setStatusFlag(String statusFlag) {
		this.statusFlag = statusFlag;
	}

	public String getLink() {
		// The other getters return null for a field never set, but getLink turns a null link into
		// the empty string, so callers can show or concatenate it without a null check.
		return link == null ? "" : link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(String msgTime) {
		this.msgTime = msgTime;
	}

}
