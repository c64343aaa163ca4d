/*
 * Holds app-wide state in public static fields that any code reads and assigns directly, with no
 * locking. destory resets most of them: the object and string fields become null, and the flags
 * return to their starting values. openDailyPush and searchSite are not reset and keep whatever
 * was last set.
 */
package com.talrezo.dailydata.manager;

import com.talrezo.dailydata.entity.Product;
import com.talrezo.dailydata.entity.Site;
import com.talrezo.dailydata.entity.User;
import com.talrezo.dailydata.utils.DataLog;

public class StatusManager {

    public static int STATUS_DEFAULT = 0x00;
    public static int STATUS_NO_SITE = 0x65;
    public static int STATUS_OLD_USER = 0x66;

    public static Product current_product = new Product();
    public static User current_user = new User();
    public static Site current_site = new Site();

    public static String current_timeout_url;
    public static String current_download_url;

    public static boolean needUpdateRes = true;
    public static boolean needUpdateVersion = false;
    public static boolean needSavePass = true;
    public static String current_download_describe;
    public static boolean openDailyPush = true;
    public static String temp_token;
    public static String searchSite = "";

    public static int curent_status = STATUS_DEFAULT;

    public static void destory() {
        DataLog.debug("StatusManager destory");

        // After this, current_product, current_user and current_site are null rather than fresh
        // objects, so code that runs after destory must assign them before using them.
        current_product = null;
        current_user = null;
        current_site = null;
        current_timeout_url = null;
        current_download_url = null;

        needUpdateRes = true;
        needUpdateVersion = false;
        needSavePass = true;
        current_download_describe = null;
        temp_token = null;

        curent_status = STATUS_DEFAULT;

    }

}
