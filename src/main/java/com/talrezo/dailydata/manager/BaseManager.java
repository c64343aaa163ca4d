/*
 * Base for the SQLite-backed managers: each instance holds one database handle, opened through
 * DBHelper and released by close.
 */
package com.talrezo.dailydata.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class BaseManager {
	protected SQLiteDatabase database;
	protected Context context = null;

	public BaseManager() {
		context = Director.getApplicationContext();
	}
	
	/**
	 * Any handle still open is closed before a new one is taken, so an instance holds at most one;
	 * callers pair open with close.
	 */
	public SQLiteDatabase open() {
		DBHelper helper = new DBHelper(Director.getApplicationContext());
		if(database !=null && database.isOpen()	)
		{
			database.close();
			database = null;
		}
		this.database = helper.getWritableDatabase();
		return this.database;
	}
	
	public SQLiteDatabase open(Context context) {
		DBHelper helper = new DBHelper(context);
		if(database !=null && database.isOpen())
		{
			database.close();
			database = null;
		}
		this.database = helper.getWritableDatabase();
		return this.database;
	}
	
	public void close() {
		if (database != null && database.isOpen()) {
			database.close();
		}
		database = null;
	}

}
