/*
 * Callback pair that SocialLocationManager forwards to: each new fix, and the name of a provider
 * turned off.
 */
package com.garvovel.crowdcall.app.location;

import android.location.Location;

/**
 * Told by SocialLocationManager of each new location and of a provider being turned off.
 */
public interface ISocialLocationListener {
	public void onLocationChanged(Location location);

	public void onProviderDisabled(String provider);
}
