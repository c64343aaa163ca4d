/*
 * Mutable record of a site: app key, title, product id, IP text and the int fields pushFlag,
 * status, pv and uv, each with a getter and setter; the row id can only be set.
 */
package com.talrezo.dailydata.entity;

public class Site {

	private int rowId;
	private String appkey;
	private String title;
	private int pushFlag;
	private int status;
	private String productId;
	/**
	 * pv and uv start at 0; nothing here counts or sums them, they change only through setPv and
	 * setUv.
	 */
	private int pv;
	private int uv;
	private String ip;

	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

	public String getAppkey() {
		return appkey;
	}

	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getPushFlag() {
		return pushFlag;
	}

	public void setPushFlag(int pushFlag) {
		this.pushFlag = pushFlag;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public int getPv() {
		return pv;
	}

	public void setPv(int pv) {
		this.pv = pv;
	}

	public int getUv() {
		return uv;
	}

	public void setUv(int uv) {
		this.uv = uv;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

}
