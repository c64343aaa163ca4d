/*
 * Holds the values shown for one analytics event as strings: its name and key, general, unique and
 * average figures, and two funnel percentages. The general and unique setters turn "-1" into "0".
 * setAverage also maps "NaN" to "0" and cuts long decimals.
 */
package com.talrezo.alifenxi;

import java.io.Serializable;

public class FenxiEvent implements Serializable {
	private String eventName;
	private String eventKey;
	private String general;
	private String unique;
	private String average;
	
	private String funnel_per0;
	private String funnel_per1;

	public String getEnentName() {
		return this.eventName;

	}

	public void setEventName(String name) {
		this.eventName = name;
	}

	public String getEnentKey() {
		return this.eventKey;
	}

	public void setEventKey(String key) {
		this.eventKey = key;

	}

	public String getGeneral() {
		return general;
	}

	public void setGeneral(String g) {
		if (g.equals("-1")) {
			this.general = "0";
		} else {
			this.general = g;
		}
	}

	public String getUnique() {
		return unique;
	}

	public void setUnique(String u) {
		if (u.equals("-1")) {
			this.unique = "0";
		} else {
			this.unique = u;
		}
	}

	public String getAverage() {
		return average;
	}

	/**
	 * Truncates rather than rounds: "3.14159" has its dot at index 1 and length 7 > 4, so it
	 * becomes "3.14". "2.5" is kept, and ".123" is kept because a leading dot fails the index > 0
	 * test.
	 */
	public void setAverage(String a) {
		if (a.equals("NaN")) {
			this.average = "0";
		} else if (a.equals("-1")) {
			this.average = "0";
		} else {
			// 保留两位小数
			if (a.length() > a.indexOf(".") + 3 && a.indexOf(".") > 0) {
				a = a.substring(0, a.indexOf(".") + 3);
			}
			this.average = a;
		}

	}

	public String getFunnel_per0() {
		return funnel_per0;
	}

	public void setFunnel_per0(String f) {
		this.funnel_per0 = f;
	}

	public String getFunnel_per1() {
		return funnel_per1;
	}

	public void setFunnel_per1(String f) {
		this.funnel_per1 = f;
	}
}
