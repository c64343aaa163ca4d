/*
 * Reads and writes string and boolean entries in the app-wide "Daily_Data" preferences through
 * static calls, so no instance is needed. Each call fetches the preferences again from Director's
 * application context and stores that handle in the shared static pref before using it. Writes use
 * commit() and finish synchronously. getAgooDeviceId uses the same context to ask TaobaoRegister
 * for its registration id.
 */
package com.talrezo.dailydata.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.taobao.agoo.TaobaoRegister;

/**
 * 记录app的缓存信息
 */
public class PreferenceManager {
    public static final String VERSION = "version";  // 客户端版本号
    public static final String SLOGO_URL = "slogo_url"; // 首页url
    public static final String SLOGO_PATH = "slogo_path";  // 首页本地路径
    public static final String SERIAL = "serial";    // 序列号
    public static final String REGISTER = "register";// 是否注册
    public static final String DEVICE = "device_id"; // 用户登录的Id
    public static final String CONF = "Daily_Data";// 缓存名
    public static final String MESSAGE_LAST = "message_lasttime";//消息更新时间
    public static final String PURL = "purl";
    //是否开启每日详报
    public static final String DAILY_PUSH = "daily_push";

    /**
     * Reassigned by every read and write, so it only holds the handle fetched by the most recent
     * call.
     */
    public static SharedPreferences pref;

    public static String readSharedPreferences(String name, String defValue) {
        pref = Director.getApplicationContext().getSharedPreferences(CONF,
                Context.MODE_PRIVATE);

        return pref.getString(name, defValue);
    }

    public static void writeSharedPreferences(String name, String value) {
        pref = Director.getApplicationContext().getSharedPreferences(CONF,
                Context.MODE_PRIVATE);

        pref.edit().putString(name, value).commit();
    }

    /**
     * The type of defValue picks this overload over the String one. A key stored with the String
     * writer must be read with the String reader, because SharedPreferences throws
     * ClassCastException when getBoolean meets a stored string.
     */
    public static boolean readSharedPreferences(String name, boolean defValue) {
        pref = Director.getApplicationContext().getSharedPreferences(CONF,
                Context.MODE_PRIVATE);
        return pref.getBoolean(name, defValue);
    }

    public static void writeSharedPreferences(String name, boolean value) {
        pref = Director.getApplicationContext().getSharedPreferences(CONF,
                Context.MODE_PRIVATE);
        pref.edit().putBoolean(name, value).commit();

    }

    public static String getAgooDeviceId() {
        Context context = Director.getApplicationContext();
        return TaobaoRegister.getRegistrationId(context);
    }
}
