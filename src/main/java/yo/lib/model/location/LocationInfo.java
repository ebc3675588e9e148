/*
 * Fills itself from one saved-locations JSON entry in readJson, which overwrites every field
 * except the auto-detected flag. The rest is getters, plus setters for the landscape id and that
 * flag.
 */
package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * One place the app knows: its name and position, its weather providers and station, and what
 * the server tells of it.
 */
public class LocationInfo {
	private String myId;
	private String myName;
	private double myLatitude;
	private double myLongitude;
	private String myCountryCode;
	private String myIcao;
	private StationInfo myStationInfo;
	private String myCurrentProviderId;
	private String myForecastProviderId;
	private String myLandscapeId;
	private boolean myIsAutoDetected;
	private final ServerLocationInfo myServerInfo = new ServerLocationInfo();

	public void readJson(JSONObject json) {
		// Trims the id, so " 123 " is stored as "123" and matches lookups through
		// LocationInfoCollection.get(), which trims its key too.
		myId = LocationUtil.normalizeId(JsonUtil.getString(json, "id"));
		myName = JsonUtil.getString(json, "name");
		// Missing coordinates read as 0, not NaN, so such an info sits at latitude 0, longitude 0
		// in GeoLocationMonitor's distance search.
		myLatitude = json.optDouble("latitude", 0);
		myLongitude = json.optDouble("longitude", 0);
		myCountryCode = JsonUtil.getString(json, "countryCode");
		myIcao = JsonUtil.getString(json, "icao");
		String stationId = JsonUtil.getString(json, "stationId");
		// No stationId means getStationInfo returns null.
		myStationInfo = stationId == null ? null : new StationInfo(stationId);
		myCurrentProviderId = JsonUtil.getString(json, "currentProviderId");
		myForecastProviderId = JsonUtil.getString(json, "forecastProviderId");
		myLandscapeId = JsonUtil.getString(json, "landscapeId");
		// A missing "server" object arrives as null, and ServerLocationInfo then keeps its
		// previous values.
		myServerInfo.readJson(json.optJSONObject("server"));
	}

	public String getId() {
		return myId;
	}

	public String getName() {
		return myName;
	}

	public double getLatitude() {
		return myLatitude;
	}

	public double getLongitude() {
		return myLongitude;
	}

	public boolean isUsa() {
		// The check is case sensitive: only exactly "US" counts, and a null code gives false.
		return "US".equals(myCountryCode);
	}

	public String getIcao() {
		return myIcao;
	}

	public StationInfo getStationInfo() {
		return myStationInfo;
	}

	public String getCurrentProviderId() {
		return myCurrentProviderId;
	}

	public String getForecastProviderId() {
		return myForecastProviderId;
	}

	public ServerLocationInfo getServerInfo() {
		return myServerInfo;
	}

	public String getLandscapeId() {
		return myLandscapeId;
	}

	public void setLandscapeId(String landscapeId) {
		myLandscapeId = landscapeId;
	}

	public void setIsAutoDetected(boolean value) {
		myIsAutoDetected = value;
	}
}
