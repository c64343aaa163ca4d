/*
 * Holds the app's custom permission name as a string constant.
 */
package com.talrezo.dailydata;

public final class Manifest {
	public static final class permission {
		public static final String MIPUSH_RECEIVE =
			"com.talrezo.dailydata.permission.MIPUSH_RECEIVE";
	}
}
