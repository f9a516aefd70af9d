/*
 * Callback that NetworkConnectivityManager calls on each registered listener with the new
 * connected state.
 */
package com.garvovel.crowdcall.app.connectivity;

public interface IConnectivityChangeListener {
  public void notifyConnectivityChange(boolean isConnected);
}
