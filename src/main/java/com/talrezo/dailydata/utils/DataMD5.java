/*
 * Hashes with MessageDigest and turns the 16-byte digest into hex with commons-codec. A null s
 * throws inside the try and, like any other failure, is logged and yields null.
 */
package com.talrezo.dailydata.utils;

import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;

public class DataMD5 {

	/**
	 * 32 lowercase hex digits of the MD5 of the UTF-8 bytes of s.
	 */
	public static String getMD5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return new String(Hex.encodeHex(md.digest(s.getBytes("UTF-8"))));
		} catch (Exception e) {
			DataLog.error("getMD5 error " + e.getMessage());
			return null;
		}
	}
}
