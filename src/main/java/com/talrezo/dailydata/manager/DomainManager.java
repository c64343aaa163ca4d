/*
 * Keeps favourite domains in the DomainsFavList table, along with in-memory domain lists shared
 * through a lazily created singleton. One domain may have several rows, each with its own name,
 * value and type. The list query therefore groups by domain, while the detail query returns every
 * row for one domain in id order, which getDomainInfo folds into a single Domain. The public lists
 * are filled by callers through addDomain and addDomainDetail.
 */
package com.talrezo.dailydata.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrezo.dailydata.entity.Domain;
import com.talrezo.dailydata.utils.DataLog;
import com.talrezo.dailydata.utils.DataResult;

import java.io.IOException;
import java.util.ArrayList;

public class DomainManager extends BaseManager{
	
	/**
	 * Created on the first getInstance call, without locking; every caller then shares this
	 * instance and its lists.
	 */
	private static DomainManager manager = null;
	
	public static final String DOMAIN_TABLE = "DomainsFavList";
	
	public static final String DOMAIN_COLUMN_ID =  "_id";
	public static final String DOMAIN_COLUMN_DOMAIN =  "domain";
	public static final String DOMAIN_COLUMN_LNAME =  "lname";
	public static final String DOMAIN_COLUMN_LVALUE =  "lvalue";
	public static final String DOMAIN_COLUMN_LTYPE =  "ltype";
	public static final String DOMAIN_COLUMN_STATUSFLAG =  "statusFlag";
	
	/**
	 * The first two indexes match DOMAIN_LIST and the six below match DOMAIN_DETAIL; each must
	 * follow its projection's column order.
	 */
	public static final int DOMAIN_COLUMN_INDEX_DOMAIN = 0;
	public static final int DOMAIN_COLUMN_INDEX_FLAG = 1;
	
	public static final int DOMAIN_COLUMN_INDEXD_ID = 0; 
	public static final int DOMAIN_COLUMN_INDEXD_DOMAIN = 1;
	public static final int DOMAIN_COLUMN_INDEXD_LNAME = 2;
	public static final int DOMAIN_COLUMN_INDEXD_LVALUE = 3;
	public static final int DOMAIN_COLUMN_INDEXD_LTYPE = 4;
	public static final int DOMAIN_COLUMN_INDEXD_FLAG = 5;
	
	public static final String[] DOMAIN_LIST = {
		DOMAIN_COLUMN_DOMAIN,
		DOMAIN_COLUMN_STATUSFLAG
	};
	
	public static final String[] DOMAIN_DETAIL = {
		DOMAIN_COLUMN_ID,
		DOMAIN_COLUMN_DOMAIN,
		DOMAIN_COLUMN_LNAME,
		DOMAIN_COLUMN_LVALUE,
		DOMAIN_COLUMN_LTYPE,
		DOMAIN_COLUMN_STATUSFLAG
	};
	
	public static final String[] DOMAIN_DETAIL_COUNT = {
		"count(*) as count"
	};
	
	public static DomainManager getInstance() {
		if (manager == null) {
			manager = new DomainManager();
		}
		return manager;
	}
	
	/**
	 * Shared by every user of the singleton; getDomainList hands back this same list object.
	 */
	public ArrayList<Domain> list = new ArrayList<Domain>();
	public ArrayList<Domain> domainDetail = new ArrayList<Domain>();
	public Domain domInfo;

	
	/**
	 * Builds one Domain for strDomain from its detail rows. Status comes from the last row.
	 * Created and expires each come from the last row of that type, and other types are ignored.
	 * Example: rows typed created, owner and expires give a Domain with both dates set and the
	 * expires row's status.
	 */
	public Domain getDomainInfo(ArrayList<Domain> dInfo, String strDomain)
	{
		Domain dom = new Domain();
		dom.setLink(strDomain); 
    for (Domain di : dInfo)
    {
        dom.setDstatus(di.getDstatus());
        if (di.getDLtype().equals("created")) {
            dom.setCreated(di.getDLvalue());
        } else if (di.getDLtype().equals("expires")) {
            dom.setExpires(di.getDLvalue());
        }
    }
		return dom;
	}
	
	public ArrayList<Domain> getFavDomains() {

		ArrayList<Domain> list = new ArrayList<Domain>();
		SQLiteDatabase database = open();
		if (database == null) {
			DataLog.error("getMessage DB open failed");
			return list;
		}
		// Grouping by domain gives one row per favourite even when it has several detail rows; the
		// flag is taken from one row of each group.
		Cursor cursor = database.query(DomainManager.DOMAIN_TABLE, DOMAIN_LIST,
				 null, null, DOMAIN_COLUMN_DOMAIN, null, null, null);
		while (cursor.moveToNext()) {
			Domain domain = new Domain();
			domain.setLink(cursor.getString(DOMAIN_COLUMN_INDEX_DOMAIN));
			domain.setStatusFlag(cursor.getInt(DOMAIN_COLUMN_INDEX_FLAG));
			list.add(domain);
		}
		cursor.close();
		close();
		return list;
	}
	
	public ArrayList<Domain> getFavDomainDetail(String hrefUrl) {

		ArrayList<Domain> list = new ArrayList<Domain>();
		SQLiteDatabase database = open();
		if (database == null) {
			DataLog.error("getMessage DB open failed");
			return list;
		}
		// Ascending _id follows insertion order, so getDomainInfo's last-row-wins rule picks the
		// most recently added entry of each type.
		Cursor cursor = database.query(DomainManager.DOMAIN_TABLE, DOMAIN_DETAIL,
				DOMAIN_COLUMN_DOMAIN + " = ?", new String[]{hrefUrl}, null, null, DOMAIN_COLUMN_ID + " asc", null);
		while (cursor.moveToNext()) {
			Domain domain = new Domain();
			domain.setRowId(cursor.getInt(DOMAIN_COLUMN_INDEXD_ID));
			domain.setLink(cursor.getString(DOMAIN_COLUMN_INDEXD_DOMAIN));
			domain.setDLname(cursor.getString(DOMAIN_COLUMN_INDEXD_LNAME));
			domain.setDLvalue(cursor.getString(DOMAIN_COLUMN_INDEXD_LVALUE));
			domain.setDLtype(cursor.getString(DOMAIN_COLUMN_INDEXD_LTYPE));
			domain.setDstatus(cursor.getString(DOMAIN_COLUMN_INDEXD_FLAG));
			list.add(domain);
		}
		cursor.close();
		close();
		
		for(Domain di : list)
		{
			String link = di.getLink();
			String name = di.getDLname();
			DataLog.debug("link:" + link + " | name:" + name);
		}
		
		return list;
	}
	
	
	public int getFavDomainCount(String hrefUrl) {
		SQLiteDatabase database = open();
		int r_count = 0;
		if (database == null) {
			DataLog.error("getMessage DB open failed");
			return r_count;
		}
		Cursor cur = database.query(DomainManager.DOMAIN_TABLE, DOMAIN_DETAIL_COUNT,
				DOMAIN_COLUMN_DOMAIN + " = ?", new String[]{hrefUrl}, null, null, null, null);
		// The count query yields one row, whose value is kept; r_count stays 0 only if no row is
		// read.
		while (cur.moveToNext()) {
			 r_count = cur.getInt(0);
		}
		cur.close();
		close();
		return r_count;
	}
	
	/**
	 * Inserts each Domain as its own row without checking for existing ones, so adding a domain
	 * twice doubles its rows. The return value counts the insert calls made, or is
	 * RESULT_DB_OPEN_FAILED.
	 */
	public int addFavDomain(ArrayList<Domain> domains) {
		SQLiteDatabase database = open();
		if (database == null) {
			DataLog.error("addFavDomain DB open failed");
			return DataResult.RESULT_DB_OPEN_FAILED;
		}
		int list_size=domains.size();
		int r_count = 0;
		for(int i=0;i<list_size;i++){
			Domain domain = domains.get(i);
			ContentValues cv = new ContentValues();
			cv.put(DOMAIN_COLUMN_DOMAIN, domain.getLink());
			cv.put(DOMAIN_COLUMN_LNAME, domain.getDLname());
			cv.put(DOMAIN_COLUMN_LVALUE, domain.getDLvalue());
			cv.put(DOMAIN_COLUMN_LTYPE, domain.getDLtype());
			cv.put(DOMAIN_COLUMN_STATUSFLAG, domain.getDstatus());
			database.insert(DomainManager.DOMAIN_TABLE, null, cv);
			r_count++;
		}
		close();
		return r_count;
	}
	
	public int cancelFavDomains(String domain) {
		int r_flag = DataResult.RESULT_SUCCESS;
		SQLiteDatabase database = open();
		if (database == null) {
			DataLog.error("deleteUser DB open failed");
			r_flag = DataResult.RESULT_DB_OPEN_FAILED;
		} else {

			String queryStr = DOMAIN_COLUMN_DOMAIN
					+ " = ? ";
			String[] queryArr = {domain};
			long rows =database.delete(DOMAIN_TABLE, queryStr, queryArr );

			// Every row for the domain is deleted, but only a count of exactly one reports
			// success: zero rows, or a favourite stored as several rows, both give
			// RESULT_NO_RECORD.
			if (rows != 1) {
				r_flag = DataResult.RESULT_NO_RECORD;
				close();
			} else {
				close();
			}
			
		}
		return r_flag;
	}
	
	private DomainManager(){
		super();
	}
	
	public void addDomain(Domain domain) {
		list.add(domain);
	}
	
	public void addDomainDetail(Domain domain) {
		domainDetail.add(domain);
	}
	
	public void removeDomains() {
		list.removeAll(list);
	}
	
	public ArrayList<Domain> getDomainList(String domain) {
		try {
			// The result of the NetManager call is not used; an IOException is printed, and list
			// is returned holding whatever addDomain has put in it.
			new NetManager().getDomainList(domain, "all");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	public void cleanDomain()
	{
		list.clear();
	}
	
	public void onDestory()
	{
		close();
	}

}
