package com.urbanairship;

import android.app.Application;
import android.content.Context;

/**
 * STAND-IN for the old Urban Airship push SDK, which cannot be had: there is no push server here.
 * Take-off keeps the application for the push parts.
 */
public class UAirship {

	private static UAirship sShared;

	private Application application;

	public static void takeOff(Application application) {
		sShared = new UAirship();
		sShared.application = application;
	}

	public static UAirship shared() {
		return sShared;
	}

	public Context getApplicationContext() {
		return application;
	}
}
