/*
 * Wraps the system LocationManager for the GPS and network providers. It can pick the newest
 * cached fix across both. While registered, it receives updates as the LocationListener and passes
 * each one to the single ISocialLocationListener given at construction.
 */
package com.garvovel.crowdcall.app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Location from the system's GPS and network providers, handed on to one listener.
 */
public class SocialLocationManager implements LocationListener {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
	private static final long MIN_TIME_MILLIS = 60 * 1000;
	private static final float MIN_DISTANCE_METERS = 100;

	private LocationManager locationManager;
	private ISocialLocationListener listener;

	public SocialLocationManager(Context context, ISocialLocationListener listener) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.listener = listener;
	}

	/**
	 * The newest location any provider knows, or null.
	 */
	public Location getLastKnownLocation() {
		Location newest = null;
		for (String provider : PROVIDERS) {
			Location location = locationManager.getLastKnownLocation(provider);
			// The strict comparison keeps GPS on a tie; a GPS fix at time 1000 and a network fix
			// at 2000 give the network one.
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	public void registerLocationUpdates() {
		for (String provider : PROVIDERS) {
			// Both providers feed the same listener, so their updates arrive interleaved; with no
			// Looper argument they come on the calling thread's Looper, and 60 s and 100 m are
			// hints per provider.
			locationManager.requestLocationUpdates(provider, MIN_TIME_MILLIS, MIN_DISTANCE_METERS, this);
		}
	}

	public void unregisterLocationUpdates() {
		// One call removes this listener from every provider it was registered with.
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		listener.onLocationChanged(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
		listener.onProviderDisabled(provider);
	}
}
