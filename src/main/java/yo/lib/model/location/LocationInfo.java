package yo.lib.model.location;

import org.json.JSONObject;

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
		myId = LocationUtil.normalizeId(rs.lib.n.d.d(json, "id"));
		myName = rs.lib.n.d.d(json, "name");
		myLatitude = json.optDouble("latitude", 0);
		myLongitude = json.optDouble("longitude", 0);
		myCountryCode = rs.lib.n.d.d(json, "countryCode");
		myIcao = rs.lib.n.d.d(json, "icao");
		String stationId = rs.lib.n.d.d(json, "stationId");
		myStationInfo = stationId == null ? null : new StationInfo(stationId);
		myCurrentProviderId = rs.lib.n.d.d(json, "currentProviderId");
		myForecastProviderId = rs.lib.n.d.d(json, "forecastProviderId");
		myLandscapeId = rs.lib.n.d.d(json, "landscapeId");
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
