/*
 * Owns the background HandlerThread and the EventMessageHandler that buffer, persist and upload
 * events, plus static helpers that read device state from a Context. enqueueEvent stamps the event
 * time, wraps the properties under the event name as JSON and posts them as message 1001. On
 * creation, the handler either gets message 1002 at once or a FirstSendTask after sendInterval,
 * depending on the send model. buildUploadPayload joins the cached file contents with device info
 * into one JSON object. The static context set in create is shared with EventMessageHandler and
 * readCache.
 */
package com.talrezo.sdk.dplus;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理事件缓存、持久化到本地、定时发送数据
 */
class EventSender {
    /**
     * Checked only in the constructor, where it is still true, so the else branch there always
     * posts the first send.
     */
    private boolean firstSend = true;
    /**
     * EventMessageHandler reads this to skip file flushes and new uploads while it is true.
     */
    boolean uploading = false;
    Handler handler;
    /**
     * Overwritten by each create call and shared by every instance.
     */
    static Context context;

    static EventSender create(Context context) {
        EventSender.context = context;
        return new EventSender();
    }

    private EventSender() {
        // Each sender starts its own thread. All handler messages run on it one at a time, which
        // keeps the Storage updates to event_info and event_count in order.
        HandlerThread uploadThread = new HandlerThread("CNZZ_HANDLER");
        uploadThread.start();
        handler = new EventMessageHandler(this, uploadThread.getLooper());
        // 自动触发发送数据
        if (SdkSettings.sendModel == DplusConfig.START_SEND_MODEL) {
            handler.sendMessage(handler.obtainMessage(1002));
        }
        // 判断开始发送数据
        else if (firstSend) {
            handler.postDelayed(new FirstSendTask(this),
                    SdkSettings.sendInterval);
            firstSend = false;
        }
    }

    /**
     * A null or blank name is logged and dropped. The properties map is changed in place by adding
     * time, which overrides any caller key named time.
     */
    final void enqueueEvent(String eventName, HashMap properties) {
        if (eventName == null || eventName.trim().equals("")) {
            SdkSettings.debug(" ERROR: EVENT NAME is NULL");
            return;
        }
        if (properties == null) {
            properties = new HashMap();
        }
        // 添加事件发生时间
        properties.put("time", System.currentTimeMillis());

        JSONObject eventMessage = new JSONObject();
        try {
            // The message has the event name as its only key, for example
            // {"click":{...properties...}}.
            eventMessage.put(eventName, new JSONObject(SuperProperties.toJsonString(properties)));
            handler.sendMessage(handler.obtainMessage(1001, eventMessage));
        } catch (JSONException e) {
            SdkSettings.debug(e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns null when device info is missing, the cache file is absent or empty, or the JSON
     * cannot be parsed. Otherwise it returns {"device":{...},"event":[...]}. The cache file is
     * read here but not deleted.
     */
    final String buildUploadPayload() {
        String deviceInfo = SdkSettings.getDeviceInfo();
        String payload = null;
        if (deviceInfo != null) {
            try {
                String dataListStr = readCache();
                if (dataListStr != null && dataListStr.length() != 0) {
                    // Events are stored as "{...},{...},", so the last comma is cut and brackets
                    // are added: "{a},{b}," becomes "[{a},{b}]".
                    if (dataListStr.endsWith(",")) {
                        dataListStr = dataListStr.substring(0, dataListStr.length() - 1);
                    }
                    JSONObject data = new JSONObject();
                    data.put("device", new JSONObject(deviceInfo));
                    data.put("event", new JSONArray("[" + dataListStr + "]"));
                    payload = data.toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return payload;
    }

    public static String getAppVersion(Context context) {
        String versionName = null;
        if (context == null) {
            SdkSettings.debug("getAppVerion  ERROR: CONTEXT is NULL");
        } else {
            try {
                versionName = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                SdkSettings.debug(" ERROR: APP VERSION is NULL");
            }
        }
        return versionName;
    }

    private static String readCache() {
        try {
            FileInputStream in = null;
            try {
                in = context.openFileInput("alifenxi_predata");
            } catch (FileNotFoundException ex) {
                return null;
            }
            try {
                // Reads the whole file in 1 KB chunks, and out.toString decodes the bytes with the
                // platform default charset.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int len = 0;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.close();
                in.close();
                return out.toString();
            } catch (IOException e) {
                SdkSettings.debug(e.getMessage());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static String getImei(Context context) {
        if (context == null) {
            SdkSettings.debug("getIMEI  ERROR: CONTEXT is NULL");
            return null;
        } else {
            TelephonyManager phoneMgr = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            return phoneMgr.getDeviceId();
        }
    }

    public static String getIpAddress(Context context) {
        if (context == null) {
            SdkSettings.debug("getIpAddress  ERROR: CONTEXT is NULL");
            return null;
        } else {
            WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress(); // 获取整型IP
            return (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "."
                    + ((ipAddress >> 16) & 0xFF) + "." + (ipAddress >>> 24);
        }
    }

    public static String getDeviceType(Context context) {
        if (context == null) {
            SdkSettings.debug("getDeviceType  ERROR: CONTEXT is NULL");
            return null;
        }
        String type;
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Any device that reports no phone radio type counts as a tablet.
        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            type = "Tablet";
        } else {
            type = "Phone";
        }
        return type;
    }

    public static int getScreenWidth(Context context) {
        if (context == null) {
            SdkSettings.debug("getScreenWidth  ERROR: CONTEXT is NULL");
            return 0;
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth();
    }

    public static int getScreenHeight(Context context) {
        if (context == null) {
            SdkSettings.debug("getScreenHeight  ERROR: CONTEXT is NULL");
            return 0;
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getHeight();
    }

    public static String getWifiStatus(Context context) {
        if (context == null) {
            SdkSettings.debug("getWifiStatus  ERROR: CONTEXT is NULL");
            return null;
        }
        ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi link is checked. The result is the string "true" or "false"; a device
        // with no Wi-Fi info gives "false".
        NetworkInfo wifiInfo = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean wifi = wifiInfo != null && wifiInfo.isConnected();
        String status;
        if (wifi) {
            status = "true";
        } else {
            status = "false";
        }
        return status;
    }

    /**
     * Removes the cache file, and any exception is printed and ignored.
     */
    static void deleteCache() {
        try{
            context.deleteFile("alifenxi_predata");
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
