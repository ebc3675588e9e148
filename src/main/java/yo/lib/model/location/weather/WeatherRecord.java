package yo.lib.model.location.weather;

import org.json.JSONObject;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherUpdater;

/**
 * One kind of weather of a location, kept up to date by its WeatherUpdater while auto update is
 * on.
 */
public abstract class WeatherRecord {
	private final WeatherUpdater myUpdater;

	/**
	 * The updater starts out stopped, and nothing loads until setAutoUpdate(true). requestId picks
	 * the kind of weather, as "current" or "forecast".
	 */
	WeatherRecord(final LocationWeather owner, Location location, String requestId) {
		myUpdater = new WeatherUpdater(location, requestId);
		myUpdater.onUpdate.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				// The subclass reads the JSON before onChange goes out, so listeners already see
				// the new values.
				readJson((JSONObject) ((ObjectEvent) e).data);
				owner.onChange.dispatch(new Event("change"));
			}
		});
	}

	protected abstract void readJson(JSONObject json);

	public WeatherUpdater getAutoUpdater() {
		return myUpdater;
	}

	/**
	 * Starting an updater that is already running does nothing.
	 */
	public void setAutoUpdate(boolean value) {
		if (value) myUpdater.start();
		else myUpdater.stop();
	}
}
