/*
 * Signs request parameters in two ways. Both signing methods sort the map's keys, join them as
 * key=URL-encoded-value with '&', and save that string in the static partStr, which
 * getHttpRequestStr returns until the next signing call. generateSignature returns the hex
 * HMAC-SHA1 of the string under the given secret. generateSignaturemd5 appends the secret and
 * returns DataMD5.getMD5 of the result.
 */
package com.talrezo.dailydata.utils;

import com.talrezo.dailydata.R;
import com.talrezo.dailydata.manager.Director;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public class DataSign{
	private static String partStr;
	
	/**
	 * The team string resource followed by a fixed suffix.
	 */
	public static String getKey(){
		String team = Director.getApplicationContext().getResources().getString(R.string.sign_team);
		String  secret = "_SIGN_SECRET_PLACEHOLDER";
		return team+secret;
	}
	
	/**
	 * 按key排序拼接参数并计算HmacSHA1签名
	 * @param params
	 * @param oauthTokenSecret
	 * @return
	 */
	public static String generateSignature(HashMap<String, String> params, String oauthTokenSecret) {
		
		// Keys sort in String order, which is case-sensitive with uppercase first; {b=2, a="x y"}
		// joins to "a=x+y&b=2", and the rewrite below turns it into "a=x%20y&b=2".
		Object[] key = params.keySet().toArray();     //对MAP的key排序         
		Arrays.sort(key);
		String text = "";
		for(int i=0;i<key.length;i++)                            
		{
			String attValue = params.get(key[i]);
			DataLog.debug("key :  "+key[i]+" , value:  "+attValue);
			// A null value aborts with null before partStr is written, so getHttpRequestStr still
			// returns the previous call's string.
			if(attValue == null){
				return null;
			}
			if(i!=0){
				text += "&";
			}
			text += key[i];
			text += "=";
			try {
				text += URLEncoder.encode(attValue,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		// URLEncoder writes spaces as '+' and leaves '*' raw; these rewrites give %20 and %2A,
		// while a literal '+' was already %2B.
		text = text.replace("*","%2A").replace("+","%20");
		partStr = text;
		String signature = hmacSha1(text, oauthTokenSecret);
		
		DataLog.debug("signature :  "+signature);
		return signature;
	}
	
	
	public static String getHttpRequestStr(){
		return partStr;
	}

	static String hmacSha1(String value, String key) {
		String type = "HmacSHA1";
		String str_sha1 = null;
		try {
			// Key and value bytes use the platform default charset; the 20-byte MAC hex-encodes to
			// 40 characters, and any failure is printed and returns null.
			byte[] bytes = key.getBytes();
			SecretKeySpec secret = new SecretKeySpec(bytes, type);
			Mac mac = Mac.getInstance(type);
			mac.init(secret);
			byte[] rawHmac = mac.doFinal(value.getBytes());
			byte[] hexBytes = new Hex().encode(rawHmac);
			
			str_sha1 = new String(hexBytes,"UTF-8");
			
		} catch (NoSuchAlgorithmException e) {
			System.out.println(e);
		} catch (Exception e) {
			System.out.println(e);
		}
		return str_sha1;
	}
	
	public static String getKeyDplus(){
		return Director.getApplicationContext().getResources().getString(R.string.sign_team_dplus);
	}
	
	
	public static String generateSignaturemd5(HashMap<String, String> params, String oauthTokenSecret) {
		
		Object[] key = params.keySet().toArray();     //对MAP的key排序         
		Arrays.sort(key);
		String text = "";
		for(int i=0;i<key.length;i++)                            
		{
			String attValue = params.get(key[i]);
			DataLog.debug("key :  "+key[i]+" , value:  "+attValue);
			if(attValue == null){
				return null;
			}
			if(i!=0){
				text += "&";
			}
			text += key[i];
			text += "=";
			try {
				text += URLEncoder.encode(attValue,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		// Here partStr is saved before the '*' and '+' rewrite, so for values with spaces or '*'
		// it differs from the hashed text.
		partStr = text;
		text = text.replace("*","%2A").replace("+","%20");
		// The secret is appended with no separator, so "a=1" with secret s hashes "a=1s".
		text += oauthTokenSecret;
		text = DataMD5.getMD5(text);
		DataLog.debug("signature :  "+text);
		return text;
	}
	
	
}
