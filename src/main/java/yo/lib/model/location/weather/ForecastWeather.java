/*
 * Parses a forecast record's "items" array into Item objects in array order, replacing the whole
 * list on each read.
 */
package yo.lib.model.location.weather;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.location.Location;

/**
 * The forecast: items for a day ("date", yyyy-MM-dd) or an hour ("time", yyyy-MM-ddTHH:mm), each
 * with a temperature and a description.
 */
public class ForecastWeather extends WeatherRecord {
	public static class Item {
		public String date;
		public String time;
		public float temperature;
		public String description;
	}

	public final List<Item> items = new ArrayList<Item>();

	ForecastWeather(LocationWeather owner, Location location) {
		super(owner, location, "forecast");
	}

	@Override
	protected void readJson(JSONObject json) {
		// Clearing first means a reply without items leaves an empty list, not the old forecast.
		items.clear();
		JSONArray array = JsonUtil.asArray(json.opt("items"));
		for (int i = 0; i < array.length(); i++) {
			JSONObject itemJson = array.optJSONObject(i);
			Item item = new Item();
			item.date = JsonUtil.getString(itemJson, "date");
			item.time = JsonUtil.getString(itemJson, "time");
			// A missing temperature becomes NaN, which the ongoing notification shows as an empty
			// string.
			item.temperature = (float) itemJson.optDouble("temperature", Double.NaN);
			item.description = JsonUtil.getString(itemJson, "description");
			items.add(item);
		}
	}
}
