/*
 * Holds the geo-location state kept in the saved locations: the last fix's coordinates, the id of
 * the known location matched to it, and two provider ids. Every method is synchronized, so
 * GeoLocationMonitor's setFix and setLocationId calls do not interleave with reads or writeJson.
 * NaN coordinates mean no fix yet.
 */
package yo.lib.model.location.geo;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * The last geo location fix, the known location nearest to it, and the weather providers that
 * serve geo locations.
 */
public class GeoLocationInfo {
	private String myLocationId;
	private String myCurrentProviderId;
	private String myForecastProviderId;
	private double myLatitude = Double.NaN;
	private double myLongitude = Double.NaN;

	/**
	 * lastGeoLocation is where older saves kept the fix; geoLocation wins where both have a value.
	 */
	public synchronized void readJson(JSONObject geoLocation, JSONObject lastGeoLocation) {
		// The older object is read first, so values in geoLocation overwrite it. A key absent from
		// both leaves the current value.
		for (JSONObject json : new JSONObject[] {lastGeoLocation, geoLocation}) {
			if (json == null) continue;
			if (json.has("locationId")) myLocationId = JsonUtil.getString(json, "locationId");
			if (json.has("currentProviderId")) myCurrentProviderId = JsonUtil.getString(json, "currentProviderId");
			if (json.has("forecastProviderId")) myForecastProviderId = JsonUtil.getString(json, "forecastProviderId");
			// A missing or non-numeric latitude keeps the value from the earlier pass, or NaN.
			myLatitude = json.optDouble("latitude", myLatitude);
			myLongitude = json.optDouble("longitude", myLongitude);
		}
	}

	public synchronized void writeJson(JSONObject json) {
		JsonUtil.put(json, "locationId", myLocationId);
		JsonUtil.put(json, "currentProviderId", myCurrentProviderId);
		JsonUtil.put(json, "forecastProviderId", myForecastProviderId);
		// Coordinates are written only once a latitude exists, and longitude is written with it
		// unchecked.
		if (!Double.isNaN(myLatitude)) {
			JsonUtil.put(json, "latitude", myLatitude);
			JsonUtil.put(json, "longitude", myLongitude);
		}
	}

	public synchronized String getLocationId() {
		return myLocationId;
	}

	public synchronized void setLocationId(String id) {
		myLocationId = id;
	}

	public synchronized String getCurrentProviderId() {
		return myCurrentProviderId;
	}

	public synchronized String getForecastProviderId() {
		return myForecastProviderId;
	}

	public synchronized void setFix(double latitude, double longitude) {
		myLatitude = latitude;
		myLongitude = longitude;
	}
}
