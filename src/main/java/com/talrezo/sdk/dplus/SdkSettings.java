/*
 * Holds the SDK's settings as process-wide static fields. Setters only store a value, and other
 * classes read the fields directly: UploadThread reads sendNetModel, collectUrl and token on each
 * run, so a change applies to the next upload. init must run before recordInitialViewTime. Until
 * init, the context is null, so Storage keeps the time in memory instead of SharedPreferences.
 */
package com.talrezo.sdk.dplus;

import android.content.Context;
import android.util.Log;

import com.talrezo.dailydata.R;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * SDK的设置与运行状态
 */
class SdkSettings {
    private static final String TAG = "Dplus";

    // 当前处于前台的页面数
    static int activityCount = 0;
    // 会话超时, 单位秒
    static int sessionTimeout = 30;
    static String sessionId;
    static String channel;
    static String token;
    // 缓存事件数达到此值时写入缓存文件
    static int cacheEventCount = 3;
    // 发送间隔, 单位毫秒
    static int sendInterval = 10 * 1000;
    static int sendModel = DplusConfig.INTERVAL_SEND_MODEL;
    static int sendNetModel = DplusConfig.SEND_MODEL_ALLNET;
    // 数据收集地址, init时从资源读取
    static String collectUrl;

    private static String deviceInfo;
    private static Context context;

    /**
     * Concatenating with "" turns a null message into the text "null", so the log call never gets
     * a null string.
     */
    static void debug(String message) {
        Log.d(TAG, "" + message);
    }

    static void trace(String message) {
        Log.v(TAG, "" + message);
    }

    static void init(Context context) {
        // Only the application context is kept, so this static field never holds on to the
        // activity or service passed in.
        SdkSettings.context = context.getApplicationContext();
        collectUrl = context.getString(R.string.conf_purl_collect);
    }

    static void recordInitialViewTime() {
        Storage.putString(context, "initial_view_time", "" + System.currentTimeMillis());
    }

    /**
     * JSON object text of the device properties, or null when none were set.
     */
    static String getDeviceInfo() {
        return deviceInfo;
    }

    static void setDeviceProperties(HashMap properties) {
        // The map becomes JSON text here, once, so later changes to the caller's map are not
        // picked up until this is called again.
        deviceInfo = new JSONObject(properties).toString();
    }

    static void setCacheEventCount(int count) {
        cacheEventCount = count;
    }

    static void setChannel(String c) {
        channel = c;
    }

    /**
     * @param interval 发送间隔, 单位毫秒
     */
    static void setSendInterval(int interval) {
        sendInterval = interval;
    }

    static void setSendModel(int model) {
        sendModel = model;
    }

    static void setSendNetModel(int model) {
        sendNetModel = model;
    }

    /**
     * @param timeout 会话超时, 单位秒
     */
    static void setSessionTimeout(int timeout) {
        sessionTimeout = timeout;
    }

    static void setToken(String t) {
        token = t;
    }
}
