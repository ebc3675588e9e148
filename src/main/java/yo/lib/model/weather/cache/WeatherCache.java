package yo.lib.model.weather.cache;

import java.util.HashMap;

import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;

/**
 * The weather in memory, by location, request and provider. A load's result also goes to the
 * database.
 */
public class WeatherCache {
	private final HashMap<String, WeatherCacheEntity> myEntities = new HashMap<String, WeatherCacheEntity>();

	/**
	 * A null id keys as an empty string, as in the database.
	 */
	public static String makeKey(String locationId, String requestId, String providerId) {
		// Example: ("123", null, "yrno") gives "123//yrno".
		return locationId + "/" + (requestId == null ? "" : requestId) + "/" + (providerId == null ? "" : providerId);
	}

	/**
	 * With create, a missing entity is made empty (expired) and kept.
	 */
	public synchronized WeatherCacheEntity getEntity(String locationId, String requestId, String providerId, boolean create) {
		String key = makeKey(locationId, requestId, providerId);
		WeatherCacheEntity entity = myEntities.get(key);
		if (entity == null && create) {
			entity = new WeatherCacheEntity(locationId, requestId, providerId);
			myEntities.put(key, entity);
		}
		return entity;
	}

	public synchronized void putEntity(WeatherCacheEntity entity) {
		// Replaces any entity that already has the same three ids.
		myEntities.put(makeKey(entity.locationId, entity.requestId, entity.providerId), entity);
	}

	/**
	 * Records the load's outcome: its error, or its weather, which is also saved to the database.
	 */
	public void update(WeatherLoadTask task) {
		WeatherRequest r = task.getRequest();
		WeatherCacheEntity entity = getEntity(r.locationId, r.requestId, r.providerId, true);
		// The error is set before the JSON check. A failed load therefore keeps the old weather
		// and update time but carries the new error.
		entity.setError(task.getError());
		if (task.getJson() == null) return;
		// The update time is now, so expiry counts from this load.
		entity.setJson(task.getJson(), System.currentTimeMillis());
		// Only loads with JSON reach the database, whose json column is NOT NULL.
		WeatherDatabaseHolder.geti().putEntity(entity);
	}
}
