/*
 * Keeps configuration stored in SharedPreferences in step with the values bundled in string
 * resources. updateNativeInfo compares the stored version with the resource version, upgrades the
 * database between their last numeric segments and rewrites the stored values. initGuide reads the
 * changeVersion flag that updateNativeInfo sets, so it must run afterwards on the same instance.
 * updatePurlInfo records the serial before and after a network refresh, and initWelcome relies on
 * those two values when product data has to be reloaded.
 */
package com.talrezo.dailydata.manager;

import android.app.Activity;
import android.telephony.TelephonyManager;

import com.talrezo.dailydata.R;
import com.talrezo.dailydata.utils.DataLog;

import java.io.IOException;

public class UpdateManager extends BaseManager {
	
	String oldSerial;
	String newSerial;
	NetManager netManager = new NetManager();
	
	/**
	 * Set by updateNativeInfo and read by initGuide to decide whether to reinitialise and show the
	 * guide.
	 */
	boolean changeVersion = false;
	
	public void updateNativeInfo() {
		
		String prefVersion = PreferenceManager.readSharedPreferences("version", null);
		String resVersion = Director.getApplicationContext().getString(R.string.conf_trans_version);
		DataLog.warning("prefVersion: " + prefVersion + " resVersion: " + resVersion);
		// On a first install there is no stored version, so no upgrade runs here and initGuide
		// handles initialisation.
		if (prefVersion != null && !prefVersion.equals(resVersion)) {
			changeVersion = true;
			DBHelper helper = new DBHelper(Director.getApplicationContext());
			
			// Only the last dot-separated segment is compared. Stored "1.0.3" and resource "1.0.5"
			// give onUpgrade(db, 3, 5).
			String[] prefStrArray = prefVersion.split("\\.");			
			int prefVersionInt = Integer.parseInt(prefStrArray[prefStrArray.length - 1]);
			
			String[] resStrArray = resVersion.split("\\.");
			int resVersionInt = Integer.parseInt(resStrArray[resStrArray.length - 1]);
			
			DataLog.warning("prefVersion: " + prefVersionInt + " resVersion: " + resVersionInt);
			
			helper.onUpgrade(helper.getWritableDatabase(), prefVersionInt, resVersionInt);
			helper.close();
			
			// Rewriting the stored values makes the next start see matching versions.
			initNativeInfo();
		} else {
				changeVersion = false;
		}
	}
	
	public void initWelcome(Activity activity) throws IOException {
		
		updateProductInfo(activity);
	}
	
	public boolean initGuide() {

		boolean guide;
		String version = PreferenceManager.readSharedPreferences("version", null);
		if (version == null || changeVersion) {
			
			initNativeInfo();
			guide = true;
		} else {
			
			guide = false;
		}
		
		return guide;
	}
	
	private void initNativeInfo() {
		
		DataLog.warning("initNativeInfo....");
		// The device id is saved together with the bundled version, serial and purl, so all four
		// are reset at once.
		TelephonyManager tm = (TelephonyManager) (context.getSystemService("phone"));			
		String id = tm.getDeviceId();
		PreferenceManager.writeSharedPreferences("device_id", id);
		
		PreferenceManager.writeSharedPreferences(
				"version", 
				context.getString(R.string.conf_trans_version));
		PreferenceManager.writeSharedPreferences(
				"serial", 
				context.getString(R.string.conf_serial));
		PreferenceManager.writeSharedPreferences(
				"purl", 
				context.getString(R.string.conf_purl));
		
	}
	
	public void updatePurlInfo(Activity activity) throws IOException {
		
		DataLog.debug("Serial updatePurlInfo");
		
		// Falls back to the bundled serial when none is stored yet.
		oldSerial = PreferenceManager.readSharedPreferences("serial", activity.getString(R.string.conf_serial));
		netManager.updateInfo(activity);
		
		newSerial = PreferenceManager.readSharedPreferences("serial", activity.getString(R.string.conf_serial));
		
	}
	
	/**
	 * Temporarily restores the serial from before the refresh while the product list is fetched,
	 * then writes back the new one. oldSerial and newSerial are only set by updatePurlInfo, so
	 * that method must run first.
	 */
	private void updateProductInfo(Activity activity) throws IOException {
		
		if (StatusManager.needUpdateRes) {
			
			PreferenceManager.writeSharedPreferences("serial", oldSerial + "");
			
			netManager.getProductList();
			
			PreferenceManager.writeSharedPreferences("serial", newSerial + "");
		}
	}
}
