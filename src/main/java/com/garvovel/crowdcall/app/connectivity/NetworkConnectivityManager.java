/*
 * Keeps connectivity listeners in a lazily created singleton and offers static queries about the
 * active network. Code that detects a change calls notifyConnectivityChanged on getInstance(),
 * which passes the boolean to every registered listener in registration order. The static methods
 * need no instance and read ConnectivityManager or NetworkProperties directly.
 */
package com.garvovel.crowdcall.app.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

public class NetworkConnectivityManager {

  private static final String LOG_TAG = "CrowdCall:NetworkConnectivityManager ";

  /**
   * Codes returned by getActiveNetworkType; TYPE_MOBILE and TYPE_WIFI equal the platform
   * ConnectivityManager values 0 and 1, which is why getType() is compared against them directly.
   */
  public static final int TYPE_UNSUPPORTED = -100;
  public static final int TYPE_NONE = -1;
  public static final int TYPE_MOBILE = 0;
  public static final int TYPE_WIFI = 1;
  private static NetworkConnectivityManager manager = null;
  /**
   * Registration skips a listener already in the list (by equals), so each listener gets one call
   * per change.
   */
  private ArrayList<IConnectivityChangeListener> mObservers = null;

  private NetworkConnectivityManager() {
    mObservers = new ArrayList<IConnectivityChangeListener>();
  }

  public static NetworkConnectivityManager getInstance() {
    // Created on the first call and then reused, so every caller shares one listener list.
    if (manager == null) manager = new NetworkConnectivityManager();
    return manager;
  }

  public void notifyConnectivityChanged(boolean isConnected) {
    for (IConnectivityChangeListener listener : mObservers) {
      listener.notifyConnectivityChange(isConnected);
    }
  }

  public void registerConnectivityChangeListener(IConnectivityChangeListener listener) {
    if (!mObservers.contains(listener)) {
      mObservers.add(listener);
    }
  }

  public void unregisterConnectivityChangeListener(IConnectivityChangeListener listener) {
    if (mObservers.contains(listener)) {
      mObservers.remove(listener);
    }
  }

  /**
   * Is the active network connected or connecting.
   *
   * @param context the application context.
   */
  public static boolean isOnline(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    // A null NetworkInfo means there is no active network, so this returns false; a connection
    // still being set up already counts as online.
    return netInfo != null && netInfo.isConnectedOrConnecting();
  }

  /**
   * Returns the type of the active network.
   */
  public static int getActiveNetworkType(Context context) {
    ConnectivityManager connMgr = (ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
    if (activeNetworkInfo == null) {
      return TYPE_NONE;
    } else if (activeNetworkInfo.getType() == TYPE_MOBILE) {
      return TYPE_MOBILE;
    } else if (activeNetworkInfo.getType() == TYPE_WIFI) {
      return TYPE_WIFI;
    } else {
      // Any other active type, such as ethernet, maps here rather than to TYPE_NONE, which is kept
      // for no active network.
      return TYPE_UNSUPPORTED;
    }
  }

  public static boolean isMobileDataAndWifiConnected() {
    // Both checks must be true here, while the OR variant below needs only one and skips the Wi-Fi
    // check once mobile data is connected.
    return NetworkProperties.isMobileDataConnected() && NetworkProperties.isWifiConnected();
  }

  public static boolean isMobileDataOrWifiConnected() {
    return NetworkProperties.isMobileDataConnected() || NetworkProperties.isWifiConnected();
  }

}
