/*
 * Wraps the signed POST calls to an analytics server and turns their JSON replies into lists of
 * DplusProduct or FenxiEvent. login fetches a token and stores it on StatusManager.current_user.
 * Every later call sends that token and also uses it as the signing key, so login has to succeed
 * first. Each request builds the same common map (version, udid, os, t) plus its own keys, signs
 * the map through DataSign, copies it into name/value pairs with an extra "sign" entry, and posts
 * it through DataNetUtils. Replies have a leading byte-order mark removed before parsing, and the
 * values are read from nested "data" objects. The bookmark methods also write
 * StatusManager.book_showtype, shared state that decides how later items are read.
 */
package com.talrezo.alifenxi;

import android.content.Context;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;

import com.talrezo.dailydata.R;
import com.talrezo.dailydata.entity.User;
import com.talrezo.dailydata.manager.BaseManager;
import com.talrezo.dailydata.manager.Director;
import com.talrezo.dailydata.utils.DataLog;
import com.talrezo.dailydata.utils.DataMD5;
import com.talrezo.dailydata.utils.DataNetUtils;
import com.talrezo.dailydata.utils.DataSign;
import com.talrezo.dailydata.utils.DataTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields of its own. It relies on the context inherited from BaseManager for string
 * resources, the telephony service and the cache directory.
 */
public class DplusNetManager extends BaseManager {
	/**
	 * Sent as the "os" parameter on every request, so each signature covers it.
	 */
	public static final String team = "android";
	/**
	 * Public, non-final statics that hold 0 and 1, so any caller can reassign them.
	 */
	public static int AUTO_CHECK = 0;
	public static int MANUAL_CHECK = 1;

	/**
	 * Returns the token on success. Returns "" when the reply parses but has no token or carries a
	 * non-200 status, and null when the signature or the reply is empty. An empty username selects
	 * the demo endpoint and sends no credentials.
	 */
	public String login(User user) throws IOException {
 		String url_prefix = context.getString(R.string.conf_purl_dplus);
		if (user.getUsername().length() == 0) {
			url_prefix += "demo/?modules=check";
		}else{
			url_prefix += "userlogin/?modules=check";
		}
		// Clears the error text on the passed user before the call. Later failures write their
		// text to StatusManager.current_user instead, so the two only match when they are the same
		// object.
		user.setErrorInfomation("");
		
		// Stays "" unless the reply reaches data.check.data.token, which is why a bare "" return
		// means no token was found.
		String token = "";
		// Unix time in whole seconds, for example 12345678 ms gives "12345". Integer division
		// drops the milliseconds before the string concatenation.
		String seconds = "" + (new Date().getTime() / 1000);
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("version", context.getString(R.string.conf_trans_version_dplus));
		// getDeviceId needs the READ_PHONE_STATE permission on Android. Its value goes into the
		// signed map as "udid".
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String device_id = tm.getDeviceId();
		params.put("udid", device_id);
		params.put("os", team);
		params.put("t", seconds);
		// Credentials are added only for a named user, and the password goes out in the MD5 form
		// held by User, never as plain text.
		if (user.getUsername().length() > 0) {
			params.put("username", user.getUsername());
			params.put("password", user.getMd5password());
		}
		
		// No token exists yet, so login signs with the fixed key from DataSign.getKeyDplus(),
		// whereas every other method signs with the current token.
		String signature = DataSign.generateSignaturemd5(params,
				DataSign.getKeyDplus());
		List<NameValuePair> new_params = new ArrayList<NameValuePair>();
		// The pairs come out in HashMap iteration order, which is unspecified, so nothing here
		// depends on the order of the posted fields.
		for (String key : params.keySet()) {
			new_params.add(new BasicNameValuePair(key, params.get(key)));
		}
		// "sign" is added after the signature is computed, so it is never part of its own signing
		// input.
		new_params.add(new BasicNameValuePair("sign", signature));
		if (signature == null) {
			
			DataLog.error("login signature error");
			return null;
		} else {

			// the full request string is only logged; the POST goes to the base url
			String request = url_prefix + DataNetUtils.getSymbol(url_prefix)
					+ DataSign.getHttpRequestStr() + "&sign=" + signature;
			DataLog.debug("login request: " + request);
			// url_prefix already carries "?modules=check". The signed fields travel in the POST
			// body, not in that query string.
			String info = DataNetUtils.getJsonDataFromServerByPost(url_prefix,
					new_params);
		
			DataLog.debug("login response: " + info);
			if (info == null || info.length() == 0) {
				DataLog.error("updateInfo error");
				return null;
			} else {
				//--- process data ---//
				JSONObject json, jsonChild;
 				// Drops a leading U+FEFF mark, so the text handed to JSONObject starts at the
 				// opening brace.
 				if (info.startsWith("\ufeff")) {
 					info = info.substring(1);
 				}
				try {
					json = new JSONObject(info);
					// Expected shape: data.status, then on "200" data.check.data.token. On any
					// other status, data.msg becomes the user-facing error. A missing "data" or
					// "status" simply leaves the token "".
					if (json.has("data")) {
						jsonChild = json.getJSONObject("data");
							String statusCode;
							if (jsonChild.has("status")) {
								statusCode = jsonChild.getString("status");
								
								// JSONObject.getString coerces numbers to text, so a numeric 200
								// in the reply also matches "200".
								if (statusCode.equals("200")) {
								if (jsonChild.has("check")) {
									jsonChild = jsonChild.getJSONObject("check");

									if (jsonChild != null) {
										if (jsonChild.has("data")) {
											jsonChild = jsonChild
													.getJSONObject("data");
											token = jsonChild
													.getString("token");
											// The token is stored on the shared current user, not
											// on the user parameter. Every later request reads it
											// from there.
											StatusManager.current_user.setToken(token);
										}
										// Logs only whether a token arrived, not the token itself.
										DataLog.debug("token received: " + (token.length() > 0));
									}
								}} else {
									if (jsonChild.has("msg")) {
										String statusMsg = jsonChild
												.getString("msg");
										DataLog.info("statusMsg is "
												+ statusMsg);
										StatusManager.current_user
												.setErrorInfomation(statusMsg);
									}
								}
							}
					}
				} catch (JSONException e) {
					// A malformed reply sets a generic localized message. The method still returns
					// whatever token held at that point, normally "".
					StatusManager.current_user
							.setErrorInfomation(Director
									.getApplicationContext()
									.getString(R.string.login_warning_error_message));
					e.printStackTrace();
				}
			}
		}

		return token;
	}

	/**
	 * Lists the projects for the logged-in token. Returns null on a missing signature, an empty
	 * reply or status "27". Otherwise it returns a list, empty when "list" or "items" is absent.
	 * On a JSON error it returns the items parsed before the failure.
	 */
	public ArrayList<DplusProduct> getProjectList() throws IOException {
		String url_prefix = context.getString(R.string.conf_purl_dplus);
 		
		url_prefix += "project/?modules=list";
		
		
		
		String seconds = "" + (new Date().getTime() / 1000);
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("version", context.getString(R.string.conf_trans_version_dplus));
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String device_id = tm.getDeviceId();
		params.put("udid", device_id);
		params.put("os", team);
		params.put("t", seconds);
		// The token goes out both as a field and, on the next call, as the signing key. An empty
		// or stale token therefore changes the signature as well as the field.
		params.put("token", StatusManager.current_user.getToken());
		
		String signature = DataSign.generateSignaturemd5(params,
				StatusManager.current_user.getToken());
		List<NameValuePair> new_params = new ArrayList<NameValuePair>();
		for (String key : params.keySet()) {
			new_params.add(new BasicNameValuePair(key, params.get(key)));
		}
		new_params.add(new BasicNameValuePair("sign", signature));
		if (signature == null) {
			
			DataLog.error("getProjectList signature error");
			return null;
		} else {

			// Unlike the other calls, this one posts through the cookie-aware variant of
			// DataNetUtils.
			String info = DataNetUtils.getJsonDataFromServerCookByPost(url_prefix,	new_params);		
			DataLog.debug("getProjectList response+++: " + info);
			if (info == null || info.length() == 0) {
				DataLog.error("getProjectList error");
				return null;
			} else {
				//--- process data ---//
				JSONObject json, jsonChild;  
 				if (info.startsWith("\ufeff")) {
 					info = info.substring(1);
 				}
 				ArrayList<DplusProduct> productsList = new ArrayList<DplusProduct>();
				try {
					json = new JSONObject(info);
					if (json.has("data")) {
						jsonChild = json.getJSONObject("data");
						 
							String statusCode;
							// getString throws if "status" is missing. The catch below then
							// returns the still empty list rather than null.
							statusCode = jsonChild.getString("status");
							// For status "27" the raw code itself, not a message, is stored as the
							// error text, and the caller gets null to tell it apart from an empty
							// list.
							if(statusCode.equals("27")){
								StatusManager.current_user.setErrorInfomation(statusCode);
								return null;
							}
							if (jsonChild.has("list")) {
								jsonChild = jsonChild.getJSONObject("list");

								JSONArray jarr = null;
								if (jsonChild.has("items")) {
									jarr = jsonChild.getJSONArray("items");
									int len = jarr.length();
									for (int i = 0; i < len; i++) {
										DplusProduct product = new DplusProduct();
										JSONObject son = jarr
												.getJSONObject(i);
										// Each field is optional. A missing key leaves that
										// DplusProduct property at its default instead of failing
										// the whole list.
										if (son.has("token")) {
											product.setToken(son
													.getString("token"));
										}
										if (son.has("name")) {
											product.setTitle(son
													.getString("name"));
										}
										
										if (son.has("timezone")) {
											product.setTimezone(son
													.getString("timezone"));
										}
										if (son.has("project_url")) {
											product.setProject_url(son
													.getString("project_url"));
										}
										productsList.add(product);
									}
								}

							}
						 
					}
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
				return productsList;
			}
		}
	}

	/**
	 * Fetches up to 30 event names for project proId. The date range comes from
	 * DataTools.getTime(100) to DataTools.getTime(1). Each name becomes a DplusProduct title
	 * marked as checked. proId is not used for the signature, only as the "id" field.
	 */
	public ArrayList<DplusProduct> getEventList(String proId)
			throws IOException {
		String url_prefix = context.getString(R.string.conf_purl_dplus);
 		
		url_prefix += "data/?modules=apiload";
		
		
		
		String seconds = "" + (new Date().getTime() / 1000);
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("version", context.getString(R.string.conf_trans_version_dplus));
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String device_id = tm.getDeviceId();
		params.put("udid", device_id);
		params.put("os", team);
		params.put("t", seconds);
		params.put("token", StatusManager.current_user.getToken());
		params.put("id", proId);
		// function_value selects which server function the generic apiload module runs. The same
		// module with "segmentation" serves getEventsDetailList.
		params.put("function_value", "events/names");
		params.put("limit", "30");
		params.put("from_date", DataTools.getTime(100));
		params.put("to_date", DataTools.getTime(1));
		
		
		String signature = DataSign.generateSignaturemd5(params,
				StatusManager.current_user.getToken());
		List<NameValuePair> new_params = new ArrayList<NameValuePair>();
		for (String key : params.keySet()) {
			new_params.add(new BasicNameValuePair(key, params.get(key)));
		}
		new_params.add(new BasicNameValuePair("sign", signature));
		if (signature == null) {
			
			DataLog.error("getEventList signature error");
			return null;
		} else {

			String info = DataNetUtils.getJsonDataFromServerByPost(url_prefix,	new_params);
			DataLog.debug("getEventList response+++: " + info);
			if (info == null || info.length() == 0) {
				DataLog.error("getEventList error");
				return null;
			} else {
				//--- process data ---//
				JSONObject json, jsonChild;
 				if (info.startsWith("\ufeff")) {
 					info = info.substring(1);
 				}
 				ArrayList<DplusProduct> productsList = new ArrayList<DplusProduct>();
 				
				try {
					json = new JSONObject(info);
					if (json.has("data")) {
						jsonChild = json.getJSONObject("data");
						 
							// Here "apiload" is a flat array of strings. getString(i) also turns a
							// number element into text.
							if (jsonChild.has("apiload")) {
								JSONArray jarr = jsonChild.getJSONArray("apiload");

								int len = jarr.length();
								for (int i = 0; i < len; i++) {
									DplusProduct product = new DplusProduct();
									
									String strEvent = jarr.getString(i);
									
									
									product.setTitle(strEvent);
									// Every returned event starts selected, so callers receive an
									// all-checked list.
									product.setIsCheck(true);
									productsList.add(product);
								}

							}
						 
					}
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
				return productsList;
			}
		}
	}

	/**
	 * Lists up to 50 bookmarks of a project. Any status other than "200" returns null. Unlike
	 * getProjectList, a JSON error also returns null, so one item missing "name", "id" or
	 * "comment" discards the whole list.
	 */
	public ArrayList<DplusProduct> getBookmarksList(String proId) throws IOException {
		String url_prefix = context.getString(R.string.conf_purl_dplus);
 		
		url_prefix += "project/?modules=bookmarks";
		
		
		
		String seconds = "" + (new Date().getTime() / 1000);
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("version", context.getString(R.string.conf_trans_version_dplus));
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String device_id = tm.getDeviceId();
		params.put("udid", device_id);
		params.put("os", team);
		params.put("t", seconds);
		params.put("token", StatusManager.current_user.getToken());
		params.put("id", proId);
		params.put("limit", "50");
		
		
		String signature = DataSign.generateSignaturemd5(params,
				StatusManager.current_user.getToken());
		List<NameValuePair> new_params = new ArrayList<NameValuePair>();
		for (String key : params.keySet()) {
			new_params.add(new BasicNameValuePair(key, params.get(key)));
		}
		new_params.add(new BasicNameValuePair("sign", signature));
		if (signature == null) {
			
			DataLog.error("getBookmarksList signature error");
			return null;
		} else {

			String info = DataNetUtils.getJsonDataFromServerByPost(url_prefix,	new_params);
			DataLog.debug("getBookmarksList response+++: " + info);
			if (info == null || info.length() == 0) {
				DataLog.error("getBookmarksList error");
				return null;
			} else {
				//--- process data ---//
				JSONObject json, jsonChild;
 				if (info.startsWith("\ufeff")) {
 					info = info.substring(1);
 				}
 				ArrayList<DplusProduct> productsList = new ArrayList<DplusProduct>();
				try {
					json = new JSONObject(info);
					if (json.has("data")) {
						jsonChild = json.getJSONObject("data");
						 
							String statusCode;
							statusCode = jsonChild.getString("status");
							if(!statusCode.equals("200")){
								return null;
							}
							if (jsonChild.has("bookmarks")) {
								jsonChild = jsonChild.getJSONObject("bookmarks");

								JSONArray jarr = null;
								// When "bookmarks" exists, "items" is required. getString on each
								// item field throws on a missing key, and that ends in the null
								// return below.
								jarr = jsonChild.getJSONArray("items");
								int len = jarr.length();
								for (int i = 0; i < len; i++) {
									DplusProduct product = new DplusProduct();
									JSONObject son = jarr.getJSONObject(i);
									product.setTitle(son.getString("name"));
									// The bookmark id is stored in the token property. Callers
									// pass it back as markid to the detail calls.
									product.setToken(son.getString("id"));
									product.setComment(son.getString("comment"));
									productsList.add(product);
								}

							}
						 
					}
				} catch (JSONException e) {
					
					e.printStackTrace();
					return null;
				}
				return productsList;
			}
		}
	}

	/**
	 * Loads the totals for one bookmark (markid as "rid") over startDay..endDay with timeType
	 * "all". Each item is read according to the reply's showType. Returns null only on signature
	 * or transport failure, otherwise the items parsed before any JSON error.
	 */
	public ArrayList<FenxiEvent> getBookmarksDetail(String proId,String markid,String startDay,String endDay) throws IOException {
		String url_prefix = context.getString(R.string.conf_purl_dplus);
 		
		url_prefix += "data/?modules=bookmarks";
		
		
		
		String seconds = "" + (new Date().getTime() / 1000);
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("version", context.getString(R.string.conf_trans_version_dplus));
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String device_id = tm.getDeviceId();
		params.put("udid", device_id);
		params.put("os", team);
		params.put("t", seconds);
		params.put("token", StatusManager.current_user.getToken());
		params.put("id", proId);
		params.put("rid", markid);
		params.put("timeType", "all");
		params.put("st", startDay);
		params.put("et", endDay);
		params.put("limit", "50");
		
		String signature = DataSign.generateSignaturemd5(params,
				StatusManager.current_user.getToken());
		List<NameValuePair> new_params = new ArrayList<NameValuePair>();
		for (String key : params.keySet()) {
			new_params.add(new BasicNameValuePair(key, params.get(key)));
		}
		new_params.add(new BasicNameValuePair("sign", signature));
		if (signature == null) {
			
			DataLog.error("getBookmarksDetail signature error");
			return null;
		} else {

			String info = DataNetUtils.getJsonDataFromServerByPost(url_prefix,	new_params);
			DataLog.debug("getBookmarksDetail response+++: " + info);
			if (info == null || info.length() == 0) {
				DataLog.error("getBookmarksDetail error");
				return null;
			} else {
				//--- process data ---//
				JSONObject json, jsonChild;
 				if (info.startsWith("\ufeff")) {
 					info = info.substring(1);
 				}
 				ArrayList<FenxiEvent> productsList = new ArrayList<FenxiEvent>();
				try {
					json = new JSONObject(info);
					if (json.has("data")) {
						jsonChild = json.getJSONObject("data");
						 
							if (jsonChild.has("bookmarks")) {
								jsonChild = jsonChild.getJSONObject("bookmarks");

								JSONArray jarr = null;
								jarr = jsonChild.getJSONArray("items");
								// Overwrites the shared StatusManager.book_showtype on every call,
								// and getBookmarksCharDetail writes it too. Whatever reads it
								// later sees the last reply of either method.
								StatusManager.book_showtype = jsonChild.getString("showType") ;//max  sum  min  avg  count_distinct
								int len = jarr.length();
								for (int i = 0; i < len; i++) {
									FenxiEvent product = new FenxiEvent();
									JSONObject son = jarr.getJSONObject(i);
									// For the single-value show types, only "general" carries
									// data, and unique and average are fixed at "0".
									// count_distinct keeps the item's name and key, while sum,
									// max, min and avg get a fixed label as both name and key.
									// Example: showType "max" with item {"max":"42"} gives general
									// "42", unique "0", average "0".
									if(StatusManager.book_showtype.equals("count_distinct")){
										product.setGeneral(son.getString("count_distinct"));
										product.setUnique("0");
										product.setAverage("0");
										product.setEventName(son.getString("name"));
										product.setEventKey(son.getString("key"));
									}else if(StatusManager.book_showtype.equals("sum")){
										product.setGeneral(son.getString("sum"));
										product.setUnique("0");
										product.setAverage("0");
										product.setEventName("累计值");
										product.setEventKey("累计值");
									}else if(StatusManager.book_showtype.equals("max")){
										product.setGeneral(son.getString("max"));
										product.setUnique("0");
										product.setAverage("0");
										product.setEventName("最大值");
										product.setEventKey("最大值");
									}else if(StatusManager.book_showtype.equals("min")){
										product.setGeneral(son.getString("min"));
										product.setUnique("0");
										product.setAverage("0");
										product.setEventName("最小值");
										product.setEventKey("最小值");
									}else if(StatusManager.book_showtype.equals("avg")){
										product.setGeneral(son.getString("avg"));
										product.setUnique("0");
										product.setAverage("0");
										product.setEventName("平均值");
										product.setEventKey("平均值");
									}else{
										// Any other showType, including an unexpected value, falls
										// back to pv/uv/avg. Those keys must then all be present
										// or the item throws.
										product.setGeneral(son.getString("pv"));
										product.setUnique(son.getString("uv"));
										product.setAverage(son.getString("avg"));
										product.setEventName(son.getString("name"));
										product.setEventKey(son.getString("key"));
									}
								
									
									productsList.add(product);
								}

							}
						 
					}
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
				return productsList;
			}
		}
	}

/**
 * Same module as getBookmarksDetail, but it requests a time series. daytype becomes timeType and
 * searchkey narrows the data, so each item is one date's value. It shares the show-type rules and
 * the partial-list-on-error behaviour.
 */
public ArrayList<FenxiEvent> getBookmarksCharDetail(String proId,String markid,
   String daytype,String startDay,String endDay,String searchkey) throws IOException {
	
	
		String url_prefix = context.getString(R.string.conf_purl_dplus);

		url_prefix += "data/?modules=bookmarks";

		String seconds = "" + (new Date().getTime() / 1000);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("version",
				context.getString(R.string.conf_trans_version_dplus));
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String device_id = tm.getDeviceId();
		params.put("udid", device_id);
		params.put("os", team);
		params.put("t", seconds);
		params.put("token", StatusManager.current_user.getToken());
		
		params.put("id", proId);
		params.put("rid", markid);
		params.put("searchkey", searchkey);
		
		params.put("timeType", daytype);
		
		params.put("st", startDay);
		params.put("et", endDay);
		String signature = DataSign.generateSignaturemd5(params,
				StatusManager.current_user.getToken());
		List<NameValuePair> new_params = new ArrayList<NameValuePair>();
		for (String key : params.keySet()) {
			new_params.add(new BasicNameValuePair(key, params.get(key)));
		}
		new_params.add(new BasicNameValuePair("sign", signature));
		if (signature == null) {

			DataLog.error("getBookmarksCharDetail signature error");
			return null;
		} else {

			String info = DataNetUtils.getJsonDataFromServerByPost(url_prefix,
					new_params);
			DataLog.debug("getBookmarksCharDetail response+++: " + info);
			if (info == null || info.length() == 0) {
				DataLog.error("getBookmarksCharDetail error");
				return null;
			} else {
				// --- process data ---//
				JSONObject json, jsonChild;
				if (info.startsWith("\ufeff")) {
					info = info.substring(1);
				}
				ArrayList<FenxiEvent> productsList = new ArrayList<FenxiEvent>();
				try {
					json = new JSONObject(info);
					if (json.has("data")) {
						jsonChild = json.getJSONObject("data");

						if (jsonChild.has("bookmarks")) {
							jsonChild = jsonChild.getJSONObject("bookmarks");

							JSONArray jarr = null;
							jarr = jsonChild.getJSONArray("items");
							 // Rewrites the shared book_showtype as well, so whichever detail call
							 // ran last decides how later screens read it.
							 StatusManager.book_showtype = jsonChild.getString("showType") ;//max  sum  min  avg  count_distinct
							int len = jarr.length();
							for (int i = 0; i < len; i++) {
								FenxiEvent product = new FenxiEvent();
								JSONObject son = jarr.getJSONObject(i);
								// The date is read before the value, so an item without "date"
								// aborts the loop before any value is stored for it.
								product.setEventName(son.getString("date"));
								
								
								if(StatusManager.book_showtype.equals("count_distinct")){
									product.setGeneral(son.getString("count_distinct"));
									product.setUnique("0");
									product.setAverage("0");
								}else if(StatusManager.book_showtype.equals("sum")){
									product.setGeneral(son.getString("sum"));
									product.setUnique("0");
									product.setAverage("0");
								}else if(StatusManager.book_showtype.equals("max")){
									product.setGeneral(son.getString("max"));
									product.setUnique("0");
									product.setAverage("0");
								}else if(StatusManager.book_showtype.equals("min")){
									product.setGeneral(son.getString("min"));
									product.setUnique("0");
									product.setAverage("0");
								}else if(StatusManager.book_showtype.equals("avg")){
									product.setGeneral(son.getString("avg"));
									product.setUnique("0");
									product.setAverage("0");
								}else{
									product.setGeneral(son.getString("pv"));
									product.setUnique(son.getString("uv"));
									product.setAverage(son.getString("avg"));
								}
								productsList.add(product);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return productsList;
			}
		}
	}
	/**
	 * Loads pv/uv/avg trend totals per event for startDay..endDay. JSONException is declared, but
	 * parse errors are caught inside and yield the events read so far. Null comes only from a
	 * failed signature or an empty reply.
	 */
	public ArrayList<FenxiEvent> getEventsDetail(String proId,String startDay,String endDay) throws IOException, JSONException {
		String url_prefix = context.getString(R.string.conf_purl_dplus);
 		
		url_prefix += "data/?modules=trendevents";
		
		
		
		String seconds = "" + (new Date().getTime() / 1000);
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("version", context.getString(R.string.conf_trans_version_dplus));
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String device_id = tm.getDeviceId();
		params.put("udid", device_id);
		params.put("os", team);
		params.put("t", seconds);
		params.put("token", StatusManager.current_user.getToken());
		params.put("id", proId);
		params.put("st", startDay);
		params.put("et", endDay);
		
		
		String signature = DataSign.generateSignaturemd5(params,
				StatusManager.current_user.getToken());
		List<NameValuePair> new_params = new ArrayList<NameValuePair>();
		for (String key : params.keySet()) {
			new_params.add(new BasicNameValuePair(key, params.get(key)));
		}
		new_params.add(new BasicNameValuePair("sign", signature));
		if (signature == null) {
			
			DataLog.error("getEventList signature error");
			return null;
		} else {

			String info = DataNetUtils.getJsonDataFromServerByPost(url_prefix,	new_params);
			DataLog.debug("getEventList response+++: " + info);
			if (info == null || info.length() == 0) {
				DataLog.error("getEventList error");
				return null;
			} else {
				//--- process data ---//
				JSONObject json, jsonChild;
 				if (info.startsWith("\ufeff")) {
 					info = info.substring(1);
 				}
 				ArrayList<FenxiEvent> productsList = new ArrayList<FenxiEvent>();
				try {
					json = new JSONObject(info);
					if (json.has("data")) {
						jsonChild = json.getJSONObject("data");
						 
							if (jsonChild.has("data")) {
								JSONArray jsvalue = jsonChild.getJSONArray("data");
								int len = jsvalue.length();
								for (int i = 0; i < len; i++) {
									// The cast requires each element of data.data to be a JSON
									// object.
									JSONObject jsEvent = (JSONObject) jsvalue.get(i);
									FenxiEvent event = new FenxiEvent();
									// Elements without "key" are skipped. An element that has
									// "key" must also have pv, uv and avg, or parsing stops at
									// that element.
									if (jsEvent.has("key")) {
										
										String strEvent = jsEvent.getString("key");
										event.setEventName(strEvent); 
										event.setGeneral(jsEvent.getString("pv"));
										event.setUnique(jsEvent.getString("uv"));
										event.setAverage(jsEvent.getString("avg"));
										productsList.add(event);
									}
								}

							}
						 
					}
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
				return productsList;
			}
		}
	}

	/**
	 * Runs the "segmentation" function for one event. time_type is sent as both "on" and
	 * "order_by", and up to 255 rows come back. Each row becomes a FenxiEvent named by its "key",
	 * with general, unique and average taken from positions 0, 1 and 2 of its "value" array.
	 */
	public ArrayList<FenxiEvent> getEventsDetailList(String proId,String strEvent,String time_type,String startDay,String endDay) throws IOException {
		String url_prefix = context.getString(R.string.conf_purl_dplus);
		
		url_prefix += "data/?modules=apiload";
		
		
		
		String seconds = "" + (new Date().getTime() / 1000);
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("version", context.getString(R.string.conf_trans_version_dplus));
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String device_id = tm.getDeviceId();
		params.put("udid", device_id);
		params.put("os", team);
		params.put("t", seconds);
		params.put("token", StatusManager.current_user.getToken());
		params.put("id", proId);
		params.put("function_value", "segmentation");
		
		params.put("on", time_type);
		params.put("type", "all");
		params.put("limit", "255");
		params.put("from_date", startDay);
		params.put("to_date", endDay);	
		params.put("event_name", strEvent);
		params.put("order_by", time_type);
		
		String signature = DataSign.generateSignaturemd5(params,
				StatusManager.current_user.getToken());
		List<NameValuePair> new_params = new ArrayList<NameValuePair>();
		for (String key : params.keySet()) {
			new_params.add(new BasicNameValuePair(key, params.get(key)));
		}
		new_params.add(new BasicNameValuePair("sign", signature));
		if (signature == null) {
			
			DataLog.error("getEventList signature error");
			 
			return null;
		} else {
			
			String info = DataNetUtils.getJsonDataFromServerByPost(url_prefix,	new_params);
			DataLog.debug("getEventList response+++: " + info);
			if (info == null || info.length() == 0) {
				DataLog.error("getEventList error");
				 
				return null;
			} else {
				//--- process data ---//
				JSONObject json, jsonChild;
 				if (info.startsWith("\ufeff")) {
 					info = info.substring(1);
 				}
 				ArrayList<FenxiEvent> productsList = new ArrayList<FenxiEvent>();
				try {
					json = new JSONObject(info);
					if (json.has("data")) {
						jsonChild = json.getJSONObject("data");
						 
							if (jsonChild.has("apiload")) {
								JSONObject jsonChild2 = jsonChild.getJSONObject("apiload");
								
								if(jsonChild2.has("values")){
									
									JSONArray jsonDa = jsonChild2.getJSONArray("values");
									int len = jsonDa.length();
									for (int i = 0; i < len; i++) {
										
										FenxiEvent event = new FenxiEvent();
										
										JSONObject jsonObEve = jsonDa.getJSONObject(i);
										
										// A row whose "value" is missing or has fewer than three
										// entries gets "0" for all three fields and is still
										// listed. For example, value [5, 3] throws at get(2), so
										// general and unique are reset to "0" as well.
										try {
											JSONArray jsonOb = jsonObEve.getJSONArray("value");
											event.setGeneral(jsonOb.get(0).toString());
											event.setUnique(jsonOb.get(1).toString());
											event.setAverage(jsonOb.get(2).toString());
										} catch (JSONException e) {
											event.setGeneral("0");
											event.setUnique("0");
											event.setAverage("0");
										}
										// "key" is read outside the inner try. A row without it
										// reaches the outer catch and ends the list there.
										event.setEventName(jsonObEve.getString("key"));
										
										productsList.add(event);
										
									}
								}

							}
						 
					}
				} catch (Exception e) {
					 
					// This catch takes any Exception, not only JSONException, and returns the
					// values read so far.
					e.printStackTrace();
				}
				return productsList;
			}
		}
	}
	
	/**
	 * Lists up to 50 funnels of a project from the loadFunnel module. Any status other than "200",
	 * or any JSON error, returns null. Each funnel's id goes into the token property and its
	 * period into the comment property.
	 */
	public ArrayList<DplusProduct> getFunnelsList(String proId) throws IOException {
		String url_prefix = context.getString(R.string.conf_purl_dplus);
 		
		url_prefix += "data/?modules=loadFunnel";
		
		
		String seconds = "" + (new Date().getTime() / 1000);
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("version", context.getString(R.string.conf_trans_version_dplus));
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String device_id = tm.getDeviceId();
		params.put("udid", device_id);
		params.put("os", team);
		params.put("t", seconds);
		params.put("token", StatusManager.current_user.getToken());
		params.put("id", proId);
		params.put("limit", "50");
		
		String signature = DataSign.generateSignaturemd5(params,
				StatusManager.current_user.getToken());
		List<NameValuePair> new_params = new ArrayList<NameValuePair>();
		for (String key : params.keySet()) {
			new_params.add(new BasicNameValuePair(key, params.get(key)));
		}
		new_params.add(new BasicNameValuePair("sign", signature));
		if (signature == null) {
			
			DataLog.error("getBookmarksList signature error");
			return null;
		} else {

			String info = DataNetUtils.getJsonDataFromServerByPost(url_prefix,	new_params);
			DataLog.debug("getBookmarksList response+++: " + info);
			if (info == null || info.length() == 0) {
				DataLog.error("getBookmarksList error");
				return null;
			} else {
				//--- process data ---//
				JSONObject json, jsonChild;
 				if (info.startsWith("\ufeff")) {
 					info = info.substring(1);
 				}
 				ArrayList<DplusProduct> productsList = new ArrayList<DplusProduct>();
				try {
					json = new JSONObject(info);
					if (json.has("data")) {
						jsonChild = json.getJSONObject("data");
						 
							String statusCode;
							statusCode = jsonChild.getString("status");
							if(!statusCode.equals("200")){
								return null;
							}
							if (jsonChild.has("loadFunnel")) {
								jsonChild = jsonChild.getJSONObject("loadFunnel");

								JSONArray jarr = null;
								// When "loadFunnel" exists, "items" is required. A missing name,
								// id or period in any item discards the whole list.
								jarr = jsonChild.getJSONArray("items");
								int len = jarr.length();
								for (int i = 0; i < len; i++) {
									DplusProduct product = new DplusProduct();
									JSONObject son = jarr.getJSONObject(i);
									product.setTitle(son.getString("name"));
									product.setToken(son.getString("id"));
									product.setComment(son.getString("period"));
									productsList.add(product);
								}

							}
						 
					}
				} catch (JSONException e) {
					
					e.printStackTrace();
					return null;
				}
				return productsList;
			}
		}
	}
	
	
	/**
	 * Loads the steps of funnel funnelid over startDay..endDay. Each step gives its name, two
	 * transform values and its uv count. On a non-200 status the server message, or a fixed
	 * fallback text, is stored as the user's error and null is returned.
	 */
	public ArrayList<FenxiEvent> getFunnelsDetail(String proId,String funnelid,String startDay,String endDay) throws IOException {
		String url_prefix = context.getString(R.string.conf_purl_dplus);
 		
		url_prefix += "data/?modules=loadFunnelStepSum";
		
		String seconds = "" + (new Date().getTime() / 1000);
		DataLog.debug(url_prefix);
		
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("version", context.getString(R.string.conf_trans_version_dplus));
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String device_id = tm.getDeviceId();
		params.put("udid", device_id);
		params.put("os", team);
		params.put("t", seconds);
		params.put("token", StatusManager.current_user.getToken());
		params.put("id", proId);
		params.put("fid", funnelid);
		params.put("timeType", "all");
		params.put("st", startDay);
		params.put("et", endDay);
		params.put("limit", "50");
		String signature = DataSign.generateSignaturemd5(params,
				StatusManager.current_user.getToken());
		List<NameValuePair> new_params = new ArrayList<NameValuePair>();
		for (String key : params.keySet()) {
			new_params.add(new BasicNameValuePair(key, params.get(key)));
		}
		new_params.add(new BasicNameValuePair("sign", signature));
		if (signature == null) {
			
			DataLog.error("getFunnelsDetail signature error");
			return null;
		} else {

			String info = DataNetUtils.getJsonDataFromServerByPost(url_prefix,	new_params);
			DataLog.debug("getFunnelsDetail response+++: " + info);
			if (info == null || info.length() == 0) {
				DataLog.error("getFunnelsDetail error");
				return null;
			} else {
				//--- process data ---//
				JSONObject json, jsonChild;
 				if (info.startsWith("\ufeff")) {
 					info = info.substring(1);
 				}
 				ArrayList<FenxiEvent> productsList = new ArrayList<FenxiEvent>();
				try {
					json = new JSONObject(info);
					if (json.has("data")) {
						jsonChild = json.getJSONObject("data");
						 
							String statusCode;
							statusCode = jsonChild.getString("status");
							if(!statusCode.equals("200")){
								// getString throws when "msg" is absent. Control then skips the
								// error text, and the catch returns the empty list instead of
								// null.
								String msg = jsonChild.getString("msg");
								// An empty message falls back to the fixed text, so the user
								// always sees some error when a message field exists.
								if(msg!=null&&msg.length()>0){
									StatusManager.current_user.setErrorInfomation(msg);
								}else{
									StatusManager.current_user.setErrorInfomation("获取失败!");
								}
								return null;
							}
							if (jsonChild.has("loadFunnelStepSum")) {
								jsonChild = jsonChild.getJSONObject("loadFunnelStepSum");

								JSONArray jarr = null;
								jarr = jsonChild.getJSONArray("items");
								int len = jarr.length();
								for (int i = 0; i < len; i++) {
									FenxiEvent product = new FenxiEvent();
									JSONObject son = jarr.getJSONObject(i);
									product.setEventName(son.getString("name"));
									// transform_0 and transform_1 go to the two funnel percentage
									// fields, and the step's uv becomes "general".
									product.setFunnel_per0(son.getString("transform_0"));
									product.setFunnel_per1(son.getString("transform_1"));
									product.setGeneral(son.getString("uv"));
									
									productsList.add(product);
								}

							}
						 
					}
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
				return productsList;
			}
		}
	}
	
	
	
	
	/**
	 * Returns a cached copy of the image at url from the app cache directory, downloading it only
	 * when no cached copy exists. Returns null when the download yields no bitmap. A url without
	 * any "." makes substring(-1) throw before anything else runs.
	 */
	private File downloadImage(String url) throws IOException {
		File cacheDir = context.getCacheDir();
		String cachePath = cacheDir.getPath();
		// Name = MD5 of the whole url + the url's text from its last ".". For example,
		// "…/logo.png" gives "<md5>.png", so one url always maps to the same cache file.
		String filename = DataMD5.getMD5(url) + url.substring(url.lastIndexOf("."));
		File dest = new File(cachePath, filename);
		// An existing file is returned as is, without any network call and without a check of its
		// contents.
		if (dest.exists()) {
			DataLog.debug("file.exists");
			return dest;
		}
		Bitmap image_bmp = DataNetUtils.getImageDataFromServerByGet(url);
		if (image_bmp == null) {
			DataLog.debug("bmp == null");
			return null;
		}
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(dest);
			// Always encodes as PNG at quality 100, whatever extension the name carries. PNG is
			// lossless, so the quality value has no effect on it.
			image_bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
		} catch (FileNotFoundException e) {
			// On FileNotFoundException the method only logs and still returns dest. Other
			// IOExceptions from flush or close reach the caller.
			e.printStackTrace();
		} finally {
			// close runs in finally so the stream is released on both paths. fOut stays null when
			// the constructor fails.
			if (fOut != null) {
				fOut.close();
			}
		}
		return dest;
	}
	
}
