/*
 * Maps rows of the Product table to Product objects and back, using the connection held in the
 * inherited database field. Reads fetch every column through PRODUCT_PROJECTION and fill each
 * Product by fixed index, so that array and the _INDEX constants must stay in the same order.
 * getProduct, getProductById, updateSubscription and updateLogoPath call open() and close()
 * themselves. addProduct, updateProduct and clearProduct work on a connection the caller has
 * already opened and leave it open, so several of them can run inside one open()/close() pair.
 * Writers return DataResult codes, and readers return an empty list or null when database is null.
 */
package com.talrezo.dailydata.manager;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrezo.dailydata.entity.Product;
import com.talrezo.dailydata.utils.DataLog;
import com.talrezo.dailydata.utils.DataResult;

import java.util.ArrayList;

public class ProductManager extends BaseManager {
    public static final String PRODUCT_TABLE = "Product";
    public static final String PRODUCT_COLUMN_ID = "_id";
    public static final String PRODUCT_COLUMN_PRODUCT_ID = "product_id";
    public static final String PRODUCT_COLUMN_TITLE = "title";
    public static final String PRODUCT_COLUMN_DESCRIBE = "describe";
    public static final String PRODUCT_COLUMN_LOGIN_FLAG = "login_flag";
    public static final String PRODUCT_COLUMN_SITE_URL = "site_url";
    public static final String PRODUCT_COLUMN_LOGIN_URL = "login_url";
    public static final String PRODUCT_COLUMN_LOGO_URL = "logo_url";
    public static final String PRODUCT_COLUMN_LOGO_PATH = "logo_path";
    public static final String PRODUCT_COLUMN_SUB_FLAG = "sub_flag";
    public static final String PRODUCT_COLUMN_LOGIN_TYPE = "login_type";
    public static final String PRODUCT_COLUMN_STATUS_FLAG = "status_flag";
    public static final String PRODUCT_COLUMN_SUBSCRIPTION_FLAG = "subscription_flag";
    /**
     * Ordering key used by both list readers, ascending.
     */
    public static final String PRODUCT_COLUMN_SORT_ID = "sort_id";

    /**
     * These are positions in PRODUCT_PROJECTION, not in the table's own column order. For example,
     * 13 is sort_id because it is the fourteenth name in that array.
     */
    public static final int PRODUCT_COLUMN_ID_INDEX = 0;
    public static final int PRODUCT_COLUMN_PRODUCT_ID_INDEX = 1;
    public static final int PRODUCT_COLUMN_TITLE_INDEX = 2;
    public static final int PRODUCT_COLUMN_DESCRIBE_INDEX = 3;
    public static final int PRODUCT_COLUMN_LOGIN_FLAG_INDEX = 4;
    public static final int PRODUCT_COLUMN_SITE_URL_INDEX = 5;
    public static final int PRODUCT_COLUMN_LOGIN_URL_INDEX = 6;
    public static final int PRODUCT_COLUMN_LOGO_URL_INDEX = 7;
    public static final int PRODUCT_COLUMN_LOGO_PATH_INDEX = 8;
    public static final int PRODUCT_COLUMN_SUB_FLAG_INDEX = 9;
    public static final int PRODUCT_COLUMN_LOGIN_TYPE_INDEX = 10;
    public static final int PRODUCT_COLUMN_STATUS_FLAG_INDEX = 11;
    public static final int PRODUCT_COLUMN_SUBSCRIPTION_FLAG_INDEX = 12;
    public static final int PRODUCT_COLUMN_SORT_ID_INDEX = 13;

    /**
     * Reordering, adding or removing a name here shifts which column every _INDEX constant reads.
     */
    public static final String[] PRODUCT_PROJECTION = {PRODUCT_COLUMN_ID,
            PRODUCT_COLUMN_PRODUCT_ID, PRODUCT_COLUMN_TITLE,
            PRODUCT_COLUMN_DESCRIBE, PRODUCT_COLUMN_LOGIN_FLAG,
            PRODUCT_COLUMN_SITE_URL, PRODUCT_COLUMN_LOGIN_URL,
            PRODUCT_COLUMN_LOGO_URL, PRODUCT_COLUMN_LOGO_PATH,
            PRODUCT_COLUMN_SUB_FLAG, PRODUCT_COLUMN_LOGIN_TYPE,
            PRODUCT_COLUMN_STATUS_FLAG, PRODUCT_COLUMN_SUBSCRIPTION_FLAG,
            PRODUCT_COLUMN_SORT_ID};

    /**
     * Returns only products whose subscription_flag equals the argument, ascending by sort_id;
     * rows with sort_id 3, 1 and 2 come back as 1, 2, 3. The int is written straight into the
     * WHERE text, so passing 0 queries subscription_flag=0.
     */
    public ArrayList<Product> getProduct(int subcriptionType) {
        ArrayList<Product> productList = new ArrayList<Product>();

        open();

        // A null database after open() ends the call with an empty list, so callers see the same
        // result for a failed open and for no matching rows.
        if (null == database) {
            DataLog.error("getProduct DB open failed");
            return productList;
        }

        Cursor cursor = database.query(PRODUCT_TABLE, PRODUCT_PROJECTION,
                PRODUCT_COLUMN_SUBSCRIPTION_FLAG + "=" + subcriptionType, null,
                null, null, PRODUCT_COLUMN_SORT_ID + " asc", null);

        while (cursor.moveToNext()) {

            Product product = new Product();

            // The _id read here is what updateSubscription, updateProduct and updateLogoPath later
            // use to pick the row.
            product.setRowId(cursor.getInt(PRODUCT_COLUMN_ID_INDEX));
            product.setProductId(cursor
                    .getString(PRODUCT_COLUMN_PRODUCT_ID_INDEX));
            product.setTitle(cursor.getString(PRODUCT_COLUMN_TITLE_INDEX));
            product.setDescribe(cursor
                    .getString(PRODUCT_COLUMN_DESCRIBE_INDEX));
            product.setLoginFlag(cursor
                    .getString(PRODUCT_COLUMN_LOGIN_FLAG_INDEX));
            product.setSiteUrl(cursor
                    .getString(PRODUCT_COLUMN_SITE_URL_INDEX));
            product.setLoginUrl(cursor
                    .getString(PRODUCT_COLUMN_LOGIN_URL_INDEX));
            product.setLogoUrl(cursor
                    .getString(PRODUCT_COLUMN_LOGO_URL_INDEX));
            product.setLogoPath(cursor
                    .getString(PRODUCT_COLUMN_LOGO_PATH_INDEX));
            product.setSubFlag(cursor.getString(PRODUCT_COLUMN_SUB_FLAG_INDEX));
            product.setLoginType(cursor
                    .getString(PRODUCT_COLUMN_LOGIN_TYPE_INDEX));
            product.setStatusFlag(cursor
                    .getString(PRODUCT_COLUMN_STATUS_FLAG_INDEX));
            // subscription_flag and sort_id are read as ints, while the other columns are read as
            // strings.
            product.setSubscriptionTag(cursor
                    .getInt(PRODUCT_COLUMN_SUBSCRIPTION_FLAG_INDEX));
            product.setSortId(cursor.getInt(PRODUCT_COLUMN_SORT_ID_INDEX));

            productList.add(product);
        }
        // The cursor is closed before close(), so the connection is not released while the cursor
        // is still open.
        cursor.close();
        close();
        return productList;
    }

    /**
     * Same mapping as the filtered overload, but over every row, ordered by subscription_flag and
     * then by sort_id. For example, (flag 1, sort 0) and (flag 0, sort 5) return the flag-0
     * product first, and rows with equal flags fall back to sort_id.
     */
    public  ArrayList<Product> getProduct() {
        ArrayList<Product> productList = new ArrayList<Product>();

        open();

        if (null == database) {
            DataLog.error("getProduct DB open failed");
            return productList;
        }

        Cursor cursor = database.query(PRODUCT_TABLE, PRODUCT_PROJECTION, null, null,
                null, null, PRODUCT_COLUMN_SUBSCRIPTION_FLAG + " asc , " +PRODUCT_COLUMN_SORT_ID+" asc", null);

        while (cursor.moveToNext()) {

            Product product = new Product();

            product.setRowId(cursor.getInt(PRODUCT_COLUMN_ID_INDEX));
            product.setProductId(cursor
                    .getString(PRODUCT_COLUMN_PRODUCT_ID_INDEX));
            product.setTitle(cursor.getString(PRODUCT_COLUMN_TITLE_INDEX));
            product.setDescribe(cursor
                    .getString(PRODUCT_COLUMN_DESCRIBE_INDEX));
            product.setLoginFlag(cursor
                    .getString(PRODUCT_COLUMN_LOGIN_FLAG_INDEX));
            product.setSiteUrl(cursor
                    .getString(PRODUCT_COLUMN_SITE_URL_INDEX));
            product.setLoginUrl(cursor
                    .getString(PRODUCT_COLUMN_LOGIN_URL_INDEX));
            product.setLogoUrl(cursor
                    .getString(PRODUCT_COLUMN_LOGO_URL_INDEX));
            product.setLogoPath(cursor
                    .getString(PRODUCT_COLUMN_LOGO_PATH_INDEX));
            product.setSubFlag(cursor.getString(PRODUCT_COLUMN_SUB_FLAG_INDEX));
            product.setLoginType(cursor
                    .getString(PRODUCT_COLUMN_LOGIN_TYPE_INDEX));
            product.setStatusFlag(cursor
                    .getString(PRODUCT_COLUMN_STATUS_FLAG_INDEX));
            product.setSubscriptionTag(cursor
                    .getInt(PRODUCT_COLUMN_SUBSCRIPTION_FLAG_INDEX));
            product.setSortId(cursor.getInt(PRODUCT_COLUMN_SORT_ID_INDEX));

            productList.add(product);
        }
        cursor.close();
        close();
        return productList;
    }

    /**
     * Looks up by product_id as a bound parameter. Returns null both when no row matches and when
     * database is null after open().
     */
    public Product getProductById(String productId) {

        Product product = null;

        open();

        if (null == database) {
            DataLog.error("getProduct DB open failed");
            return null;
        }

        Cursor cursor = database.query(PRODUCT_TABLE, PRODUCT_PROJECTION,
                PRODUCT_COLUMN_PRODUCT_ID + " = ?", new String[]{productId},
                null, null, null, null);

        // Only the first matching row is mapped; any other rows with the same product_id are
        // ignored.
        if (cursor.moveToNext()) {

            product = new Product();

            product.setRowId(cursor.getInt(PRODUCT_COLUMN_ID_INDEX));
            product.setProductId(cursor
                    .getString(PRODUCT_COLUMN_PRODUCT_ID_INDEX));
            product.setTitle(cursor.getString(PRODUCT_COLUMN_TITLE_INDEX));
            product.setDescribe(cursor
                    .getString(PRODUCT_COLUMN_DESCRIBE_INDEX));
            product.setLoginFlag(cursor
                    .getString(PRODUCT_COLUMN_LOGIN_FLAG_INDEX));
            product.setSiteUrl(cursor
                    .getString(PRODUCT_COLUMN_SITE_URL_INDEX));
            product.setLoginUrl(cursor
                    .getString(PRODUCT_COLUMN_LOGIN_URL_INDEX));
            product.setLogoUrl(cursor
                    .getString(PRODUCT_COLUMN_LOGO_URL_INDEX));
            product.setLogoPath(cursor
                    .getString(PRODUCT_COLUMN_LOGO_PATH_INDEX));
            product.setSubFlag(cursor.getString(PRODUCT_COLUMN_SUB_FLAG_INDEX));
            product.setLoginType(cursor
                    .getString(PRODUCT_COLUMN_LOGIN_TYPE_INDEX));
            product.setStatusFlag(cursor
                    .getString(PRODUCT_COLUMN_STATUS_FLAG_INDEX));
            product.setSubscriptionTag(cursor
                    .getInt(PRODUCT_COLUMN_SUBSCRIPTION_FLAG_INDEX));
            product.setSortId(cursor.getInt(PRODUCT_COLUMN_SORT_ID_INDEX));
        }

        cursor.close();
        close();

        return product;
    }

    /**
     * Calls neither open() nor close(), so it runs on whatever connection the caller currently
     * holds.
     */
    public int addProduct(Product product) {
        int ret;

        if (null == database) {
            DataLog.error("addSource DB open failed");
            ret = DataResult.RESULT_DB_OPEN_FAILED;
        } else {
            // Guards against duplicates by product_id. When a row with the same id already exists,
            // nothing is written and RESULT_REPEAT_RECORD is returned.
            Cursor cursor = database.query(PRODUCT_TABLE, PRODUCT_PROJECTION,
                    PRODUCT_COLUMN_PRODUCT_ID + " = ?",
                    new String[]{product.getProductId()}, null, null, null,
                    null);

            if (cursor.moveToNext()) {
                ret = DataResult.RESULT_REPEAT_RECORD;
                cursor.close();
            } else {
                // _id is not put, so the Product's own row id is not written by the insert.
                ContentValues cv = new ContentValues();
                cv.put(PRODUCT_COLUMN_PRODUCT_ID, product.getProductId());
                cv.put(PRODUCT_COLUMN_TITLE, product.getTitle());
                cv.put(PRODUCT_COLUMN_DESCRIBE, product.getDescribe());
                cv.put(PRODUCT_COLUMN_LOGIN_FLAG, product.getLoginFlag());
                cv.put(PRODUCT_COLUMN_SITE_URL, product.getSiteUrl());
                cv.put(PRODUCT_COLUMN_LOGIN_URL, product.getLoginUrl());
                cv.put(PRODUCT_COLUMN_LOGO_URL, product.getLogoUrl());
                cv.put(PRODUCT_COLUMN_LOGO_PATH, product.getLogoPath());
                cv.put(PRODUCT_COLUMN_SUB_FLAG, product.getSubFlag());
                cv.put(PRODUCT_COLUMN_LOGIN_TYPE, product.getLoginType());
                cv.put(PRODUCT_COLUMN_STATUS_FLAG, product.getStatusFlag());
                cv.put(PRODUCT_COLUMN_SUBSCRIPTION_FLAG,
                        product.getSubscriptionTag());
                cv.put(PRODUCT_COLUMN_SORT_ID, product.getSortId());
                long rowId = database.insert(PRODUCT_TABLE, null, cv);
                // The cursor is closed here after the insert and in the other branch before
                // returning, so both paths close it.
                cursor.close();

                // insert returns the new row id, or -1 on failure
                if (-1 == rowId) {
                    // A failed insert is reported with the same code used when an update matches
                    // no row.
                    ret = DataResult.RESULT_NO_RECORD;
                } else {
                    ret = DataResult.RESULT_SUCCESS;
                }
            }
        }

        return ret;
    }

    /**
     * Opens its own connection, writes only subscription_flag for the row whose _id equals
     * getRowId(), and closes on both branches. Success means exactly one row changed: for rowId 7
     * with no such row, 0 rows change and RESULT_NO_RECORD comes back.
     */
    public int updateSubscription(Product product) {
        int ret;

        open();

        if (null == database) {
            DataLog.error("updateLogoPath DB open failed");
            ret = DataResult.RESULT_DB_OPEN_FAILED;
        } else {

            ContentValues cv = new ContentValues();
            // Writing _id back with the value the WHERE clause matched leaves that key unchanged.
            cv.put(PRODUCT_COLUMN_ID, product.getRowId());
            cv.put(PRODUCT_COLUMN_SUBSCRIPTION_FLAG, product.getSubscriptionTag());

            long rows = database.update(ProductManager.PRODUCT_TABLE, cv,
                    PRODUCT_COLUMN_ID + " = " + product.getRowId(), null);

            if (1 != rows) {

                ret = DataResult.RESULT_NO_RECORD;
                close();
            } else {
                ret = DataResult.RESULT_SUCCESS;
                DataLog.debug("updateLogoPath " + " product.getRowId():"
                        + product.getRowId());
                close();
            }
        }

        return ret;
    }


    /**
     * Changes only sort_id, matched by row id. Unlike updateSubscription, it relies on a
     * connection the caller opened and leaves it open.
     */
    public int updateProduct(Product product) {
        int ret;

        if (null == database) {
            DataLog.error("updateProduct DB open failed");
            ret = DataResult.RESULT_DB_OPEN_FAILED;
        } else {

            ContentValues cv = new ContentValues();
            cv.put(PRODUCT_COLUMN_SORT_ID, product.getSortId());

            long rows = database.update(ProductManager.PRODUCT_TABLE, cv,
                    PRODUCT_COLUMN_ID + " = " + product.getRowId(), null);

            if (1 != rows) {

                ret = DataResult.RESULT_NO_RECORD;
            } else {
                ret = DataResult.RESULT_SUCCESS;
                DataLog.debug("updateLogoPath " + " product.getRowId():"
                        + product.getRowId());

            }
        }

        return ret;
    }

    /**
     * Same pattern as updateSubscription, but it writes logo_path instead of subscription_flag.
     */
    public int updateLogoPath(Product product) {
        int ret;

        open();

        if (null == database) {
            DataLog.error("updateLogoPath DB open failed");
            ret = DataResult.RESULT_DB_OPEN_FAILED;
        } else {

            ContentValues cv = new ContentValues();
            cv.put(PRODUCT_COLUMN_ID, product.getRowId());
            cv.put(PRODUCT_COLUMN_LOGO_PATH, product.getLogoPath());

            long rows = database.update(ProductManager.PRODUCT_TABLE, cv,
                    PRODUCT_COLUMN_ID + " = " + product.getRowId(), null);

            if (1 != rows) {

                ret = DataResult.RESULT_NO_RECORD;
                close();
            } else {
                ret = DataResult.RESULT_SUCCESS;
                // rows is the count of changed rows, which is 1 on this branch.
                DataLog.debug("updateLogoPath" + " rowId:" + rows);
                close();
            }
        }

        return ret;
    }

    /**
     * Deletes every row without a filter and logs how many were removed. It needs a connection the
     * caller opened and does not close it.
     */
    public void clearProduct() {
        if (null == database) {
            DataLog.error("clearProduct DB open failed");
            return;
        }
        long rows = database.delete(PRODUCT_TABLE, null, null);
        DataLog.info("clearProduct" + " rowId:" + rows);
    }
}
