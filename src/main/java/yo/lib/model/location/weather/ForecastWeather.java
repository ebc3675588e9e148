package yo.lib.model.location.weather;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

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
		items.clear();
		JSONArray array = rs.lib.n.d.a(json.opt("items"));
		for (int i = 0; i < array.length(); i++) {
			JSONObject itemJson = array.optJSONObject(i);
			Item item = new Item();
			item.date = rs.lib.n.d.d(itemJson, "date");
			item.time = rs.lib.n.d.d(itemJson, "time");
			item.temperature = (float) itemJson.optDouble("temperature", Double.NaN);
			item.description = rs.lib.n.d.d(itemJson, "description");
			items.add(item);
		}
	}
}
