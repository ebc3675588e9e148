package yo.lib.model.location.weather;

import rs.lib.event.Signal;
import yo.lib.model.location.Location;

/**
 * The current weather and the forecast of a location; onChange is dispatched when either is
 * loaded.
 */
public class LocationWeather {
	public final Signal onChange = new Signal();
	public final CurrentWeather current;
	public final ForecastWeather forecast;

	public LocationWeather(Location location) {
		// Both records dispatch this object's onChange, so one listener hears about either kind of
		// weather.
		current = new CurrentWeather(this, location);
		forecast = new ForecastWeather(this, location);
	}

	/**
	 * Stops both updaters. A load that is still running is cancelled, and once stopped it never
	 * dispatches onChange.
	 */
	public void dispose() {
		current.setAutoUpdate(false);
		forecast.setAutoUpdate(false);
	}
}
