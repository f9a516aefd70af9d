/*
 * Answers whether the mobile or the wifi network is connected. It reads the connectivity service
 * from AndroidContext.getApplication(), so callers need no context of their own.
 */
package com.garvovel.crowdcall.app.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garvovel.crowdcall.app.core.AndroidContext;

/**
 * Connection state of the mobile and wifi networks, read through the application context.
 */
public class NetworkProperties {

	public static boolean isMobileDataConnected() {
		return isConnected(ConnectivityManager.TYPE_MOBILE);
	}

	public static boolean isWifiConnected() {
		return isConnected(ConnectivityManager.TYPE_WIFI);
	}

	private static boolean isConnected(int networkType) {
		ConnectivityManager cm = (ConnectivityManager) AndroidContext.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(networkType);
		// getNetworkInfo gives null on a device without that network type, which counts as not
		// connected.
		return info != null && info.isConnected();
	}
}
