/*
 * Holds the property key names and send-mode codes for the analytics SDK, along with the context
 * and device properties it reports. setToken is the entry point. It stores the context that
 * Alifenxi reads and, when the token is new, passes the token and context to g and records a
 * first-init time once. It then fills deviceProperties with the app version, build brand and
 * model, phone or tablet type, OS release, screen size and first-init time, and hands the map to
 * g. The other setters pass their values straight to g.
 */
package com.talrezo.sdk.alifenxi;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import java.util.HashMap;

public class AlifenxiConfig
{
	/**
	 * 版本
	 */
	public static final String VPPVERSION = "app_version";
	/**
	 * 设备的品牌
	 */
	public static final String DEVICE_BRAND = "device_brand";
	/**
	 * 设备的型号
	 */
	public static final String DEVICE_VERSION = "device_version";
	/**
	 * 设备的类型（如：Phone/Tablet）
	 */
	public static final String DEVICE_TYPE = "device_type";
	/**
	 * 安装包的语言（如：Android）
	 */
	public static final String LIB = "ali_lib";
	/**
	 * 设备的操作系统版本（如：4.4.3）
	 */
	public static final String OS_CODE = "os_version";
	/**
	 * 设备的屏幕高（如：400）
	 */
	public static final String SCREENHEIGHT = "screen_height";
	/**
	 * 设备的屏幕宽（如：800）
	 */
	public static final String SCREENWIDTH = "screen_width";
	/**
	 * 网络状态
	 */
	public static final String WIFI = "wifi";
	/**
	 * 手机IP
	 */
	public static final String IP = "ip";
	/**
	 * 首次初始化时间
	 */
	public static final String INITIAL_VIEW_TIME = "initial_view_time";
	/**
	 * 应用启动时发送
	 */
	public static final int START_SEND_MODEL = 101;
	/**
	 * 时间间隔发送
	 */
	public static final int INTERVAL_SEND_MODEL = 102;
	/**
	 * 唯一标识符
	 */
	public static final String DISTINCT_ID = "distinct_id";
	/**
	 * Package-visible so that Alifenxi reads the same context. It stays null until setToken runs.
	 */
	static Context context;

	/**
	 * Shared across calls, so custom entries from setDeviceProperty survive setToken, while
	 * setToken overwrites the built-in keys with fresh values.
	 */
	private static HashMap deviceProperties = new HashMap();

	/**
	 * 设置缓存条数
	 */
	public static void setCacheEventCount(int count)
	{
		g.c(count);
	}

	public static void setDeviceProperty(HashMap map)
	{
		if (map != null)
		{
			// Caller entries overwrite existing keys. A null map still resends the current map.
			deviceProperties.putAll(map);
		}
		g.a(deviceProperties);
	}

	/**
	 * 设置发送间隔
	 */
	public static void setSendInterval(int interval)
	{
		g.b(interval);
	}

	/**
	 * 设置发送模式 (START_SEND_MODEL)应用启动时发送;(INTERVAL_SEND_MODEL)时间间隔发送
	 */
	public static void setSendModel(int model)
	{
		g.a(model);
	}

	/**
	 * 设置token并初始化设备属性
	 */
	public static void setToken(Context context, String token)
	{
		AlifenxiConfig.context = context;

		// Repeating the same token skips all setup; only the context above is updated.
		if (g.f == null || !g.f.equals(token))
		{
			g.a(token);
			g.a(context);
			// The init time is written only when absent, so later token changes keep the first
			// recorded time.
			if (i.a(context, "init_time", null) == null)
			{
				i.b(context, "init_time", "" + System.currentTimeMillis());
			}

			deviceProperties.put(VPPVERSION, b.b(context));
			deviceProperties.put(DEVICE_BRAND, android.os.Build.BRAND);
			deviceProperties.put(DEVICE_VERSION, android.os.Build.MODEL);
			{

				String device_type = null;
				if (context == null)
				{
					g.c("getDeviceType  ERROR: CONTEXT is NULL");
				} else
				{
					TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					int phoneType = telephonyManager.getPhoneType();
					// A device without a phone radio is reported as Tablet.
					if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
					{
						device_type = "Tablet";
					} else
					{
						device_type = "Phone";
					}
				}
				deviceProperties.put(DEVICE_TYPE, device_type);
			}
			deviceProperties.put(LIB, "android");
			deviceProperties.put(OS_CODE, android.os.Build.VERSION.RELEASE);

			{
				// Height, and width below, stay 0 when the context is null.
				int defaultDisplay_height = 0;
				Display defaultDisplay = null;
				if (context == null)
				{
					g.c("getScreenHeight  ERROR: CONTEXT is NULL");
				} else
				{
					WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					defaultDisplay = windowManager.getDefaultDisplay();
					defaultDisplay_height = defaultDisplay.getHeight();
				}
				deviceProperties.put(SCREENHEIGHT, defaultDisplay_height);

			}

			{
				int defaultDisplay_width = 0;

				if (context == null)
				{
					g.c("getScreenWidth  ERROR: CONTEXT is NULL");
				} else
				{
					WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					Display defaultDisplay = windowManager.getDefaultDisplay();
					defaultDisplay_width = defaultDisplay.getWidth();
				}
				deviceProperties.put(SCREENWIDTH, defaultDisplay_width);

			}
			try
			{
				// A missing or non-numeric init_time is ignored, which leaves any earlier
				// INITIAL_VIEW_TIME in the map.
				deviceProperties.put(INITIAL_VIEW_TIME, Long.parseLong(i.a(context, "init_time", null)));
			} catch (Exception exception)
			{
			}
			g.a(deviceProperties);
		}
	}
}
