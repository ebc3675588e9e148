package yo.lib.model.weather.cache;

import org.json.JSONObject;

import rs.lib.RsError;

/**
 * The loaded weather of one location, request and provider, with the time it was loaded. Current
 * weather stays fresh for 20 minutes, a forecast for two hours; an entity without weather is
 * expired.
 */
public class WeatherCacheEntity {
	/**
	 * 20 minutes is 1,200,000 ms.
	 */
	private static final long CURRENT_TTL_MS = 20 * 60 * 1000;
	/**
	 * 2 hours is 7,200,000 ms.
	 */
	private static final long FORECAST_TTL_MS = 2 * 60 * 60 * 1000;

	public final String locationId;
	public final String requestId;
	public final String providerId;
	private JSONObject myJson;
	private long myUpdateTime;
	private RsError myError;

	public WeatherCacheEntity(String locationId, String requestId, String providerId) {
		this.locationId = locationId;
		this.requestId = requestId;
		this.providerId = providerId;
	}

	public synchronized boolean isExpired() {
		// An entity without JSON is expired whatever its update time.
		return myJson == null || System.currentTimeMillis() >= getExpireTime();
	}

	public synchronized long getExpireTime() {
		// Any requestId other than "current", null included, gets the forecast lifetime. Example:
		// current weather loaded at T expires at T + 1,200,000.
		return myUpdateTime + ("current".equals(requestId) ? CURRENT_TTL_MS : FORECAST_TTL_MS);
	}

	/**
	 * The weather and its update time change in one locked call, so expiry always matches the
	 * stored weather.
	 */
	public synchronized void setJson(JSONObject json, long updateTime) {
		myJson = json;
		myUpdateTime = updateTime;
	}

	public synchronized JSONObject getJson() {
		return myJson;
	}

	public synchronized long getUpdateTime() {
		return myUpdateTime;
	}

	/**
	 * The error of the last load, or null when it succeeded.
	 */
	public synchronized RsError getError() {
		return myError;
	}

	public synchronized void setError(RsError error) {
		myError = error;
	}
}
