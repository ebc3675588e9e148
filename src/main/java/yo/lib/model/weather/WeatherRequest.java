package yo.lib.model.weather;

import java.util.HashMap;

/**
 * What to load: the weather of one location, "current" or "forecast", from a provider.
 */
public class WeatherRequest {
	public final String locationId;
	public final String requestId;
	/**
	 * A null providerId or stationId keeps that parameter out of the load URL.
	 */
	public String providerId;
	public String stationId;
	/**
	 * Sent as extra query parameters; null means none.
	 */
	public HashMap<String, String> params;
	public boolean ignoreLocalCache = false;

	public WeatherRequest(String locationId, String requestId) {
		this.locationId = locationId;
		this.requestId = requestId;
	}

	@Override
	public String toString() {
		return "[WeatherRequest] locationId=" + locationId + ", requestId=" + requestId + ", providerId=" + providerId + ", stationId=" + stationId;
	}
}
