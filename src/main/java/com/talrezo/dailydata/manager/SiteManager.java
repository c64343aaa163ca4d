/*
 * Reads and writes the Site table, whose rows are tied to a product by product_id. getSites and
 * getSiteById open and close their own connection, while addSite and clearSite use one the caller
 * opened. addOneSite wraps clearSite and addSite in its own open()/close(), so the table ends up
 * holding only the given site. Reads map columns by the _INDEX positions of SITE_PROJECTION, so
 * those constants must follow the array's order.
 */
package com.talrezo.dailydata.manager;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrezo.dailydata.entity.Site;
import com.talrezo.dailydata.utils.DataLog;

import java.util.ArrayList;

public class SiteManager extends BaseManager {

    public static final String SITE_TABLE = "Site";
    public static final String SITE_COLUMN_ID = "_id";
    public static final String SITE_COLUMN_APPKEY = "appkey";
    public static final String SITE_COLUMN_TITLE = "title";
    public static final String SITE_COLUMN_PUSH_FLAG = "push_flag";
    public static final String SITE_COLUMN_STATUS_FLAG = "status_flag";
    public static final String SITE_COLUMN_PRODUCT_ID = "product_id";
    public static final String SITE_COLUMN_PV = "pv";
    public static final String SITE_COLUMN_UV = "uv";
    public static final String SITE_COLUMN_IP = "ip";

    /**
     * These are positions in SITE_PROJECTION; for example, 8 is ip because it is the ninth name
     * there.
     */
    public static final int SITE_COLUMN_ID_INDEX = 0;
    public static final int SITE_COLUMN_APPKEY_INDEX = 1;
    public static final int SITE_COLUMN_TITLE_INDEX = 2;
    public static final int SITE_COLUMN_PUSH_FLAG_INDEX = 3;
    public static final int SITE_COLUMN_STATUS_FLAG_INDEX = 4;
    public static final int SITE_COLUMN_PRODUCT_ID_INDEX = 5;
    public static final int SITE_COLUMN_PV_INDEX = 6;
    public static final int SITE_COLUMN_UV_INDEX = 7;
    public static final int SITE_COLUMN_IP_INDEX = 8;

    public static final String[] SITE_PROJECTION = {SITE_COLUMN_ID,
            SITE_COLUMN_APPKEY, SITE_COLUMN_TITLE, SITE_COLUMN_PUSH_FLAG,
            SITE_COLUMN_STATUS_FLAG, SITE_COLUMN_PRODUCT_ID, SITE_COLUMN_PV,
            SITE_COLUMN_UV, SITE_COLUMN_IP};

    /**
     * Keeps rows whose product_id equals productId and whose title contains content, using LIKE
     * '%content%'. SQLite's LIKE ignores case for ASCII letters, so content "news" matches the
     * title "Daily News". sort is passed as raw ORDER BY text, and null means no ordering.
     */
    public  ArrayList<Site> getSites(String productId, String content, String sort) {

        ArrayList<Site> siteList = new ArrayList<Site>();

        open();

        if (null == database) {
            DataLog.error("getSiteListByUserId DB open failed");
            return siteList;
        }

        // A null content becomes the pattern "%%", which matches every non-null title, so only the
        // product filter then applies.
        if (null == content)
            content = "";

        Cursor cursor = database.query(
                SITE_TABLE,
                SITE_PROJECTION,
                SITE_COLUMN_PRODUCT_ID + " = ? and " + SITE_COLUMN_TITLE
                        + " like ?", new String[]{productId, "%" + content + "%"},
                null, null, sort, null);

        while (cursor.moveToNext()) {

            Site site = new Site();

            site.setRowId(cursor.getInt(SITE_COLUMN_ID_INDEX));
            site.setAppkey(cursor.getString(SITE_COLUMN_APPKEY_INDEX));
            site.setTitle(cursor.getString(SITE_COLUMN_TITLE_INDEX));
            site.setPushFlag(cursor.getInt(SITE_COLUMN_PUSH_FLAG_INDEX));
            site.setStatus(cursor.getInt(SITE_COLUMN_STATUS_FLAG_INDEX));
            site.setProductId(cursor.getString(SITE_COLUMN_PRODUCT_ID_INDEX));
            site.setPv(cursor.getInt(SITE_COLUMN_PV_INDEX));
            site.setUv(cursor.getInt(SITE_COLUMN_UV_INDEX));
            site.setIp(cursor.getString(SITE_COLUMN_IP_INDEX));

            siteList.add(site);
        }

        cursor.close();
        close();

        return siteList;
    }


    /**
     * Needs a connection the caller opened and leaves it open. There is no duplicate check, so
     * repeated calls add repeated rows.
     */
    public void addSite(Site site) {


        if (null == database) {
            DataLog.error("insertSiteList DB open failed");
        } else {

            ContentValues cv = new ContentValues();
            cv.put(SITE_COLUMN_APPKEY, site.getAppkey());
            cv.put(SITE_COLUMN_TITLE, site.getTitle());
            cv.put(SITE_COLUMN_PUSH_FLAG, site.getPushFlag());
            cv.put(SITE_COLUMN_STATUS_FLAG, site.getStatus());
            cv.put(SITE_COLUMN_PRODUCT_ID, site.getProductId());
            cv.put(SITE_COLUMN_PV, site.getPv());
            cv.put(SITE_COLUMN_UV, site.getUv());
            cv.put(SITE_COLUMN_IP, site.getIp());

            database.insert(SiteManager.SITE_TABLE, null, cv);
        }

    }

    /**
     * open() has to come first because clearSite and addSite do not open anything. clearSite
     * removes the sites of every product before the one site is inserted. If the open fails, both
     * calls only log.
     */
    public void addOneSite(Site site) {
        open();
        clearSite();
        addSite(site);
        close();
    }

    /**
     * siteId is matched against the appkey column, together with product_id. Only the first
     * matching row is mapped, and null is returned when none matches or database is null after
     * open().
     */
    public Site getSiteById(String productId, String siteId) {

        Site site = null;

        open();

        if (null == database) {
            DataLog.error("getSiteById DB open failed");

        } else {
            DataLog.error("productId: " + productId + "siteId: " + siteId);

            Cursor cursor = database.query(SITE_TABLE, SITE_PROJECTION,
                    SITE_COLUMN_PRODUCT_ID + " = ? and "
                            + SITE_COLUMN_APPKEY + " = ? ", new String[]{
                            productId, siteId}, null, null, null, null);

            if (cursor.moveToNext()) {

                site = new Site();

                site.setRowId(cursor.getInt(SITE_COLUMN_ID_INDEX));
                site.setAppkey(cursor.getString(SITE_COLUMN_APPKEY_INDEX));
                site.setTitle(cursor.getString(SITE_COLUMN_TITLE_INDEX));
                site.setPushFlag(cursor.getInt(SITE_COLUMN_PUSH_FLAG_INDEX));
                site.setStatus(cursor.getInt(SITE_COLUMN_STATUS_FLAG_INDEX));
                site.setProductId(cursor.getString(SITE_COLUMN_PRODUCT_ID_INDEX));
                site.setPv(cursor.getInt(SITE_COLUMN_PV_INDEX));
                site.setUv(cursor.getInt(SITE_COLUMN_UV_INDEX));
                site.setIp(cursor.getString(SITE_COLUMN_IP_INDEX));
            }

            cursor.close();
            close();
        }

        return site;
    }

    /**
     * Deletes all sites for all products without a filter. It needs a connection the caller opened
     * and does not close it.
     */
    public void clearSite() {
        if (null == database) {
            DataLog.error("clearSite DB open failed");
            return;
        }
        long rows = database.delete(SITE_TABLE, null, null);
        DataLog.info("clearSite" + " rowId:" + rows);
    }
}
