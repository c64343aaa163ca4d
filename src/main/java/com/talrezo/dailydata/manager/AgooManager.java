/*
 * Registers the device with the TaobaoRegister push SDK and keeps server-side user/device bindings
 * in step with the local "daily_push" preference. registerAgoo registers only when that preference
 * reads true and the SDK reports no registration yet. bindUser and unbindUser each need a device
 * id stored in PreferenceManager, and they change a user's local device id only after NetManager
 * reports success. checkBindStatus drives both: it first unbinds the users on the unbind list,
 * then binds saved users when push is on, then syncs push settings.
 */
package com.talrezo.dailydata.manager;

import android.content.Context;

import com.talrezo.dailydata.entity.User;
import com.talrezo.dailydata.utils.DataLog;
import com.taobao.agoo.TaobaoRegister;

import java.util.ArrayList;

import org.android.agoo.client.AgooSettings;

public class AgooManager {
    public static final String COMMAND = "command";
    public static final String ACTION = "com.talrezo.dailydata.agooregister";
    public static final String REGISTER = "Register_agoo";

    public static final String REGISTER_STATUS_YES = "yes";
    public static final String REGISTER_STATUS_NO = "no";
    public static final String REGISTER_STATUS_UNDEFINED ="undefined";

    /**
     * Created once when the class loads and shared by bindUser and unbindUser for their server
     * calls, as is userManager below.
     */
    private static NetManager netManager =new NetManager();

    private static  UserManager userManager= new UserManager();

    private static final String appKey ="YOUR_APP_KEY";
    private static final String appsecret = "YOUR_APP_SECRET";

    public static final String ttid = "android@agoodemo.cnzz";
    public static final String version = "1.0.0";

    /**
     * The SDK is configured before TaobaoRegister.register runs, so the mode, debug flag, sound
     * and vibration are all in place when registration starts; debug output follows DataLog's
     * debug status.
     */
    private static void register(Context context) {
        // 设置Agoo运行模式
        AgooSettings.setAgooMode(context, AgooSettings.Mode.RELEASE);

        //设置是否开启调试信息
        AgooSettings.setDebugMode(DataLog.getDebugInfoStatus());

        //设置通知声音开关
        TaobaoRegister.setNotificationSound(context, true);

        //设置通知震动开关
        TaobaoRegister.setNotificationVibrate(context, true);

        TaobaoRegister.register(context, appKey, appsecret, ttid);

        DataLog.warning("register deviceId: " +  TaobaoRegister.getRegistrationId(context));
    }

    public static void registerAgoo(Context context)
    {
        try
        {
            // Nothing is registered while the daily_push preference reads false.
            if(PreferenceManager.readSharedPreferences("daily_push",true))
            {
                DataLog.warning("Push agoo open...");
                DataLog.warning("TaobaoRegister.isRegistered ... " + TaobaoRegister.isRegistered(context));
                // Skipping an already registered device means repeated calls make at most one
                // register call while the SDK keeps its registration.
                if(TaobaoRegister.isRegistered(context))
                {
                    DataLog.warning("no need register agoo...");
                }
                else
                {
                    DataLog.warning("register agoo...");
                    register(context);
                }
            }
        }
        catch(Exception e)
        {
            // Any exception from the preference read or the SDK is logged and swallowed, so
            // registerAgoo never throws to its caller.
            DataLog.warning("Exception register agoo...");
            DataLog.info(e.toString());
        }
    }

    public static void unregisterAgoo(Context context)
    {
        // Unregisters without checking the push preference or the registration state, and leaves
        // any stored user bindings as they are.
        TaobaoRegister.unregister(context);
    }

    /**
     * 绑定用户设备
     */
    public static boolean bindUser(User user)
    {

        // With push off, the user is not bound and false comes back without any network call.
        if(!PreferenceManager.readSharedPreferences("daily_push",true))
        {
            DataLog.debug("push is closed");
            return false;
        }
        // The device id is read from preferences, not asked of the SDK; a null or empty id means
        // none has been stored, so binding is refused.
        String deviceId = PreferenceManager.getAgooDeviceId();
        if(deviceId !=null && !deviceId.equals(""))
        {
        }
        else
        {
            DataLog.debug("bindUser  deviceId  is null");
            return false;
        }
        // Only a successful server bind writes the id into the user's local record; on failure the
        // record is unchanged and false is returned.
        boolean ret = netManager.bindDevice(user);
        if(ret)
        {
            userManager.updateDeviceId(user,deviceId);
        }
        return  ret;
    }

    /**
     * Unlike bindUser, this ignores the push preference, so users can still be unbound after push
     * is turned off; it does need a stored device id.
     */
    public static boolean  unbindUser(User user)
    {
        String deviceId = PreferenceManager.getAgooDeviceId();

        boolean ret = false;
        if(deviceId !=null && !deviceId.equals(""))
        {
            DataLog.debug("unbindUser deviceId  is " + user.getDeviceId());
            ret = netManager.unbindDevice(user);
            if(ret)
            {
                // A null device id marks the user as no longer bound in local storage.
                userManager.updateDeviceId(user,null);
            }

        }
        else
        {
            DataLog.debug("unbindUser deviceId  is null");
            ret = false;
        }

        return  ret;
    }

    /**
     * Does nothing without a stored device id. Otherwise it unbinds each user from the unbind
     * list. When push is on, it binds each saved user not yet bound, then syncs local push
     * settings.
     */
    public static void checkBindStatus()
    {
        String deviceId = PreferenceManager.getAgooDeviceId();
        if(deviceId !=null && !deviceId.equals(""))
        {

        }
        else
        {
            DataLog.debug("checkBindStatus deviceId  is null");
            return ;
        }
        ArrayList<User> userList = userManager.getUnBindUserList();
        int i = 0;
        // The results of unbindUser and bindUser are ignored here, so one failing user does not
        // stop the loop.
        for(i = 0; i< userList.size();i ++) {
            AgooManager.unbindUser(userList.get(i));
        }
        if(PreferenceManager.readSharedPreferences("daily_push", true)) {
            DataLog.debug("push is open");
            userList = userManager.getBindUserList();
            for(i = 0; i< userList.size();i ++) {
                AgooManager.bindUser(userList.get(i));
            }
        }

        // Settings sync runs even when push is off, and only after all bind and unbind calls.
        PushSettingManager pushSettingManager = new PushSettingManager();
        pushSettingManager.syncLoaclSetting();
    }



}
