/*
 * Stores pushed messages in the Message table through a singleton. getMessage opens a separate
 * DBHelper handle and closes it itself, leaving the inherited field untouched. cleanMessage opens
 * and closes the inherited handle. addMessage writes through that handle only when it is already
 * open, and otherwise returns RESULT_DB_OPEN_FAILED.
 */
package com.talrezo.dailydata.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrezo.dailydata.entity.Message;
import com.talrezo.dailydata.utils.DataLog;
import com.talrezo.dailydata.utils.DataResult;

import java.util.ArrayList;

public class MessageManager extends BaseManager{
	
	public static final String MESSAGE_TABLE = "Message";
	
	public  static final String MESSAGE_COLUMN_ID="_id";
	public  static final String MESSAGE_COLUMN_TITLE="title";
	public  static final String MESSAGE_COLUMN_CONTENT="content";
	public  static final String MESSAGE_COLUMN_PRODUCT_ID="product_id";
	public  static final String MESSAGE_COLUMN_SITE_ID="site_id";
	public  static final String MESSAGE_COLUMN_USERNAME="username";
	public  static final String MESSAGE_COLUMN_EXTRA="extra";
	public  static final String MESSAGE_COLUMN_ICON="icon";
	public  static final String MESSAGE_COLUMN_TYPE="type";
	public  static final String MESSAGE_COLUMN_STATUS_FLAG="status_flag";
	public  static final String MESSAGE_COLUMN_LINK="link";
	public  static final String MESSAGE_COLUMN_MSG_TIME="msg_time";
	

	/**
	 * Cursor positions matching the order of MESSAGE_PROJECTION; adding a column means updating
	 * both.
	 */
	public static final int MESSAGE_COLUMN_ID_INDEX = 0; 
	public static final int MESSAGE_COLUMN_TITLE_INDEX = 1;
	public static final int MESSAGE_COLUMN_CONTENT_INDEX = 2;
	public static final int MESSAGE_COLUMN_PRODUCT_ID_INDEX = 3;
	public static final int MESSAGE_COLUMN_SITE_ID_INDEX = 4;
	public static final int MESSAGE_COLUMN_USERNAME_INDEX = 5;
	public static final int MESSAGE_COLUMN_EXTRA_INDEX = 6;
	public static final int MESSAGE_COLUMN_ICON_INDEX = 7;
	public static final int MESSAGE_COLUMN_TYPE_INDEX = 8;
	public static final int MESSAGE_COLUMN_STATUS_FLAG_INDEX = 9;
	public static final int MESSAGE_COLUMN_LINK_INDEX = 10;
	public static final int MESSAGE_COLUMN_MSG_TIME_INDEX = 11;
	
	public static final String[] MESSAGE_PROJECTION = {
		MESSAGE_COLUMN_ID,
		MESSAGE_COLUMN_TITLE,
		MESSAGE_COLUMN_CONTENT,
		MESSAGE_COLUMN_PRODUCT_ID,
		MESSAGE_COLUMN_SITE_ID,
		MESSAGE_COLUMN_USERNAME ,
		MESSAGE_COLUMN_EXTRA ,
		MESSAGE_COLUMN_ICON ,
		MESSAGE_COLUMN_TYPE,
		MESSAGE_COLUMN_STATUS_FLAG,
		MESSAGE_COLUMN_LINK,
		MESSAGE_COLUMN_MSG_TIME
	};
	
	/**
	 * Created lazily without locking, so the inherited database field is shared by every caller of
	 * getInstance.
	 */
	private static MessageManager manager = null;
	
	public static MessageManager getInstance() {
		if (manager == null) {
			manager = new MessageManager();
		}
		return manager;
	}
	
	private MessageManager() {
		super();
		
	}
	
	/**
	 * Every column except _id is written, so the row id comes from autoincrement; null fields in
	 * message are stored as NULL.
	 */
	public int addMessage(Message message) {
		if (database == null) {
			DataLog.error("addMessage DB open failed");
			return DataResult.RESULT_DB_OPEN_FAILED;
		}
		ContentValues cv = new ContentValues();
		cv.put(MESSAGE_COLUMN_TITLE, message.getTitle());
		cv.put(MESSAGE_COLUMN_CONTENT, message.getContent());
		cv.put(MESSAGE_COLUMN_PRODUCT_ID, message.getProductId());
		cv.put(MESSAGE_COLUMN_SITE_ID, message.getSiteId());
		cv.put(MESSAGE_COLUMN_USERNAME, message.getUsername());
		cv.put(MESSAGE_COLUMN_EXTRA, message.getExtra());
		cv.put(MESSAGE_COLUMN_ICON, message.getIcon());
		cv.put(MESSAGE_COLUMN_TYPE, message.getType());
		cv.put(MESSAGE_COLUMN_STATUS_FLAG, message.getStatusFlag());
		cv.put(MESSAGE_COLUMN_LINK, message.getLink());
		cv.put(MESSAGE_COLUMN_MSG_TIME, message.getMsgTime());
		
		long rowId= database.insert(MESSAGE_TABLE, null, cv);
		
		// insert returns -1 on failure, otherwise the new row id
		if (rowId == -1) {
			return DataResult.RESULT_NO_RECORD;
		}
		
		// The new row id is not returned; callers learn only success or RESULT_NO_RECORD.
		return DataResult.RESULT_SUCCESS;
	}
	
	public ArrayList<Message> getMessage() {

		ArrayList<Message> list = new ArrayList<Message>();
		// A handle of its own: the notice fetch writes through the shared one on another thread.
		SQLiteDatabase database = new DBHelper(Director.getApplicationContext()).getWritableDatabase();
		if (database == null) {
			DataLog.error("getMessage DB open failed");
			return list;
		}
		// Newest first by msg_time, which is a TEXT column, so the order follows string comparison
		// and matches time order only when every value uses the same fixed-width format. Example:
		// as text '9' sorts after '12', so desc lists '9' first.
		Cursor cursor = database.query(MESSAGE_TABLE, MESSAGE_PROJECTION,
				 null, null, null, null, MESSAGE_COLUMN_MSG_TIME +" desc", null);
		while (cursor.moveToNext()) {
			Message message = new Message();
			message.setRowId(cursor.getInt(MESSAGE_COLUMN_ID_INDEX));
			message.setTitle(cursor.getString(MESSAGE_COLUMN_TITLE_INDEX));
			message.setContent(cursor.getString(MESSAGE_COLUMN_CONTENT_INDEX));
			message.setProductId(cursor.getString(MESSAGE_COLUMN_PRODUCT_ID_INDEX));
			message.setSiteId(cursor.getString(MESSAGE_COLUMN_SITE_ID_INDEX));
			message.setUsername(cursor.getString(MESSAGE_COLUMN_USERNAME_INDEX));
			message.setExtra(cursor.getString(MESSAGE_COLUMN_EXTRA_INDEX));
			message.setIcon(cursor.getString(MESSAGE_COLUMN_ICON_INDEX));
			message.setType(cursor.getString(MESSAGE_COLUMN_TYPE_INDEX));
			message.setStatusFlag(cursor.getString(MESSAGE_COLUMN_STATUS_FLAG_INDEX));
			message.setLink(cursor.getString(MESSAGE_COLUMN_LINK_INDEX));
			message.setMsgTime(cursor.getString(MESSAGE_COLUMN_MSG_TIME_INDEX));
			list.add(message);
		}
		cursor.close();
		// Closes this local handle directly, because close() would act on the inherited field
		// instead.
		database.close();
		return list;
	}
	
	

	public void cleanMessage() {
	
		SQLiteDatabase database = open();
		if (database == null) {
			DataLog.error("clearProduct DB open failed");
			return;
		}
		// Removes every message; the logged value is the count of deleted rows, not a row id.
		long rows =database.delete(MESSAGE_TABLE, null, null);
		DataLog.info("cleanMessage rowId:" + rows);
		close();
	}
	
	public void onDestory()
	{
		// Releases the inherited handle if it is open; getMessage's own handle is not involved.
		close();
	}
	

}
