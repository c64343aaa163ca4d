/*
 * Both directions go through des, which builds a fresh DES cipher in ECB mode with PKCS5 padding
 * on each call, so no cipher state is kept between calls. Encrypted output is padded to a multiple
 * of 8 bytes, e.g. 8 input bytes give 16.
 */
package com.talrezo.dailydata.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DataDes {

	/**
	 * DES with the first 8 bytes of key. Returns null on any failure, e.g. a key shorter than 8
	 * bytes.
	 */
	public static byte[] encrypt(byte[] data, byte[] key) {
		return des(Cipher.ENCRYPT_MODE, data, key);
	}

	public static byte[] decrypt(byte[] data, byte[] key) {
		return des(Cipher.DECRYPT_MODE, data, key);
	}

	private static byte[] des(int mode, byte[] data, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
			return cipher.doFinal(data);
		} catch (Exception e) {
			DataLog.error("des error " + e.getMessage());
			return null;
		}
	}
}
