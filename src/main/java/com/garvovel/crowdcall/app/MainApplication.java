/*
 * Sets up services for the whole process once at startup and hands them to the rest of the app
 * through getters. onCreate records whether the package is debuggable, registers this object with
 * AndroidContext, creates the StateManager and FlurryClient and opens the shared DBAdapter. It
 * then starts the push library and gives it a notification builder, a receiver class and sound and
 * vibration preferences. The database connection opened here is closed in onTerminate.
 */
package com.garvovel.crowdcall.app;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.garvovel.crowdcall.app.analytics.FlurryClient;
import com.garvovel.crowdcall.app.core.AndroidContext;
import com.garvovel.crowdcall.app.core.StateManager;
import com.garvovel.crowdcall.app.db.DBAdapter;
import com.garvovel.crowdcall.app.notification.urbanairship.NotificationReceiver;
import com.garvovel.crowdcall.app.notification.urbanairship.GarvoVelNotificationBuilder;
import com.urbanairship.Logger;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

public class MainApplication extends Application {
	
	
	/**
	 * Name of the activity currently in front, as set through setForegroundActivity; null until a
	 * caller sets it.
	 */
	public String foregroundActivity = null;
	private DBAdapter mDBAdapter;
	private boolean mDebugMode = false;
	private StateManager mStateManager;
	private FlurryClient mFlurryClient;

	@Override
	public void onCreate() {

		super.onCreate();

		Log.d("CrowdCall", "APPLICATION onCreate");

		mDebugMode = getDebugMode();

		AndroidContext.setApplication(this);

		mStateManager = new StateManager(getApplicationContext());
		
		mFlurryClient = new FlurryClient(getApplicationContext());
		
		mDBAdapter = new DBAdapter(this);
		mDBAdapter.open();

		//setting logger for UrbanAirship:
		Logger.logLevel = Log.DEBUG;

		// takeOff starts the push library before any of the PushManager calls below use it.
		UAirship.takeOff(this);
		
		PushManager.enablePush();

		GarvoVelNotificationBuilder notification = new GarvoVelNotificationBuilder();
		PushManager.shared().setNotificationBuilder(notification);
		
		PushManager.shared().setIntentReceiver(NotificationReceiver.class);

		PushPreferences prefs = PushManager.shared().getPreferences();
		prefs.setSoundEnabled(true);
		prefs.setVibrateEnabled(true);
		
		// The push id is read only to be logged.
		String lPushId = prefs.getPushId();
		
		Log.d("CrowdCall", "My Application onCreate - App APID: " + lPushId);

	}


	@Override
	public void onTerminate() {
		if(mDBAdapter!=null){
			mDBAdapter.close();
		}
		Log.d("CrowdCall", "APPLICATION onTerminate");
		super.onTerminate();
	}



	public DBAdapter getDBAdapter(){
		return mDBAdapter;
	}


	public String getForegroundActivity( ) {
		return foregroundActivity;
	}
	
	
	public void setForegroundActivity ( String activity ) {
		foregroundActivity = activity;
	}


	public StateManager getStateManager(){
		return mStateManager;
	}

	public boolean isDebugMode(){
		return mDebugMode;
	}

	/**
	 * Reads FLAG_DEBUGGABLE from this package's ApplicationInfo; if the package lookup fails the
	 * result stays false.
	 */
	private boolean getDebugMode(){
		boolean retVal = false;
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_CONFIGURATIONS);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (packageInfo != null) {
			int flags = packageInfo.applicationInfo.flags;
			if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				retVal = true;
			}else{
				retVal = false;
			}
		}
		return retVal;
	}
	
	public FlurryClient getFlurryClient(){
		return mFlurryClient;
	}

}
