/*
 * Base64 helpers: encode gives one line with no line breaks, decode uses the DEFAULT flags.
 */
package com.talrezo.dailydata.utils;

import android.util.Base64;

public class DataBase64 {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(byte[] data) {
		return Base64.decode(data, Base64.DEFAULT);
	}
}
