package yo.lib.model.location.weather;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.location.Location;

/**
 * The weather now: temperature in degrees Celsius (NaN until loaded) and its description.
 */
public class CurrentWeather extends WeatherRecord {
	public float temperature = Float.NaN;
	public String description;

	CurrentWeather(LocationWeather owner, Location location) {
		super(owner, location, "current");
	}

	@Override
	protected void readJson(JSONObject json) {
		// A missing or non-numeric temperature reads as NaN, which the notification shows as
		// empty.
		temperature = (float) json.optDouble("temperature", Double.NaN);
		description = JsonUtil.getString(json, "description");
	}
}
