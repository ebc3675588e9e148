/*
 * Receives network-provider updates on the main looper between requestWatching and
 * releaseWatching; dispose just releases. Each update is stored as the fix and compared by
 * distance with every LocationInfo in the collection. The nearest one's id goes into the shared
 * GeoLocationInfo before onLastGeoLocationChange is dispatched.
 */
package yo.lib.model.location.geo;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import rs.lib.event.Event;
import rs.lib.event.Signal;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

/**
 * Watches Android's location service. A fix is recorded in the GeoLocationInfo, whose location id
 * becomes the known location nearest to it; then onLastGeoLocationChange is dispatched.
 */
public class GeoLocationMonitor {
	/**
	 * Asks for at least 15 minutes (900000 ms) and 1000 m between updates.
	 */
	private static final long MIN_TIME_MS = 15 * 60 * 1000;
	private static final float MIN_DISTANCE_M = 1000;

	public final Signal onLastGeoLocationChange = new Signal();

	private final LocationManager myLocationService;
	private final GeoLocationInfo myInfo;

	public GeoLocationMonitor(Context context, GeoLocationInfo info) {
		myLocationService = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		myInfo = info;
	}

	public void requestWatching() {
		// Passing the main looper runs every callback, and so onFix and its dispatch, on the main
		// thread. Without location permission this call throws SecurityException.
		myLocationService.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, myListener, Looper.getMainLooper());
	}

	public void releaseWatching() {
		myLocationService.removeUpdates(myListener);
	}

	public void dispose() {
		releaseWatching();
	}

	private void onFix(Location fix) {
		myInfo.setFix(fix.getLatitude(), fix.getLongitude());
		LocationInfo nearest = null;
		// Starting at the largest float lets the first location always win, and strict less-than
		// keeps the earlier of two equally near ones. With an empty collection nearest stays null
		// and the old location id is kept, but the fix is still stored and the event still fires.
		float nearestDistance = Float.MAX_VALUE;
		float[] distance = new float[1];
		for (LocationInfo info : LocationInfoCollection.geti().getAll()) {
			Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), info.getLatitude(), info.getLongitude(), distance);
			if (distance[0] < nearestDistance) {
				nearestDistance = distance[0];
				nearest = info;
			}
		}
		if (nearest != null) myInfo.setLocationId(nearest.getId());
		onLastGeoLocationChange.dispatch(new Event("change"));
	}

	private final LocationListener myListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			onFix(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};
}
