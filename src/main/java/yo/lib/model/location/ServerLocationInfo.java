/*
 * Reads the optional "server" part of a location entry: two provider ids and the landscape list,
 * kept in array order.
 */
package yo.lib.model.location;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * What the server tells of a location: its weather providers and its landscapes.
 */
public class ServerLocationInfo {
	public static class LandscapeItem {
		public final String shortId;
		public final String name;

		public LandscapeItem(String shortId, String name) {
			this.shortId = shortId;
			this.name = name;
		}
	}

	private String myCurrentProviderId;
	private String myForecastProviderId;
	/**
	 * The list starts empty rather than null, so callers can loop over it before any read.
	 */
	private LandscapeItem[] myLandscapeItems = new LandscapeItem[0];

	public void readJson(JSONObject json) {
		// A null object leaves every previous value as it was.
		if (json == null) return;
		myCurrentProviderId = JsonUtil.getString(json, "currentProviderId");
		myForecastProviderId = JsonUtil.getString(json, "forecastProviderId");
		JSONArray landscapes = JsonUtil.asArray(json.opt("landscapes"));
		// Each read replaces the whole array with one sized to the JSON list; for example, 3
		// server entries give exactly 3 items.
		myLandscapeItems = new LandscapeItem[landscapes.length()];
		for (int i = 0; i < landscapes.length(); i++) {
			JSONObject item = landscapes.optJSONObject(i);
			myLandscapeItems[i] = new LandscapeItem(JsonUtil.getString(item, "shortId"), JsonUtil.getString(item, "name"));
		}
	}

	public String getCurrentProviderId() {
		return myCurrentProviderId;
	}

	public String getForecastProviderId() {
		return myForecastProviderId;
	}

	public LandscapeItem[] getLandscapeItems() {
		// Returns the internal array itself, so writing into it changes this object.
		return myLandscapeItems;
	}
}
