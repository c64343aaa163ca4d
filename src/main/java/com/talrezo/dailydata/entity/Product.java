/*
 * Mutable record of a product: its ids, title, description, site, login and logo urls, logo path,
 * several string flags, an int subscription tag and an int sort id, with getters and setters for
 * all but pwdSiteId, which can only be set. The class is Serializable, so a whole Product can go
 * through Java object serialization.
 */
package com.talrezo.dailydata.entity;

import java.io.Serializable;

/**
 * Every field is an int or a String, both serializable, so writing a Product needs no transient
 * fields or custom writeObject.
 */
public class Product implements Serializable {

	private int rowId;
	private String productId;
	private String title;
	private String describe;
	/**
	 * loginFlag, subFlag, loginType and statusFlag are held as text; nothing here limits them to a
	 * fixed set of values.
	 */
	private String loginFlag;
	private String siteUrl;
	private String loginUrl;
	private String logoUrl;
	private String logoPath;
	private String subFlag;
	private String loginType;
	private String statusFlag;
	/**
	 * subscriptionTag and sortId are plain ints that stay 0 until set.
	 */
	private int subscriptionTag;
	private int sortId;
	private String pwdSiteId;

	public int getRowId() {
		return rowId;
	}

	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public String getLoginFlag() {
		return loginFlag;
	}

	public void setLoginFlag(String loginFlag) {
		this.loginFlag = loginFlag;
	}

	public String getSiteUrl() {
		return siteUrl;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getLogoPath() {
		return logoPath;
	}

	public void setLogoPath(String logoPath) {
		this.logoPath = logoPath;
	}

	public String getSubFlag() {
		return subFlag;
	}

	public void setSubFlag(String subFlag) {
		this.subFlag = subFlag;
	}

	public String getLoginType() {
		return loginType;
	}

	public void setLoginType(String loginType) {
		this.loginType = loginType;
	}

	public String getStatusFlag() {
		return statusFlag;
	}

	public void setStatusFlag(String statusFlag) {
		this.statusFlag = statusFlag;
	}

	public int getSubscriptionTag() {
		return subscriptionTag;
	}

	public void setSubscriptionTag(int subscriptionTag) {
		this.subscriptionTag = subscriptionTag;
	}

	public int getSortId() {
		return sortId;
	}

	public void setSortId(int sortId) {
		this.sortId = sortId;
	}

	public void setPwdSiteId(String pwdSiteId) {
		this.pwdSiteId = pwdSiteId;
	}

}
