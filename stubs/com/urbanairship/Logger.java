package com.urbanairship;

/**
 * STAND-IN for the old Urban Airship SDK's logger settings (see UAirship).
 */
public class Logger {
	public static int logLevel = android.util.Log.INFO;
}
