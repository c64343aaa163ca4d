/*
 * Stores settings rows in the PushSetting table and keeps them in step with a server. Each row
 * carries open_flag and sync_flag as strings, and a sync_flag of '0' marks a row not yet sent.
 * syncLoaclSetting asks isSync whether any row is unsent, sends through the shared NetManager, and
 * only on success has updateSnycStatus set every row's sync_flag to "1". addPush and
 * clearPushSetting need a connection the caller already opened; the other methods open and close
 * their own.
 */
package com.talrezo.dailydata.manager;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrezo.dailydata.entity.PushSetting;
import com.talrezo.dailydata.utils.DataLog;
import com.talrezo.dailydata.utils.DataResult;

import java.util.ArrayList;

import org.json.JSONException;

public class PushSettingManager extends BaseManager {
    public static final String PUSH_TABLE = "PushSetting";
    public static final String PUSH_COLUMN_ID = "_id";
    public static final String PUSH_COLUMN_PUSH_ID = "push_id";
    public static final String PUSH_COLUMN_TITLE = "title";
    public static final String PUSH_COLUMN_DESC = "desc";
    public static final String PUSH_COLUMN_OPEN_FLAG = "open_flag";
    public static final String PUSH_COLUMN_SYNC_FLAG = "sync_flag";


    /**
     * These are positions in PUSH_PROJECTION and must follow its order.
     */
    public static final int PUSH_COLUMN_ID_INDEX = 0;
    public static final int PUSH_COLUMN_PUSH_ID_INDEX = 1;
    public static final int PUSH_COLUMN_TITLE_INDEX = 2;
    public static final int PUSH_COLUMN_DESC_INDEX = 3;
    public static final int PUSH_COLUMN_OPEN_FLAG_INDEX = 4;
    public static final int PUSH_COLUMN_SYNC_FLAG_INDEX = 5;

    public static final String[] PUSH_PROJECTION = {PUSH_COLUMN_ID,
            PUSH_COLUMN_PUSH_ID, PUSH_COLUMN_TITLE, PUSH_COLUMN_DESC, PUSH_COLUMN_OPEN_FLAG, PUSH_COLUMN_SYNC_FLAG};

    /**
     * Static, so every PushSettingManager instance shares this one NetManager.
     */
    private static NetManager netManager = new NetManager();

    /**
     * Returns all rows with no ORDER BY, so their order is whatever SQLite yields. It returns an
     * empty list when database is null after open().
     */
    public ArrayList<PushSetting> getPushSetting() {

        ArrayList<PushSetting> pushList = new ArrayList<PushSetting>();

        open();

        if (null == database) {
            DataLog.error("getSiteListByUserId DB open failed");
            return pushList;
        }


        Cursor cursor = database.query(PUSH_TABLE, PUSH_PROJECTION,
                null, null,
                null, null, null, null);

        while (cursor.moveToNext()) {

            PushSetting push = new PushSetting();

            push.setRowId(cursor.getInt(PUSH_COLUMN_ID_INDEX));
            push.setPushId(cursor.getString(PUSH_COLUMN_PUSH_ID_INDEX));
            push.setTitle(cursor.getString(PUSH_COLUMN_TITLE_INDEX));
            push.setDesc(cursor.getString(PUSH_COLUMN_DESC_INDEX));
            push.setOpenFlag(cursor.getString(PUSH_COLUMN_OPEN_FLAG_INDEX));
            push.setSyncFlag(cursor.getString(PUSH_COLUMN_SYNC_FLAG_INDEX));
            pushList.add(push);
        }

        cursor.close();
        close();

        return pushList;
    }

    /**
     * Needs an open connection and does not close it. It has no duplicate check, so adding the
     * same push_id twice stores two rows.
     */
    public void addPush(PushSetting push) {

        if (null == database) {
            DataLog.error("insertSiteList DB open failed");
        } else {

            ContentValues cv = new ContentValues();
            cv.put(PUSH_COLUMN_PUSH_ID, push.getPushId());
            cv.put(PUSH_COLUMN_TITLE, push.getTitle());
            cv.put(PUSH_COLUMN_DESC, push.getDesc());
            cv.put(PUSH_COLUMN_OPEN_FLAG, push.getOpenFlag());
            cv.put(PUSH_COLUMN_SYNC_FLAG, push.getSyncFlag());

            database.insert(PushSettingManager.PUSH_TABLE, null, cv);
        }

    }

    /**
     * key is used as the column name as given. For example, updatePushSetting(3,
     * PUSH_COLUMN_OPEN_FLAG, "1") sets open_flag to "1" on the row with _id 3. It returns
     * RESULT_SUCCESS only when exactly one row changed.
     */
    public int updatePushSetting(int id, String key, String value) {

        int ret;

        open();

        if (null == database) {
            DataLog.error("updatePushSetting DB open failed");
            ret = DataResult.RESULT_DB_OPEN_FAILED;
        } else {

            ContentValues cv = new ContentValues();
            cv.put(key, value);

            long rows = database.update(PushSettingManager.PUSH_TABLE, cv,
                    PUSH_COLUMN_ID + " = " + id, null);

            if (1 != rows) {

                ret = DataResult.RESULT_NO_RECORD;
                close();
            } else {
                ret = DataResult.RESULT_SUCCESS;
                DataLog.debug("updatePushSetting" + " id :" + rows);
                close();
            }
        }

        return ret;
    }

    public void updateSnycStatus() {

        open();
        if (null == database) {
            DataLog.error("updateSnycStatus DB open failed");
        } else {

            ContentValues cv = new ContentValues();
            cv.put(PUSH_COLUMN_SYNC_FLAG, "1");

            // A null WHERE clause marks every row as synced, not just the ones sent.
            long rows = database.update(PushSettingManager.PUSH_TABLE, cv, null, null);
            DataLog.debug("updateSnycStatus id :" + rows);
            close();
        }
    }

    public void clearPushSetting() {
        if (null == database) {
            DataLog.error("clearPush DB open failed");
            return;
        }

        long rows = database.delete(PUSH_TABLE, null, null);
        DataLog.info("clearSite" + " rowId:" + rows);
    }

    /**
     * Returns true only when no row has sync_flag '0', which includes an empty table. It returns
     * false when database is null after open().
     */
    private boolean isSync() {

        open();

        if (null == database) {
            DataLog.error("isSync DB open failed");
            return false;

        } else {

            Cursor cursor = database.query(PUSH_TABLE, PUSH_PROJECTION,
                    PUSH_COLUMN_SYNC_FLAG + " = '0'", null,
                    null, null, null, null);
            if (cursor.moveToNext()) {
                cursor.close();
                close();
                return false;
            }
            cursor.close();
            close();
            return true;
        }


    }

    public void syncLoaclSetting() {
        boolean syncStatus = false;
        // Because isSync returns false on a failed open, a network sync is attempted in that case
        // too.
        if (!isSync()) {

            try {
                // If syncPushSetting throws JSONException, syncStatus stays false and the rows
                // keep '0', so the next call tries again.
                syncStatus = netManager.syncPushSetting();

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (syncStatus)
                updateSnycStatus();
        }
    }

    /**
     * Returns true when the table has at least one row and false when it is empty or database is
     * null after open().
     */
    public boolean hasData() {
        open();

        if (null == database) {
            DataLog.error("hasData DB open failed");
            return false;

        } else {

            Cursor cursor = database.query(PUSH_TABLE, PUSH_PROJECTION,
                    null, null,
                    null, null, null, null);

            DataLog.info("hasData getCount " + cursor.getCount());

            if (cursor.getCount() == 0) {
                cursor.close();
                close();
                return false;
            } else {
                cursor.close();
                close();
                return true;
            }

        }
    }
}
