/*
 * Reads this app's own version details from the PackageManager and returns either the raw version
 * name or an int derived from name and code. If the lookup fails, the result falls back to null or
 * -1.
 */
package org.android.agoo.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppUtil {

    /**
     * 获取应用的版本名称
     * 
     * @param context
     * @return
     */
    public static String getAppVersionName(Context context) {
        String version = null;
        try {
            // Flag 0 asks for no extra package data, since only versionName and versionCode are
            // read.
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }

        return version;
    }

    /**
     * 获取应用的版本号
     * 
     * @param context
     * @return
     */
    public static int getAppVersion(Context context) {
        int version = -1;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String ver = pi.versionName;
            int versionCode = pi.versionCode;
            // For example, name "2.1" and code 7 give "2.1.7", whose String hashCode becomes the
            // result. A null name yields "null.7".
            ver = ver + '.' + versionCode;
            version = ver.hashCode();
        } catch (PackageManager.NameNotFoundException e) {

        }

        return version;
    }
}
