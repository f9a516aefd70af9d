package com.garvovel.crowdcall.app.core;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * The main Application context in Android OS. This is where calls to OS sanctioned API can be made.
 */
public class AndroidContext {
	private static String LOG_TAG = Constant.TAG + ":AndroidContext";
	
	private static Application app = null;
	
	private static Context activityCtxt = null;
	
	private static String prevCountryLang = "";
	private static String currCountryLang = "";
	
	public static Application getApplication() 
	{
		if (app == null) 
		{
			Log.e(LOG_TAG, "getApplication is null");
		}
		
		return app;
	}
	
	public static void setApplication(Application application) 
	{
		AndroidContext.app = application;
	}
	
	public static void setActivityContext(Context c)
	{
		Log.i(LOG_TAG, "prevCountryLang: " + prevCountryLang);
		activityCtxt = c;
		if (activityCtxt != null)
		{
			// Builds "language_country" from the context's locale, e.g. "en" and "US" give
			// "en_US". A null context keeps the last value.
			currCountryLang = activityCtxt.getResources().getConfiguration().locale.getLanguage() + "_" + activityCtxt.getResources().getConfiguration().locale.getCountry();
		}
		
		Log.i(LOG_TAG, "currCountryLang: " + currCountryLang);
		
		// The previous value is only read by the log line at the start of the next call.
		if (!prevCountryLang.equals(currCountryLang))
		{
			prevCountryLang = currCountryLang;
		}	
	}
	
	public static Context getActivityContext() 
	{
		if (activityCtxt == null) 
		{
			Log.e(LOG_TAG, "Activity context is null, probably was not set");
		}
		
		return activityCtxt;
	}
	
	// returns locale info in the format <language, country> separated by 
	// underscore, for example, en_US, zh_CN
	public static String getLanguageLocale() 
	{
		// Stays empty until setActivityContext is called with a non-null context.
		return currCountryLang;
	}
}
