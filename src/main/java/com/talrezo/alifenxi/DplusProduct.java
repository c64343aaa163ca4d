/*
 * Mutable record of one product with a token, title, timezone, project url, check flag and
 * comment; every field has a setter, but only token, title and project url can be read back
 * through getters.
 */
package com.talrezo.alifenxi;

public class DplusProduct {

	private String token;
	private String title;
	private String timezone;
	private String project_url;
	private boolean isCheck;
	private String comment;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public String getProject_url() {
		return project_url;
	}

	public void setProject_url(String project_url) {
		this.project_url = project_url;
	}

	public void setIsCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

}
