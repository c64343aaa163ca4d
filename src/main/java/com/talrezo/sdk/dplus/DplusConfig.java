/*
 * Holds the SDK's property key names and mode codes, and forwards settings to SdkSettings.
 * setToken is the initialiser: it stores the context that Dplus and EventSender read. On a new or
 * changed token it also sets up SdkSettings, records the first init time and gathers device
 * properties such as version, brand, model, type, OS and screen size. It then opens a new session
 * id and, if an initial view time is stored, hands the device properties to SdkSettings. Calling
 * setToken again with the same token only replaces the context.
 */
package com.talrezo.sdk.dplus;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;

public class DplusConfig {

    // Send Model 数据发送模式
    public static final int START_SEND_MODEL = 101;

    /**
     * With START_SEND_MODEL, EventSender sends as soon as it is created; with this or any other
     * value, the first send waits sendInterval.
     */
    public static final int INTERVAL_SEND_MODEL = 102;

    public static final String DISTINCT_ID = "distinct_id";
    public static final String CHANNEL = "channel";
    public static final String LIB = "ali_lib";
    public static final String VPPVERSION = "app_version";
    public static final String DEVICE_BRAND = "device_brand";
    public static final String SCREENHEIGHT = "screen_height";
    public static final String SCREENWIDTH = "screen_width";
    public static final String DEVICE_TYPE = "device_type";
    public static final String OS_CODE = "os_version";
    public static final String DEVICE_VERSION = "device_version";
    public static final String INITIAL_VIEW_TIME = "initial_view_time";
    public static final String IP = "ip";
    public static final String WIFI = "wifi";
    public static final String TAGS = "tags";
    /**
     * Package-visible and written on every setToken call, even when the token is unchanged.
     */
    static Context context;
    // 发送模式 全网/wifi
    public static final int SEND_MODEL_ALLNET = 201;
    public static final int SEND_MODEL_WIFI = 202;

    /**
     * Accumulates across calls. setDeviceProperty merges into it, and setToken overwrites the
     * built-in keys it sets, replacing any caller values under those names.
     */
    private static HashMap deviceProperties = new HashMap();

    public static void setCacheEventCount(int cacheCount) {
        SdkSettings.setCacheEventCount(cacheCount);
    }

    public static void setChannel(String channel) {
        SdkSettings.setChannel(channel);
    }

    /**
     * The whole map is passed on each call, even when properties is null.
     */
    public static void setDeviceProperty(HashMap properties) {
        if (properties != null) {
            deviceProperties.putAll(properties);
        }
        SdkSettings.setDeviceProperties(deviceProperties);
    }

    public static void setSendInterval(int interval) {
        SdkSettings.setSendInterval(interval);
    }

    public static void setSendModel(int sendModel) {
        SdkSettings.setSendModel(sendModel);
    }

    public static void setSendNetModel(int sendNetModel) {
        SdkSettings.setSendNetModel(sendNetModel);
    }

    public static void setSession_timeout(int session_timeout) {
        SdkSettings.setSessionTimeout(session_timeout);
    }

    public static void setToken(Context context, String token) {
        DplusConfig.context = context;

        if (SdkSettings.token == null || !SdkSettings.token.equals(token)) {

            try {
                SdkSettings.setToken(token);

                SdkSettings.init(context);

                String time_init = Storage.getString(context, "init_time", null);

                // init_time is written only when absent, so later setToken calls keep the first
                // value that Dplus.onResume uses for session checks.
                if (time_init == null) {
                    time_init = "" + System.currentTimeMillis();
                    Storage.putString(context, "init_time", time_init);
                }

                String time_fisrt = Storage.getString(context, "initial_view_time", null);

                // A stored "0" is treated the same as an absent value.
                if (time_fisrt == null || time_fisrt.equals("0")) {
                    SdkSettings.recordInitialViewTime();
                }

                SdkSettings.debug("INITIAL_VIEW_TIME time_fisrt" + time_fisrt);
                // 应用版本
                deviceProperties.put(VPPVERSION, EventSender.getAppVersion(context));
                // 设备品牌
                deviceProperties.put(DEVICE_BRAND, android.os.Build.BRAND);
                // 设备型号
                deviceProperties.put(DEVICE_VERSION, android.os.Build.MODEL);
                // 设备类型
                deviceProperties.put(DEVICE_TYPE, EventSender.getDeviceType(context));
                // 设备平台
                deviceProperties.put(LIB, "android");
                // 设备系统版本
                deviceProperties.put(OS_CODE, android.os.Build.VERSION.RELEASE);

                // 设备屏幕高度
                deviceProperties.put(SCREENHEIGHT, EventSender.getScreenHeight(context));

                // 设备屏幕宽度
                deviceProperties.put(SCREENWIDTH, EventSender.getScreenWidth(context));

                SdkSettings.sessionId = Storage.newSessionId();

                String v = Storage.getString(context, "initial_view_time", "0");
                // parseLong throws on a non-numeric stored value. The catch below absorbs it, and
                // SdkSettings is then not given the device properties.
                Long initial_view_time = Long.parseLong(v);
                // Stored in seconds: for example, 1,500,000,000,000 ms becomes 1,500,000,000.
                deviceProperties.put(INITIAL_VIEW_TIME, initial_view_time
                        / 1000);

                // With no stored time (0), SdkSettings does not get the device properties here.
                if (initial_view_time > 0) {
                    SdkSettings.setDeviceProperties(
                            deviceProperties);
                }

            } catch (Exception e) {
                SdkSettings.debug("INITIAL_VIEW_TIME error");

            }


        }

    }

}
