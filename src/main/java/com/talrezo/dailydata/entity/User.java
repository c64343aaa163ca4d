/*
 * Mutable record of a user: user name, md5password, extra text, token, product id and name, site
 * name, device id, a use flag and an error message, read and written through getters and setters.
 */
package com.talrezo.dailydata.entity;

public class User {

	/**
	 * username, extra and errorInfomation start as the empty string and useFlag as 0, so their
	 * getters return non-null values on a fresh User; md5password, token, the product and site
	 * fields and deviceId start null.
	 */
	private String username = "";
	private String md5password;
	private String extra = "";
	private String token;
	private String productId;
	private String productName;
	private String siteName;
	private String deviceId;
	private int useFlag = 0;
	private String errorInfomation = "";

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getMd5password() {
		return md5password;
	}

	public void setMd5password(String md5password) {
		this.md5password = md5password;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getUseFlag() {
		return useFlag;
	}

	public String getErrorInfomation() {
		return errorInfomation;
	}

	public void setErrorInfomation(String errorInfomation) {
		this.errorInfomation = errorInfomation;
	}

}
