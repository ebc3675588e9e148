package yo.lib.model.location;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * The LocationInfo of every place the app knows, by id. Filled from the saved locations at start.
 */
public class LocationInfoCollection {
	private static final LocationInfoCollection instance = new LocationInfoCollection();

	/**
	 * A linked map keeps insertion order, so getAll() lists infos in the order they were put.
	 */
	private final LinkedHashMap<String, LocationInfo> myInfos = new LinkedHashMap<String, LocationInfo>();

	public static LocationInfoCollection geti() {
		return instance;
	}

	public synchronized LocationInfo get(String id) {
		// The id is trimmed as on read, so " abc " finds "abc". A null id gives null.
		return id == null ? null : myInfos.get(LocationUtil.normalizeId(id));
	}

	public synchronized void put(LocationInfo info) {
		// An info with an id already present replaces the old one and keeps its place in the
		// order.
		myInfos.put(info.getId(), info);
	}

	public synchronized List<LocationInfo> getAll() {
		// A copy, so callers can iterate while others put.
		return new ArrayList<LocationInfo>(myInfos.values());
	}

	/**
	 * Adds the infos of the "locationInfo" array of the saved locations.
	 */
	public void readJson(JSONObject json) {
		// Infos are added, so ones already present that the array doesn't name stay.
		JSONArray infos = JsonUtil.asArray(json.opt("locationInfo"));
		for (int i = 0; i < infos.length(); i++) {
			LocationInfo info = new LocationInfo();
			info.readJson(infos.optJSONObject(i));
			put(info);
		}
	}
}
