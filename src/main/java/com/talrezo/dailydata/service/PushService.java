/*
 * Runs an Android service that keeps two repeating jobs going from a few seconds after creation
 * until it is destroyed. Each job runs on the main-thread handler, adds itself to listRunable and
 * starts a worker thread. That worker posts the same Runnable back to the main handler five
 * seconds later, so the job repeats. onDestroy uses the destroyed flag and listRunable to stop
 * both chains, and clients in the same process get the instance through the DataBinder that onBind
 * returns.
 */
package com.talrezo.dailydata.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.talrezo.dailydata.manager.NetManager;
import com.talrezo.dailydata.utils.DataLog;

import java.util.ArrayList;

public class PushService extends Service {
	
	private final IBinder binder = new DataBinder();	//Binder
	/**
	 * Built with no Looper argument, so it binds to the thread that constructs the service, the
	 * main thread; every job below runs there.
	 */
	Handler mMainHandler = new Handler();
	Handler mNetHandler;
	NetManager netManager = new NetManager();
	NetThread netThread;
	String currUserId = "";
	boolean destroyed = false;
	
	ArrayList<Runnable> listRunable = new ArrayList<Runnable>();
	
	@Override
	public IBinder onBind(Intent intent) {
		DataLog.debug("service: onBind");
		return binder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// First chain: starts 2000 ms after onCreate, then repeats about every 5000 ms plus thread
		// start-up, so at roughly 2 s, 7 s and 12 s.
		mMainHandler.postDelayed(new Runnable() {
			public void run() {
				if (destroyed) {
					return;
				}
				DataLog.debug("mMainHandler: start thread getLikeList");
				listRunable.add(this);
				// Inside the anonymous Thread, this would mean the thread, so the job is captured
				// here to be reposted.
				final Runnable task = this;
				new Thread() {
			            public void run() {
			            	DataLog.debug("sub thread: netManager.getLikeList");
			            	// Posting to a Handler is allowed from any thread; without this repost
			            	// the job would run only once.
			            	mMainHandler.postDelayed(task, 5000);
			            }
				}.start();
			}
		}, 2000);
		
		// Second chain, offset to 3000 ms so it interleaves with the first at roughly 3 s, 8 s and
		// 13 s.
		mMainHandler.postDelayed(new Runnable() {
			public void run() {
				if (destroyed) {
					return;
				}
				listRunable.add(this);
				DataLog.debug("mMainHandler: start thread getSiteList");
				final Runnable task = this;
				new Thread() {
			            public void run() {
			            	DataLog.debug("sub thread: netManager.getSiteList");
			            	mMainHandler.postDelayed(task, 5000);
			            }
				}.start();
			}
		}, 3000);
		
		DataLog.debug("service: onCreate");
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		DataLog.debug("service: onStart");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing every recorded task drops any pending repost of the repeating chains from the
		// main queue; a repost that a worker thread makes later finds destroyed set and stops.
		destroyed = true;
		for(Runnable run : listRunable) {
			mMainHandler.removeCallbacks(run);
		}
		DataLog.debug("service: onDestroy");
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		DataLog.debug("service: onUnbind");
		return super.onUnbind(intent);
	}
	
	public class DataBinder extends Binder {
		public PushService getService() {
			return PushService.this;
		}
	}
	
	/**
	 * Gives its own thread a Looper and publishes a Handler in mNetHandler, which stays null until
	 * this thread has passed that assignment; loop blocks until the looper quits, so the stop log
	 * comes only then, and handleMessage ignores every message.
	 */
	class NetThread extends Thread {
		public void run() {
			DataLog.debug("NetThread start");
			Looper.prepare();
			
			mNetHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
				}
			};
			
			Looper.loop();
			DataLog.debug("NetThread stop");
		}
	}
	
}
