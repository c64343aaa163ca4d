/*
 * Stores and reads feed categories in the Category table. getCategoryList and getCategorySize open
 * the inherited handle and close it before returning. addCategory and clearCategory work on
 * whatever handle is already open, and they log and return when there is none.
 */
package com.talrezo.dailydata.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrezo.dailydata.entity.Category;
import com.talrezo.dailydata.utils.DataLog;

import java.util.ArrayList;

public class CategoryManager extends BaseManager{

	public static final String CATEGORY_TABLE = "Category";
	public static final String CATEGORY_COLUMN_ID = "_id";
	public static final String CATEGORY_COLUMN_NAME = "title";
	public static final String CATEGORY_COLUMN_URL = "url";
	public static final String CATEGORY_COLUMN_FRESH_INTERVAL= "fresh";
	
	/**
	 * Positions within CATEGORY_PROJECTION; they must follow its column order for the cursor reads
	 * to hit the right columns.
	 */
	public static final int CATEGORY_COLUMN_ID_INDEX =  0; 
	public static final int CATEGORY_COLUMN_NAME_INDEX = 1;
	public static final int CATEGORY_COLUMN_URL_INDEX = 2;
	public static final int CATEGORY_COLUMN_FRESH_INTERVAL_INDEX = 3;

	
	public static final String[] CATEGORY_PROJECTION = { CATEGORY_COLUMN_ID,
		CATEGORY_COLUMN_NAME, CATEGORY_COLUMN_URL,CATEGORY_COLUMN_FRESH_INTERVAL};
	
	public CategoryManager() {
		
	}

	/**
	 * Needs open() to have been called first; the row id is left to the table's autoincrement key.
	 */
	public void addCategory(Category category) {
		if (database == null) {
			DataLog.error("addCategory DB open failed");
			return ;
		}
		ContentValues cv = new ContentValues();
		cv.put(CATEGORY_COLUMN_NAME, category.getName());
		cv.put(CATEGORY_COLUMN_URL, category.getUrl());
		cv.put(CATEGORY_COLUMN_FRESH_INTERVAL, category.getFreshInterval());
		database.insert(CATEGORY_TABLE, null, cv);
		
	}

	public ArrayList<Category> getCategoryList() {
		
		ArrayList<Category> list = new ArrayList<Category>();
		// open() replaces this instance's field and this local shadows it, so the close() call
		// below releases this same handle.
		SQLiteDatabase database = open();
		if (database == null) {
			DataLog.error("getCategoryList DB open failed");
			return list;
		}
		Cursor cursor = database.query(CATEGORY_TABLE, CATEGORY_PROJECTION, null,
				null, null, null, null, null);
		while(cursor.moveToNext())
		{
			Category category = new Category();
			category.setRowId(cursor.getInt(CATEGORY_COLUMN_ID_INDEX));
			category.setName(cursor.getString(CATEGORY_COLUMN_NAME_INDEX));
			category.setUrl(cursor.getString(CATEGORY_COLUMN_URL_INDEX));
			category.setFreshInterval(cursor.getInt(CATEGORY_COLUMN_FRESH_INTERVAL_INDEX));
			list.add(category);
			
		}
		cursor.close();
		close();
		return list;
	}
	
	public int getCategorySize() {
		
		int count = 0;
		SQLiteDatabase database = open();
		if (database == null) {
			DataLog.error("getCategoryList DB open failed");
			return count;
		}
		Cursor cursor = database.query(CATEGORY_TABLE, CATEGORY_PROJECTION, null,
				null, null, null, null, null);
		// Counts rows by running the full projection and reading the cursor count; an empty table
		// gives 0.
		count = cursor.getCount();
		cursor.close();
		close();
		return count;
		
	}
	
	public void clearCategory() {
		if (database == null) {
			DataLog.error("clearCategory DB open failed");
			return ;
		}
		// Deletes every row; like addCategory, it needs a handle opened beforehand.
		long rows =database.delete(CATEGORY_TABLE, null, null);
		DataLog.info("clearCategory rowId:" + rows);
		
	}
	
}
