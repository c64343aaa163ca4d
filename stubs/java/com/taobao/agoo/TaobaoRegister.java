// Stand-in for the Agoo push SDK's TaobaoRegister (outside code that can't be had): registration of
// this device for push. The registration id is made here and kept in a preference file of its own;
// registering and unregistering are delivered to the app's TaobaoNotificationBaseIntentService.
package com.taobao.agoo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.Log;

import java.util.UUID;

public class TaobaoRegister {
    private static final String TAG = "TaobaoRegister";
    private static final String PREFS = "agoo_register";
    private static final String KEY_ID = "registration_id";

    private TaobaoRegister() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Keeps the id made at the first registration, and tells the app's push service about it.
     */
    public static void register(Context context, String appKey, String appSecret, String ttid) {
        String id = getRegistrationId(context);
        if (id.length() == 0) {
            // Here the id is a random UUID with its dashes removed, made on the device and kept
            // only in this preference file. The Agoo SDK gets the device's registration id from
            // its push service instead, so no push server knows this one.
            id = UUID.randomUUID().toString().replace("-", "");
            prefs(context).edit().putString(KEY_ID, id).commit();
        }
        Log.i(TAG, "register " + appKey + " " + ttid + ": " + id);
        deliver(context, TaobaoNotificationBaseIntentService.COMMAND_REGISTRATION, id);
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    /**
     * The id kept since registering, or "" when this device is not registered.
     */
    public static String getRegistrationId(Context context) {
        try {
            return prefs(context).getString(KEY_ID, "");
        } catch (Exception e) {
            Log.w(TAG, "getRegistrationId", e);
            return "";
        }
    }

    public static void unregister(Context context) {
        String id = getRegistrationId(context);
        prefs(context).edit().remove(KEY_ID).commit();
        deliver(context, TaobaoNotificationBaseIntentService.COMMAND_UNREGISTERED, id);
    }

    public static void setNotificationSound(Context context, boolean sound) {
        prefs(context).edit().putBoolean("notification_sound", sound).commit();
    }

    public static void setNotificationVibrate(Context context, boolean vibrate) {
        prefs(context).edit().putBoolean("notification_vibrate", vibrate).commit();
    }

    /**
     * Starts the push service the app declares in its manifest (the one extending
     * TaobaoNotificationBaseIntentService) with the command and the registration id.
     */
    private static void deliver(Context context, String command, String id) {
        try {
            ServiceInfo[] services = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SERVICES).services;
            if (services == null) {
                return;
            }
            for (ServiceInfo service : services) {
                Class<?> c = Class.forName(service.name, false, context.getClassLoader());
                if (TaobaoNotificationBaseIntentService.class.isAssignableFrom(c)) {
                    Intent intent = new Intent();
                    intent.setClassName(context, service.name);
                    intent.putExtra(TaobaoNotificationBaseIntentService.EXTRA_COMMAND, command);
                    intent.putExtra(TaobaoNotificationBaseIntentService.EXTRA_REGISTRATION_ID, id);
                    context.startService(intent);
                    return;
                }
            }
            Log.w(TAG, "no push service declared");
        } catch (Exception e) {
            Log.w(TAG, "deliver " + command, e);
        }
    }
}
