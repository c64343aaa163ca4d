/*
 * Gates android.util.Log calls, all under one fixed tag, behind one private switch per level;
 * every switch starts false and no shown code sets one, so each method returns without logging.
 * getDebugInfoStatus exposes a separate flag for callers.
 */
package com.talrezo.dailydata.utils;

import android.util.Log;

public class DataLog {
	
	private static final String		TAG = "CNZZ";
	
	private static boolean			is_debug = false;
	private static boolean			is_info = false;
	private static boolean			is_warn = false;
	private static boolean			is_error = false;
	private static boolean			debug_info=false;//是否显示具体信息
	
	public static void debug(String message) {
		if(is_debug) {
			Log.d(TAG, message);
		}
	}
	
	public static void info(String message) {
		if(is_info) {
			Log.i(TAG, message);
		}
	}
	
	public static void warning(String message) {
		if(is_warn) {
			Log.w(TAG, message);
		}
	}
	
	public static void error(String message) {
		if(is_error) {
			Log.e(TAG, message);
		}
	}
	public static boolean getDebugInfoStatus() {
		return debug_info;
	}
}
