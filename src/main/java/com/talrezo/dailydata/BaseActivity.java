/*
 * Gives the app's activities shared plumbing. Each instance registers in a static list and gets a
 * main-thread Handler that routes to processMainHandleMessage. It also starts its own
 * HandlerThread, whose Handler routes to processSubHandleMessage. Subclasses override these hooks;
 * the base main hook handles only MSG_EXCEPTION, by showing a timeout toast or a generic
 * connection toast. onDestroy quits the thread and unregisters the activity, and pause and resume
 * report to analytics.
 */
package com.talrezo.dailydata;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.talrezo.dailydata.manager.Director;
import com.talrezo.dailydata.service.PushService;
import com.talrezo.dailydata.view.LoadingDialog;
import com.talrezo.sdk.dplus.Dplus;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * Activity的基类。
 */
public abstract class BaseActivity extends Activity{

	/**
	 * Activities are added in onCreate and removed in onDestroy, so the list holds the ones
	 * currently alive.
	 */
	public static ArrayList<BaseActivity> listActivity = new ArrayList<BaseActivity>(5);
	protected LoadingDialog loadingDialog ;
	protected Director wzDirector;
	protected PushService wzService;
	/**
	 * processMainHandleMessage casts the obj of this message to IOException, so senders must pass
	 * one.
	 */
	protected static final int MSG_EXCEPTION = -100;
	
	/**
	 * Created during field initialization with the no-argument constructor. It therefore binds to
	 * the looper of the thread that constructs the activity.
	 */
	protected Handler mainHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			processMainHandleMessage(msg);			
		}		
		
	};
	protected Handler subHandler;
	protected HandlerThread subThread;
	protected String subLogTag = "BaseAct";
	
	public Handler getMainHandler()
	{
		return mainHandler;
	}
	/**
	 * Each call starts a new thread and replaces subHandler; onCreate calls it once.
	 */
	public void initSubThreadAndHandler(){
		subThread = new HandlerThread("SubThread");
		subThread.start();
		subHandler = new Handler(subThread.getLooper()){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				processSubHandleMessage(msg);
			}			
		};     
	}
	public void closeSubThreadAndHandler()
	{
		if(subThread != null)
		{
			// quit() discards messages not yet processed, so work posted just before destroy may
			// never run.
			subThread.quit();
		}
		subHandler = null;
		subThread = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Director and the sub thread are ready once super.onCreate returns. Subclasses should
		// post to subHandler only after calling it.
		Director.getInstance().init(this);
		initSubThreadAndHandler();
		listActivity.add(this);
        // Must come before setContentView. Subclasses call setContentView after super.onCreate, as
        // AboutActivity does.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	protected void sendMainHandlerMessage(int msgid,Object msgObj)
	{
		Message msg = mainHandler.obtainMessage();
		msg.what = msgid;
		msg.obj = msgObj;
		mainHandler.sendMessage(msg);
	}

	protected void processMainHandleMessage(Message msg)
	{
		switch(msg.what)
		{
		case MSG_EXCEPTION:
			processException((IOException)msg.obj);
			break;		
		}
	}

	protected void processException(IOException ioException){
		if(ioException instanceof SocketTimeoutException){
			toast(R.string.connect_timeout);
		}else{
			toast(R.string.connect_exception);
		}
		ioException.printStackTrace();	
	}
	protected void processSubHandleMessage(Message msg)
	{
	}

	protected void viewOnClick(View v){
	}
	
	protected void onItemChange(){
	}

	public void startDataActivity(Class<?> toActivity){
		Intent intent = new Intent(this, toActivity);
		this.startActivity(intent);
	}


	public void startDataActivity(Intent intent){
		this.startActivity(intent);
	}


	public void startDataActivityForResult(Class<?> toActivity, int reqCode){
		Intent intent = new Intent(this, toActivity);
		super.startActivityForResult(intent, reqCode);
	}


	public void finishDataActivity(){
		this.finish();
	}


	/**
	 * Activity.finishActivity closes an activity this one started for a result with the given
	 * request code. It does not finish this activity.
	 */
	public void finishDataActivity(int resultCode){
		this.finishActivity(resultCode);
	}


	public void toast(String message){
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

	public void toast(int message){
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}


	protected void onDataResume(){
	}

	protected void onDataStop(){
	}

	protected void onDataRestart(){
	}


	@Override
	public void onDestroy()
	{
		closeSubThreadAndHandler();
		if(listActivity != null)
			listActivity.remove(this);
		super.onDestroy();		
	}


	public Handler getSubHandler() {
		return subHandler;
	}

	public void setSubHandler(Handler subHandler) {
		this.subHandler = subHandler;
	}

	public String getSubLogTag() {
		return subLogTag;
	}

	public void setSubLogTag(String subLogTag) {
		this.subLogTag = subLogTag;
	}

	public void setMainHandler(Handler mainHandler) {
		this.mainHandler = mainHandler;
	}	
	@Override
	protected void onPause() {
		super.onPause();
		// Page-level Umeng pause and resume calls are skipped for ProductActivity,
		// SubSiteListActivity and SettingActivity. Dplus is notified for every activity.
		if (!(this instanceof ProductActivity) && !(this instanceof SubSiteListActivity) && !(this instanceof SettingActivity)) {
			MobclickAgent.onPause(this);
		} 
		Dplus.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
        if (!(this instanceof ProductActivity) && !(this instanceof SubSiteListActivity) && !(this instanceof SettingActivity)) {
        	 MobclickAgent.onResume(this);
		} 
        Dplus.onResume(this);
	}
       
}
