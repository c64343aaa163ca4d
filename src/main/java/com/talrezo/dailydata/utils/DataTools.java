/*
 * Static date and url helpers: day strings counted back from today, the scheme and host of a url,
 * and a Chinese date with its week day.
 */
package com.talrezo.dailydata.utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DataTools {

	/**
	 * The day daysAgo days before today, as yyyy-MM-dd.
	 */
	public static String getTime(int daysAgo) {
		Calendar calendar = Calendar.getInstance();
		// add rolls over month and year, so getTime(1) on the first of a month gives the previous
		// month's last day; a negative daysAgo gives a future day.
		calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
		return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
	}

	/**
	 * getTime(daysAgo) as {yyyy, MM, dd}.
	 */
	public static String[] getTimeArr(int daysAgo) {
		return getTime(daysAgo).split("-");
	}

	/**
	 * Scheme and host of url, e.g. "http://example.com" (usable as a CookieManager url), or null
	 * when url is not a valid url.
	 */
	public static String getHost(String url) {
		try {
			URL u = new URL(url);
			return u.getProtocol() + "://" + u.getHost();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * e.g. "2026年12月15日 星期二".
	 */
	public static String formatDateWeekInfo(Date date) {
		return new SimpleDateFormat("yyyy年MM月dd日 EEEE", Locale.CHINA).format(date);
	}
}
