/*
 * Turns this app's own components on and off through PackageManager component enabled settings.
 * One method re-enables every declared broadcast receiver, and the other two disable or enable a
 * given service class. All three do nothing on a null context and swallow any Throwable, so
 * callers get no signal of failure. DONT_KILL_APP is passed on every change so the running process
 * stays alive.
 */
package org.android.agoo.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 
 *         broadcast instance utils
 */
public class ReceiverUtil {

    /**
     * Re-enables all broadcast receivers declared by this package.
     * 
     * @param context
     */
    public static void rebootReceiver(Context context) {
        try {
            if (context != null) {
                PackageManager manager = context.getPackageManager();
                String packagename = context.getPackageName();
                PackageInfo packageInfo;
                try {
                    // GET_RECEIVERS is needed, since without it packageInfo.receivers is not
                    // filled in.
                    packageInfo = manager.getPackageInfo(packagename, PackageManager.GET_RECEIVERS);
                } catch (PackageManager.NameNotFoundException e) {
                    // This exception is caught by the outer catch below, so the method simply
                    // returns.
                    throw new IllegalStateException("Could not get receivers for package " + packagename);
                }
                ActivityInfo[] receivers = packageInfo.receivers;
                // A package without declared receivers gets a null or empty array, and nothing is
                // changed.
                if (receivers != null && receivers.length != 0) {
                    for (ActivityInfo info : receivers) {
                        ComponentName comptName = new ComponentName(context, info.name);
                        // Each receiver ends up explicitly ENABLED, whether it was disabled,
                        // default or already enabled, because the unconditional call below runs
                        // for every entry.
                        int status = manager.getComponentEnabledSetting(comptName);
                        if (status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                            manager.setComponentEnabledSetting(comptName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                    PackageManager.DONT_KILL_APP);
                        }
                        manager.setComponentEnabledSetting(comptName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,PackageManager.DONT_KILL_APP);
                    }
                }
            }
        } catch (Throwable e) {
        }

    }

    /**
     * 禁止service
     * 
     * @param context
     * @param cls
     */
    public static void disableService(Context context, Class<?> cls) {
        try {
            if (context != null && cls != null) {
                PackageManager manager = context.getPackageManager();
                if (manager != null) {
                    // Enabled-state constants are zero or greater, so the check below passes
                    // whenever this call returns. An unknown package throws instead and ends in
                    // the outer catch.
                    int hasStatus = manager.getApplicationEnabledSetting(context.getPackageName());
                    if (hasStatus > -1) {
                        ComponentName comptName = new ComponentName(context, cls);
                        int status = manager.getComponentEnabledSetting(comptName);
                        // Writes only when needed, so an already disabled service causes no extra
                        // PackageManager call.
                        if (status != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                            manager.setComponentEnabledSetting(comptName,
                                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * 使能service
     * 
     * @param context
     * @param cls
     */
    public static void enabledService(Context context, Class<?> cls) {
        try {
            if (context != null && cls != null) {
                PackageManager manager = context.getPackageManager();
                if (manager != null) {
                    int hasStatus = manager.getApplicationEnabledSetting(context.getPackageName());
                    if (hasStatus > -1) {
                        ComponentName comptName = new ComponentName(context, cls);
                        int status = manager.getComponentEnabledSetting(comptName);
                        // DEFAULT counts as enabled here, so only the disabled states are switched
                        // to ENABLED. A service left at its manifest default is not touched,
                        // whatever the manifest declares.
                        if (status != PackageManager.COMPONENT_ENABLED_STATE_ENABLED && status != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                            manager.setComponentEnabledSetting(comptName,
                                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }
    }
}
