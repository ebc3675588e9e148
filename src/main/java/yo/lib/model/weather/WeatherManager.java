/*
 * A single shared instance holds the weather cache and a map of running WeatherTasks. The map is
 * keyed like the cache, by location, request and provider, so a caller can find a load already
 * running for that key. Tasks register on launch and unregister on finish.
 */
package yo.lib.model.weather;

import java.util.HashMap;

import yo.lib.model.weather.cache.WeatherCache;

/**
 * The default weather providers, the weather cache and the WeatherTasks that are loading now.
 */
public class WeatherManager {
	private static final WeatherManager instance = new WeatherManager();

	private final WeatherCache myCache = new WeatherCache();
	private final HashMap<String, WeatherTask> myTasks = new HashMap<String, WeatherTask>();

	public static WeatherManager geti() {
		return instance;
	}

	public String getCurrentProviderId() {
		return "yrno";
	}

	public String getForecastProviderId() {
		return "yrno";
	}

	public String getUsaForecastProviderId() {
		return "nws";
	}

	public WeatherCache getCache() {
		return myCache;
	}

	public synchronized WeatherTask findWeatherTask(String locationId, String requestId, String providerId) {
		return myTasks.get(WeatherCache.makeKey(locationId, requestId, providerId));
	}

	public synchronized void onWeatherTaskLaunch(WeatherTask task) {
		WeatherRequest r = task.getRequest();
		myTasks.put(WeatherCache.makeKey(r.locationId, r.requestId, r.providerId), task);
	}

	public synchronized void onWeatherTaskFinish(WeatherTask task) {
		WeatherRequest r = task.getRequest();
		// The two-argument remove drops the entry only while it still maps to this task, so a
		// finished task never unregisters a newer one launched for the same key.
		myTasks.remove(WeatherCache.makeKey(r.locationId, r.requestId, r.providerId), task);
	}
}
