/*
 * Checks how device locations reach the server's location path: a last known location is reported
 * at start, and reporting stops once a report is answered. When a provider is off, the app either
 * reuses a stored location or asks for one. NetworkConnectivityManager is checked too: it reads
 * connectivity from the system and notifies its listeners. locationReports counts the recorded
 * requests to the location path.
 */
package com.garvovel.crowdcall.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garvovel.crowdcall.app.connectivity.IConnectivityChangeListener;
import com.garvovel.crowdcall.app.connectivity.NetworkConnectivityManager;
import com.garvovel.crowdcall.app.core.StateManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 17, location; job 18, connectivity.
 */
public class DeviceTest extends AppTestBase {

	LocationManager locationManager() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	Location at(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Stamped with the current time so the fix looks fresh.
		location.setTime(System.currentTimeMillis());
		return location;
	}

	long locationReports() {
		return api.getRequests().stream().filter(r -> r.startsWith("/sd/device/location?")).count();
	}

	@Test
	public void lastKnownLocationIsReportedAtStart() {
		StateManager state = registered();
		// The fix is simulated before launch, so it can only reach the server as the last known
		// location.
		shadowOf(locationManager()).simulateLocation(at(37.5, -122.25));
		launchMain();
		assertTrue(waitForRequest("/sd/device/location").endsWith("&lat=37.5&long=-122.25"));
		// 37.5 is exact in a float, so a delta of 0 holds.
		assertEquals(37.5f, state.getLastLocationLatitude(), 0);
		// Waiting for the report time lets the answer be handled before the server stops.
		waitFor("the answer", () -> state.getLastLocationReportTime() > 0);
	}

	@Test
	public void updatesAreReportedUntilAReportIsAnswered() throws Exception {
		StateManager state = registered();
		launchMain();
		shadowOf(locationManager()).simulateLocation(at(48.75, 2.25));
		idle();
		assertTrue(waitForRequest("/sd/device/location").endsWith("&lat=48.75&long=2.25"));
		waitFor("the answer", () -> state.getLastLocationReportTime() > 0);

		shadowOf(locationManager()).simulateLocation(at(40.5, -74.0));
		idle();
		// Gives a second report time to reach the server before the count is taken; a count of
		// exactly one means the second fix was not sent.
		Thread.sleep(300);
		assertEquals(1, locationReports());
	}

	@Test
	public void providerOffAndNeverReportedAsksForLocation() {
		registered();
		// The network provider is off and no report time is stored.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		launchMain();
		assertEquals("Location needed | Please turn on location services so we can route your call.", alertText());
	}

	@Test
	public void providerOffAfterAReportReusesTheStoredLocation() {
		StateManager state = registered();
		// A report time above 0 marks a location as already reported, together with the stored
		// coordinates.
		state.setLastLocationReportTime(1000);
		state.setLastLocationLatitude(1.5f);
		state.setLastLocationLongitude(2.5f);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		launchMain();
		assertTrue(waitForRequest("/sd/device/location").endsWith("&lat=1.5&long=2.5"));
		assertEquals(null, latestDialog());
	}

	@Test
	public void connectivityIsReadFromTheSystem() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		assertTrue(NetworkConnectivityManager.isOnline(app));
		assertEquals(NetworkConnectivityManager.TYPE_WIFI, NetworkConnectivityManager.getActiveNetworkType(app));
		// Wifi is connected and mobile is not, so the "or" check holds and the "and" check does
		// not.
		assertTrue(NetworkConnectivityManager.isMobileDataOrWifiConnected());
		assertFalse(NetworkConnectivityManager.isMobileDataAndWifiConnected());

		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(NetworkConnectivityManager.isOnline(app));
		assertEquals(NetworkConnectivityManager.TYPE_NONE, NetworkConnectivityManager.getActiveNetworkType(app));

		final List<Boolean> told = new ArrayList<Boolean>();
		IConnectivityChangeListener listener = told::add;
		NetworkConnectivityManager manager = NetworkConnectivityManager.getInstance();
		manager.registerConnectivityChangeListener(listener);
		// Registering twice still yields a single notification, so duplicate registrations are
		// ignored.
		manager.registerConnectivityChangeListener(listener);
		manager.notifyConnectivityChanged(false);
		manager.unregisterConnectivityChangeListener(listener);
		// After unregistering, this change is not delivered, so the list holds only false.
		manager.notifyConnectivityChanged(true);
		assertEquals("[false]", told.toString());
	}
}
