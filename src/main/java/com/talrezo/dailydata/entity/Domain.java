/*
 * Mutable record of a domain with its link, name, registrar, an integer status flag, creation and
 * expiry text and three further strings, lname, lvalue and ltype, filled one setter at a time.
 * Email and row id can be set but have no getter.
 */
package com.talrezo.dailydata.entity;

public class Domain {

	private int rowId;
	private String link;
	private String name;
	private String email;
	private String registrar;
	private int statusFlag;
	private String lname;
	private String lvalue;
	private String ltype;
	private String dstatus;
	/**
	 * created and expires are kept exactly as the text given to the setters; nothing here parses
	 * or checks them as dates.
	 */
	private String created;
	private String expires;

	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getRegistrar() {
		return registrar;
	}

	public void setRegistrar(String registrar) {
		this.registrar = registrar;
	}

	public int getStatusFlag() {
		return statusFlag;
	}

	public void setStatusFlag(int statusFlag) {
		this.statusFlag = statusFlag;
	}

	/**
	 * The DL-prefixed accessors read and write the lname, lvalue and ltype fields, so the accessor
	 * names do not match the field names they reach.
	 */
	public String getDLname() {
		return lname;
	}

	public void setDLname(String lname) {
		this.lname = lname;
	}

	public String getDLvalue() {
		return lvalue;
	}

	public void setDLvalue(String lvalue) {
		this.lvalue = lvalue;
	}

	public String getDLtype() {
		return ltype;
	}

	public void setDLtype(String ltype) {
		this.ltype = ltype;
	}

	public String getDstatus() {
		return dstatus;
	}

	public void setDstatus(String dstatus) {
		this.dstatus = dstatus;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getExpires() {
		return expires;
	}

	public void setExpires(String expires) {
		this.expires = expires;
	}

}
