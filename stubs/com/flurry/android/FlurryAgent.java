package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * STAND-IN for the Flurry analytics agent: the served Flurry lacks onStartSession(Context, String),
 * and there is no analytics server here. Sessions and events go to the log under the tag
 * "FlurryAgent", with the number of screens whose session is open.
 */
public class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private static int openSessions = 0;

	public static void onStartSession(Context context, String apiKey) {
		openSessions++;
		Log.i(TAG, "session start " + context.getClass().getSimpleName() + ", open: " + openSessions);
	}

	public static void onEndSession(Context context) {
		openSessions--;
		Log.i(TAG, "session end " + context.getClass().getSimpleName() + ", open: " + openSessions);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "event " + eventId + " " + parameters);
	}
}
