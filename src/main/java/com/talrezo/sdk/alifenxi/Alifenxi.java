/*
 * Static entry point for event tracking. track builds a property map from the Wi-Fi IP address,
 * the Wi-Fi connection state, the distinct id and an optional duration, merges the caller's
 * properties over it, and passes the result to eventTracker. timeEvent and track share the
 * timeEvents map, which times an event from its start until the next track call for it. The
 * identity is read and written through i under the key "distinc_id" using AlifenxiConfig.context,
 * and super property calls go straight to h.
 */
package com.talrezo.sdk.alifenxi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import java.util.HashMap;

public class Alifenxi
{

	private Alifenxi()
	{
	}
	public static final String DURATION = "duration";
	/**
	 * Created once when the class is first loaded, with whatever context AlifenxiConfig.setToken
	 * has stored by then, or null if it has not run. Later context changes do not reach it.
	 */
	private static b eventTracker = b.a(AlifenxiConfig.context);
	private static HashMap timeEvents = new HashMap();

	/**
	 * 重置唯一标识符并清除所有公用属性。
	 */
	public static void clear()
	{
		h.c("distinc_id");
		h.b();
	}

	/**
	 * 清除所有公用属性
	 *
	 */
	public static void clearSuperProperties()
	{
		h.b();
	}

	/**
	 * 返回唯一标识符
	 *
	 * @return 唯一标识符
	 */
	public static String getDistinctId()
	{
		return i.a(AlifenxiConfig.context, "distinc_id", b.c(AlifenxiConfig.context));
	}

	/**
	 * 返回公共字段集合
	 *
	 * @return 公共字段集合字符串
	 */
	public static String getSuperProperties()
	{
		return h.a();
	}

	/**
	 * 根据给定的属性名称查询公共属性
	 *
	 * @return 返回属性的值
	 */
	public static Object getSuperProperty(String name)
	{
		return h.b(name);
	}

	public static void identify(final String new_distinct_id)
	{
		i.b(AlifenxiConfig.context, "distinc_id", new_distinct_id);
	}

	/**
	 * 设置公共字段属性
	 */
	public static void registerSuperProperty(String name, Object value)
	{
		h.a(name, value);
	}

	public static void timeEvent(String eventName)
	{
		// Calling this again with the same name replaces the stored start time.
		timeEvents.put(eventName, System.currentTimeMillis());
	}

	public static void track(String eventName, HashMap properties)
	{
		HashMap eventProperties = new HashMap();
		Object ip = null;

		{


			Context context = AlifenxiConfig.context;
			if (context == null)
			{
				g.c("getIpAddress  ERROR: CONTEXT is NULL");
			} else
			{
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				android.net.wifi.WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				int ipAddress = wifiInfo.getIpAddress();
				ip = (ipAddress & 0xff) + "." + (0xff & ipAddress >> 8) + "." + (0xff & ipAddress >> 16) + "." + (ipAddress >>> 24);
			}
		}
		eventProperties.put(AlifenxiConfig.IP, ip);

		Object wifi = null;
		{
			Context context = AlifenxiConfig.context;
			if (context == null)
			{
				g.c("getWifiStatus  ERROR: CONTEXT is NULL");
			} else
			{
				ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				// The result is stored as the string "true" or "false"; a device with no Wi-Fi info
				// gives "false".
				android.net.NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				wifi = wifiInfo != null && wifiInfo.isConnected() ? "true" : "false";
			}
		}
		eventProperties.put(AlifenxiConfig.WIFI, wifi);

		eventProperties.put(AlifenxiConfig.DISTINCT_ID, getDistinctId());

		// The start time is removed once it is used, so only the first track after timeEvent gets
		// a duration, in milliseconds.
		if (timeEvents.containsKey(eventName))
		{
			eventProperties.put(DURATION, System.currentTimeMillis() - (Long) timeEvents.get(eventName));
			timeEvents.remove(eventName);
		}
		if (properties != null)
		{
			// Caller values are added last, so they overwrite ip, wifi, distinct_id or duration
			// when a key matches.
			eventProperties.putAll(properties);
		}
		eventTracker.a(eventName, eventProperties);
	}

	/**
	 * 删除公共字段属性
	 */
	public static void unregisterSuperProperty(String name)
	{
		h.a(name);

	}

}
