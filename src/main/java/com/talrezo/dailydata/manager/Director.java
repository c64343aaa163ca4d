/*
 * Holds the application context for the whole process, plus request and result code constants;
 * BaseManager reads the context from here.
 */
package com.talrezo.dailydata.manager;

import android.content.Context;

public class Director {
	
	public static final int REQ_CODE_SUB_INFO = 1000;
	public static final int RESULT_CODE_SUB_INFO_SET = 1001;
	public static final int RESULT_CODE_SUB_INFO_BACK = 1002;
	
	public static final int REQ_CODE_LOGIN = 2000;
	public static final int RESULT_CODE_LOGIN_OK = 2001;
	public static final int RESULT_CODE_LOGIN_BACK = 2002;
	
	public static final int REQ_CODE_SUBC_ADD = 3000;
	public static final int REQ_CODE_SUBC_ADD_OK = 3001;
	

	/**
	 * Static, so it outlives destory(); it stays null until init runs, and managers built before
	 * then get a null context.
	 */
	public static Context mContext = null;
	private static Director director = null;

	private Director() {
		
	}

	public static synchronized Director getInstance() {
		if (director == null) {
			director = new Director();
		}
		return director;
	}

	public static Context getApplicationContext() {
		return mContext;
	}

	public void init(Context context) {
		mContext = context;
	}
	
	public void destory()
	{
		director = null;
	}

	
}
