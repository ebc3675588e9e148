package yo.lib.model.location.geo;

import org.json.JSONObject;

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
		for (JSONObject json : new JSONObject[] {lastGeoLocation, geoLocation}) {
			if (json == null) continue;
			if (json.has("locationId")) myLocationId = rs.lib.n.d.d(json, "locationId");
			if (json.has("currentProviderId")) myCurrentProviderId = rs.lib.n.d.d(json, "currentProviderId");
			if (json.has("forecastProviderId")) myForecastProviderId = rs.lib.n.d.d(json, "forecastProviderId");
			myLatitude = json.optDouble("latitude", myLatitude);
			myLongitude = json.optDouble("longitude", myLongitude);
		}
	}

	public synchronized void writeJson(JSONObject json) {
		rs.lib.n.d.b(json, "locationId", myLocationId);
		rs.lib.n.d.b(json, "currentProviderId", myCurrentProviderId);
		rs.lib.n.d.b(json, "forecastProviderId", myForecastProviderId);
		if (!Double.isNaN(myLatitude)) {
			rs.lib.n.d.b(json, "latitude", myLatitude);
			rs.lib.n.d.b(json, "longitude", myLongitude);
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
