/*
 * Stores account records in the Users table and keeps StatusManager.current_user in step with
 * them. A row is identified by username, product id and extra together, and use_flag marks it
 * active (0) or removed (1) instead of deleting it. addUser and checkDefaultUser log in through
 * NetManager to get a token before writing anything. Every method wraps its work in the inherited
 * open() and close() and reports database problems through DataResult codes or return values
 * instead of exceptions. Passwords are stored encrypted with the username as key and are decrypted
 * when read back.
 */
package com.talrezo.dailydata.manager;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import com.talrezo.dailydata.entity.Product;
import com.talrezo.dailydata.entity.User;
import com.talrezo.dailydata.utils.DataBase64;
import com.talrezo.dailydata.utils.DataDes;
import com.talrezo.dailydata.utils.DataLog;
import com.talrezo.dailydata.utils.DataResult;

import java.io.IOException;
import java.util.ArrayList;

public class UserManager extends BaseManager {
	
	public static final String USERS_TABLE = "Users";
	
	public static final String USERS_COLUMN_MD5_PASSWORD = "md5password";
	public static final String USERS_COLUMN_DEVICE_ID = "device_id";
	public static final String USERS_COLUMN_USERNAME = "username";
	public static final String USERS_COLUMN_TOKEN = "token";
	public static final String USERS_COLUMN_USE_FLAG = "use_flag";
	public static final String USERS_COLUMN_PRODUCT_ID = "product_id";
	public static final String USERS_COLUMN_ID = "_id";
	public static final String USERS_COLUMN_EXTRA = "extra";
	public static final String USERS_COLUMN_SITE_NAME = "site_name";

	/**
	 * These positions must match the column order of USERS_PROJECTION, because the cursor getters
	 * below read by index.
	 */
	public static final int USERS_COLUMN_ID_INDEX = 0;
	public static final int USERS_COLUMN_USERNAME_INDEX = 1;
	public static final int USERS_COLUMN_DEVICE_ID_INDEX = 2;
	public static final int USERS_COLUMN_MD5_PASSWORD_INDEX = 3;
	public static final int USERS_COLUMN_TOKEN_INDEX = 4;
	public static final int USERS_COLUMN_USE_FLAG_INDEX = 5;
	public static final int USERS_COLUMN_PRODUCT_ID_INDEX = 6;
	public static final int USERS_COLUMN_EXTRA_INDEX = 7;
	public static final int USERS_COLUMN_SITE_NAME_INDEX = 8;

	public static final String[] USERS_PROJECTION = new String[] {
		USERS_COLUMN_ID, USERS_COLUMN_USERNAME, USERS_COLUMN_DEVICE_ID, 
		USERS_COLUMN_MD5_PASSWORD, USERS_COLUMN_TOKEN, USERS_COLUMN_USE_FLAG, USERS_COLUMN_PRODUCT_ID, USERS_COLUMN_EXTRA, USERS_COLUMN_SITE_NAME
	};
	
	/**
	 * Gets a token from the server first, so a failed login leaves the table untouched. It then
	 * either reactivates and refreshes an existing row with the same key or inserts a new one.
	 */
	public int addUser(Product product, User user) throws IOException {

		String token = getTokenFromServer(product.getLoginUrl(), user, product);
		if (token == null || token.length() == 0) {
			DataLog.error("can't get token");
			return DataResult.RESULT_TOKEN_GET_FAILED;	
		} else {
			
			DataLog.debug("token received");
		}
		
		user.setToken(token);	
		user.setProductId(product.getProductId());

		open();
		if (database == null) {
			
			DataLog.error("addUser DB open failed");
			return DataResult.RESULT_DB_OPEN_FAILED;	
		}

		Cursor cursor = null;
		
		String selection = USERS_COLUMN_USERNAME + " = ? AND " + USERS_COLUMN_PRODUCT_ID + " = ? AND " + USERS_COLUMN_EXTRA + " = ?";
		String[] selectionArgs = {user.getUsername(), user.getProductId(), user.getExtra()};
		cursor = database.query(USERS_TABLE, USERS_PROJECTION, selection, selectionArgs, null, null, null, null);
		
		ContentValues contentValues = new ContentValues();
		try {
			
			// An existing row is set back to use_flag 0 even if it had been removed, and only its
			// token and password are replaced. Device id and site name keep their stored values.
			if (cursor.moveToNext()) {
				
				DataLog.debug("user  exist");
				contentValues.put(USERS_COLUMN_USE_FLAG, 0);
				contentValues.put(USERS_COLUMN_TOKEN, user.getToken());
				contentValues.put(USERS_COLUMN_MD5_PASSWORD, encryptPassword(user.getUsername(), user.getMd5password()));
				// Success needs exactly one updated row. If several rows share the same key, the
				// method returns RESULT_NO_RECORD.
				long ret = database.update(USERS_TABLE, contentValues, selection, selectionArgs);
				if (ret != 1) {
					
					return DataResult.RESULT_NO_RECORD;	
				}
			} else {
				
				DataLog.debug("add  user");
				contentValues.put(USERS_COLUMN_USERNAME, user.getUsername());
				contentValues.put(USERS_COLUMN_DEVICE_ID, user.getDeviceId());
				
				String ePass = encryptPassword(user.getUsername(), user.getMd5password());
				
				contentValues.put(USERS_COLUMN_MD5_PASSWORD, ePass);
				contentValues.put(USERS_COLUMN_TOKEN, user.getToken());
				// A new row takes its use flag from the User object rather than forcing it to 0.
				contentValues.put(USERS_COLUMN_USE_FLAG, user.getUseFlag());
				contentValues.put(USERS_COLUMN_PRODUCT_ID, user.getProductId());
				contentValues.put(USERS_COLUMN_EXTRA, user.getExtra());
				contentValues.put(USERS_COLUMN_SITE_NAME, user.getSiteName());

				long ret = database.insert(USERS_TABLE, null, contentValues);
				DataLog.debug("add user  token stored");

				
				// SQLiteDatabase.insert returns -1 when the row could not be written.
				if (ret == -1) {
					DataLog.debug("add user failed ");
					return DataResult.RESULT_NO_RECORD;	
				}
			}
			
			// current_user changes only after the row was written successfully.
			StatusManager.current_user = user;
		} finally {
			
			// The finally block closes the cursor and the database on every path, including the
			// early returns inside the try.
			cursor.close();
			close();
		}

		return DataResult.RESULT_SUCCESS;
	}
	
	/**
	 * Looks for an active stored account for the product, decrypts its password and logs in again
	 * to refresh the token. It returns RESULT_NO_USER when the product has no active row.
	 */
	public int checkDefaultUser(Product product, Activity activity) throws IOException {
		
		DataLog.debug("checkDefaultUser");
		
		if (product == null) {
			
			return DataResult.RESULT_PARAMETER_ERROR;
		}
		
		open();
		if (database == null) {
			
			DataLog.error("checkDefaultUser DB open failed");
			return DataResult.RESULT_DB_OPEN_FAILED;	
		}

		Cursor cursorUser = null;
		
		DataLog.debug("checkDefaultUser product.getProductId() " + product.getProductId());
		
		String selectionAll = USERS_COLUMN_PRODUCT_ID + " = ? AND " + USERS_COLUMN_USE_FLAG + " = 0";
		String[] selectionArgsAll = {product.getProductId()};
		
		cursorUser = database.query(USERS_TABLE, USERS_PROJECTION, selectionAll, selectionArgsAll, null, null, null, null);
		
		try {
			
			// If several active rows exist for the product, only the first one the query returns
			// is used.
			if (cursorUser.moveToNext()) {
				
				
				DataLog.debug("login auto... ");

				User user = new User();
				user.setUsername(cursorUser.getString(USERS_COLUMN_USERNAME_INDEX));
				user.setDeviceId(cursorUser.getString(USERS_COLUMN_DEVICE_ID_INDEX));
				String ePass = cursorUser.getString(USERS_COLUMN_MD5_PASSWORD_INDEX);
				String dPass = decryptPassword(user.getUsername(), ePass);
				user.setMd5password(dPass);
				
				user.setProductId(cursorUser.getString(USERS_COLUMN_PRODUCT_ID_INDEX));
				user.setExtra(cursorUser.getString(USERS_COLUMN_EXTRA_INDEX));
				user.setSiteName(cursorUser.getString(USERS_COLUMN_SITE_NAME_INDEX));
				
				// The network login runs while the database is still open, and the finally block
				// closes it afterwards.
				String token = getTokenFromServer(product.getLoginUrl(), user, product);
				
				String selection = USERS_COLUMN_USERNAME + " = ? AND " + USERS_COLUMN_PRODUCT_ID + " = ? AND " + USERS_COLUMN_EXTRA + " = ?";
				String[] selectionArgs = {user.getUsername(), product.getProductId(), user.getExtra()};
				if (token == null || token.length() == 0) {
					
					DataLog.debug("get token failed");
					return DataResult.RESULT_TOKEN_GET_FAILED;
				} else {
					
					DataLog.debug("checkDefaultUser token received");
					
					user.setToken(token);		
					// current_user is set before the update result is checked, so it stays set
					// even when RESULT_NO_RECORD is returned.
					StatusManager.current_user = user;
					
					ContentValues contentValues = new ContentValues();
					contentValues.put(USERS_COLUMN_TOKEN, token);

					long ret = database.update(USERS_TABLE, contentValues, selection, selectionArgs);
					
					if (ret != 1) {				
						return DataResult.RESULT_NO_RECORD;
					} else {				
							return DataResult.RESULT_SUCCESS;
					}					
				}				
			} else {
							
				DataLog.debug("login activity... ");
				return DataResult.RESULT_NO_USER;
			}
		} finally {
						
			cursorUser.close();
			close();
		}
	}
	
	private String getTokenFromServer (String url, User user, Product pro) throws IOException {
		
		NetManager netManager = new NetManager();
		return netManager.login(url, user, pro);
	}
	
	/**
	 * Soft-deletes a row by setting use_flag to 1. current_user is cleared only when the user
	 * belongs to the product held in StatusManager.current_product.
	 */
	public int deleteUser(User user) {
		
		open();
		if (database == null) {
			
			DataLog.error("deleteUser DB open failed");
			return DataResult.RESULT_DB_OPEN_FAILED;	
		}
		
		String selection = USERS_COLUMN_USERNAME + " = ? AND " + USERS_COLUMN_PRODUCT_ID + " = ? AND " + USERS_COLUMN_EXTRA + " = ?";
		String[] selectionArgs = {user.getUsername(), user.getProductId(), user.getExtra()};
		ContentValues contentValues = new ContentValues();
		contentValues.put(USERS_COLUMN_USE_FLAG, 1);
		long ret = database.update(USERS_TABLE, contentValues, selection, selectionArgs);
		if (ret != 1) {				
			close();
			return DataResult.RESULT_NO_RECORD;
		} else {				
				
				if (StatusManager.current_product != null && user != null
						&& StatusManager.current_product.getProductId() != null
						&& StatusManager.current_product.getProductId().equals(user.getProductId())) {
					
					StatusManager.current_user = null;	
				}
				close();				
				return DataResult.RESULT_SUCCESS;
		
		}
	}
	
	/**
	 * Marks every row as removed without looking at the update count or touching current_user, and
	 * always returns success once the database is open.
	 */
	public int clearUser() {
		
		open();
		if (database == null) {
			
			DataLog.error("clearUser DB open failed");
			return DataResult.RESULT_DB_OPEN_FAILED;	
		}
		
		ContentValues contentValues = new ContentValues();
		contentValues.put(USERS_COLUMN_USE_FLAG, 1);
		database.update(USERS_TABLE, contentValues, null, null);		
		close();				
		return DataResult.RESULT_SUCCESS;
		
	}
	
	/**
	 * The inner join adds the product title, so active users whose product id has no Product row
	 * are left out. On an open failure it returns an empty list, whereas the two list methods
	 * below return null.
	 */
	public ArrayList<User> getDefaultUsers() {
	
		ArrayList<User> userList = new ArrayList<User>();

		open();
		if (database == null) {
			
			DataLog.error("getDefaultUsers DB open failed");
			return userList;	
		}
		
        String sql = "SELECT Product.product_id,Product.title,Users.username,Users.extra," +
        		"Users.device_id,Users.site_name FROM Users INNER JOIN Product ON " +
        		"Users.product_id = Product.product_id WHERE use_flag = 0";
        Cursor cursor = database.rawQuery(sql, null);
        
		while (cursor.moveToNext()) {
			User user = new User();
			// Column indexes follow the order of the SELECT list in the query above, not
			// USERS_PROJECTION.
			user.setProductId(cursor.getString(0));
			user.setProductName(cursor.getString(1));
			user.setUsername(cursor.getString(2));
			DataLog.error("user name " + user.getUsername());
			user.setExtra(cursor.getString(3));
			user.setDeviceId(cursor.getString(4));
			user.setSiteName(cursor.getString(5));
			userList.add(user);
		}
		
		cursor.close();
		close();
		return userList;
	}
	
	/**
	 * Lists active rows that have no device id. updateDeviceId with a null id moves an active user
	 * into this list.
	 */
	public ArrayList<User> getBindUserList() {
		
		open();
		
		if (database == null) {
			
			DataLog.error("getBindUserList DB open failed");
			return null;	
		}
		
		ArrayList<User> userList = new ArrayList<User>();
		Cursor cursorUser = null;
		String selectionAll = USERS_COLUMN_DEVICE_ID + " IS  null AND " + USERS_COLUMN_USE_FLAG + " = 0";
		
		cursorUser = database.query(USERS_TABLE, USERS_PROJECTION, selectionAll, null, null, null, null, null);
		
		while (cursorUser.moveToNext()) {
			
			User user = new User();
			user.setUsername(cursorUser.getString(USERS_COLUMN_USERNAME_INDEX));
			user.setDeviceId(cursorUser.getString(USERS_COLUMN_DEVICE_ID_INDEX));
			user.setProductId(cursorUser.getString(USERS_COLUMN_PRODUCT_ID_INDEX));
			user.setExtra(cursorUser.getString(USERS_COLUMN_EXTRA_INDEX));
			userList.add(user);
		}
		
		cursorUser.close();
		close();
		return userList;
		
	}
	
	/**
	 * Lists removed rows that still carry a device id, the reverse pairing of getBindUserList.
	 */
	public ArrayList<User> getUnBindUserList() {
		
		open();
		
		if (database == null) {
			
			DataLog.error("getUnBindUserList DB open failed");
			return null;	
		}
		
		ArrayList<User> userList = new ArrayList<User>();
		Cursor cursorUser = null;
		String selectionAll = USERS_COLUMN_DEVICE_ID + " IS NOT null AND " + USERS_COLUMN_USE_FLAG + " = 1";
		
		cursorUser = database.query(USERS_TABLE, USERS_PROJECTION, selectionAll, null, null, null, null, null);
		
		while (cursorUser.moveToNext()) {
			
			User user = new User();
			user.setUsername(cursorUser.getString(USERS_COLUMN_USERNAME_INDEX));
			user.setDeviceId(cursorUser.getString(USERS_COLUMN_DEVICE_ID_INDEX));
			user.setProductId(cursorUser.getString(USERS_COLUMN_PRODUCT_ID_INDEX));
			user.setExtra(cursorUser.getString(USERS_COLUMN_EXTRA_INDEX));
			userList.add(user);
		}
		
		cursorUser.close();
		close();
		return userList;
		
	}
	
	/**
	 * Matches the same username, product id and extra key as the other updates and succeeds only
	 * when exactly one row changes.
	 */
	public int updateDeviceId(User user, String deviceId) {
		
		open();
		if (database == null) {
			
			DataLog.error("updateDeviceId DB open failed");
			return DataResult.RESULT_DB_OPEN_FAILED;	
		}
		
		String selection = USERS_COLUMN_USERNAME + " = ? AND " + USERS_COLUMN_PRODUCT_ID + " = ? AND " + USERS_COLUMN_EXTRA + " = ?";
		String[] selectionArgs = {user.getUsername(), user.getProductId(), user.getExtra()};
		ContentValues contentValues = new ContentValues();
		contentValues.put(USERS_COLUMN_DEVICE_ID, deviceId);
		long ret = database.update(USERS_TABLE, contentValues, selection, selectionArgs);
		if (ret != 1) {				
			close();
			return DataResult.RESULT_NO_RECORD;
		} else {				
				
				close();				
				return DataResult.RESULT_SUCCESS;
		
		}
	}
	
	/**
	 * Encrypts with DataDes using the username's bytes as key and stores the result as Base64. If
	 * encryption returns null, the password is stored as given.
	 */
	private String encryptPassword(String key, String password) {
		
		byte[] encrypData = DataDes.encrypt(password.getBytes(), key.getBytes());
		if (encrypData != null) {
			
			return DataBase64.encode(encrypData);
		}
		return password;
	}
	
	/**
	 * Reverses encryptPassword by decoding the Base64 and then decrypting with the username as
	 * key. If decryption returns null, the stored string is returned unchanged. Both directions
	 * use the platform default charset for the byte conversions.
	 */
	private String decryptPassword(String key, String password) {
		
		byte[] encrypData = DataBase64.decode(password.getBytes());
		byte[] decrypData = DataDes.decrypt(encrypData, key.getBytes());
		if (decrypData != null) {
			return new String(decrypData);
		} else {
			return password;			
		}
	}
}
