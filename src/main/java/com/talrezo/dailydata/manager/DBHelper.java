/*
 * Defines the app's SQLite schema in cnzz.db and rebuilds it when the version changes.
 * SQLiteOpenHelper calls onCreate when the file is new and onUpgrade when the stored version is
 * below DB_VERSION. The managers reach the tables by building a new DBHelper and calling
 * getWritableDatabase.
 */
package com.talrezo.dailydata.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talrezo.dailydata.utils.DataLog;

public class DBHelper extends SQLiteOpenHelper {
	static final String DB_NAME = "cnzz.db";
	/**
	 * Raising this number makes the next open run onUpgrade, which drops and recreates the tables.
	 */
	static final int DB_VERSION = 5;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * IF NOT EXISTS lets onUpgrade call this after dropping only some tables: a surviving Users
	 * table is kept with its rows.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//Product
		db.execSQL("CREATE TABLE if not exists  Product (_id INTEGER PRIMARY KEY AUTOINCREMENT,product_id TEXT,title TEXT,describe TEXT,login_flag  TEXT DEFAULT NULL,site_url TEXT DEFAULT NULL,login_url TEXT DEFAULT NULL,logo_url TEXT DEFAULT NULL,logo_path TEXT DEFAULT NULL,sub_flag TEXT DEFAULT NULL,login_type TEXT DEFAULT NULL,status_flag TEXT DEFAULT NULL,subscription_flag INTEGER DEFAULT 0,sort_id INTEGER DEFAULT 0)");
		
		//Site
		db.execSQL("CREATE TABLE if not exists  Site (_id INTEGER PRIMARY KEY AUTOINCREMENT,appkey TEXT,title TEXT,push_flag INTEGER DEFAULT 0,status_flag INTEGER DEFAULT 0,product_id TEXT,pv INTEGER DEFAULT 0,uv INTEGER DEFAULT 0,ip TEXT)");
		
		//category
		db.execSQL("CREATE TABLE  if not exists Category (_id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT,url TEXT,fresh INTEGER DEFAULT 0)");
		
		//Users
		db.execSQL("CREATE TABLE  if not exists  Users (_id INTEGER PRIMARY KEY AUTOINCREMENT,username TEXT,device_id TEXT,md5password TEXT,token TEXT,use_flag INTEGER DEFAULT 0,product_id TEXT,extra TEXT DEFAULT NULL,site_name TEXT DEFAULT NULL)");
		
		//messges
		db.execSQL("CREATE TABLE if not exists  Message (_id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT,content TEXT,product_id TEXT  DEFAULT NULL,site_id TEXT  DEFAULT NULL,username TEXT  DEFAULT NULL,extra TEXT  DEFAULT NULL,icon TEXT  DEFAULT NULL,type  TEXT  DEFAULT NULL,status_flag  TEXT  DEFAULT NULL,link  TEXT  DEFAULT NULL,msg_time TEXT DEFAULT NULL)");
		
		//pushsetting
		db.execSQL("CREATE TABLE if not exists  PushSetting (_id INTEGER PRIMARY KEY AUTOINCREMENT,push_id TEXT,title TEXT,desc TEXT,open_flag TEXT  DEFAULT '1',sync_flag  TEXT  DEFAULT '0')");

		//Domain
		db.execSQL("CREATE TABLE if not exists  DomainsFavList (_id INTEGER PRIMARY KEY AUTOINCREMENT,domain TEXT,lname TEXT,lvalue TEXT,ltype TEXT ,statusFlag  TEXT  )");
		
		DataLog.debug("Create database from +++++ ");
		
		

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DataLog.debug("update database from version " + oldVersion + " to " + newVersion);
		// Users holds accounts and tokens, so it is dropped only when upgrading from a version
		// below 3. Example: going from 2 to 5 drops all seven tables, while going from 4 to 5
		// drops six and keeps Users.
		if (oldVersion < 3) {
			db.execSQL("drop table if exists Users");
		}
		// These tables are dropped whatever the old version, so their rows are lost; onCreate then
		// recreates them empty.
		db.execSQL("drop table if exists Product");
		db.execSQL("drop table if exists Site");
		db.execSQL("drop table if exists "  + CategoryManager.CATEGORY_TABLE);
		db.execSQL("drop table if exists "  + MessageManager.MESSAGE_TABLE);
		db.execSQL("drop table if exists PushSetting");
		db.execSQL("drop table if exists "  + DomainManager.DOMAIN_TABLE);
		onCreate(db);
	}
}
