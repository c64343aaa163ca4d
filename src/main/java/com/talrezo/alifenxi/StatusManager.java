/*
 * Holds session state for the whole app as public static fields: the current product, user and
 * site, flags for updates and password saving, the selected project and events, and a default date
 * range. Any class reads or overwrites these fields directly, so every screen shares one copy per
 * process. destory() resets only part of this state. It sets the current product, user, site and
 * project list to null rather than recreating them, so callers must reassign those before using
 * them again.
 */
package com.talrezo.alifenxi;

import com.talrezo.dailydata.entity.Site;
import com.talrezo.dailydata.entity.User;
import com.talrezo.dailydata.utils.DataTools;

import java.util.ArrayList;

public class StatusManager {

	public static int STATUS_DEFAULT = 0;
	public static int STATUS_NO_SITE = 101;
	public static int STATUS_OLD_USER = 102;
	public static DplusProduct current_product = new DplusProduct();
	public static User current_user = new User();
	public static Site current_site = new Site();
	public static String current_timeout_url;
	public static String current_download_url;
	public static boolean needUpdateRes = true;
	public static boolean needUpdateVersion = false;
	public static boolean needSavePass = true;
	public static boolean openDailyPush = true;

	public static String current_download_describe;
	public static String temp_token;
	public static String searchSite ="" ;
	public static String book_showtype = "pv_uv";
	public static boolean needUpdateDplus=false;
	/**
	 * Takes one of the STATUS_* codes declared above.
	 */
	public static int curent_status  = STATUS_DEFAULT;
	public static ArrayList<DplusProduct> arrProjects = new ArrayList<DplusProduct>(); 
	public static ArrayList<DplusProduct> arrEvents = new ArrayList<DplusProduct>(); 
	public static String curent_projectid="";
	public static int curent_project=0;
	public static String[] select_events={""};
	public static String curent_eventid="tolink2";
	/**
	 * Both bounds are computed once, when the class loads, from DataTools.getTime. They do not
	 * move as the clock advances.
	 */
	public static String curent_start_day=DataTools.getTime(6);
	public static String curent_end_day=DataTools.getTime(0);
	public static String preference_token="DSJSD8FAJ3H4";


	
	/**
	 * Leaves arrEvents, select_events, the project and event ids, the date range, searchSite,
	 * book_showtype, needUpdateDplus and openDailyPush unchanged.
	 */
	public static void destory()
	{
		current_product=null;
		current_user=null;
		current_site=null;
		current_timeout_url=null;
		current_download_url=null;
		needUpdateRes=true;
		needUpdateVersion=false;
		needSavePass=true;
		current_download_describe=null;
		temp_token = null;
		curent_status = STATUS_DEFAULT;
		arrProjects = null;
	}
}
