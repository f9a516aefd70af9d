/*
 * Gives device identifiers used for web requests and support mail: a stable id, and name strings
 * built from the build fields.
 */
package com.garvovel.crowdcall.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.UUID;

public class IdFactory {

	private static final String KEY_DEVICE_UUID = "DeviceUuid";

	/**
	 * The device's ANDROID_ID; where the system has none, an id made once and kept in the preferences.
	 */
	public static String getDeviceUuid(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.length() == 0) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			id = pref.getString(KEY_DEVICE_UUID, null);
			// Made only once, since later calls find the stored value, so the id stays the same
			// until the app's preferences are cleared.
			if (id == null) {
				id = UUID.randomUUID().toString();
				// commit writes synchronously, so the id is stored before it is returned.
				pref.edit().putString(KEY_DEVICE_UUID, id).commit();
			}
		}
		return id;
	}

	public static String getDeviceName(Context context) {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getDeviceShortName(Context context) {
		return Build.MODEL;
	}
}
