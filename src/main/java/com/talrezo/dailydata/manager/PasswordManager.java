/*
 * Keeps a password string and two boolean flags in the private "setting_file" preferences. Every
 * read and write goes through the one SharedPreferences handle opened in the constructor, and each
 * write uses commit(), so the value is on disk before the call returns.
 */
package com.talrezo.dailydata.manager;

import android.content.Context;
import android.content.SharedPreferences;

public class PasswordManager {
	private final static String fileName = "setting_file";
	private SharedPreferences sharedPre;

	public PasswordManager(Context ctx) {
		sharedPre = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	public boolean isExits() {

		String mPassword = sharedPre.getString("password", "");

		return !mPassword.equals("");
	}

	public void savePasswordState(boolean pass) {
		sharedPre.edit().putBoolean("isPasswordValid", pass).commit();
	}

	public boolean isPasswordValid() {
		return sharedPre.getBoolean("isPasswordValid", false);
	}

	public void saveOffOnState(boolean isOffOn) {
		sharedPre.edit().putBoolean("isOffOn", isOffOn).commit();

	}

	public boolean getOffOnState() {

		return sharedPre.getBoolean("isOffOn", false);
	}

	public boolean havePassword() {
		String mPassword = sharedPre.getString("password", "");
		return !mPassword.equals("");
	}

	public void savePassword(String pass) {
		sharedPre.edit().putString("password", pass).commit();

	}

	/**
	 * Does an exact, case-sensitive equals against the stored value, which is "" when no password
	 * has been saved. So with no password stored, comparePassword("") returns true and any other
	 * string returns false.
	 */
	public boolean comparePassword(String pass) {
		String oldPass = sharedPre.getString("password", "");
		if (oldPass.equals(pass)) {
			return true;
		} else {
			return false;
		}

	}
}
